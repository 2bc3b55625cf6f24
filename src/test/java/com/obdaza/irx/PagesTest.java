/*
 * Covers what MainActivity and MyWb do with their WebViews. The profile page and page messages run
 * through the JSInterface methods, and the blocking dialogs are answered through AppDriver.answer.
 * The helper opened asks each view's WebViewClient to handle a URL, then reports either the URL
 * loaded in place or the intent started outside. Back-button handling is checked against the web
 * history and the drawer.
 */
package com.obdaza.irx;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

/** The profile page, page messages, links and back. */
public class PagesTest extends AppDriver {

    @Test
    public void profilePageConfirmsTheUpdate() {
        MainActivity main = loggedIn("7:Physician:pw:Dr Lee:");
        // The profile is an options-menu item, not a drawer item, and it asks for the password
        // too.
        shadowOf(main).clickMenuItem(R.id.action_show_profile);
        prompt("pw", BUTTON_POSITIVE);
        final MyWb wb = (MyWb) next(main);
        // Only the start of the URL is checked, up to id=7; further query parameters follow.
        assertTrue(shadowOf(wb.web).getLastLoadedUrl().startsWith("http://portal.example/cgi-bin/show_profile.php?id=7&"));
        // Confirming the update dialog also closes the profile page.
        assertEquals("Update has been save successfully.", answer(BUTTON_POSITIVE, () -> page(wb).completed_phys_update()));
        assertTrue(wb.isFinishing());
    }

    @Test
    public void pageMessagesShowAndClose() {
        // No registration line is written, yet applyPatient is reachable.
        final MainActivity main = (MainActivity) launch();
        drawer(main, R.id.applyPatient);
        final MyWb error = (MyWb) next(main);
        // showError and showMsg each show a blocking OK dialog with the given text and close the
        // page after OK.
        assertEquals("Bad id", answer(BUTTON_POSITIVE, () -> page(error).showError("Bad id")));
        assertTrue(error.isFinishing());

        drawer(main, R.id.applyPatient);
        final MyWb message = (MyWb) next(main);
        assertEquals("Saved", answer(BUTTON_POSITIVE, () -> page(message).showMsg("Title", "Saved")));
        assertTrue(message.isFinishing());
    }

    /**
     * Every URL must be claimed by the app (a true return). If nothing was started, the view
     * loaded the URL itself; otherwise the started intent's action and data are returned, e.g.
     * "tel:5551234" gives the DIAL action followed by "tel:5551234".
     */
    private static String opened(android.app.Activity activity, WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        Intent intent = started(activity);
        return intent == null ? "loaded " + shadowOf(view).getLastLoadedUrl() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksStayOnTheAppsHostsAndOthersOpenOutside() {
        MainActivity main = (MainActivity) launch();
        WebView view = main.mWebView;
        assertEquals(Intent.ACTION_DIAL + " tel:5551234", opened(main, view, "tel:5551234"));
        assertEquals("loaded http://portal.example/a.html", opened(main, view, "http://portal.example/a.html"));
        // Both app hosts and the asset folder load in place; other hosts and a "../" path out of
        // the asset folder open outside.
        assertEquals("loaded http://www.provider.example/b", opened(main, view, "http://www.provider.example/b"));
        assertEquals("loaded file:///android_asset/scanner.html", opened(main, view, "file:///android_asset/scanner.html"));
        assertEquals(Intent.ACTION_VIEW + " http://other.example/", opened(main, view, "http://other.example/"));
        assertEquals(Intent.ACTION_VIEW + " file:///android_asset/../x", opened(main, view, "file:///android_asset/../x"));

        drawer(main, R.id.applyPatient);
        MyWb wb = (MyWb) next(main);
        // MyWb's client follows the same host rule.
        assertEquals("loaded http://portal.example/c.php", opened(wb, wb.web, "http://portal.example/c.php"));
        assertEquals(Intent.ACTION_VIEW + " https://other.example/", opened(wb, wb.web, "https://other.example/"));
    }

    @Test
    public void backGoesBackInTheWebView() {
        MainActivity main = (MainActivity) launch();
        // With web history, back calls goBack exactly once.
        shadowOf(main.mWebView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.mWebView).getGoBackInvocations());
        shadowOf(main.mWebView).setCanGoBack(false);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertFalse(exits(main::onBackPressed)); // closes the drawer

        drawer(main, R.id.applyPatient);
        MyWb wb = (MyWb) next(main);
        shadowOf(wb.web).setCanGoBack(true);
        // Back in a MyWb page with web history steps back in place and starts no other screen.
        wb.onBackPressed();
        assertEquals(1, shadowOf(wb.web).getGoBackInvocations());
        assertNull(started(wb));
    }
}
