/*
 * Loads a web page in a WebView, with the address built from intent extras, and exposes a
 * JavaScript bridge named JSInterface. The bridge's callbacks update shared LibIrx state, write
 * registration data, and then either close the screen or raise getQRC to ask for a QR image
 * download. downloadRunnable polls that flag on the main thread, shows a progress dialog, and has
 * getTheQRC enqueue a DownloadManager request that saves qrc.jpg in the public Downloads folder.
 * The onComplete receiver stops the reminder toasts, copies that file into the images directory
 * under LibIrx.theID, and finishes. Images picked from the page go through onActivityResult, which
 * resolves a file path, copies the file for upload and starts UploadToServer; onResume then tells
 * the page to show the picture.
 */
package com.obdaza.irx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class MyWb extends Activity {
	
	/**
	 * Replaced in onCreate by a WebView built in code; back navigation and onResume's script call
	 * go to that instance.
	 */
	WebView web;
	/**
	 * Starts as the "URL" extra and gains a query string in onCreate; isAppHost compares each
	 * link's host against this final value.
	 */
	String url="";
	/**
	 * Upload file name. gallery and fromCamera set it to the page's name plus ".jpg", and
	 * changeCurPhoto later swaps in the picked file's extension.
	 */
	String curPhoto = "";
	String selectedImagePath = "";
	String imageFilePath = "";
	/**
	 * The "ID" extra. When it is non-empty, onCreate uses the id/fn/type query form.
	 */
	String m_id = "";
	String fn = "";
	/**
	 * The "PRIM" extra, defaulted to "". It selects the primary query form only when m_id is
	 * empty.
	 */
	String prim = "";
	Handler downloadHandler = new Handler();
	Handler downloadProg = null;
    /**
     * Set by bridge callbacks and read by downloadRunnable on the main thread. It is cleared
     * before the download starts, so one request leads to one download.
     */
    Boolean getQRC = false;
    /**
     * Id returned by DownloadManager.enqueue; it stays -1 until a download is queued.
     */
    private long       lastDownload = -1L;
    /**
     * Address of the image to download. onComplete also checks it for "pqrc" to decide whether to
     * end the process.
     */
    String durl = "";
    String curid = "";
	private DownloadManager mgr = null;

	
    /**
     * Checks getQRC and reposts itself every 1500 ms until the flag is set. It does not repost
     * after starting a download, so polling ends at that point.
     */
    public Runnable downloadRunnable=new  Runnable() {
		
		@Override
		public void run() {
			try {
				if(getQRC) {
					getQRC = false;
					startDownloadProgress();
					getTheQRC();
				}
				else
					downloadHandler.postDelayed(downloadRunnable, 1500);			
			}
			catch(Exception ex) {
				Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
			}
		}
	};

    /**
     * Registered for download notification clicks. Its body is empty, so a click does nothing on
     * this screen.
     */
    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
     }
    };
    
    /**
     * Time of the last "Downloading" toast, in LibIrx.myGetTimeStamp units. getTheQRC sets it and
     * downloadProgRunnable resets it.
     */
    long timeStarted;
    long curTime;

   /**
    * Ticks every 1000 ms on downloadProg. Once more than DOWNLOAD_TIMEOUT has passed since
    * timeStarted, it shows a toast and resets timeStarted, so the reminder repeats once per
    * timeout period. It stops only when onComplete or onDestroy removes it.
    */
   private Runnable downloadProgRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				curTime = LibIrx.myGetTimeStamp();
				if( (curTime - timeStarted) > LibIrx.DOWNLOAD_TIMEOUT) {
					timeStarted = curTime; 
					Toast toast = Toast.makeText(MyWb.this, "Wait ... Downloading...", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
					toast.show();					
				}
				downloadProg.postDelayed(downloadProgRunnable, 1000);
			}
			catch(Exception ex) {
				Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
    /**
     * The filter matches the completion action only, not lastDownload, so any download that
     * finishes while the receiver is registered runs this code.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        	try {
	        	String fullFileName = "";
	        	String lFilePath = "";    	       	
	        	
	    		File aFile;
	    		
	    		fullFileName = "qrc.jpg";
	    		// Must match the destination folder and name set in startDownload.
	    		final String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fullFileName;
	    		
	    		aFile = new File(PATH);
	
	    		// The reminder is stopped first so the toasts end even if the copy below fails.
	    		if(downloadProg != null) {
		    		downloadProg.removeMessages(0); /* avoid multiple calls */
		    		downloadProg.removeCallbacks(downloadProgRunnable);
		    		downloadProg.removeCallbacksAndMessages(downloadProgRunnable);
		    		downloadProg = null;
	    		}
	    		
	    		if( !aFile.exists() )
	    		{
	    			Toast.makeText(MyWb.this, "Error: Unable to download file.", Toast.LENGTH_LONG).show();
	    		}
	    		
	    		// Target name comes from theID; for example, theID "42" gives 42.jpg in
	    		// g_directory_images.
	    		lFilePath = LibIrx.theID + ".jpg";
	    		aFile = new File(LibIrx.g_directory_images, lFilePath);
				try {
					LibIrx.copyFile(new File(PATH), aFile);
				}
				catch(Exception ex) {
					Toast.makeText(MyWb.this, "Error: Unable to copy file" , Toast.LENGTH_SHORT).show();
				}	            
        	}
        	catch (Exception e) {
        		Toast.makeText(MyWb.this, LibIrx.getExceptionString(e), Toast.LENGTH_LONG).show();
        	}
        	
        	// progress may be null or already dismissed; the empty catch absorbs either case.
        	try {
        		progress.dismiss();
        	}
        	catch(Exception e) { }
        	
        	// Shared flag telling other screens a download has just finished.
        	LibIrx.justCompletedDownload = true;
        	try {
	        	// Physician tag addresses contain "/pqrc/", so those downloads end the whole
	        	// process after finishing. Other addresses only close this screen.
	        	if(durl.indexOf("pqrc") > 0) {
	            	finish();
	            	System.exit(1);
	        	}
	        	else
	        		finish();
        	}
        	catch(Exception e) {
        		
        	}
        }
    };

    
