/*
 * Captures one photo with the system camera and hands it to UploadToServer. onCreate reads the
 * upload file name from the PATH extra or saved state and asks for camera permission if needed.
 * Otherwise it starts a capture that writes to a timestamped file in the public Pictures folder.
 * onActivityResult copies a successful capture to temp.jpg in LibIrx.g_directory_files.
 * accept_photo then copies that file under the PATH name into the temporary upload folder before
 * starting the upload screen. The didUpload flag makes onResume close this screen once the upload
 * screen returns.
 */
package com.obdaza.irx;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePhoto extends AppCompatActivity {



    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 1;
    ImageView mImageView;
    String mCurrentPhotoPath;
    Uri file;
    String curPhoto="";
    int didUpload=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    try {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                curPhoto = null;
            } else {
                curPhoto = extras.getString("PATH");
            }

        } else {
            curPhoto = (String) savedInstanceState.getSerializable("PATH");
        }

        setContentView(R.layout.activity_take_photo);
        mImageView = (ImageView) findViewById(R.id.img);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            return; // the camera starts once the permission is granted: onRequestPermissionsResult
        }
        // Removing the previous temp.jpg keeps accept_photo from sending a photo left over from an
        // earlier capture.
        File photo=new File(LibIrx.g_directory_files,"temp.jpg");
        if (photo.exists())
            photo.delete();

        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the Pictures subfolder cannot be created, getOutputMediaFile returns null and
        // Uri.fromFile throws. The catch then reports it as a toast, and no camera is started.
        file = Uri.fromFile(getOutputMediaFile());
        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, file);
        // Request code 100 is the only one onActivityResult acts on.
        startActivityForResult(captureImage, 100);
    }  catch (Exception e)  {

        Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();

    }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 0) {
            // recreate() reruns onCreate with a saved-state bundle, so curPhoto comes back from
            // onSaveInstanceState and the permission check now passes, which starts the camera. A
            // denial leaves the screen showing only the empty image view.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recreate();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) {
            try{

            // A cancelled or failed capture closes the screen. A success shows the full-size file
            // the camera wrote through EXTRA_OUTPUT and copies it to temp.jpg.
            if(resultCode == RESULT_OK)
            {
                mImageView.setImageURI( file);
                savefile(file);
            }else{
                finish();
            }}   catch  (Exception e)  {
                Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }
    }





    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraDemo");

        /**Create the storage directory if it does not exist*/
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Names follow IMG_yyyyMMdd_HHmmss.jpg in the default locale and time zone, so two
        // captures within the same second map to the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }
    public void accept_photo(View v){
try {
            File photo = new File(LibIrx.g_directory_files, "temp.jpg");
            if (!photo.exists())
                return;


            // A null curPhoto makes the File constructor throw, which the catch shows as a toast.
            // deleteUploadedFiles runs before the copy, so whatever it removes cannot include the
            // file just written.
            File upload = new File(LibIrx.g_directory_temp_upload, curPhoto);
            LibIrx.deleteUploadedFiles();
            LibIrx.copyFile(photo, upload);
            // The shared upload fields are set before UploadToServer starts. didUpload=1 makes
            // onResume finish this screen when the user comes back from it.
            LibIrx.uploadResult = 0;
            didUpload = 1;
            LibIrx.uploadSvr = LibIrx.serverName2 + "/cgi-bin/upload.php";

            Intent intent = new Intent(this, UploadToServer.class);
            intent.putExtra("FILE", upload.getAbsolutePath());
            startActivity(intent);

        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        }
    }
    public void reject_photo(View v){
        finish();
    }
    void savefile(Uri sourceuri)
    {
        // getPath() gives a plain file path here because the Uri was built from a File, not from a
        // content address.
        String sourceFilename=sourceuri.getPath();


        String destinationFilename =new File(LibIrx.g_directory_files,"temp.jpg").getPath();

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            // Append set to false truncates any old temp.jpg. Data moves in 1024-byte chunks until
            // read returns -1.
            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("PATH", curPhoto);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // onResume also runs right after onCreate, while didUpload is still 0, so only the
            // return from the upload screen closes this activity.
            if (didUpload==1)
                finish();

        }catch (Exception e){
        }

    }
}
