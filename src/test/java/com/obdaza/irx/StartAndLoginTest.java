/*
 * Checks what the app shows at launch and around login. Drawer items follow the stored user type.
 * LoginActivity compares the typed password with the one in REG_FILE and creates LOGIN_FILE only
 * on a match, and logout deletes that file and restarts at LoginActivity. Tests seed REG_FILE or
 * call loggedIn before launching, because the first screen depends on those files. Without an
 * active network, a portal item only shows the noInternet dialog.
 */
package com.obdaza.irx;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;

/** Start, log in, cancel or resend, log out, no network. */
public class StartAndLoginTest extends AppDriver {

    /**
     * Looks an item up in main's navigation drawer and reports whether it is visible.
     */
    private static boolean visible(MainActivity main, int item) {
        return main.navigationView.getMenu().findItem(item).isVisible();
    }

    @Test
    public void unregisteredStartOffersOnlyRegistrationAndRecovery() {
        MainActivity main = (MainActivity) launch();
        // Launching sets the static LibIrx.g_directory_files to the app's private "files"
        // directory.
        assertEquals(app.getDir("files", Context.MODE_PRIVATE), LibIrx.g_directory_files);
        assertEquals("file:///android_asset/front.html", lastUrl(main));
        Menu menu = main.navigationView.getMenu();
        // Walks every drawer item: the four registration and recovery items must be visible and
        // every other one hidden, and the item's title is the failure message.
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            boolean registration = id == R.id.applyPatient || id == R.id.registerPhysician
                    || id == R.id.registerpharmacist || id == R.id.recoverAcct;
            assertEquals(menu.getItem(i).getTitle().toString(), registration, menu.getItem(i).isVisible());
        }
    }

    @Test
    public void loggedInUsersSeeTheItemsOfTheirType() {
        MainActivity patient = loggedIn("42:Patient:pw:Ann Lee:");
        assertTrue(visible(patient, R.id.show_tag) && visible(patient, R.id.logout));
        // Patients see show_tag and logout and physicians see managePatientMedications; neither
        // sees the registration or recovery items, and patients do not see showbypass.
        assertFalse(visible(patient, R.id.applyPatient) || visible(patient, R.id.showbypass));

        MainActivity physician = loggedIn("7:Physician:pw:Dr Lee:");
        assertTrue(visible(physician, R.id.managePatientMedications));
        assertFalse(visible(physician, R.id.show_tag) || visible(physician, R.id.recoverAcct));
    }

    @Test
    public void rightPasswordLogsIn() {
        write(file(LibIrx.REG_FILE), "42:Patient:pw:Ann Lee:");
        LoginActivity login = (LoginActivity) launch();
        // Lets the task delayed at creation run before the field is typed into, so it cannot act
        // on the typed state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // hides the keyboard
        ((EditText) login.findViewById(R.id.input_password)).setText("pw");
        login.findViewById(R.id.btn_login).performClick();
        // A matching password creates LOGIN_FILE and opens MainActivity.
        assertTrue(file(LibIrx.LOGIN_FILE).exists());
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void wrongPasswordIsRefused() {
        write(file(LibIrx.REG_FILE), "42:Patient:pw:Ann Lee:");
        final LoginActivity login = (LoginActivity) launch();
        ((EditText) login.findViewById(R.id.input_password)).setText("nope");
        // The mismatch dialog is dismissed, and no login file or activity follows.
        assertEquals("Passwords do not match.", answer(BUTTON_POSITIVE, () -> login.findViewById(R.id.btn_login).performClick()));
        assertFalse(file(LibIrx.LOGIN_FILE).exists());
        assertNull(started(login));
    }

    @Test
    public void cancelClosesAndResendOpensThePage() {
        write(file(LibIrx.REG_FILE), "42:Patient:pw:Ann Lee:");
        final LoginActivity login = (LoginActivity) launch();
        // Resend is confirmed first, and the page URL then carries id=42 taken from REG_FILE.
        answer(BUTTON_POSITIVE, () -> login.findViewById(R.id.resend_pwd).performClick());
        final MyWb wb = (MyWb) next(login);
        assertTrue(shadowOf(wb.web).getLastLoadedUrl().startsWith("http://app.example/cgi-bin/resend_pwd.php?id=42&"));
        // After resent_pwd, the dialog reports that the password was sent, and confirming it
        // closes the page.
        assertTrue(answer(BUTTON_POSITIVE, () -> page(wb).resent_pwd()).startsWith("Password has been sent"));
        assertTrue(wb.isFinishing());

        // Cancel asks "Cancel login?", and the positive button finishes the login screen.
        assertEquals("Cancel login?", answer(BUTTON_POSITIVE, () -> login.findViewById(R.id.btn_cancel).performClick()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logoutRestartsAtTheLoginForm() {
        final MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        // Logout is confirmed and expected to exit, after which LOGIN_FILE is gone.
        assertTrue(exits(() -> answer(BUTTON_POSITIVE, () -> drawer(main, R.id.logout))));
        assertFalse(file(LibIrx.LOGIN_FILE).exists());
        Intent restart = started(main);
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent is run to show that LoginActivity stays open with its password field
        // shown.
        Activity login = start(restart);
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.input_password).isShown());
    }

    @Test
    public void noNetworkOpensNothing() {
        // Marks the default network inactive through the Robolectric shadow before launch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        final MainActivity main = (MainActivity) launch();
        // The network check runs before any page opens, so the dialog is the only result and
        // started(main) is null.
        assertEquals(main.getString(R.string.noInternet), answer(BUTTON_POSITIVE, () -> drawer(main, R.id.applyPatient)));
        assertNull(started(main));
    }
}
