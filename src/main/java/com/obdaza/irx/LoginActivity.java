/*
 * Gates entry to MainActivity behind a password screen. onCreate first points the shared LibIrx
 * directory fields at app-private folders and asks for storage and camera permissions. It then
 * goes straight to MainActivity unless LibIrx.hasReg() is true and LibIrx.isLoggedIn() is false,
 * and only in that case are the form views bound. login() checks the typed text against the third
 * colon-separated field of LibIrx.getUserName(), records the login through LibIrx.createFile and
 * opens MainActivity. Cancel and Back both end the whole task through finishAffinity.
 */
package com.obdaza.irx;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;



public class LoginActivity extends AppCompatActivity {


    EditText _passwordText;
    Button _loginButton;
    Button _cancelButton;
    TextView tv_resend;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // When the system brought an existing task forward for this launch, this new instance
        // closes at once and leaves the running screens as they were.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // These static paths are filled before any branch below can start MainActivity, so every
        // way out of this screen leaves them set; getDir creates each folder when it is missing.
        LibIrx.g_directory_files=new ContextWrapper(this).getDir("files", Context.MODE_PRIVATE);
        LibIrx.g_directory_temp=new ContextWrapper(this).getDir("temp", Context.MODE_PRIVATE);

        LibIrx.g_directory_uploads=new ContextWrapper(this).getDir("uploads", Context.MODE_PRIVATE);
        LibIrx.g_directory_temp_upload=new ContextWrapper(this).getDir("temp_uploads", Context.MODE_PRIVATE);
        LibIrx.g_directory_images=new ContextWrapper(this).getDir("images", Context.MODE_PRIVATE);

        String[] PERMISSIONS = {  android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA };
        // The permission request is asynchronous, so the flow below continues without waiting for
        // the user's answer.
        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

        // Only a registered user who is not logged in reaches the form. Both other cases go
        // straight to MainActivity and return before any view lookup.
        if (LibIrx.hasReg()){
            if (LibIrx.isLoggedIn()) {
                Intent it=new Intent(this,MainActivity.class);
                startActivity(it);
                finish();
                return;
            }
        }
        else
        {
            Intent it=new Intent(this,MainActivity.class);
            startActivity(it);
            finish();
            return;
        }
        _passwordText = (EditText) findViewById(R.id.input_password);
        _loginButton = (Button) findViewById(R.id.btn_login);
        _cancelButton = (Button) findViewById(R.id.btn_cancel);
        tv_resend = (TextView) findViewById(R.id.resend_pwd);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                login();
            }
        });
        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an answer of 0 from showYesNo ends the task; any other value leaves the
                // login screen open.
                final int answer = LibIrx.showYesNo("Confirmation","Cancel login?",LoginActivity.this);
                if (answer==0) {
                    finishAffinity();
                }

            }
        });

        tv_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int answer = LibIrx.showYesNo("Confirmation","Send your password to your email on file?",LoginActivity.this);
                if (answer==0) {
                    // The first colon-separated field of the stored user name is sent as the ID
                    // extra to the MyWb screen along with the resend address.
                    String[] parts=LibIrx.getUserName().split(":");

                    Intent it = new Intent(LoginActivity.this, MyWb.class);
                    it.putExtra("URL", "http://app.example/cgi-bin/resend_pwd.php");
                    it.putExtra("ID", parts[0]);
                    it.putExtra("FN", "");
                    it.putExtra("PRIM", "");
                    startActivity(it);
                }

            }
        });
        // The 500 ms delay lets the window take focus first, because hideKeyBoard does nothing
        // while no view has focus.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                hideKeyBoard(LoginActivity.this);//隐藏键盘
            }
        }, 500);


    }



    /**
     * Compares the typed password with the third colon-separated field of LibIrx.getUserName();
     * for "u:x:p1" that field is "p1". A stored name with fewer than three fields throws
     * ArrayIndexOutOfBoundsException, which the catch shows as an error dialog instead of
     * crashing.
     */
    void login() {

        try {

            String[] parts=LibIrx.getUserName().split(":");

            if (!parts[2].equals (_passwordText.getText().toString())){
                LibIrx.showOKonly("Error Message","Passwords do not match.",LoginActivity.this);
                return;
            }


        // The marker is written only after a match. MainActivity then replaces this screen, so
        // Back cannot return to the form.
        LibIrx.createFile("1", LibIrx.LOGIN_FILE);

        Intent it=new Intent(LoginActivity.this,MainActivity.class);
        startActivity(it);
        finish();

            } catch (Exception e)  {
                LibIrx.showOKonly("Error Message", LibIrx.getExceptionString(e), LoginActivity.this);
             }
    }


    public void hideKeyBoard(AppCompatActivity activity) {
        if (activity != null){
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),0);
            }
        }
    }

    /**
     * Returns false at the first permission not granted. Below Android M, or when context or
     * permissions is null, the loop is skipped and it returns true without checking anything.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        // Back closes this screen and every activity beneath it with the same affinity, rather
        // than returning to a previous screen.
        finishAffinity();
    }

}
