/*
 * Hosts the app's main screen: a navigation drawer and toolbar menu around a WebView that starts
 * on a bundled asset page and exposes a JavaScript bridge to it. On create it restores the user's
 * id, role and password from the stored registration into LibIrx statics, shows the drawer groups
 * for that role, and sends a registered but logged-out user to LoginActivity. Drawer and menu
 * choices check the network, often ask for the stored password through checkPassword, and then
 * open a page in MyWb, render generated HTML in the WebView or start a QR scan. Tag images are
 * looked up in the local images directory and fetched through DownloadManager when absent; the
 * completion receiver moves them in and opens ShowIdActivity. Fields such as showTag,
 * download_dest, downloadURL and bypass_pwd carry state between these steps, so their set-then-use
 * order matters.
 */
package com.obdaza.irx;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;

/**
 * Single screen that also receives drawer selections through the NavigationView listener it
 * implements. Most handlers catch every exception and show it as a long toast, so a failure stops
 * the current step without reaching the framework.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    ProgressBar simpleProgressBar;
    ImageView backArrow;
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    NavigationView navigationView;
    /**
     * Raw text returned by the scanner, kept so the bypass check in onActivityResult can compare
     * it with a freshly encoded value.
     */
    String tvResult="";
    ProgressBar progressBar;
    /**
     * One dialog shared by showProgressDialog and hideProgressDialog; it stays null until the
     * first page-load progress callback creates it.
     */
    private ProgressDialog progress;
    DatePickerDialog.OnDateSetListener date;
    String cdate="";
    /**
     * Text typed before pressing BYPASS in checkPassword; onActivityResult reads it later, when a
     * scanned tag whose decoded text starts with "p_" has to be checked.
     */
    String bypass_pwd="";
    /**
     * Runtime permissions grouped for one check; hasPermissions takes such an array as its
     * varargs.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA ,
            android.Manifest.permission.ACCESS_FINE_LOCATION ,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.READ_CONTACTS
    };
    /**
     * mWebView is the main page view that every in-app navigation and generated HTML goes through.
     */
    WebView mWebView,mmWebView;
    /**
     * Toolbar menu, null until onCreateOptionsMenu runs, which can come after the first hideItems
     * call from onCreate; hideItems tests it for null for that reason.
     */
    Menu myMenu=null;
    /**
     * Scratch field that several handlers overwrite with the target page just before launching it.
     */
    String url="";
    /**
     * Last tag URL requested for download; the receiver checks it for "/pqrc/" to choose the
     * extras it passes to ShowIdActivity.
     */
    String downloadURL="";
    DatePickerDialog dialog;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Created only when no registration exists, to run the regRunnable poll; onDestroy removes its
     * pending posts.
     */
    Handler reg=null;
    /**
     * Polled by regRunnable; once true the poll stops rescheduling itself and refreshes the menus.
     */
    Boolean completed=false;
    volatile Boolean isRunning=false;
    int cgiCmd = 0;
    /**
     * Id returned by the last enqueue; onComplete decides whether to act from showTag, not from
     * this id.
     */
    long refid  = 0;
    /**
     * Name used both for the file in the public Downloads directory and for its copy in the images
     * directory. The patient tag path sets it to "<id>.jpg"; the bypass path leaves it as it is,
     * so that download keeps the current name (default qrc.jpg) and the receiver copies it again
     * to "<id>.jpg".
     */
    String download_dest="qrc.jpg";
    /**
     * Set just before a tag download; the receiver returns at once while it is false and clears it
     * after handling.
     */
    Boolean showTag=false;
    DownloadManager downloadManager=null;
    View listingView=null;
    private AlertDialog show_agents_dialog=null;

    static final int PERMISSION_REQUEST_CONTACT = 3;
    static final int READ_PH_STATE = 4;
    static final int READ_PH_NUM = 5;
    static final int REQUEST_BARCODE = 6;

    /**
     * Checks every 1.5 s on the reg handler, first run 3 s after onCreate, until completed turns
     * true, then calls hideItems with an empty argument so the groups for the user's role appear.
     */
    public Runnable regRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (completed)
                    hideItems("");
                else
                    reg.postDelayed(this, 1500);
            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }
    };

    private DrawerLayout dl;
    private ActionBarDrawerToggle t;
    private NavigationView nv;

        /**
         * Order matters here: setUpNavigationDrawer has to run before hideItems, which reads
         * navigationView, and the receiver registered below is paired with unregisterReceiver in
         * onDestroy. An exception anywhere ends setup at that point with only a toast, so fields
         * assigned later, such as mWebView, can remain null.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            try {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                setUpNavigationDrawer();
                simpleProgressBar = (ProgressBar) findViewById(R.id.simpleProgressBar);
                backArrow = (ImageView) findViewById(R.id.back_arrow);
                // The on-screen back arrow reuses onBackPressed, so it walks WebView history
                // before closing the drawer or exiting.
                backArrow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onBackPressed();
                    }
                });

                // begin registration thread...
                if (LibIrx.hasReg())
                {
                    // The stored registration is a colon-separated record: id, role, password,
                    // then an optional full name. For example "17:Patient:secret" gives g_id 17,
                    // g_uname "Patient" and g_pwd "secret".
                    String val=LibIrx.getUserName();
                    String [] parts=val.split(":");
                    LibIrx.g_uname=parts[1];
                    LibIrx.g_id=Integer.valueOf(parts[0]);
                    LibIrx.g_pwd=parts[2];
                    // A record with only three fields throws here; the empty catch swallows it and
                    // g_fullName keeps whatever value it had.
                    try
                    {
                        LibIrx.g_fullName=parts[3];
                    }
                    catch (Exception e)
                    {
                    }

                    // load DepFile and figure out whether or not this User has dependents
                    if (LibIrx.g_uname.equals("Patient"))
                        if (LibIrx.hasDep())
                            LibIrx.getAllDependents(); // this User is the Primary

                    // A registered user gets role-specific menus at once, with no polling.
                    hideItems("");
                }
                else
                {
                    // With no registration every role group, logout and toolbar action is hidden,
                    // and the poll is started to reveal them later.
                    hideItems("all");
                    reg=new Handler();
                    reg.postDelayed(regRunnable, 3000);

                }

                url = "http://portal.example/front.html";
                mWebView = (WebView) findViewById(R.id.finder_webView);
                final Activity activity = this;

                // added JS interface to connect with HTML
                JavaScriptInterface jsi = new JavaScriptInterface(activity);
                // Page scripts reach the annotated methods of JavaScriptInterface through the
                // global name JSInterface; on API 17 and later, only methods marked
                // @JavascriptInterface can be called.
                mWebView.addJavascriptInterface(jsi, "JSInterface");

                // Show a progress dialog while pages load
                mWebView.getSettings().setJavaScriptEnabled(true);
                // Shows the shared dialog on any nonzero progress and hides it at 100.
                // showProgressDialog only creates a dialog when none is showing, so repeated
                // callbacks during one load do not stack dialogs.
                mWebView.setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress)
                    {
                        super.onProgressChanged(view, newProgress);
                        if (newProgress > 0)
                            showProgressDialog("Wait ... In Progress.");
                        if (newProgress >= 100)
                            hideProgressDialog();
                    }
                });

                // Routes every link the page follows: tel: goes to the dialer, app URLs load in
                // this WebView, and anything else goes to an external viewer. Each branch returns
                // true, so the WebView never navigates on its own.
                mWebView.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        if (url.startsWith("tel:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            // After the number is handed to the dialer, the current page is loaded
                            // again.
                            view.reload();
                            return true;
                        }
                        else if (isAppUrl(url))
                        {
                            // Loaded explicitly because returning true has cancelled the WebView's
                            // own navigation.
                            view.loadUrl(url);
                            return true;
                        }
                        else
                        {
                            // If no installed app can view the link, the exception is ignored and
                            // the navigation is still consumed, so nothing visible happens.
                            try
                            {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                            catch (ActivityNotFoundException e)
                            {
                            }
                            return true;
                        }
                    }
                });

                // The cache is cleared before the first load, so the start page is not served from
                // earlier cached data.
                mWebView.clearCache(true);
                mWebView.loadUrl("file:///android_asset/front.html");
                mWebView.setVisibility(View.VISIBLE);

                // Get download manager for qrc download
                downloadManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                // The filter matches every download that completes on the device, not only ones
                // enqueued here; onComplete relies on showTag to ignore the rest.
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                // If registered but not logged in go directly to login
                if (LibIrx.hasReg())
                    if (!LibIrx.isLoggedIn())
                    {
                        // LoginActivity opens on top of this screen; when it returns, onResume
                        // runs hideItems again.
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }


    /**
     * Returns true without checking anything below API 23 or when context or the array is null.
     * Otherwise it returns false at the first permission not granted, and true when all are
     * granted or the array is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null)
        {
                for (String permission : permissions)
                {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                        return false;
                }
        }
        return true;
    }

    /**
     * The menu is kept in myMenu so hideItems can change the visibility of toolbar items later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        myMenu=menu;
        return true;
    }

    /**
     * Both actions need a connection. Change password opens MyWb at once with the user's id, while
     * show profile first asks for the password through checkPassword. Every path returns true,
     * marking the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        String msg=getString(R.string.noInternet);

        switch (id)
        {
            case R.id.action_change_pwd:
                if (!LibIrx.isNetworkAvailable(MainActivity.this))
                {
                    showError(msg);
                    return true;
                }
                url="http://portal.example/cgi-bin/change_pwd.php";
                doURLactivity(url,String.valueOf(LibIrx.g_id),"","");
                break;
            case R.id.action_show_profile:
                if (!LibIrx.isNetworkAvailable(MainActivity.this))
                {
                    showError(msg);
                    return true;
                }
                url = "http://portal.example/cgi-bin/show_profile.php";
                checkPassword(url,String.valueOf(LibIrx.g_id),"","");
                break;
        }
        return true;
    }

    /**
     * Wires toolbar, drawer toggle and item listener. onPostCreate, onConfigurationChanged and
     * hideItems use toggle and navigationView, so those callers fail if this setup throws.
     */
    private void setUpNavigationDrawer()
    {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                    // Hides the soft keyboard each time the drawer finishes opening, so a field
                    // focused on the page does not keep it on screen over the drawer.
                    hideKeyBoard(MainActivity.this);
                    super.onDrawerOpened(drawerView);
                    try {
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("pics", Context.MODE_PRIVATE);

                        // The header text is set again on every opening of the drawer.
                        TextView nav_header_profile_edit = (TextView) findViewById(R.id.nav_header_profile_edit);
                        nav_header_profile_edit.setText("iRx");
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
                    }
                }
            };
            // Registering the toggle as the drawer listener makes the toolbar icon follow the
            // drawer and lets the overridden open and close callbacks run.
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Marks the physician registration item as the checked item when the drawer is first
            // built.
            navigationView.setCheckedItem(R.id.registerPhysician);
            navigationView.setNavigationItemSelectedListener(this);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Syncing after restore keeps the toolbar indicator consistent with the drawer's actual open
     * or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toggle.syncState();
    }

    /**
     * Forwarded so the toggle can adjust its icon to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Each network-bound item checks connectivity first and shows the no-internet message when
     * offline. The drawer closes through the delayed post after the switch, so items that return
     * true early leave it open, while recoverAcct uses break and still closes it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try
        {
            int id = item.getItemId();
            String desc=getString(R.string.notRegistered);
            String msg=getString(R.string.noInternet);

            switch (id)
            {
                case R.id.addDependent:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    // The shown callers treat 0 from showYesNo as confirmation and 1 as refusal.
                    int retVal = LibIrx.showYesNo("Confirmation", "Add Dependent?", MainActivity.this);
                    if (retVal == 0)
                        checkPassword("http://portal.example/cgi-bin/patient.php", "", "", String.valueOf(LibIrx.g_id));
                    break;
                case R.id.applyPatient:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    doURLactivity("http://portal.example/cgi-bin/patient.php");
                    break;
                case R.id.recoverAcct:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        break;
                    }
                    // Recovery loads in the main WebView rather than MyWb, where the JSInterface
                    // bridge, including completedRecovery, is available to the page.
                    openURL(LibIrx.serverName2+"/cgi-bin/recover.php");
                    break;
                case R.id.registerPhysician:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    doURLactivity("http://portal.example/cgi-bin/physician.php");
                    break;
                case R.id.registerpharmacist:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    doURLactivity("http://portal.example/cgi-bin/pharmacist.php");
                    break;
                case R.id.viewMedications:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    // Without dependents, a missing medical history leads to an offer to fill it
                    // in, and refusing returns before the drawer closes. An existing history opens
                    // the viewer after the password check. With dependents, genDeps supplies HTML
                    // that checkPassword renders in place, because ID and PRIM are both empty.
                    if (!LibIrx.hasDep()) {
                        if (!LibIrx.hasMedHist()) {
                            if (LibIrx.showYesNo("Error Message", "Your medical history form has not been completed.\n\nDo you want to complete it now?", MainActivity.this) == 1)
                                return true;
                            LibIrx.theID = String.valueOf(LibIrx.g_id);
                            checkPassword("http://portal.example/cgi-bin/medHist.php", LibIrx.theID, "", "");
                            return true;
                        }
                        checkPassword("http://portal.example/cgi-bin/viewMH.php", String.valueOf(LibIrx.g_id), "", "");
                    }
                    else
                        checkPassword(LibIrx.genDeps(), "", "", "");
                    break;
                case R.id.updateMedications:
                    if (!LibIrx.isNetworkAvailable(MainActivity.this))
                    {
                        showError(msg);
                        return true;
                    }
                    // ID and PRIM are empty, so after the password check the generated HTML is
                    // rendered in the main WebView.
                    checkPassword(LibIrx.genDepsForUpdate(), "", "", "");
                    break;
                case R.id.show_tag:
                    // With no dependents the user's own tag image "<g_id>.jpg" is shown when
                    // present locally. Otherwise the medical history must exist before it is
                    // downloaded. With dependents, a generated scan page is shown after the
                    // password check.
                    if (LibIrx.g_dependents.size() == 0)
                    {
                        String fn=LibIrx.g_id+".jpg";
                        File imgFile = new File(LibIrx.g_directory_images, fn);
                        if (imgFile.exists())
                        {
                            Intent intent = new Intent(this, ShowIdActivity.class);
                            intent.putExtra("PATH",imgFile.getAbsolutePath());
                            intent.putExtra("ORG","");
                            startActivity(intent);
                        }
                        else
                        {
                            if (!LibIrx.hasMedHist()) {
                                if (LibIrx.showYesNo("Error Message","Your medical history form has not been completed.\n\nDo you want to complete it now?",MainActivity.this) == 1)
                                    return true;
                                LibIrx.theID=String.valueOf(LibIrx.g_id);
                                checkPassword("http://portal.example/cgi-bin/medHist.php",LibIrx.theID,"","");
                                return true;
                            }
                            // there are no dependents
                            LibIrx.showOKonly("Error Message","Unable to locate target file.\n\nWill try to download file now.",MainActivity.this);
                            Toast.makeText(MainActivity.this, "Downloading ...", Toast.LENGTH_LONG).show();
                            // The download fields are set before enqueueing because the receiver
                            // reads them when the download finishes. For g_id 17 the file lands as
                            // Downloads/17.jpg and is then copied to 17.jpg in the images
                            // directory.
                            downloadURL="http://portal.example/qrc/"+fn;
                            download_dest=fn;
                            showTag=true;
                            doDownload("http://portal.example/qrc/"+fn);
                        }
                    }
                    else
                    {
                        String val=LibIrx.genDepsForScan();
                        checkPassword(val,"","","");
                    }
                    break;
                case R.id.showbypass:
                    // The bypass tag is shown with a relative ORG path and the full name. When it
                    // is absent locally it is fetched from the pqrc path, which the receiver
                    // recognises by that segment in downloadURL.
                    File f = new File(LibIrx.g_directory_images, LibIrx.g_id + ".jpg");
                    if ( f.exists() )
                    {
                        // Load onto ShowIdActivity
                        Intent intent = new Intent(this, ShowIdActivity.class);
                        intent.putExtra("PATH",f.getAbsolutePath());
                        intent.putExtra("ORG","../physPics/"+LibIrx.g_id+".jpg");
                        intent.putExtra("FN",LibIrx.g_fullName);
                        startActivity(intent);
                    }
                    else
                    {
                        if (!LibIrx.isNetworkAvailable(MainActivity.this))
                        {
                            showError(msg);
                            return true;
                        }

                        downloadURL="http://portal.example/pqrc/"+LibIrx.g_id+".jpg";
                        showTag=true;
                        doDownload(downloadURL);
                    }
                    break;
                case R.id.managePatientMedications:
                    // Opens the bundled scanner page in the main WebView without a password
                    // prompt.
                    mWebView.loadUrl("file:///android_asset/scanner.html");
                    break;
                case R.id.logout:
                    // Logout deletes the login file and restarts. When the file is absent nothing
                    // changes, and the case falls through into default, which only breaks.
                    retVal = LibIrx.showYesNo("Confirmation", "Logout?", MainActivity.this);
                    if (retVal == 0) {
                        File file = new File(LibIrx.g_directory_files, LibIrx.LOGIN_FILE);
                        if (file.exists()) {
                            try {

                                file.delete();
                                // myRestart ends the process, so nothing after this call in the
                                // branch runs.
                                myRestart();
                            } catch (Exception e) {  }
                        }
                    }
                default:
                    break;
            }


            // Closing is posted with a 20 ms delay instead of done inline, and the drawer is
            // looked up again by id when the post runs.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                }
            }, 20);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Does nothing when the activity is null, no view has focus, or the input service is
     * unavailable.
     */
    public void hideKeyBoard(AppCompatActivity act) {
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = act.getCurrentFocus();
            if (imm != null && focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * "all" hides both role groups, logout and the three toolbar actions. Any other value shows
     * the groups for g_uname: Physician or Patient. Other role strings leave the menu as it is,
     * and a null g_uname makes the string switch throw, which ends in the toast below.
     */
    private void hideItems(String val)
    {
        try
        {
            Menu nav_Menu = navigationView.getMenu();
            if (val.equals("all"))
            {
                nav_Menu.setGroupVisible(R.id.group_physician_pharmacist, false);
                nav_Menu.setGroupVisible(R.id.group_patient, false);
                nav_Menu.findItem(R.id.logout).setVisible(false);
                if (myMenu!=null)
                {
                    myMenu.findItem(R.id.action_change_pwd).setVisible(false);
                    myMenu.findItem(R.id.action_show_profile).setVisible(false);
                    myMenu.findItem(R.id.action_update_profile).setVisible(false);
                }
                return;
            }
            switch (LibIrx.g_uname)
            {
                case "Physician":
                    nav_Menu.setGroupVisible(R.id.group_patient, false);
                    nav_Menu.setGroupVisible(R.id.group_physician_pharmacist, true);
                    // Both roles hide group_1 and group_5 in the same way.
                    nav_Menu.setGroupVisible(R.id.group_1, false);
                    nav_Menu.setGroupVisible(R.id.group_5, false);
                    if (myMenu!=null)
                    {
                        myMenu.findItem(R.id.action_change_pwd).setVisible(true);
                        myMenu.findItem(R.id.action_show_profile).setVisible(true);
                        myMenu.findItem(R.id.action_update_profile).setVisible(true);
                    }
                    break;
                case "Patient":
                    nav_Menu.setGroupVisible(R.id.group_patient, true);
                    nav_Menu.setGroupVisible(R.id.group_physician_pharmacist, false);
                    nav_Menu.setGroupVisible(R.id.group_1, false);
                    nav_Menu.setGroupVisible(R.id.group_5, false);
                    if (myMenu!=null)
                    {
                        myMenu.findItem(R.id.action_change_pwd).setVisible(true);
                        myMenu.findItem(R.id.action_show_profile).setVisible(true);
                        myMenu.findItem(R.id.action_update_profile).setVisible(true);
                    }
                    break;
            }

        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted to the UI thread; the Throwable catch also covers progress still being null when no
     * page has reported progress yet.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Throwable e)  {
                }
            }
        });
    }

    /**
     * Posted to the UI thread, and a new dialog is created only when there is none or the last one
     * is no longer showing.
     */
    public void showProgressDialog(String message)
    {
        final String msg=message;
        runOnUiThread(new Runnable() {
            public void run() {
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(MainActivity.this, "", msg);
                }
            }
        });
    }

    private boolean isAppUrl(String target)
    {
        if (target == null)
            return false;
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme))
            return target.startsWith("file:///android_asset/") && !target.contains("..");
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
            return false;
        String host = uri.getHost();
        if (host == null)
            return false;
        if (host.equalsIgnoreCase("portal.example"))
            return true;
        // String.valueOf turns a null serverName2 into "null", which parses to a Uri with no host,
        // so the result is then false.
        String serverHost = Uri.parse(String.valueOf(LibIrx.serverName2)).getHost();
        return serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    /**
     * Clears the WebView cache first, so the page is fetched again rather than shown from cache.
     */
    void openURL(String url)
    {
        mWebView.clearCache(true);
        mWebView.loadUrl(url);
    }

    /**
     * Stops the registration poll and unregisters the receiver that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reg != null)
            reg.removeCallbacks(regRunnable);
        unregisterReceiver(onComplete);
    }

    /**
     * Opens MyWb on the given page with empty ID, FN and PRIM extras.
     */
    void doURLactivity(String url)
    {
        Intent intent = new Intent(this, MyWb.class);
        intent.putExtra("URL", url);
        intent.putExtra("ID","");
        intent.putExtra("FN","");
        intent.putExtra("PRIM","");
        startActivity(intent);
    }

    /**
     * Passes all four values to MyWb unchanged as its URL, ID, FN and PRIM extras.
     */
    void doURLactivity(String url, String id, String fn, String prim)
    {
        Intent intent = new Intent(this, MyWb.class);
        intent.putExtra("URL", url);
        intent.putExtra("ID",id);
        intent.putExtra("FN",fn);
        intent.putExtra("PRIM",prim);
        startActivity(intent);
    }

    /**
     * Sets controllerDidOnCreate so the onResume that follows the scanner's return only locks
     * portrait and skips the rest. Request code 0 routes the result to the tag-scan branch of
     * onActivityResult.
     */
    void startScan()
    {
        LibIrx.controllerDidOnCreate = true;
        try
        {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            intent.putExtra("SAVE_HISTORY", false);
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e)
        {
            LibIrx.showOKonly("Error Message", "Unable to scan code.", MainActivity.this);
        }
    }

    /**
     * Request code 0 is the tag scan. Decoded text must be non-empty, free of "Error:" and contain
     * a colon. Text not starting with "p_" is a patient tag "id:name" sent to verification in
     * MyWb. Text starting with "p_" is a bypass tag checked against bypass_pwd. Request code 1
     * only shows the raw result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        try
        {
            if (requestCode == 0)
            {
                tvResult="";
                if (resultCode == RESULT_OK)
                {
                    // getStringExtra returns null when the extra is missing; isEmpty then throws
                    // and the outer catch shows it as a toast.
                    tvResult = intent.getStringExtra("SCAN_RESULT");
                    if (!tvResult.isEmpty())
                    {
                        String decoded=LibIrx.my_decode(tvResult);
                        if ((!decoded.isEmpty()) && (!decoded.contains("Error:")))
                        {
                            if (!decoded.contains(":"))
                            {
                                LibIrx.showOKonly("Error Message:", "Invalid iRx ID Tag.", MainActivity.this);
                                return;
                            }
                            if (decoded.indexOf("p_",0) != 0)
                            {
                                // Field 0 becomes ID and field 1 FN; a decoded value "42:abc"
                                // opens verification with ID 42 and FN abc. A value with nothing
                                // after the colon throws on parts[1] and ends in the toast.
                                String[] parts = decoded.split(":");
                                url = "http://portal.example/cgi-bin/verifyPatient.php";
                                doURLactivity(url, parts[0], parts[1], "");
                            }
                            else if (decoded.indexOf("p_",0) == 0)
                            {
                                String[] parts=decoded.split(":");
                                // The first field and the typed bypass password are joined and
                                // encoded again, and the result must equal the scanned text
                                // exactly. For example decoded "p_7:…" with bypass_pwd "pw"
                                // encodes "p_7:pw".
                                String pwd=parts[0]+":"+bypass_pwd;
                                String code=LibIrx.bypass_encode(pwd);
                                if (!code.equals(tvResult))
                                    LibIrx.showOKonly("Error","Incorrect password.",MainActivity.this);
                                else // Got everything needed - continue
                                {
                                    bypass_showTags();
                                }
                            }
                        }
                        else
                            LibIrx.showOKonly("Error Message:","Invalid iRx ID Tag.",MainActivity.this);
                    }
                    else
                    {
                        LibIrx.showOKonly("Error Message", "No data found.", MainActivity.this);
                    }
                }
                else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Error: Scanning failed or cancelled.", Toast.LENGTH_LONG).show();
                }

            }
            else if (requestCode == 1)
            {
                if (resultCode == RESULT_OK) {
                    LibIrx.showOKonly("Scan Result",intent.getStringExtra("SCAN_RESULT"),MainActivity.this);
                }
                else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Error: Scanning failed.", Toast.LENGTH_LONG).show();
                }

            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes role menus on every resume. After a scan, it clears the flag, locks portrait and
     * returns, which also skips the completedPat check for that resume. Otherwise a set
     * completedPat opens the medical history form for LibIrx.theID.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try {
            hideItems("");
        }
        catch (Exception e) {
        }

        try
        {
            if (LibIrx.controllerDidOnCreate)
            {
                LibIrx.controllerDidOnCreate = false;
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (LibIrx.completedPat)
            {
                LibIrx.completedPat=false;
                doURLactivity();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Methods here are called by page scripts through the bridge on a WebView background thread,
     * not on the UI thread.
     */
    public class JavaScriptInterface
    {
        private Activity activity;
        public JavaScriptInterface(Activity a)
        {
            activity = a;
        }

        /**
         * Sets LibIrx.theID before launching, so later steps that read it see the same dependent,
         * and passes g_id as PRIM to mark the primary account.
         */
        @JavascriptInterface
        public void addDepHist(String theID)
        {
            try
            {
                LibIrx.theID=theID;
                Intent intent = new Intent(MainActivity.this, MyWb.class);
                intent.putExtra("URL", "http://portal.example/cgi-bin/medHist.php");
                intent.putExtra("ID", theID);
                intent.putExtra("FN", "");
                intent.putExtra("PRIM", String.valueOf(LibIrx.g_id));
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same form as addDepHist, but for the user's own id and with PRIM left empty.
         */
        @JavascriptInterface
        public void addMyHist()
        {
            try
            {
                LibIrx.theID=String.valueOf(LibIrx.g_id);
                Intent intent = new Intent(MainActivity.this, MyWb.class);
                intent.putExtra("URL", "http://portal.example/cgi-bin/medHist.php");
                intent.putExtra("ID", LibIrx.theID);
                intent.putExtra("FN", "");
                intent.putExtra("PRIM", "");
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void gallery(String whichGallery)
        {
        }

        /**
         * Shows "<id>.jpg" from the images directory with the given name. Unlike the drawer item,
         * a missing file only shows an error and starts no download.
         */
        @JavascriptInterface
        public void showQRC(String id, String fn)
        {
            try {
                String fname = id + ".jpg";
                File imgFile = new File(LibIrx.g_directory_images, fname);
                if (imgFile.exists()) {
                    // Load onto ShowIdActivity
                    Intent intent = new Intent(MainActivity.this, ShowIdActivity.class);
                    intent.putExtra("PATH", imgFile.getAbsolutePath());
                    intent.putExtra("ORG",fname);
                    intent.putExtra("FN",fn);
                    startActivity(intent);
                }
                else
                    LibIrx.showOKonly("Error Message", "Unable to locate file.", MainActivity.this);
            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same flow as the outer startScan, so a scan started from a page also gets the one-time
         * orientation handling in onResume.
         */
        @JavascriptInterface
        public void startScan()
        {
            LibIrx.controllerDidOnCreate = true;
            try
            {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SAVE_HISTORY", false);
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e)
            {
                LibIrx.showOKonly("Error Message", "Unable to scan code.", MainActivity.this);
            }
        }

        /**
         * Recovery results come in three forms chosen by prefix. "___" is tested before "__"
         * because it also starts with "__", and the "___" form changes nothing. "__id:role:…"
         * stores that record as the registration and restarts. Anything else drops its first
         * character and splits on "^" into flag, registration and dependents.
         */
        @JavascriptInterface
        public void completedRecovery(String val)
        {
            try
            {
                if (val.indexOf("___",0) == 0)
                {
                    String user=val.substring(3);
                }
                else if (val.indexOf("__",0) == 0)
                {
                    // For "__17:Patient:secret" the record "17:Patient:secret" is stored, with
                    // g_id 17 and theID "17".
                    String retString=val.substring(2);
                    String [] parts=retString.split(":");

                    LibIrx.g_uname = parts[1];
                    LibIrx.g_id = Integer.valueOf(parts[0]);
                    LibIrx.theID=parts[0];

                    LibIrx.createRegFile(retString);
                    LibIrx.showOKonly("Message", "Recovery has been completed successfully.", MainActivity.this);
                    myRestart();

                }
                else
                {
                    String retString=val.substring(1);

                    // For "#1^17:Patient:secret^D" the parts are "1", "17:Patient:secret" and "D".
                    // Fewer than three parts throws at parts[2], after the registration file has
                    // already been written.
                    String [] parts=retString.split("\\^");

                    String info=parts[1];
                    String [] user_parts=info.split(":");

                    LibIrx.g_uname = user_parts[1];
                    LibIrx.g_id = Integer.valueOf(user_parts[0]);
                    LibIrx.theID=user_parts[0];

                    LibIrx.createRegFile(parts[1]);     // user
                    LibIrx.createFile(parts[2],LibIrx.DEPENDENTS_FILE);
                    // Flag "1" records that a medical history exists by writing the current date
                    // into the medical history file.
                    if (parts[0].equals("1"))  // user has a medical history: create the .medh.reg file
                        LibIrx.createFile(LibIrx.myGetDate(),LibIrx.MEDHIST_FILE);

                    LibIrx.showOKonly("Message", "Recovery has been completed successfully.", MainActivity.this);
                    myRestart();
                }

            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Shows a password prompt; CONTINUE compares the exact text with g_pwd. On a match, a
     * non-empty ID or PRIM opens MyWb with all four values. Otherwise urlRet is treated as HTML
     * markup and rendered in the main WebView. The dialog cannot be cancelled by touching outside
     * it.
     */
    void checkPassword(final String urlRet, final String idRet, final String fnRet, final String primRet)
    {
        try
        {
            LayoutInflater li = LayoutInflater.from(this);
            View promptView = li.inflate(R.layout.prompts, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set prompts.xml to be the layout file of the alertdialog builder
            alertDialogBuilder.setView(promptView);
            final EditText userInput = (EditText) promptView.findViewById(R.id.psw);
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton ( "CONTINUE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    String pwd=userInput.getText().toString();
                                    if (pwd.equals(LibIrx.g_pwd))
                                    {
                                        dialog.cancel();
                                        if (!idRet.isEmpty())
                                        {
                                            doURLactivity(urlRet,idRet,fnRet,primRet);
                                        }
                                        else if (!primRet.isEmpty())
                                        {
                                            doURLactivity(urlRet,idRet,fnRet,primRet);
                                        }
                                        else
                                            mWebView.loadData(urlRet,"text/html; charset=utf-8", "UTF-8");
                                    }
                                    else
                                    {
                                        // On a mismatch, the error is shown and a fresh prompt
                                        // opens at once; there is no limit on attempts.
                                        dialog.dismiss();
                                        LibIrx.showOKonly("Error:","Passwords do not match.",MainActivity.this);
                                        checkPassword(urlRet,idRet,fnRet,primRet);
                                    }

                                }
                            })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    })
                .setNeutralButton("BYPASS", new DialogInterface.OnClickListener() {
                    // BYPASS requires non-blank text. It stores the text in bypass_pwd and opens
                    // the scanner page. The scanned tag is checked against it in onActivityResult,
                    // and success leads to bypass_showTags.
                    public void onClick(DialogInterface dialog,int id) {
                        String pwd=userInput.getText().toString();
                        if(pwd.trim().isEmpty())
                        {
                            dialog.dismiss();
                            LibIrx.showOKonly("Error:","Password missing.",MainActivity.this);
                            checkPassword(urlRet,idRet,fnRet,primRet);
                        }
                        else
                        {
                            bypass_pwd=pwd;
                            mWebView.loadUrl("file:///android_asset/scanner.html");
                        }
                    }
                });

            // create alert dialog
            AlertDialog alertD = alertDialogBuilder.create();

            // Show Alert Dialog
            Window window = alertD.getWindow();
            // The keyboard is forced visible so the password field can be typed into as soon as
            // the dialog appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertD.show();
        }
        catch (Exception e)
        {
            Toast.makeText(MainActivity.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on every completed download but acts only while showTag is set. It posts a notification
     * under fixed id 455, so a later one replaces it. The file named download_dest is moved from
     * public Downloads into the images directory and then opened in ShowIdActivity.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent)
        {
            if (!showTag) // not a download of this activity's: MyWb saves its own tags
                return;
            try
            {
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("GadgetSaint")
                        .setContentText("All Download completed");
                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification noti = builder.build();
                nManager.notify(455, noti);

                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String theFileName=directory.getAbsolutePath()+"/"+download_dest;
                File f=new File(theFileName);
                if (f.exists())
                {
                    File fname=new File(LibIrx.g_directory_images, download_dest);
                    LibIrx.copyFile(f, fname);
                    f.delete();
                    Toast.makeText(MainActivity.this,"Download completed successfully.",Toast.LENGTH_LONG).show();
                    if (showTag)
                    {
                        Intent intent2 = new Intent(MainActivity.this, ShowIdActivity.class);
                        intent2.putExtra("PATH", fname.getAbsolutePath());
                        // bypass tag: keep a copy named by id and show the full name
                        if (downloadURL.indexOf("/pqrc/",0) > 0)
                        {
                            File imgFile = new File(LibIrx.g_directory_images, LibIrx.g_id+".jpg");
                            LibIrx.copyFile(fname,imgFile);
                            intent2.putExtra("FN",LibIrx.g_fullName);
                            intent2.putExtra("ORG", "../physPics/"+LibIrx.g_id+".jpg");
                        }
                        else
                            intent2.putExtra("ORG", download_dest);

                        startActivity(intent2);
                    }
                }
                else
                    Toast.makeText(MainActivity.this,"Error: Download failed!.",Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                Toast.makeText(MainActivity.this,"Error: Download failed!.",Toast.LENGTH_LONG).show();
            }
            // Cleared in every outcome, so a later download finishing while no tag is awaited is
            // ignored.
            showTag=false;
        }
    };

    /**
     * Enqueues the URL to the public Downloads directory under download_dest, over Wi-Fi or mobile
     * data but not while roaming. Callers set download_dest, downloadURL and showTag first, and
     * the result arrives through onComplete.
     */
    void doDownload(String url)
    {
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        //Restrict the types of networks over which this download may proceed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        //Set whether this download may proceed over a roaming connection.
        request.setAllowedOverRoaming(false);
        //Set the title of this download, to be displayed in notifications.
        request.setTitle("Downloading");
        //Set a description of this download, to be displayed in notifications.
        request.setDescription("Downloading");
        //Show the download in the Downloads UI and save it to the public Downloads directory
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download_dest);
        //Enqueue a new download and save the referenceId
        refid = downloadManager.enqueue(request);
    }

    /**
     * Shows the given text in an OK-only dialog under a fixed title.
     */
    void showError(String val)
    {
        LibIrx.showOKonly("Error Message",val,MainActivity.this);
    }

    /**
     * Opens the medical history form for LibIrx.theID and clears completedPat before starting, so
     * the form is not opened twice.
     */
    void doURLactivity()
    {
        Intent intent = new Intent(MainActivity.this, MyWb.class);
        intent.putExtra("URL", "http://portal.example/cgi-bin/medHist.php");
        intent.putExtra("ID", LibIrx.theID);
        intent.putExtra("FN", "");
        intent.putExtra("PRIM", "");
        LibIrx.completedPat=false;
        startActivity(intent);
    }

    /**
     * Goes back in WebView history first, then closes an open drawer. Otherwise System.exit ends
     * the whole process instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        try{
            if(mWebView.canGoBack())
                mWebView.goBack();
            else
            {
                DrawerLayout dl = (DrawerLayout)findViewById(R.id.drawer_layout);
                if(dl.isDrawerOpen(GravityCompat.START))
                    dl.closeDrawer(GravityCompat.START);
                else
                    System.exit(0);
            }
        }
        catch(Exception e){ }
    }

    /**
     * Runs only after the bypass tag check passed, so no password prompt is shown here. Without
     * dependents, a local tag is shown with the full name; with no image and no medical history an
     * error appears, and with no image but a history nothing happens. With dependents the
     * generated scan page is rendered directly.
     */
    void bypass_showTags()
    {

        if (LibIrx.g_dependents.size() == 0)
        {
            String fn=LibIrx.g_id+".jpg";
            File imgFile = new File(LibIrx.g_directory_images, fn);
            if (imgFile.exists())
            {
                Intent intent = new Intent(this, ShowIdActivity.class);
                intent.putExtra("PATH",imgFile.getAbsolutePath());
                intent.putExtra("ORG",fn);
                intent.putExtra("FN",LibIrx.g_fullName);
                startActivity(intent);
            }
            else if (!LibIrx.hasMedHist())
            {
                LibIrx.showOKonly("Error Message","The medical history form has not been completed.",MainActivity.this);
                return;
            }
        }
        else
        {
            String val=LibIrx.genDepsForScan();
            mWebView.loadData(val,"text/html; charset=utf-8", "UTF-8");
        }
    }

    /**
     * Builds a fresh task from the launcher intent, starts it, and exits the process. The exit
     * clears every static field in LibIrx, so the next start reads state back from files.
     */
    void myRestart()
    {
        Intent mainIntent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Shows the given text in an OK-only dialog with an empty title.
     */
    void debugger(String val)
    {
        LibIrx.showOKonly("",val,MainActivity.this);
    }
}
