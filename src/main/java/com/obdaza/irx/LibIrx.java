/*
 * Static helpers and shared global state for the app. The g_directory_* roots and the user fields
 * are filled in by other code and read here, so the helpers that take a bare file name resolve it
 * under g_directory_files and return an empty string or false when the file is missing. Small
 * files record registration, medical history, dependents and login, and hasReg, hasMedHist, hasDep
 * and isLoggedIn report only whether each one exists. The dependents list is loaded into
 * g_dependents by getAllDependents, edited in memory, written back by saveDependents, and rendered
 * into three HTML pages whose links use location.href or a window.JSInterface object. A two-digit
 * code maps characters to their positions in trans and back.
 */
package com.obdaza.irx;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LibIrx {
    /**
     * Base for server script addresses; the page builders append viewMH.php or update.php plus an
     * id query to it.
     */
    public static final String fileLoc = "http://www.provider.example/cgi-bin/";

    public static final String iverifyMobileIDpackage = "com.obdaza.iverifyMobileID";
    /**
     * Fully qualified name of the controller activity, built by appending the class name to the
     * package constant above.
     */
    public static final String IMI_MAIN = iverifyMobileIDpackage + ".Activity_Controller";

    /**
     * Names of files kept directly in g_directory_files. REG_FILE's first line is read as the user
     * name, DEPENDENTS_FILE holds the '#'-joined dependents list, and LOGIN_FILE's existence is
     * the login flag that logout removes.
     */
    public static final String REG_FILE = ".irx.reg";
    public static final String MEDHIST_FILE = ".medh.reg";
    public static final String DEPENDENTS_FILE = ".dep.reg";
    public static final String BYPASS_FILE = ".bypass";
    public static final String LOGIN_FILE = ".lg";

    /**
     * All of these stay null until other code assigns them. new File(null, name) resolves name as
     * a plain relative path, so helpers called before setup look in the process working directory.
     */
    public static File g_directory_files = null;
    public static File g_directory_temp = null;
    public static File g_directory_temp_upload = null;
    public static File g_directory_uploads = null;
    public static File g_directory_images = null;

    public static String g_fullName = "";
    public static String g_uname = "";
    public static String g_pwd = "";

    public static long DOWNLOAD_TIMEOUT = 5000;

    public static int SELECT_PICTURE = 100;

    public static Boolean controllerDidOnCreate = false;

    public static int g_id = 0;

    public static int restartAfteOtherAddReceipt = 0;

    public static String uploadSvr = "";
    public static String serverName2 = "http://www.provider.example";
    public static int uploadResult = 0;

    public static int START_HR = 9;
    public static int END_HR = 16;

    public static String theID = "";
    public static Boolean completedPat = false;

    public static Boolean justCompletedDownload = false;

    /**
     * Code alphabet: a character's code is its index in this string. It has 67 characters, so
     * every index fits in two decimal digits.
     */
    public static String trans= "0a9b8c7d6e5f4g3h2i1jzkylxmwnvouptqsr' -:ABCDEFGHIJZKYLXMWNVOUPTQSR_";
    public static String bypass = "0a9b8c7d6e5f4g3h2i1jzkylxmwnvouptqsr$%' -:ABCDEFGHIJZKYLXMWNVOUPTQSR#";
    /**
     * Each entry has the form id:name:flag, where flag "1" means a medical history exists.
     * getAllDependents replaces this list, and the page builders and searchAndUpdateDep read it.
     */
    public static ArrayList<String> g_dependents = new ArrayList<String>();

    /**
     * Puts the file's first line into key[0] and returns 0. It returns 1, leaving key[0] as "",
     * for an empty name, a missing path, a directory or an IOException. key needs at least one
     * slot, and fileName must be non-null because isEmpty is called on it.
     */
    public static int readFile(String fileName, String[] key) {

        // Reset first so every failure path leaves a defined value rather than whatever the caller
        // passed in.
        key[0] = "";

        if (fileName.isEmpty() || fileName.equals(""))
            return 1;
        // Check if file exists
        File nameFile = new File(fileName);
        if (!nameFile.exists() || nameFile.isDirectory()) {
            return 1;
        }

        String line;
        try {
            FileReader file = new FileReader(fileName);
            BufferedReader buffer = new BufferedReader(file);

            // Only the first line is read, so any text after the first line break is never
            // returned.
            line = buffer.readLine();
            buffer.close();

            key[0] = line;
            return 0;
        } catch (IOException ex) {
            return 1;
        }
    }

    /**
     * Returns the first line of REG_FILE as the user name, or "" when the file is absent. Only
     * slot 0 of the three-slot array is ever filled.
     */
    public static String getUserName() {
        try {
            File regFile = new File(g_directory_files, LibIrx.REG_FILE);
            if (!regFile.exists())
                return "";
            String[] regArray = new String[]{"", "", ""};

            readFile(regFile.getAbsolutePath(), regArray);
            return regArray[0];
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same read as getUserName but for any name under g_directory_files. This differs from the
     * two-argument overload, which takes a full path. Any exception, including a null directory
     * root, is swallowed and gives "".
     */
    public static String readFile(String fileName) {
        try {
            File regFile = new File(g_directory_files, fileName);
            if (!regFile.exists())
                return "";
            String[] regArray = new String[]{"", "", ""};

            readFile(regFile.getAbsolutePath(), regArray);
            return regArray[0];
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Renders the full printed stack trace, including any "Caused by" sections, into one string.
     */
    public static String getExceptionString(Exception e) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString(); // stack trace as a string

        return sStackTrace;
    }

    /**
     * Replaces REG_FILE with exactly the given text; no newline is added. Returns false if opening
     * or writing throws.
     */
    public static boolean createRegFile(String contents) {
        try {
            File regFile = new File(g_directory_files, LibIrx.REG_FILE);
            if (regFile.exists()) {
                regFile.delete();
            }

            PrintStream ps = new PrintStream(new FileOutputStream(regFile));
            ps.print(contents);
            ps.close();
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * General form of createRegFile for any name under g_directory_files. Deleting first means the
     * new file never keeps trailing bytes from a longer old version.
     */
    public static boolean createFile(String contents, String fileName) {
        try {
            File regFile = new File(g_directory_files, fileName);
            if (regFile.exists()) {
                regFile.delete();
            }

            PrintStream ps = new PrintStream(new FileOutputStream(regFile));
            ps.print(contents);
            ps.close();
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * True only when the registration file exists; the content is not checked.
     */
    public static boolean hasReg() {
        File regFile = null;
        try {
            File loc = LibIrx.g_directory_files;
            regFile = new File(loc, LibIrx.REG_FILE);
            if (regFile.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean hasMedHist() {
        File regFile = null;
        try {
            File loc = LibIrx.g_directory_files;
            regFile = new File(loc, LibIrx.MEDHIST_FILE);
            if (regFile.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean hasDep() {
        File regFile = null;
        try {
            File loc = LibIrx.g_directory_files;
            regFile = new File(loc, LibIrx.DEPENDENTS_FILE);
            if (regFile.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isLoggedIn() {
        File regFile = null;
        try {
            File loc = LibIrx.g_directory_files;
            regFile = new File(loc, LibIrx.LOGIN_FILE);
            if (regFile.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Answer slot for showYesNo. A button listener writes it before ending the nested loop, so its
     * value is read after the loop returns.
     */
    private static int showOkNo = 0;

    /**
     * Shows a non-cancelable dialog and blocks until OK is pressed. It must run on a thread with a
     * Looper (normally the UI thread), because the Handler binds to the current thread's Looper
     * and Looper.loop keeps dispatching events, including the click, while the caller waits.
     */
    public static void showOKonly(String title, String message, Context context) {

        // handleMessage throws, and the exception unwinds out of the nested Looper.loop, where it
        // is caught. That is the only way this method returns.
        final android.os.Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // Break out of the nested Looper.loop() below
                throw new RuntimeException();
            }
        };

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Non-cancelable so that back or outside taps cannot dismiss the dialog without posting
        // the message, which would leave the loop running.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                handler.sendMessage(handler.obtainMessage());
            }
        });

        alertDialogBuilder.show();

        try {
            Looper.loop();
        } catch (RuntimeException e2) {
        }

    }

    /**
     * This method writes a Bitmap to a file as PNG
     *
     * @param bitmap
     * @param destinationFile
     * @return true if bitmap has been written successfully, false otherwise
     */
    public static boolean writeBitmapToFile(Bitmap bitmap, File destinationFile) {
        // Deleting first means a failed write leaves no stale image at the destination.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destinationFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.close();
            return true;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            return false;
        }
    }

    /**
     * Blocking YES/NO dialog built the same way as showOKonly. It returns 0 for YES and 1 for NO,
     * taken from showOkNo after the loop is broken.
     */
    public static int showYesNo(String title, String message, Context context) {

        final android.os.Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message mesg) {
                // Break out of the nested Looper.loop() below
                throw new RuntimeException();
            }
        };

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showOkNo = 0;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showOkNo = 1;
                handler.sendMessage(handler.obtainMessage());
            }
        });

        alertDialogBuilder.show();

        try {
            Looper.loop();
        } catch (RuntimeException e2) {
        }
        return showOkNo;
    }

    /**
     * Returns the text after the last dot. For example, "a/b.jpg" gives "jpg". It returns "" when
     * there is no dot or the only dot is at index 0, so ".bypass" gives "". The search covers the
     * whole string, so "x.d/file" gives "d/file".
     */
    public static String fileExt(String url) {
        String ext = "";
        int i = url.lastIndexOf('.');
        if (i > 0)
            ext = url.substring(i + 1);
        return ext;
    }

    /**
     * Copies a whole file through NIO channels. If the destination exists it is deleted first. A
     * missing source throws RuntimeException rather than IOException.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;

        if (!src.exists())
            throw new RuntimeException("Error: Source file does not exist.");

        if (dst.exists())
            dst.delete();

        in = new FileInputStream(src);
        // The source channel is obtained before the try so the finally block closes it even if
        // opening the destination fails.
        sourceChannel = ((FileInputStream) in).getChannel();

        try {
            out = new FileOutputStream(dst);
            destinationChannel = ((FileOutputStream) out).getChannel();

            if (destinationChannel != null && sourceChannel != null) {
                // A single transferFrom call starts at destination position 0 and covers the
                // source's full size as measured at this moment.
                destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            }
        } finally {
            // closing a channel closes its stream too
            if (sourceChannel != null)
                sourceChannel.close();
            if (destinationChannel != null)
                destinationChannel.close();
        }
    }

    /**
     * Stream copy in 1 KB chunks until read returns -1. Neither stream is flushed or closed; the
     * caller keeps ownership of both.
     */
    public static void copyFile(InputStream src, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = src.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Milliseconds since the Unix epoch.
     */
    public static long myGetTimeStamp() {
        Date date = new Date();
        return date.getTime();
    }

    public static String myGetDate() {
        // Underscore-separated month, day and four-digit year, with no slashes, in the default
        // locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy");
        Date date = new Date();

        return dateFormat.format(date);
    }

    public static String myGetTime() {
        // 24-hour hours and minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date();

        return dateFormat.format(date);
    }

    public static String getDeviceID(Context cxt) {
        // Returns the platform's Settings.Secure ANDROID_ID string for this device.
        return Settings.Secure.getString(cxt.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    /**
     * True as soon as any network the ConnectivityManager lists reports CONNECTED. A missing
     * service or a null list gives false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo[] temp = connectivityManager.getAllNetworkInfo();

            if (temp != null) {
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every character must satisfy Character.isDigit, so signs and decimal points fail ("-1" gives
     * false). An empty string gives true because the loop never runs.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray())
            if (!Character.isDigit(c)) return false;
        return true;
    }

    /**
     * Unlike the other helpers this is an instance method, so callers need a LibIrx object. It
     * does nothing when no view has focus.
     */
    public void hideKeyBoard(AppCompatActivity activity) {
        // Hide the soft keyboard for the focused view, if any
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && activity.getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        0);
        }
    }

    /**
     * Deletes only the plain files directly inside g_directory_temp_upload; subdirectories and
     * their contents are left alone. Errors, such as listFiles returning null, are swallowed.
     */
    static public void deleteUploadedFiles() {
        File userFile = new File(g_directory_temp_upload, "");

        try {
            if (userFile.exists() && userFile.isDirectory()) {
                File[] listFile = userFile.listFiles();

                for (int i = 0; i < listFile.length; i++) {
                    File local = listFile[i];
                    if (!local.isDirectory()) {

                        local.delete();
                    }
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if the file cannot be opened or read, or if BitmapFactory cannot decode it.
     */
    static public Bitmap readImageFile(File path) {
        Bitmap bitmap = null;
        try {
            FileInputStream in = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Escapes text for a single-quoted JavaScript string, then HTML-encodes it for a double-quoted
     * onClick attribute. The order matters because the browser decodes entities before running the
     * script. For example, O'Neil becomes O\'Neil and then O\&#39;Neil; the attribute decodes back
     * to O\'Neil, which the script reads as O'Neil.
     */
    private static String jsStringAttr(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // These line and paragraph separators are escaped along with \n and \r so that no
                // raw line break lands inside the generated string literal.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return TextUtils.htmlEncode(sb.toString());
    }

    /**
     * Builds the medical-history selection page. Row [1] is the user (g_id, g_fullName) and links
     * to viewMH.php. Dependent i becomes row i+2; it links to viewMH.php when its flag is "1" and
     * otherwise offers addDepHist. Rows come from g_dependents, so getAllDependents must have
     * loaded it.
     */
    public static String genDeps() {
        String listDependents = "";
        LibIrx.readFile(LibIrx.DEPENDENTS_FILE);

        // Display names go through htmlEncode, while ids are inserted into the markup and URLs as
        // they are.
        String ownList = "<tr><td>[1]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + g_id + ".jpg\" onClick=\"location.href='" + fileLoc + "viewMH.php?id=" + g_id +"'\"" + "><p><a href=\"" + fileLoc + "viewMH.php?id=" + g_id +"\"><div class=\"sm\">" + TextUtils.htmlEncode(g_fullName) + "</div>" + "</a></td></tr>";

        for (int i = 0; i < g_dependents.size(); i++) {
            String item = g_dependents.get(i);

            // Each entry is id:name:hasMedHist
            String[] SEPARATED_STR = item.split(":");

            if (SEPARATED_STR[2].equals("1")) {
                ownList += "<tr><td>[" + String.valueOf(i + 2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0] + ".jpg\" onClick=\"location.href='" + fileLoc + "viewMH.php?id=" + SEPARATED_STR[0] +"'\"" + "><p><a href=\"" + fileLoc + "viewMH.php?id=" + SEPARATED_STR[0] + "\"><div class=\"sm\">" + TextUtils.htmlEncode(SEPARATED_STR[1]) + "</div>" + "</a></td></tr>";
            } else {
                ownList += "<tr><td>[" + String.valueOf(i+2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0]+".jpg\">" + "<p><a href=\"#\" onClick=\"window.JSInterface.addDepHist('"+SEPARATED_STR[0]+"');\">" +
                        "<div class=\"sm\">Add Medical History</div>" +
                        "</a><p><div class=\"sm\">[" + TextUtils.htmlEncode(SEPARATED_STR[1]) +"]</div>" +
                        "</td></tr>";
            }
        }

        listDependents = "<!doctype><html><head><style>td {text-align:center;} .sm {font-size:9pt;} .lg {text-align:center;font-size:12pt;color:#0000FF}</style></head><body>"
                + "<p><br><p><br><p><div class=\"lg\">Display Medical History</div>"
                + "<table style=\"margin-left:auto; margin-right:auto;border-spacing: 10px;\" border=\"1\">" + ownList + "</table></body></html>";


        return listDependents;

    }

    /**
     * Builds the ID-tag page. Each person has a second cell that calls showQRC with the id and a
     * jsStringAttr-escaped name. Dependents without history get an addDepHist link in that cell
     * instead of the QR button.
     */
    public static String genDepsForScan() {
        String listDependents = "";

        String ownList = "<tr><td>[1]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + g_id + ".jpg\">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(g_fullName) + "</div>" + "</td>"
                + "<td><a href=\"#\" onClick=\"window.JSInterface.showQRC('" + g_id + "','" + jsStringAttr(g_fullName) + "')\"><img src=\"http://www.provider.example/images/gen_qrc.png\" height=40\" width=\"40\"></a></td></tr>";

        for (int i = 0; i < g_dependents.size(); i++) {
            String item = g_dependents.get(i);

            String[] SEPARATED_STR = item.split(":");

            if (SEPARATED_STR[2].equals("1")) {
                ownList += "<tr><td>[" + String.valueOf(i + 2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0] + ".jpg\"" + ">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(SEPARATED_STR[1]) + "</div>" + "</td>"
                        + "<td><a href=\"#\" onClick=\"window.JSInterface.showQRC('" + SEPARATED_STR[0] + "','" + jsStringAttr(SEPARATED_STR[1]) + "')\"><img src=\"http://www.provider.example/images/gen_qrc.png\" height=40\" width=\"40\"></a></td></tr>";
            } else {
                ownList += "<tr><td>[" + String.valueOf(i+2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0]+".jpg\""+">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(SEPARATED_STR[1]) +"</div>"+"</td>"+
                        "<td><a href=\"#\" onClick=\"window.JSInterface.addDepHist('"+SEPARATED_STR[0]+"')\""+">"+
                        "<div class=\"sm\">Add Medical History</div>"+
                        "</a></td></tr>";
            }
        }

        listDependents = "<!doctype><html><head><style>td {text-align:center;}" +
                ".sm {font-size:9pt;} .lg {text-align:center;font-size:12pt;color:#0000FF}</style></head><body>" +
                "<p><br><p><br><p><div class=\"lg\">Display iRx ID Tag</div><br><div class=\"sm\" style=\"text-align:center\">(Touch associated QR code image)</div>" +
                "<table style=\"margin-left:auto; margin-right:auto;border-spacing: 10px;\" border=\"1\">" + ownList + "</table></body></html>";

        return listDependents;

    }

    /**
     * Builds the update page. The user's own row offers update.php when hasMedHist is true and
     * addMyHist otherwise. Each dependent's row depends on its flag in the same way.
     */
    public static String genDepsForUpdate() {
        String listDependents = "";

        String ownList = "<tr><td>[1]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + g_id + ".jpg\">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(g_fullName) + "</div><p>";


        if (LibIrx.hasMedHist())
            ownList += "<a href=\"#\" onClick=\"location.href='" + fileLoc + "update.php?id=" + g_id + "&fn=" + jsStringAttr(Uri.encode(g_fullName)) + "'\"" + "> " +
                    "<div class=\"sm\">Update</div></a></td></tr>";
        else
            ownList += "<a href=\"#\" onClick=\"window.JSInterface.addMyHist();\"> <div class=\"sm\">Create Medical History</div></a></td></tr>";

        for (int i = 0; i < g_dependents.size(); i++) {
            String item = g_dependents.get(i);

            String[] SEPARATED_STR = item.split(":");

            if (SEPARATED_STR[2].equals("1")) {
                ownList += "<tr><td>[" + String.valueOf(i + 2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0] + ".jpg\"" + ">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(SEPARATED_STR[1]) + "</div><p>" + "" +
                        "<a href=\"#\" onClick=\"location.href='" + fileLoc + "update.php?id=" + SEPARATED_STR[0] + "&fn=" + jsStringAttr(Uri.encode(SEPARATED_STR[1])) +"'\""+">"+
                        "<div class=\"sm\">Update</div>"+
                        "</a></td></tr>";
            } else {
                ownList += "<tr><td>[" + String.valueOf(i+2) + "]<p><img width=\"100\" height=\"100\" src=\"http://www.provider.example/images/" + SEPARATED_STR[0]+".jpg\""+">" + "<p><div class=\"sm\">" + TextUtils.htmlEncode(SEPARATED_STR[1]) +"</div><p>"+""+
                        "<a href=\"#\" onClick=\"window.JSInterface.addDepHist('"+SEPARATED_STR[0]+"');\"> "+
                        "<div class=\"sm\">Create Medical History</div></a></td></tr>";
            }
        }

        listDependents = "<!doctype><html><head><style>td {text-align:center;}" +
                ".sm {font-size:9pt;} .lg {text-align:center;font-size:12pt;color:#0000FF}</style></head><body>" +
                "<p><br><p><br><p><div class=\"lg\">Update Medical Information</div>" +
                "<table style=\"margin-left:auto; margin-right:auto;border-spacing: 10px;\" border=\"1\">" + ownList + "</table></body></html>";

        return listDependents;

    }

    /**
     * Replaces g_dependents with a new list of the '#'-separated items from the dependents file.
     * For example, "5:Ann:1#6:Bob:0" gives two entries. Code still holding the old list object
     * keeps the old contents.
     */
    public static void getAllDependents() {
        String list = LibIrx.readFile(LibIrx.DEPENDENTS_FILE);
        // An empty file yields an empty list (readFile gives null for it).
        String[] SEPARATED_STR = TextUtils.isEmpty(list) ? new String[0] : list.split("#");
        g_dependents = new ArrayList<String>();

        for (int i = 0; i < SEPARATED_STR.length; i++) {
            String item = SEPARATED_STR[i];

            g_dependents.add(item);
        }
    }

    /**
     * Inverse of getAllDependents: joins the entries with '#' on a single line, which matters
     * because reading back returns only the first line. An empty list writes an empty file.
     */
    public static void saveDependents() {
        String temp = "";
        for (int i = 0; i < g_dependents.size(); i++) {
            String Dep = g_dependents.get(i);

            if (temp.isEmpty())
                temp = Dep;
            else
                temp = temp + "#" + Dep;
        }

        LibIrx.createFile(temp, LibIrx.DEPENDENTS_FILE);
    }

    /**
     * Sets the flag of the first entry whose id field equals id to "1", keeping the id and name,
     * and saves immediately. For example, "6:Bob:0" becomes "6:Bob:1". Nothing changes when no id
     * matches.
     */
    public static void searchAndUpdateDep(String id) {
        for (int i = 0; i < g_dependents.size(); i++) {
            String Dep = g_dependents.get(i);
            String[] SEPARATED_STR = Dep.split(":");
            if (SEPARATED_STR[0].equals(id)) {
                String temp = SEPARATED_STR[0] + ":" + SEPARATED_STR[1] + ":1";
                g_dependents.set(i, temp);
                saveDependents();
                break;
            }

        }
    }

    /**
     * Replaces each character with its two-digit index in trans, zero-padded below 10. For
     * example, index 3 gives "03" and index 42 gives "42". Characters not found in trans are
     * dropped, so decoding returns a shorter string.
     */
    public static String bypass_encode(String str) {
        String temp = "";

        for (int i = 0; i < (str.length()); i++) {
            char c = str.charAt(i);
            int index = trans.indexOf(c);
            if (index >= 0) {
                if (index > 9)
                    temp = temp + String.valueOf(index);
                else
                    temp = temp + "0" + String.valueOf(index);
            }

        }

        return temp;

    }

    /**
     * Reads two digits at a time and maps each pair back to the trans character at that index. For
     * example, "0342" yields the characters at indexes 3 and 42. A non-numeric pair, an odd length
     * (the last substring throws) or an out-of-range index returns "Error:" instead of a partial
     * result.
     */
    public static String my_decode(String str) {
        String final_str = "";
        int i = 0;
        try {
            while (i < str.length()) {
                try {
                    int index = Integer.valueOf(str.substring(i, i + 2));
                    if ((index < 0) || (index > (trans.length())))
                        return "Error:";
                    char c2 = trans.charAt(index);
                    final_str = final_str + c2;
                } catch (Exception e) {
                    return "Error:";
                }

                i += 2;
            }
        } catch (Exception e) {
            return "Error:";
        }

        return final_str;

    }

    /**
     * Lenient twin of my_decode for range errors only. A non-numeric pair or an odd trailing digit
     * still makes it return "Error:".
     */
    public static String my_decode_bypass(String str) {
        String final_str = "";
        int i = 0;
        try {
            while (i < str.length()) {
                try {
                    int index = Integer.valueOf(str.substring(i, i + 2));
                    // Out-of-range codes are skipped
                    if ((index >= 0) && (index <= (trans.length()))) {
                        char c2 = trans.charAt(index);
                        final_str = final_str + c2;
                    }
                } catch (Exception e) {
                    return "Error:";
                }

                i += 2;
            }
        } catch (Exception e) {
            return "Error:";
        }

        return final_str;

    }

    /**
     * Removes only the login marker, so isLoggedIn turns false. Registration, history and
     * dependents files stay, and the in-memory user fields are not cleared.
     */
    public static void logout() {
        File regFile = null;
        try {
            regFile = new File(g_directory_files, LibIrx.LOGIN_FILE);
            if (regFile.exists()) {
                try {
                    regFile.delete();
                } catch (Exception ee) {
                }
            }
        } catch (Exception e) {
        }

    }


}