@SuppressLint("SetJavaScriptEnabled")
@Override
public void onCreate(Bundle savedInstanceState) {
	try {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_wb);
    
	 Intent received = getIntent();
	 url = received.getStringExtra("URL");
	 m_id = received.getStringExtra("ID");
	 fn = received.getStringExtra("FN");
	 prim = received.getStringExtra("PRIM"); 
	 
	 if( fn == null ) fn = "";
	 if( prim == null) prim = "";

	
    web =  (WebView) findViewById(R.id.finder_webView);

    
    progressBar = (ProgressBar)findViewById(R.id.progressBar1);
    // This instance replaces the layout's WebView and becomes the content view below.
    web = new WebView(this);
    JavaScriptInterface aJSI = new JavaScriptInterface(this);
    // Page scripts reach the bridge as window.JSInterface. Its methods run on a WebView background
    // thread, not the UI thread.
    web.addJavascriptInterface( aJSI, "JSInterface" );
    web.getSettings().setJavaScriptEnabled(true);
    // The hex timestamp is the id when no ID extra is given, so each such load gets a new id.
    String timeStamp = Long.toHexString(LibIrx.myGetTimeStamp());
    
    // Example: base plus m_id "7", fn "x" and g_uname "Patient" gives base?id=7&fn=x&type=Patient.
    // The primary form adds &primary=prim and uses the timestamp as id.
    if( !m_id.isEmpty() )
    	url = url + "?id=" + m_id + "&fn=" + fn + "&type="+LibIrx.g_uname;
    else if( !prim.isEmpty() )
    	url = url + "?id=" + timeStamp + "&fn=" + fn + "&primary=" + prim + "&type="+LibIrx.g_uname;
    else
    	url = url + "?id=" + timeStamp;
    
    // Invoke with non-cached version
    web.clearCache(true);

    web.loadUrl(url);
    web.setWebViewClient(new myWebClient());
    // Any progress above 0 asks for the dialog, which showProgressDialog keeps to one at a time.
    // Progress of 100 hides it.
    web.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        if (progress > 0) {
        	showProgressDialog( "Wait ... In Progress." );        	
        }
        
        if (progress >= 100) {
        	hideProgressDialog();
        }
      }
    });
    setContentView(web);

    // Get the download manager service.
    mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    // Both receivers registered here are unregistered in onDestroy.
    registerReceiver(onComplete, new IntentFilter(
    		DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    registerReceiver(onNotificationClick, new IntentFilter(
    		DownloadManager.ACTION_NOTIFICATION_CLICKED));

    // The first poll of getQRC runs 10 seconds after creation; later polls run every 1.5 seconds.
    downloadHandler.postDelayed(downloadRunnable, 10000);

	}
	catch(Exception ex) {
		Toast.makeText(getApplicationContext(), LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
	}
}

/**
 * Keeps same-site navigation inside the WebView and sends every other link to the system.
 */
public class myWebClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true in both branches stops the WebView's own handling. Same-host http(s)
        // links are loaded explicitly, and everything else goes out through ACTION_VIEW.
        if (isAppHost(url)) {
            view.loadUrl(url);
        }
        else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch(Exception ex) {
                Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    /**
     * Matches only http or https with a host equal to the base host, ignoring case. For example,
     * an HTTP link to the same host in upper case matches, while a mailto: link or another host
     * does not.
     */
    private boolean isAppHost(String target) {
        Uri targetUri = Uri.parse(target);
        String scheme = targetUri.getScheme();
        String host = targetUri.getHost();
        String baseHost = Uri.parse(MyWb.this.url).getHost();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && host != null && host.equalsIgnoreCase(baseHost);
    }
    
    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);	
        // Hides the spinner after each finished page.
        progressBar.setVisibility(View.GONE);
    }
    
}

