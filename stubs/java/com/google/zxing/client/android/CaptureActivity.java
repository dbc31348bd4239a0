// Stand-in for the ZXing barcode scanner's CaptureActivity (not served): no camera scan here, so it returns RESULT_CANCELED unless its intent already carries a SCAN_RESULT.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = getIntent().getStringExtra("SCAN_RESULT");
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
