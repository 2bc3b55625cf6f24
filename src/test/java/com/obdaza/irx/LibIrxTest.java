/*
 * Checks LibIrx's static helpers directly, without driving any screen. setUser points LibIrx at
 * the same private files directory that AppDriver.file writes to. It also fixes user 42, whose
 * name carries '&' and an apostrophe, so the generated HTML must escape both. The tests cover the
 * tag encode/decode round trip, the registration and dependents files, and the three HTML tables
 * built from g_dependents and the medical-history file.
 */
package com.obdaza.irx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** The rules the app rests on: the tag format, the state files and the generated tables. */
public class LibIrxTest extends AppDriver {

    @Before
    public void setUser() {
        LibIrx.g_directory_files = app.getDir("files", Context.MODE_PRIVATE);
        LibIrx.g_id = 42;
        // The '&' and the apostrophe make every table assertion below also test HTML escaping.
        LibIrx.g_fullName = "Ann & O'Neil";
    }

    @Test
    public void tagFormatRoundTripsAndRejectsBadCodes() {
        // Pinned outputs fix the encoding; "a!" yields a shorter result than "a0".
        assertEquals("0100", LibIrx.bypass_encode("a0"));
        assertEquals("01", LibIrx.bypass_encode("a!"));
        String tag = "p_7:Ab -'z";
        // The tag mixes letters, a digit, underscore, colon, space, dash and apostrophe, and all
        // of them must survive encoding and then decoding.
        assertEquals(tag, LibIrx.my_decode(LibIrx.bypass_encode(tag)));
        assertEquals("", LibIrx.my_decode(""));
        // Each malformed suffix after "01" must decode to "Error:"; the assertion message names
        // the one that failed.
        for (String bad : new String[]{"010", "01x1", "99", "67"})
            assertEquals(bad, "Error:", LibIrx.my_decode("01" + bad));
    }

    @Test
    public void registrationAndDependentFiles() {
        assertEquals("", LibIrx.getUserName());
        // getUserName returns the whole registration line, and "" while no file exists.
        LibIrx.createRegFile("42:Patient:pw:Ann:");
        assertEquals("42:Patient:pw:Ann:", LibIrx.getUserName());

        // Entry "43" appears twice on purpose, to show how duplicates are handled.
        LibIrx.g_dependents.addAll(Arrays.asList("43:Bob:0", "44:Cy:0", "43:Bob:0"));
        LibIrx.saveDependents();
        assertEquals("43:Bob:0#44:Cy:0#43:Bob:0", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));
        // An id with no entry leaves the file untouched.
        LibIrx.searchAndUpdateDep("45");
        assertEquals("43:Bob:0#44:Cy:0#43:Bob:0", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));
        // Only the first "43" entry flips its last field from 0 to 1: "43:Bob:0" becomes
        // "43:Bob:1", and the later duplicate keeps 0.
        LibIrx.searchAndUpdateDep("43");
        assertEquals("43:Bob:1#44:Cy:0#43:Bob:0", LibIrx.readFile(LibIrx.DEPENDENTS_FILE));

        LibIrx.g_dependents.clear();
        // Reading the file back keeps the order and the duplicate.
        LibIrx.getAllDependents();
        assertEquals(Arrays.asList("43:Bob:1", "44:Cy:0", "43:Bob:0"), LibIrx.g_dependents);
    }

    @Test
    public void tablesNumberRowsAndLinkByHistory() {
        LibIrx.g_dependents.addAll(Arrays.asList("43:Bob <b>:1", "44:Cy:0"));
        String view = LibIrx.genDeps();
        // The own row is always [1], with the user's image and a link to viewMH.php for id 42. A
        // dependent flagged 1 links to its history, while one flagged 0 offers addDepHist.
        assertTrue(view.contains("[1]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/42.jpg\" onClick=\"location.href='http://www.provider.example/cgi-bin/viewMH.php?id=42'\""));
        assertTrue(view.contains("Ann &amp; O&#39;Neil"));
        assertTrue(view.contains("[2]") && view.contains("viewMH.php?id=43") && view.contains("Bob &lt;b&gt;"));
        assertTrue(view.contains("[3]") && view.contains("window.JSInterface.addDepHist('44');"));

        String scan = LibIrx.genDepsForScan();
        // In the scan table's JavaScript string, the escaped apostrophe is also preceded by a
        // backslash.
        assertTrue(scan.contains("window.JSInterface.showQRC('42','Ann &amp; O\\&#39;Neil')"));
        assertTrue(scan.contains("window.JSInterface.showQRC('43','Bob &lt;b&gt;')"));
        assertTrue(scan.contains("window.JSInterface.addDepHist('44')"));

        String update = LibIrx.genDepsForUpdate();
        assertTrue(update.contains("window.JSInterface.addMyHist();"));
        assertTrue(update.contains("update.php?id=43&fn=Bob%20%3Cb%3E"));
        assertTrue(update.contains("window.JSInterface.addDepHist('44');"));
        // Once MEDHIST_FILE exists, the addMyHist offer gives way to an update link whose name is
        // URL-encoded, so "Ann & O'Neil" appears as "Ann%20%26%20O\&#39;Neil".
        LibIrx.createFile("01_01_2026", LibIrx.MEDHIST_FILE);
        update = LibIrx.genDepsForUpdate();
        assertFalse(update.contains("addMyHist"));
        assertTrue(update.contains("update.php?id=42&fn=Ann%20%26%20O\\&#39;Neil"));
    }
}
