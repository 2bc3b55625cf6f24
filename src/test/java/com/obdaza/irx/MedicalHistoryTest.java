/*
 * Drives the medical-history and tag features through MainActivity's drawer, its JavaScript
 * interface and the MyWb pages it starts. Each test seeds the private files (registration line,
 * dependents, MEDHIST_FILE, images) before logging in, because the outcome depends on them.
 * Protected items need the password prompt answered with "pw", which matches the third field of
 * the registration line. Opened forms are checked by their URL and ID extras, and generated tables
 * by the HTML last passed to loadData.
 */
package com.obdaza.irx;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/** The medical history and the ID and bypass tags. */
public class MedicalHistoryTest extends AppDriver {

    /**
     * Tables are built in the app and passed to loadData, so they appear here and not as a loaded
     * URL.
     */
    private static String lastData(MainActivity main) {
        return shadowOf(main.mWebView).getLastLoadData().data;
    }

    private static void assertOpens(String url, String id, Intent intent) {
        assertEquals(url, intent.getStringExtra("URL"));
        assertEquals(id, intent.getStringExtra("ID"));
    }

    /** Logs the patient with these dependents in and opens item's table behind the password. */
    private MainActivity table(String dependents, int item) {
        // The dependents file is written before loggedIn, so it is in place when the app launches.
        write(file(LibIrx.DEPENDENTS_FILE), dependents);
        MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        drawer(main, item);
        prompt("pw", BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void viewHistoryOffersTheFormOrShowsTheHistory() {
        final MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        // Without MEDHIST_FILE the item first shows a blocking offer; YES plus the password opens
        // the form for the user's own id 42.
        assertTrue(answer(BUTTON_POSITIVE, () -> drawer(main, R.id.viewMedications)).startsWith("Your medical history form has not been completed."));
        prompt("pw", BUTTON_POSITIVE);
        assertOpens("http://portal.example/cgi-bin/medHist.php", "42", started(main));

        // With MEDHIST_FILE present, the same item opens the finished history instead.
        write(file(LibIrx.MEDHIST_FILE), "01_01_2026");
        drawer(main, R.id.viewMedications);
        prompt("pw", BUTTON_POSITIVE);
        assertOpens("http://portal.example/cgi-bin/viewMH.php", "42", started(main));
    }

    @Test
    public void viewHistoryWithDependentsShowsTheirTable() {
        MainActivity main = table("43:Bob:0", R.id.viewMedications);
        assertTrue(lastData(main).contains("Display Medical History"));
        // Dependent 43 is flagged 0, so its row offers to start its history.
        assertTrue(lastData(main).contains("window.JSInterface.addDepHist('43');"));

        page(main).addDepHist("43");
        Intent form = started(main);
        assertOpens("http://portal.example/cgi-bin/medHist.php", "43", form);
        // PRIM carries the primary user's id 42 next to the dependent's ID 43.
        assertEquals("42", form.getStringExtra("PRIM"));
    }

    @Test
    public void completedHistoryDownloadsTheIdTag() {
        MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        page(main).addMyHist();
        final MyWb wb = (MyWb) next(main);
        // Confirming completedMedHist's dialog records the user's own history.
        answer(BUTTON_POSITIVE, () -> page(wb).completedMedHist());
        assertTrue(LibIrx.hasMedHist());

        // The test runs the tag download itself.
        wb.downloadRunnable.run();
        // The tag is fetched from the tag server for id 42; completing the download copies it to
        // images/42.jpg and closes the page.
        finishDownload("qrc.jpg", "tag 42", queuedDownload("http://tag-server.example/qrc/42.jpg"));
        assertEquals("tag 42", read(image("42")));
        assertTrue(wb.isFinishing());
    }

    @Test
    public void dependentsCompletedHistoryIsMarkedInTheirEntry() {
        write(file(LibIrx.DEPENDENTS_FILE), "43:Bob:0#44:Cy:0");
        MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        page(main).addDepHist("44");
        final MyWb wb = (MyWb) next(main);
        answer(BUTTON_POSITIVE, () -> page(wb).completedMedHist());
        // Only entry 44's flag becomes 1; the user's own history stays unrecorded.
        assertEquals("43:Bob:0#44:Cy:1", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));
        assertFalse(LibIrx.hasMedHist());
    }

    @Test
    public void emptyDependentsFileLeavesTheOwnRowAndTag() {
        write(file(LibIrx.MEDHIST_FILE), "01_01_2026");
        write(image("42"), "tag 42");
        // An empty dependents file still yields the own row [1] and no [2]. With a stored image,
        // show_tag passes its path at once.
        MainActivity main = table("", R.id.viewMedications);
        assertTrue(lastData(main).contains("[1]"));
        assertFalse(lastData(main).contains("[2]"));
        drawer(main, R.id.show_tag);
        assertEquals(image("42").getAbsolutePath(), started(main).getStringExtra("PATH"));
    }

    @Test
    public void updateShowsTheTableThatOpensTheForm() {
        // Dependent 43 is flagged 1, so its row links to the update form with its name.
        MainActivity main = table("43:Bob:1", R.id.updateMedications);
        assertTrue(lastData(main).contains("Update Medical Information"));
        assertTrue(lastData(main).contains("update.php?id=43&fn=Bob"));

        page(main).addMyHist();
        assertOpens("http://portal.example/cgi-bin/medHist.php", "42", started(main));
    }

    @Test
    public void missingIdTagIsDownloadedAndShown() {
        write(file(LibIrx.MEDHIST_FILE), "01_01_2026");
        final MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        // With a history but no images/42.jpg, show_tag reports the missing file, downloads the
        // tag from the portal's /qrc/ path and then opens ShowIdActivity on the copy.
        assertTrue(answer(BUTTON_POSITIVE, () -> drawer(main, R.id.show_tag)).startsWith("Unable to locate target file."));
        finishDownload("42.jpg", "tag 42", queuedDownload("http://portal.example/qrc/42.jpg"));
        assertEquals("tag 42", read(image("42")));
        Intent show = started(main);
        assertEquals(ShowIdActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(image("42").getAbsolutePath(), show.getStringExtra("PATH"));

        // The second time, the image exists and no download is queued.
        drawer(main, R.id.show_tag);
        assertEquals(image("42").getAbsolutePath(), started(main).getStringExtra("PATH"));
    }

    @Test
    public void idTagWithoutHistoryOrWithDependents() {
        final MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        // Answering NO to the form offer starts nothing.
        assertTrue(answer(BUTTON_NEGATIVE, () -> drawer(main, R.id.show_tag)).startsWith("Your medical history form has not been completed."));
        assertNull(started(main));

        write(file(LibIrx.DEPENDENTS_FILE), "43:Bob:1");
        // A fresh launch reads the new dependents file, so show_tag now asks for the password and
        // shows the table.
        final MainActivity withDependents = (MainActivity) launch();
        drawer(withDependents, R.id.show_tag);
        prompt("pw", BUTTON_POSITIVE);
        assertTrue(lastData(withDependents).contains("window.JSInterface.showQRC('43','Bob')"));
        // A dependent without an image gets "Unable to locate file."; once images/43.jpg exists,
        // the same call opens it with FN set to "Bob".
        assertEquals("Unable to locate file.", answer(BUTTON_POSITIVE, () -> page(withDependents).showQRC("43", "Bob")));
        write(image("43"), "tag 43");
        page(withDependents).showQRC("43", "Bob");
        assertEquals("Bob", started(withDependents).getStringExtra("FN"));
    }

    @Test
    public void bypassTagIsDownloadedAndShownWithTheName() {
        // A Physician registration gives access to the bypass tag, which is fetched from the
        // portal's /pqrc/ path.
        MainActivity main = loggedIn("7:Physician:pw:Dr Lee:");
        drawer(main, R.id.showbypass);
        finishDownload("qrc.jpg", "bypass 7", queuedDownload("http://portal.example/pqrc/7.jpg"));
        assertEquals("bypass 7", read(image("7")));
        ShowIdActivity show = (ShowIdActivity) next(main);
        assertEquals("Name: Dr Lee", ((TextView) show.findViewById(R.id.fullname)).getText().toString());
        // recreate stands in for rotation; the name label must be rebuilt from the saved state or
        // the intent.
        show.recreate(); // the device turns
        show = (ShowIdActivity) recreated(show);
        assertEquals("Name: Dr Lee", ((TextView) show.findViewById(R.id.fullname)).getText().toString());

        // The image is now stored, so the viewer starts directly with the full name.
        drawer(main, R.id.showbypass);
        assertEquals("Dr Lee", started(main).getStringExtra("FN"));
    }
}
