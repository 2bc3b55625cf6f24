/*
 * Drives the account flows end to end through AppDriver helpers. Each test opens a drawer item or
 * menu action, takes the next MyWb screen and plays the portal page's completion callback. It
 * confirms the dialog that the callback raises with BUTTON_POSITIVE, then checks the stored user,
 * the files and the next intent. The stored user is read back through LibIrx.getUserName as
 * "id:type:password:name:", always with a trailing colon. The physician flows end in
 * bypassTagIsSaved, which checks the tag download for physician 7.
 */
package com.obdaza.irx;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Registering, recovering, adding a dependent, changing the password. */
public class RegistrationTest extends AppDriver {

    /** Lets MyWb's timer queue physician 7's bypass tag, finishes its download, checks the saved tag. */
    private void bypassTagIsSaved(MyWb wb, String tag) {
        // Runs the timer's task by hand so the download request is queued at once; queuedDownload
        // then looks its id up by the tag URL, and that id ties the finished file to this request.
        wb.downloadRunnable.run();
        final long id = queuedDownload("http://tag-server.example/pqrc/7.jpg");
        // Finishing the download is wrapped in exits, which must be true, so the tag written to
        // image("7") is checked from disk afterwards.
        assertTrue(exits(() -> finishDownload("qrc.jpg", tag, id)));
        assertEquals(tag, read(image("7")));
    }

    @Test
    public void patientRegistrationOpensTheMedicalHistoryForm() {
        final MainActivity main = (MainActivity) launch();
        drawer(main, R.id.applyPatient);
        final MyWb wb = (MyWb) next(main);
        assertTrue(shadowOf(wb.web).getLastLoadedUrl().startsWith("http://portal.example/cgi-bin/patient.php?id="));

        answer(BUTTON_POSITIVE, () -> page(wb).completedPatient("42", "Patient", "pw", "Ann Lee"));
        assertEquals("42:Patient:pw:Ann Lee:", LibIrx.getUserName());
        assertTrue(wb.isFinishing());

        // Returning to main refreshes the drawer: patient items appear and the registration item
        // hides, and main opens the medical history form keyed by the new id 42.
        back(main);
        assertTrue(main.navigationView.getMenu().findItem(R.id.viewMedications).isVisible());
        assertFalse(main.navigationView.getMenu().findItem(R.id.applyPatient).isVisible());
        Intent form = started(main);
        assertEquals("http://portal.example/cgi-bin/medHist.php", form.getStringExtra("URL"));
        assertEquals("42", form.getStringExtra("ID"));
    }

    @Test
    public void physicianRegistrationSavesTheBypassTag() {
        final MainActivity main = (MainActivity) launch();
        drawer(main, R.id.registerPhysician);
        final MyWb wb = (MyWb) next(main);

        answer(BUTTON_POSITIVE, () -> page(wb).completedPhysician("7", "Physician", "pw", "Dr Lee"));
        assertEquals("7:Physician:pw:Dr Lee:", LibIrx.getUserName());

        bypassTagIsSaved(wb, "tag 7");
    }

    @Test
    public void changedPasswordLogsOutAndFetchesTheBypassTagAgain() {
        // Seeds an old tag for physician 7, so the test can show that it is deleted and then
        // replaced rather than kept.
        write(image("7"), "old tag");
        MainActivity main = loggedIn("7:Physician:old:Dr Lee:");
        shadowOf(main).clickMenuItem(R.id.action_change_pwd);
        final MyWb wb = (MyWb) next(main);
        assertTrue(shadowOf(wb.web).getLastLoadedUrl().startsWith("http://portal.example/cgi-bin/change_pwd.php?id=7&"));

        answer(BUTTON_POSITIVE, () -> page(wb).completedPwd("new"));
        assertEquals("7:Physician:new:Dr Lee:", LibIrx.getUserName());
        // The password change removes both the login marker and the saved tag, so the next start
        // needs a login and a fresh download.
        assertFalse(file(LibIrx.LOGIN_FILE).exists());
        assertFalse(image("7").exists());

        bypassTagIsSaved(wb, "new tag");
    }

    @Test
    public void recoveryWritesTheFilesAndRestarts() {
        final MainActivity main = (MainActivity) launch();
        drawer(main, R.id.recoverAcct);
        assertEquals(LibIrx.serverName2 + "/cgi-bin/recover.php", lastUrl(main));

        // The assertions tie this string to the stored results: after the leading "_1", the first
        // "^" part becomes the user record, the second becomes DEPENDENTS_FILE with its "#"-joined
        // entries kept as they are, and hasMedHist becomes true; recovery then exits and restarts
        // at LoginActivity.
        assertTrue(exits(() -> answer(BUTTON_POSITIVE, () -> page(main).completedRecovery("_1^42:Patient:pw:Ann Lee:^43:Bob:0#44:Cy:1"))));
        assertEquals("42:Patient:pw:Ann Lee:", LibIrx.getUserName());
        assertEquals("43:Bob:0#44:Cy:1", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));
        assertTrue(LibIrx.hasMedHist());
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

        // A second recovery with "__" and no "^" parts replaces the stored user with the physician
        // record.
        assertTrue(exits(() -> answer(BUTTON_POSITIVE, () -> page(main).completedRecovery("__7:Physician:pw:Dr Lee:"))));
        assertEquals("7:Physician:pw:Dr Lee:", LibIrx.getUserName());
    }

    @Test
    public void dependentIsAddedAfterThePassword() {
        MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        // Adding a dependent first asks for the account password: "nope" shows the mismatch
        // message and starts nothing, and only "pw" opens the page.
        answer(BUTTON_POSITIVE, () -> drawer(main, R.id.addDependent));
        assertEquals("Passwords do not match.", answer(BUTTON_POSITIVE, () -> prompt("nope", BUTTON_POSITIVE)));
        assertNull(started(main));
        prompt("pw", BUTTON_POSITIVE);
        final MyWb wb = (MyWb) next(main);
        // The dependent URL carries a generated word id, an empty fn, and primary=42 linking it to
        // the logged-in patient.
        assertTrue(shadowOf(wb.web).getLastLoadedUrl().matches("http://portal.example/cgi-bin/patient.php\\?id=\\w+&fn=&primary=42&type=Patient"));

        answer(BUTTON_POSITIVE, () -> page(wb).completedDependent("43", "Bob"));
        // One dependent is stored as "id:name:0"; the recovery test shows several joined by "#".
        assertEquals("43:Bob:0", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));
        assertTrue(wb.isFinishing());
    }
}
