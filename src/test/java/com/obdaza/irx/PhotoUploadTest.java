/*
 * Plays the photo flows that a MyWb page starts through fromCamera and gallery. The camera path
 * runs TakePhoto, answers it with a file written where the capture intent asks, and on Accept
 * starts UploadToServer. The first test lets that upload reach a local server from
 * portal.UploadPhp, with LibIrx.serverName2 pointed at it and restored afterwards. The gallery
 * path is fed by a fake "media" provider and ends in an upload intent or a refusal dialog.
 */
package com.obdaza.irx;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import portal.UploadPhp;

/** A photo from the camera or the gallery, uploaded to the portal. */
public class PhotoUploadTest extends AppDriver {

    /**
     * applyPatient opens a MyWb page, whose JavaScript interface starts the photo flows.
     */
    private MyWb page() {
        MainActivity main = (MainActivity) launch();
        drawer(main, R.id.applyPatient);
        return (MyWb) next(main);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked; a screen without one throws
        // IndexOutOfBoundsException.
        views.get(0).performClick();
    }

    /** Plays the camera app: it saves a photo where camera asks and returns to photo. */
    private static File shoot(TakePhoto photo, Intent camera) throws Exception {
        // The capture intent's EXTRA_OUTPUT path is where a camera app must store the picture.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(LibIrx.writeBitmapToFile(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), shot));
        // TakePhoto sees the camera return RESULT_OK, as after a real shot.
        shadowOf(photo).receiveResult(camera, RESULT_OK, new Intent());
        return shot;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photo that the ImageView shows
    public void cameraPhotoIsUploaded() throws Exception {
        File portal = Files.createTempDirectory("upload").toFile();
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer server = UploadPhp.start(0, portal);
        LibIrx.serverName2 = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MyWb wb = page();
            page(wb).fromCamera("pic");
            TakePhoto photo = (TakePhoto) next(wb);
            Intent camera = started(photo);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            File shot = shoot(photo, camera);
            // A drawable appears only if the photo decodes, which needs native graphics mode.
            assertNotNull(((ImageView) photo.findViewById(R.id.img)).getDrawable());

            click(photo, "Accept");
            Activity upload = next(photo);
            // The upload runs on a real thread, so the main looper is idled until UploadToServer
            // finishes or ten seconds pass.
            for (long end = System.currentTimeMillis() + 10000; !upload.isFinishing() && System.currentTimeMillis() < end; idle())
                Thread.sleep(10);
            // The server stored the photo as pic.jpg, byte for byte.
            assertEquals(read(shot), read(new File(portal, "pic.jpg")));
            assertEquals(1, LibIrx.uploadResult);

            // With uploadResult at 1, resuming TakePhoto closes it, and resuming the page runs
            // showPic() in its WebView.
            back(photo);
            assertTrue(photo.isFinishing());
            back(wb);
            assertEquals("showPic();", shadowOf(wb.web).getLastEvaluatedJavascript());
        } finally {
            server.stop(0);
            // The restored value is the host that other tests expect.
            LibIrx.serverName2 = "http://www.provider.example";
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraWaitsForThePermissionAndKeepsThePhotoNameWhenRecreated() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MyWb wb = page();
        page(wb).fromCamera("pic");
        TakePhoto photo = (TakePhoto) next(wb);
        // Until the permission answer arrives, every started intent must be a permission request,
        // never the camera.
        for (Intent asked; (asked = started(photo)) != null; ) // no camera before the answer
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Both requested permissions are reported as granted; TakePhoto then recreates itself, so
        // the test follows the new instance.
        photo.onRequestPermissionsResult(0, shadowOf(photo).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        photo = (TakePhoto) recreated(photo);
        shoot(photo, started(photo));
        click(photo, "Accept");
        // The photo name "pic" survives recreation and names the file to upload.
        assertTrue(started(photo).getStringExtra("FILE").endsWith("/pic.jpg"));
    }

    @Test
    public void rejectClosesTheCamera() {
        MyWb wb = page();
        page(wb).fromCamera("pic");
        TakePhoto photo = (TakePhoto) next(wb);
        click(photo, "Reject");
        assertTrue(photo.isFinishing());
    }

    /** Plays the gallery: a picked item's path and type, as the media provider gives them. */
    private Uri picked(final String path, final String type) {
        // Stands in for the media provider: every query returns one row holding path in the DATA
        // column, and getType returns the given type.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{path});
                return cursor;
            }
            public String getType(Uri uri) { return type; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return Uri.parse("content://media/external/images/media/5");
    }

    @Test
    public void galleryImageIsUploadedAndOtherFilesRefused() throws Exception {
        final MyWb wb = page();
        File picture = new File(Files.createTempDirectory("gallery").toFile(), "beach.png");
        write(picture, "png bytes");

        page(wb).gallery("pic");
        final Intent pick = started(wb);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        final Intent result = new Intent().setData(picked(picture.getPath(), "image/png"));
        // An image type leads to the "Upload image?" dialog; YES starts UploadToServer on a copy
        // named after "pic" with the .png extension.
        assertEquals("Upload image?", answer(BUTTON_POSITIVE, () -> shadowOf(wb).receiveResult(pick, RESULT_OK, result)));
        Intent upload = started(wb);
        assertEquals(UploadToServer.class.getName(), upload.getComponent().getClassName());
        assertEquals("png bytes", read(new File(upload.getStringExtra("FILE"))));
        assertTrue(upload.getStringExtra("FILE").endsWith("/pic.png"));

        page(wb).gallery("doc");
        final Intent pickAgain = started(wb);
        final Intent text = new Intent().setData(picked(picture.getPath(), "text/plain"));
        // A non-image type is refused with "Invalid image type." and starts nothing.
        assertEquals("Invalid image type.", answer(BUTTON_POSITIVE, () -> shadowOf(wb).receiveResult(pickAgain, RESULT_OK, text)));
        assertNull(started(wb));
    }
}
