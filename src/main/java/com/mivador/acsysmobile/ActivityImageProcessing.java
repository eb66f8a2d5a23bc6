/*
 * Shows the photo screen and starts one capture through ImageProcessing only when the stored flag
 * K_IMAGE_SHOW is set. The capture's result comes back in onActivityResult, which sets the message
 * text.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.ImageProcessing;

/**
 * Takes one photo through ImageProcessing when the caller asked for it ("key@image@show") and
 * shows whether it was saved for upload.
 */
public class ActivityImageProcessing extends AActivityBase {

    ImageProcessing imageProcessing = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_image_processing);
        setTitle(getString(R.string.label_take_photo));
        if (getAppBoolData(K_IMAGE_SHOW)) {
            // The flag is cleared before capturing, so a recreated screen reads false and does not
            // start a second capture.
            setAppBoolData(K_IMAGE_SHOW, false);
            imageProcessing = new ImageProcessing(this);
            imageProcessing.startCapturing();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because of short-circuit order, onCaptureResult runs only for this request code with
        // RESULT_OK and a live capture object; a cancel, or a recreated screen whose
        // imageProcessing is null, shows the not-taken text.
        boolean saved = requestCode == ImageProcessing.REQUEST_IMAGE && resultCode == RESULT_OK
                && imageProcessing != null && imageProcessing.onCaptureResult(requestCode, resultCode, data);
        ((TextView) findViewById(R.id.txtMessage))
                .setText(saved ? R.string.label_photo_saved : R.string.label_photo_not_taken);
    }
}
