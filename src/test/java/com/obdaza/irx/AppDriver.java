package com.obdaza.irx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the app as a user and the world around it do: the launcher, clicks, the answers of the
 * blocking LibIrx dialogs, the portal's pages (JSInterface calls), downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected Application app;
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // the user allows what LoginActivity asks for
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        LibIrx.g_dependents = new ArrayList<String>();
        LibIrx.g_uname = LibIrx.g_pwd = LibIrx.g_fullName = LibIrx.theID = "";
        LibIrx.g_id = 0;
        LibIrx.completedPat = LibIrx.controllerDidOnCreate = false;
        LibIrx.uploadResult = 0;
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
    }

    /** A file of the app's private files directory, where LibIrx keeps its state. */
    protected File file(String name) {
        return new File(app.getDir("files", Context.MODE_PRIVATE), name);
    }

    protected File image(String id) {
        return new File(app.getDir("images", Context.MODE_PRIVATE), id + ".jpg");
    }

    protected static void write(File f, String contents) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(contents.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the app from its launcher intent and follows LoginActivity to the screen it opens. */
    protected Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = start(launcher);
        return login.isFinishing() ? next(login) : login;
    }

    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that from started last, which goes to the background. */
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!from.isFinishing())
            controllers.get(from).pause();
        return start(intent);
    }

    /** Idles, then returns what stands in for activity once it was recreated (recreate(), a turn). */
    protected Activity recreated(Activity activity) {
        idle();
        ActivityController<? extends Activity> controller = controllers.get(activity);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Brings activity back to the front, as when the one above it finishes. */
    protected void back(Activity activity) {
        controllers.get(activity).resume();
    }

    /** The newest request that the app queued on DownloadManager; returns its id. */
    protected long queuedDownload(String url) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = downloads.getRequestCount() - 1;
        assertEquals(url, shadowOf(downloads.getRequest(id)).getUri().toString());
        return id;
    }

    protected static MainActivity.JavaScriptInterface page(MainActivity main) {
        return (MainActivity.JavaScriptInterface) shadowOf(main.mWebView).getJavascriptInterface("JSInterface");
    }

    protected static MyWb.JavaScriptInterface page(MyWb wb) {
        return (MyWb.JavaScriptInterface) shadowOf(wb.web).getJavascriptInterface("JSInterface");
    }

    protected static String lastUrl(MainActivity main) {
        return shadowOf(main.mWebView).getLastLoadedUrl();
    }

    protected static void drawer(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs call, which shows a blocking LibIrx dialog (showYesNo / showOKonly); presses button
     * (AlertDialog.BUTTON_POSITIVE is YES or OK, BUTTON_NEGATIVE is NO) once the dialog runs its
     * nested loop, and returns the dialog's message.
     */
    protected static String answer(final int button, Runnable call) {
        final String[] shown = {null};
        final Dialog before = ShadowDialog.getLatestDialog();
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            int tries = 0;

            @Override
            public void run() {
                // wait for the call's own dialog: clicks queued before it run first
                if (ShadowDialog.getLatestDialog() == before && tries++ < 100) {
                    main.post(this);
                    return;
                }
                shown[0] = message(latestDialog());
                latestDialog().getButton(button).performClick();
            }
        });
        // The button's Handler throws to end the nested loop; Robolectric parks a crashed main
        // looper, so this thread resets it and Looper.loop() returns as on a device.
        Thread unpark = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
                    Field control = ShadowPausedLooper.class.getDeclaredField("looperControlService");
                    control.setAccessible(true);
                    Object service = control.get(looper);
                    Method crashed = service.getClass().getDeclaredMethod("isCrashed");
                    crashed.setAccessible(true);
                    long end = System.currentTimeMillis() + 20000;
                    while (!(Boolean) crashed.invoke(service) && System.currentTimeMillis() < end)
                        Thread.sleep(5);
                    Method reset = ShadowPausedLooper.class.getDeclaredMethod("resetLooperToInitialState");
                    reset.setAccessible(true);
                    reset.invoke(looper);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        unpark.start();
        call.run();
        try {
            unpark.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return shown[0];
    }

    /** Types password into checkPassword's prompt and presses button (CONTINUE, BYPASS). */
    protected static void prompt(String password, int button) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.psw)).setText(password);
        dialog.getButton(button).performClick();
        idle();
    }

    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers the user (the .irx.reg line), logs in and launches the app. */
    protected MainActivity loggedIn(String regLine) {
        write(file(LibIrx.REG_FILE), regLine);
        write(file(LibIrx.LOGIN_FILE), "1");
        return (MainActivity) launch();
    }

    /** Runs call and tells whether it tried to end the process (myRestart, System.exit). */
    @SuppressWarnings("removal")
    protected static boolean exits(Runnable call) {
        final boolean[] exited = {false};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call.run();
        } finally {
            System.setSecurityManager(old);
        }
        return exited[0];
    }

    /** Plays DownloadManager finishing: the file lies in the public Downloads folder. */
    protected void finishDownload(String name, String contents, long id) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        write(new File(downloads, name), contents);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }
}