/**
 * Non-static inner class, so its methods call finish, startActivity and the enclosing MyWb fields
 * directly. The stored activity field is not read by them.
 */
@SuppressLint("ValidFragment")
public class JavaScriptInterface {

   private Activity activity;

   public JavaScriptInterface(Activity activity) {

     this.activity = activity;

   }

   /**
    * Shows a confirmation and closes the screen.
    */
   @JavascriptInterface
   public void completed_phys_update()  {

       try {
    	   LibIrx.showOKonly("Message", "Update has been save successfully.", MyWb.this);
    	   finish();
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }

   @JavascriptInterface
   public void showError(String errString)  {

       try {
    	   LibIrx.showOKonly("Error Message", errString, MyWb.this);
    	   finish();
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
	
   }
   
   @JavascriptInterface
   public void showMsg(String msgTitle, String msgString)  {

       try {
    	   // An empty message skips the dialog, but the screen still closes.
    	   if( !msgString.isEmpty() )
    		   LibIrx.showOKonly(msgTitle, msgString, MyWb.this);
    	   finish();
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
	
   }
      
   @JavascriptInterface
   public void completedPwd(String pwd) {

       try {
		   String regLine = LibIrx.g_id + ":" + 
					        LibIrx.g_uname + ":" +
					        pwd + ":" + LibIrx.g_fullName + ":";
		   LibIrx.g_pwd = pwd;
		   LibIrx.createRegFile(regLine);

		   // Any current session is ended after the password change.
		   if(LibIrx.isLoggedIn()) {
			   LibIrx.logout();
		   }
		   
		   LibIrx.showOKonly("Message", "Password changed successfully.", MyWb.this);
		  
		   // Physicians get their cached tag image deleted and a new download queued through
		   // getQRC. Every other user type restarts the app through myRestart.
		   if( LibIrx.g_uname.equals("Physician")) {
			   File f = new File(LibIrx.g_directory_images, LibIrx.g_id + ".jpg");
			   
			   if (f.exists()) {
				   f.delete();
			   }
			   
			   LibIrx.theID = String.valueOf(LibIrx.g_id);
			   durl = "http://tag-server.example/pqrc/" + LibIrx.g_id + ".jpg"; 
			   getQRC = true;

		   }
		   else {
			   	myRestart();
		   }
		   
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }

   @JavascriptInterface
   public void resent_pwd()  {

       try {
		   LibIrx.showOKonly("Confirmation", "Password has been sent to your email on record. \nNote: You may need to check your Spam mailbox.", MyWb.this); 
		   finish();    	   
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }
			

   @JavascriptInterface
   public void gallery(String callPhoto) {
       try {
		   curPhoto = callPhoto + ".jpg";
	       Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	       startActivityForResult(intent, LibIrx.SELECT_PICTURE);
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }

   @JavascriptInterface
   public void fromCamera(String callPhoto) {
       try {
		   curPhoto = callPhoto + ".jpg";
		   Intent intent = new Intent(MyWb.this, TakePhoto.class); 
		   intent.putExtra("PATH", curPhoto);
		   LibIrx.uploadResult = 0;
		   startActivity(intent);
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }


   
   @JavascriptInterface
   public void completedPatient(String patientId, String userName, String value1, String value2)  {
       try {
		   LibIrx.g_uname = userName;
		   LibIrx.g_id = Integer.valueOf(patientId);
		   LibIrx.theID = patientId;
		   LibIrx.completedPat = true;
		   String regLine = patientId + ":" + userName + ":" + value1 + ":" +  value2 + ":";
		   LibIrx.createRegFile(regLine);
		   
		   LibIrx.showOKonly("Message", "Registration completed successfully.", MyWb.this);
		   finish();
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }
   

   @JavascriptInterface
   public void completedPhysician(String patientId, String userName, String value1, String value2)  {

       try {
		   LibIrx.g_uname = userName;
		   LibIrx.g_id = Integer.valueOf(patientId);
		   LibIrx.theID = patientId;
		   String regLine = patientId + ":" + userName + ":" + value1 + ":" +  value2 + ":";
		   LibIrx.createRegFile(regLine);
		   
		   LibIrx.showOKonly("Message", "Registration completed successfully. \n\nWill Download your Bypass QR Code Tag now." , MyWb.this);
		   durl = "http://tag-server.example/pqrc/" + patientId + ".jpg"; 
		   getQRC = true;
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }

   
   
   @JavascriptInterface
   public void completedDependent(String patientId, String userName)  {
       try {
    	   String regLine = patientId + ":" + userName+ ":" + "0";	   
    	   LibIrx.g_dependents.add(regLine);
    	   LibIrx.saveDependents();
    	   LibIrx.showOKonly("Message", "Dependent registration completed successfully.", MyWb.this);

		   finish();
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }
   

   @JavascriptInterface
   public void completedMedHist()  {
       try {
    	   if(!LibIrx.hasDep()) {
    		  LibIrx.createFile(LibIrx.myGetDate(), LibIrx.MEDHIST_FILE);
       	   }
		   
		   LibIrx.searchAndUpdateDep(LibIrx.theID);
		   
		   LibIrx.showOKonly("Message", "Patient Medical History completed successfully. Will Download ID QR Code Tag now.", MyWb.this);
		   
		   durl = "http://tag-server.example/qrc/" + LibIrx.theID + ".jpg"; 
		   getQRC = true;
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }
   
   
   @JavascriptInterface
   public void idConfirmed(String id, String uname, String answer)  {
       try {
    	   if( answer.toLowerCase().equals("yes") ) {
           		// With no network the screen closes before the new screen is started.
           		if(!LibIrx.isNetworkAvailable(MyWb.this)) {
    				LibIrx.showOKonly("Error Message", "Unable to continue. No Internet access available.", MyWb.this);
    				finish();
    				return;
    			}             
	             
	             Intent intent = new Intent(MyWb.this, MyWb.class); 
	             intent.putExtra("URL", "http://tag-server.example/cgi-bin/view_update.php");
	             intent.putExtra("ID", id + ":" + LibIrx.g_fullName);
	             intent.putExtra("FN", uname);
	             intent.putExtra("PRIM", "");
	             startActivity(intent);
	             finish();
	             
	            return;
          }
          else {
        	  finish();
          }    	   
       }
       catch(Exception ex) {
		   Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
       }
   }
   
}

/**
 * One dialog field shared by page loading, the download dialog and onComplete. Each show replaces
 * the reference.
 */
private ProgressDialog progress;

/**
 * Posted to the UI thread because the bridge and page callbacks may call it from elsewhere. A null
 * dialog throws inside and is swallowed.
 */
public void hideProgressDialog() {
    runOnUiThread(new Runnable() {
        public void run() {
           try {
               if (progress.isShowing() ) {
                   progress.dismiss();
               }
           } catch (Throwable t) {
               // SWALLOW EXCEPTIONS  
           }
        }
    });
}

/**
 * A new dialog is created only when none is showing, so repeated progress callbacks do not stack
 * dialogs.
 */
public void showProgressDialog(final String message) {
    runOnUiThread(new Runnable() {
       public void run() {
           if (progress == null || !progress.isShowing()) {
               progress = ProgressDialog.show( MyWb.this, "" , message);
           }
       }
    });
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
  super.onConfigurationChanged(newConfig);
}


@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
  // Back first walks the WebView history, and only leaves the activity when there is none.
  if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
    web.goBack();
    return true;
  }

  return super.onKeyDown(keyCode, event);
}


/**
 * Checks the network, then opens another MyWb with the given url and id and an empty FN. It shows
 * the values in a dialog and closes this screen.
 */
void doURLactivity(String url, String id) {
	if(!LibIrx.isNetworkAvailable(MyWb.this)) {
		LibIrx.showOKonly("Error Message", "Unable to continue. No Internet access available.", MyWb.this);
		finish();
		return;
	}

    
    Intent intent = new Intent(this, MyWb.class); 
    intent.putExtra("URL", url);
    intent.putExtra("ID", id);
    intent.putExtra("FN", "");
    LibIrx.showOKonly("", "url=" + url + " id=" + id, this);
    startActivity(intent);
    finish();
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Results without data, such as a cancelled picker, are ignored.
	if( data == null ) return;
	 
	try {
 		String mimeType;
		super.onActivityResult(requestCode, resultCode, data);
		
        if (requestCode == FILECHOOSER_RESULTCODE)  {
            if (null == mUploadMessage) return;
            // A result code other than OK hands null to the callback. The callback is then
            // cleared, so it answers only once.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;           
        }
        else if (requestCode == LibIrx.SELECT_PICTURE) {
    		if( data == null ) return;
    		selectedImagePath = "";
	        Uri selectedImageUri = data.getData();
	        // The path is resolved in up to three steps: the DATA column of the returned URI, then
	        // a MediaStore lookup by document id, then decoding the bitmap into a temp file.
	        selectedImagePath = getRealPathFromURI(selectedImageUri);
	        
	        if (selectedImagePath == null || selectedImagePath.isEmpty()) {
				try {
			        String id = DocumentsContract.getDocumentId(selectedImageUri);
			        // Document ids have the form "type:number"; for example, "image:1234" yields
			        // "1234" for the _ID query.
			        id = id.split(":")[1];
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };
			        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                filePathColumn, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);
			        
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        if (cursor.moveToFirst()) {
			        	selectedImagePath = cursor.getString(columnIndex);
			        }
			        
					cursor.close();
				} catch (Exception ex) {
					selectedImagePath = "";
				}
	        	
	            if (selectedImagePath == null || selectedImagePath.isEmpty() ) {
	        		Bitmap bp = null;
	        		
	        		try {
	        			bp = getBitmapFromUri(selectedImageUri);
	        		}
	        		catch(Exception ex) {
						Toast.makeText(MyWb.this, "Error-2: Unable to get image." , Toast.LENGTH_LONG).show();
	        			return;
	        		}
	        		
	        		// Fallback copy of the decoded image; its path then stands in for the real
	        		// file.
	        		File iFile = new File(LibIrx.g_directory_temp, "temp2");
	        		
	            	LibIrx.writeBitmapToFile(bp, iFile);
	            	selectedImagePath = iFile.getAbsolutePath();
	            }   		
	        }
	        
	        File aFile = new File(LibIrx.g_directory_temp, "temp.jpg");
	        
	        mimeType = getContentResolver().getType(selectedImageUri); 

	        // The MIME type must start with "image". For example, "image/png" gives index 0 and
	        // passes, while "video/mp4" gives -1 and is rejected.
	        if( mimeType.indexOf("image") != 0) {
	        	LibIrx.showOKonly("Error Message", "Invalid image type.", this);
	        	return;
	        }
    		
	        if( aFile.exists() ) {
				aFile.delete();
			}
			
			try {
				// A showYesNo result of 1 abandons the upload.
				if(LibIrx.showYesNo("Confirmation","Upload image?", this) == 1 )
					return;
	    		
				// Example: curPhoto "p3.jpg" and a picked ".png" file turn the name into p3.png.
				changeCurPhoto(LibIrx.fileExt(selectedImagePath));

				aFile = new File(LibIrx.g_directory_temp_upload, curPhoto);
				// Earlier upload files are cleared before the new copy is placed in the upload
				// directory.
				LibIrx.deleteUploadedFiles();
				
				File bFile = new File(selectedImagePath);		
				// Without permission, a request is raised and this pick is dropped; the user must
				// pick again.
				if(!verifyStoragePermissions(MyWb.this))
					return;
		
				LibIrx.copyFile(bFile, aFile);
				imageFilePath = selectedImagePath;
				LibIrx.uploadResult = 0;
				// UploadToServer reads uploadSvr and uploadResult; onResume acts when uploadResult
				// becomes 1.
				LibIrx.uploadSvr = LibIrx.serverName2 + "/cgi-bin/upload.php";

				Intent intent1 = new Intent(this, UploadToServer.class);
				intent1.putExtra("FILE", aFile.getAbsolutePath());
				
				startActivity(intent1);
			} catch (Exception ex) {
				Toast.makeText(MyWb.this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
			}
        }
	}
	catch(Exception ex) {
		Toast.makeText(this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
	}
}
    
 
/**
 * Returns null when the URI has no DATA column or no row, and the caller then tries the fallbacks.
 */
public String getRealPathFromURI(Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
    String result = null;
    
    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    if( column >= 0 && cursor.moveToFirst() )
       result = cursor.getString(column);
    
    cursor.close();
    return result;
}

/**
 * Decodes the whole image from a read-only descriptor and closes the descriptor before returning.
 */
private Bitmap getBitmapFromUri(Uri uri) throws IOException {
    ParcelFileDescriptor parcelFileDescriptor =
        getContentResolver().openFileDescriptor(uri, "r");
    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
    Bitmap bp = BitmapFactory.decodeFileDescriptor(fileDescriptor);
    parcelFileDescriptor.close();
    return bp;
}

/**
 * Checks only write permission, but requests the whole PERMISSIONS_STORAGE list. It returns false
 * at once without waiting for the user's answer.
 */
public static boolean verifyStoragePermissions(Activity activity) {
	// Check if we have write permission
	int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	if (permission != PackageManager.PERMISSION_GRANTED) {
		// We don't have permission so prompt the user
		ActivityCompat.requestPermissions(
				activity,
				PERMISSIONS_STORAGE,
				REQUEST_EXTERNAL_STORAGE
				);
		return false;
	}
	
	return true;
}

private static final int REQUEST_EXTERNAL_STORAGE = 1;
/**
 * All six permissions are requested together whenever write permission is missing.
 */
private static String[] PERMISSIONS_STORAGE = {
	Manifest.permission.READ_EXTERNAL_STORAGE,
	Manifest.permission.WRITE_EXTERNAL_STORAGE,
	Manifest.permission.CAMERA,
	Manifest.permission.ACCESS_FINE_LOCATION, 
	Manifest.permission.ACCESS_COARSE_LOCATION,
	Manifest.permission.READ_CONTACTS,			
}; 

//FILECHOOSER
private final static int FILECHOOSER_RESULTCODE = 1;
/**
 * Result callback for FILECHOOSER_RESULTCODE; it is used once and then set to null.
 */
private ValueCallback<Uri> mUploadMessage;

/**
 * Replaces the text after the last dot. For example, "a.b.jpg" with "png" gives "a.b.png", while a
 * name with no dot, such as "p3", becomes just "png".
 */
void changeCurPhoto(String curExt) {
	String myRes[] = curPhoto.split("\\.");
	
	myRes[myRes.length-1] = curExt;
	
	curPhoto = myRes[0];
	for(int i=1; i<myRes.length; ++i) {
		curPhoto += "." + myRes[i];
	}
}


/**
 * When an upload reports 1, this runs the page's showPic(). It uses evaluateJavascript from API 19
 * and a javascript: URL below that, then resets the flag so it runs once.
 */
@Override
public void onResume() {
	try {
		super.onResume();
		if(LibIrx.uploadResult == 1) {
			if(Build.VERSION.SDK_INT >= 19) {
				web.evaluateJavascript("showPic();", null);
			}
			else {
				web.loadUrl("javascript:"+"showPic();");
			}		
			LibIrx.uploadResult = 0;
		}
	}
	catch(Exception ex) { } 	
}

/**
 * True on Gingerbread and every later API level.
 */
public static boolean isDownloadManagerAvailable() {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    return true;
	  }
	  return false;
}

/**
 * Deletes any old qrc.jpg first so onComplete's existence check reflects this download. The
 * request allows Wi-Fi or mobile data but not roaming.
 */
void startDownload() {
	   try {
			Uri uri=Uri.parse(durl);
			File dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		 	dirs.mkdirs();
		 	
		 	String fileName = "qrc.jpg";
		 	final String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;

		 	File aFile = new File(PATH);
		 	
		 	if( aFile.exists()) aFile.delete();
		 	
			lastDownload=
		      mgr.enqueue(new DownloadManager.Request(uri)
		                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
		                    .setAllowedOverRoaming(false)
		                    .setTitle("QRC Download")
		                    .setDescription("QRC Download")
		                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
		              );
		}
		catch(Exception ex) {
			Toast.makeText(this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
		}
}

/**
 * Unregisters the receivers and removes pending ticks from both handlers so no runnable fires
 * after destruction.
 */
@Override
public void onDestroy() {
	try {
		unregisterReceiver(onComplete);
		unregisterReceiver(onNotificationClick);
		
		if(downloadProg != null) {
			downloadProg.removeMessages(0); /* avoid multiple calls */
			downloadProg.removeCallbacks(downloadProgRunnable);
			downloadProg.removeCallbacksAndMessages(downloadProgRunnable);
		}
		
		if(downloadHandler != null) {
			downloadHandler.removeMessages(0); /* avoid multiple calls */
			downloadHandler.removeCallbacks(downloadRunnable);
			downloadHandler.removeCallbacksAndMessages(downloadRunnable);
		}
		
		super.onDestroy();
	}
	catch(Exception ex) {
		Toast.makeText(this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
	}
}

/**
 * Needs storage permission first; otherwise it returns without starting. Any earlier reminder
 * handler is cleared before a new one starts ticking after one second. timeStarted is recorded,
 * and then the request is enqueued.
 */
private void getTheQRC()  {
	try {
		if(isDownloadManagerAvailable()) {
			if(!verifyStoragePermissions(this))
				return;

			if( downloadProg != null ) {
				downloadProg.removeMessages(0); /* avoid multiple calls */
				downloadProg.removeCallbacks(downloadProgRunnable);
				downloadProg.removeCallbacksAndMessages(downloadProgRunnable);
			}
			
			downloadProg = new Handler();
			downloadProg.postDelayed(downloadProgRunnable, 1000);		

			timeStarted = LibIrx.myGetTimeStamp();
			
			Toast toast = Toast.makeText(MyWb.this, "Wait ... Downloading...", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
			toast.show();			
			
			startDownload();
		}  
	}
	catch(Exception ex) {
		Toast.makeText(this, LibIrx.getExceptionString(ex), Toast.LENGTH_LONG).show();
	}
}

/**
 * Replaces the shared progress field with an indeterminate horizontal dialog. A touch outside
 * cancels it; otherwise onComplete dismisses it.
 */
public void startDownloadProgress() {
	progress = new ProgressDialog(this);
	progress.setMessage("Wait. Download In progress ...");
	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	progress.setIndeterminate(true);
	progress.setProgress(5);
	progress.setCanceledOnTouchOutside(true);
	progress.show();
}

@Override
public void onBackPressed() {
	try {
		// Same history-first rule as onKeyDown, with errors ignored.
		if (web.canGoBack())
			web.goBack();
		else 
			super.onBackPressed();
	}
	catch(Exception ex) {
	}
}

/**
 * Starts the launcher activity as a fresh task, then ends the process with exit code 0.
 */
void myRestart() {
	startActivity(Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()));
	Runtime.getRuntime().exit(0);
}

/**
 * Taken from the layout in onCreate and hidden in onPageFinished.
 */
ProgressBar progressBar;
}
