/*
 * Displays the photo at the application's camera Uri, decoded at a size bounded by the home screen
 * height and turned upright by its stored rotation, so the user can keep or discard it. Going back
 * clears the camera Uri held on the application object before finishing, while confirming finishes
 * and leaves that Uri set.
 */
package com.lo2.photos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.messenger.R;

/**
 * Shows the captured photo so the user can confirm it.
 */
public class ConfirmPhotoUploadActivity extends Activity {
    private LifeOfTwo app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_photo_upload);
        ViewUtils.applyStatusBarTint(this, android.R.color.transparent, true);
        app = (LifeOfTwo) getApplicationContext();

        // If there's an Uri from Camera, convert it to a bitmap, and set it to our imageView.
        Uri cameraUri = app.getCameraUri();
        // The rotation is read from the Uri itself. A value of exactly 0 shows the decoded bitmap
        // as is, and any other value, for example 90, builds a rotated copy below.
        float rotation = ImageUtils.getImageRotation(this,cameraUri);
        // check the rotation first before finalizing or sending it in.
        Matrix matrix = new Matrix();
        Bitmap bmp = ImageUtils.decodeSampledBitmapFromUri(cameraUri, HomeActivity.screenHeight, this);
        Bitmap resultBmp= null;
        if (rotation!=0.0f && bmp != null){
            matrix.preRotate(rotation);
            // createBitmap with the rotation matrix returns a new bitmap; for 90 or 270 degrees
            // its width and height are swapped, and filter true smooths the resampled pixels.
            resultBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        // If decoding returned null, nothing is set and the image view keeps what the layout gave
        // it.
        if (bmp != null) {
            ((ImageView) findViewById(R.id.confirmPhotoImage)).setImageBitmap(resultBmp!= null ? resultBmp : bmp);
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the camera Uri is what tells a discard apart from onClickConfirm, which
        // finishes with the Uri still set.
        app.setCameraUri((Uri) null);
        finish();
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    public void onClickConfirm(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeOfTwo.enableDebugMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeOfTwo.disableDebugMode();
        // Resets the static BaseActivity.passcodeRequired flag on every pause, as
        // ImageDetailActivity.onPause also does.
        BaseActivity.passcodeRequired = false;
    }
}
