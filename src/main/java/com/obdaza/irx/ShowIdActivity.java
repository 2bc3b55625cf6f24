/*
 * Shows an identification screen: a name line, an image decoded from a local file and, in a
 * WebView, a remote image named by the ORG extra. The three extras PATH, ORG and FN come from the
 * starting intent on first launch. After recreation they come from the saved state, which
 * onSaveInstanceState writes under the same keys. The window is marked secure, and any exception
 * during setup is reported as a long toast.
 */
package com.obdaza.irx;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ShowIdActivity extends AppCompatActivity {
    ImageView myID;
    TextView org;
    ImageView myPic;
    String path=null;
    String org_name;
    WebView wv;
    String fn;
    TextView fullname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the values come from the intent. A missing extras
        // bundle leaves all three fields null, and nothing is drawn below.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                path = null;
                org_name=null;
                fn =null;
            } else {
                path = extras.getString("PATH");
                org_name = extras.getString("ORG");
                fn = extras.getString("FN");

            }

        } else {
            path =(String) savedInstanceState.getSerializable("PATH");
            org_name =(String) savedInstanceState.getSerializable("ORG");
            fn =(String) savedInstanceState.getSerializable("FN");
        }
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_show_id);
            myID = (ImageView) findViewById(R.id.myid);
        org = (TextView) findViewById(R.id.orgName);
        myPic = (ImageView) findViewById(R.id.mypic);
            fullname = (TextView) findViewById(R.id.fullname);
        org.setVisibility(View.GONE);
        // All display work depends on PATH alone. With a null or empty PATH, only the empty layout
        // and the hidden org label remain, even when ORG and FN are set.
        if (path != null && !path.isEmpty()) {
            wv = (WebView)findViewById(R.id.finder_webView);
            wv.getSettings();
            wv.clearCache(true);
            // The image file name is the ORG value appended to a fixed server images path, shown
            // at 100 by 100 pixels.
            String htmlImage =
                    "<!doctype><html><head></head><body><center>" +
                            "<img src=\"http://app.example/images/" +org_name+"\" width=\"100\" height=\"100\">";
            String mydata = htmlImage + "</center></body></html>";

            wv.loadData(mydata, "text/html; charset=utf-8", "UTF-8");

            wv.setVisibility(View.VISIBLE);
             fullname.setText("Name: "+fn);
             myID.setImageBitmap(LibIrx.readImageFile(new File(path)));
            org.setText("");
        }
        }
        catch (Exception e){
            Toast.makeText(this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("PATH", path);
        outState.putSerializable("ORG", org_name);
        outState.putSerializable("FN", fn);
    }

}
