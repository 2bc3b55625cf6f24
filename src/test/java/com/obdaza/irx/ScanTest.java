/*
 * Covers QR tag scanning from MainActivity. scanner() checks that the scanner page is loaded,
 * triggers startScan and returns the CaptureActivity intent. scanned() then hands main a RESULT_OK
 * answer carrying SCAN_RESULT, since CaptureActivity itself scans nothing. Tags are built with
 * LibIrx.bypass_encode, so each test picks the text that main decodes. A physician scanning a
 * patient tag goes to verification and then the record; a patient who types a physician's password
 * and scans that physician's "p_" tag is shown their own tag image.
 */
package com.obdaza.irx;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Scanning a patient's tag, and the bypass with a physician's tag. */
public class ScanTest extends AppDriver {

    /** Opens the scanner page, presses its button and returns the scanner's intent. */
    private static Intent scanner(MainActivity main) {
        assertEquals("file:///android_asset/scanner.html", lastUrl(main));
        page(main).startScan();
        Intent scan = started(main);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    private static void scanned(MainActivity main, Intent scan, String tag) {
        // Plays the scanner's answer: main receives RESULT_OK for the same request intent, with
        // the tag under the SCAN_RESULT extra.
        shadowOf(main).receiveResult(scan, RESULT_OK, new Intent().putExtra("SCAN_RESULT", tag));
    }

    @Test
    public void patientTagOpensVerificationThenTheRecord() {
        MainActivity main = loggedIn("7:Physician:pw:Dr Lee:");
        drawer(main, R.id.managePatientMedications);
        // The decoded tag "42:Ann Lee" becomes id=42 and fn=Ann Lee in the verification URL,
        // followed by the scanning user's type, Physician.
        scanned(main, scanner(main), LibIrx.bypass_encode("42:Ann Lee"));
        final MyWb wb = (MyWb) next(main);
        assertEquals("http://portal.example/cgi-bin/verifyPatient.php?id=42&fn=Ann Lee&type=Physician", shadowOf(wb.web).getLastLoadedUrl());

        // Confirming with "yes" opens the record with ID "42:Dr Lee": the patient id joined to the
        // physician's name, not the patient's.
        page(wb).idConfirmed("42", "Ann Lee", "yes");
        Intent record = started(wb);
        assertEquals("http://tag-server.example/cgi-bin/view_update.php", record.getStringExtra("URL"));
        assertEquals("42:Dr Lee", record.getStringExtra("ID"));
        assertTrue(wb.isFinishing());
    }

    @Test
    public void badOrCancelledScansAreRefused() {
        final MainActivity main = loggedIn("7:Physician:pw:Dr Lee:");
        drawer(main, R.id.managePatientMedications);
        final Intent scan = scanner(main);
        // Both "123" and the colon-less "42 Ann" are refused with a dialog, and each attempt takes
        // a fresh scanner intent.
        assertEquals("Invalid iRx ID Tag.", answer(BUTTON_POSITIVE, () -> scanned(main, scan, "123")));
        final Intent again = scanner(main);
        assertEquals("Invalid iRx ID Tag.", answer(BUTTON_POSITIVE, () -> scanned(main, again, LibIrx.bypass_encode("42 Ann"))));
        // A cancelled result with no data intent gives only a toast and starts nothing.
        shadowOf(main).receiveResult(scanner(main), RESULT_CANCELED, null);
        assertEquals("Error: Scanning failed or cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(started(main));
    }

    @Test
    public void bypassShowsTheOwnTagForThePhysiciansPassword() {
        // Seeds a medical history file and patient 42's own tag image, which the bypass later
        // shows.
        write(file(LibIrx.MEDHIST_FILE), "01_01_2026");
        write(image("42"), "tag 42");
        final MainActivity main = loggedIn("42:Patient:pw:Ann Lee:");
        drawer(main, R.id.viewMedications);
        // A blank password " " counts as missing, and the neutral button is the one that leads on
        // to scanning.
        assertEquals("Password missing.", answer(BUTTON_POSITIVE, () -> prompt(" ", BUTTON_NEUTRAL)));
        prompt("secret", BUTTON_NEUTRAL);
        final Intent scan = scanner(main);
        // The text after "p_7:" must match the typed password "secret", so "other" is refused.
        assertEquals("Incorrect password.", answer(BUTTON_POSITIVE, () -> scanned(main, scan, LibIrx.bypass_encode("p_7:other"))));

        scanned(main, scanner(main), LibIrx.bypass_encode("p_7:secret"));
        Intent show = started(main);
        assertEquals(ShowIdActivity.class.getName(), show.getComponent().getClassName());
        // Success opens ShowIdActivity with the path of the patient's own tag file, not the
        // physician's.
        assertEquals(image("42").getAbsolutePath(), show.getStringExtra("PATH"));
    }
}
