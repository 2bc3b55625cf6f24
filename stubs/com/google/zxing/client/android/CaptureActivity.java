// Stand-in for ZXing's camera scanner (com.google.zxing.client.android.CaptureActivity): no served
// package holds this class, and a camera is a device. It scans nothing and finishes at once with
// RESULT_CANCELED; a test or a run plays a scan by handing MainActivity a SCAN_RESULT.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
