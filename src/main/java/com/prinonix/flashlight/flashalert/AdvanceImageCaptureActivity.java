/*
 * Opens the system image capture screen as soon as it is created, then closes itself when that
 * screen returns, whatever the result.
 */
package com.prinonix.flashlight.flashalert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/** Takes a picture with the camera app, then closes. */
public class AdvanceImageCaptureActivity extends Activity {
    private static final int CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after re-creation the capture request is already pending
        // and launching again would open a second camera screen.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
