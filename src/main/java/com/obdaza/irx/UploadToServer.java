/*
 * Reads a file path from the launching intent's "FILE" extra and posts that file from a background
 * thread. It then reports back on the UI thread. upload builds the multipart body by hand: an
 * opening delimiter, the part header, the raw file bytes and a closing delimiter. The response
 * code alone decides success. Either way the activity finishes, so the screen beneath it comes
 * back.
 */
package com.obdaza.irx;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the file named by the extra "FILE" to LibIrx.uploadSvr as multipart/form-data, in one
 * part named uploaded_file. A 200 answer sets LibIrx.uploadResult to 1; the caller's onResume
 * acts on it.
 */
public class UploadToServer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry "FILE": a missing extra makes new File(null) throw
        // NullPointerException before any thread starts.
        final File file = new File(getIntent().getStringExtra("FILE"));

        // Android refuses network I/O on the main thread, so the upload runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String error = upload(file);
                // Toast and finish must run on the UI thread; the result travels there in the
                // captured error string.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null)
                            LibIrx.uploadResult = 1;
                        else
                            Toast.makeText(UploadToServer.this, error, Toast.LENGTH_LONG).show();
                        // Finishing in both branches returns control to the caller whether or not
                        // the upload worked.
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null on success, else the error to show.
     */
    String upload(File file) {
        String boundary = "*****" + LibIrx.myGetTimeStamp();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(LibIrx.uploadSvr).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The same boundary string appears in this header and in both delimiters below; the
            // body adds two leading dashes to each delimiter and two trailing dashes to the last.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Opening the output stream starts the request, so the method and headers must be set
            // before this call.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes("--" + boundary + "\r\n");
            // The blank line ends the part headers; only the last path element is sent as the file
            // name.
            out.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + file.getName() + "\"\r\n\r\n");
            FileInputStream in = new FileInputStream(file);
            LibIrx.copyFile(in, out);
            in.close();
            // The CRLF before the closing delimiter belongs to the delimiter, so the uploaded
            // bytes end exactly where the file does.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();

            // getResponseCode sends the body and waits for the reply; any code but 200 counts as a
            // failure, e.g. a 500 gives "Error: Upload failed (500)."
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code != 200)
                return "Error: Upload failed (" + code + ").";
            return null;
        } catch (Exception e) {
            // Any failure, such as an unreachable server or an unreadable file, becomes text from
            // LibIrx.getExceptionString; uploadResult then stays unchanged.
            return LibIrx.getExceptionString(e);
        }
    }
}
