/*
 * Tracks an S3 upload's progress as a running byte total against the length of the uploaded file,
 * and logs it. For a stream photo the percentage goes to the home activity; for an avatar it goes
 * to the profile screen's progress dialog.
 */
package com.lo2.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.profile.ProfileSettingsActivity;

import java.io.File;

final class UploadProgressListener implements com.amazonaws.services.s3.model.ProgressListener {
    final File file;
    final ImageType type;
    final Context context;
    /**
     * A running sum over all events, since each event reports only the bytes of its own chunk.
     */
    long bytesUploaded;

    UploadProgressListener(File file, ImageType type, Context ctx) {
        this.file = file;
        this.type = type;
        this.context = ctx;
        this.bytesUploaded = 0;
    }

    @Override
    public void progressChanged(com.amazonaws.services.s3.model.ProgressEvent progressEvent) {

        long totalBytes = file.length();
        bytesUploaded += progressEvent.getBytesTransferred();

        // For 3000 of 12000 bytes this is 25. A zero-length file makes the division give NaN or
        // Infinity.
        float percent = ((float) bytesUploaded / (float) totalBytes) * 100;
        Log.v(ImageUtils.TAG, percent + "%");

        // These event codes are only logged; the progress update below runs for every event.
        switch (progressEvent.getEventCode()) {
        case 1:
            Log.v(ImageUtils.TAG,"upload started  ******");
            break;
        case 2:
            Log.v(ImageUtils.TAG,"upload completed  ******");
            break;
        case 4:
            Log.v(ImageUtils.TAG,"upload failed  ******");
            break;
        case 8:
            Log.v(ImageUtils.TAG,"upload canceled  ******");
            break;
        }
        if (type == ImageType.ACTIVITY_STREAM_PHOTO) {
            ((LifeOfTwo) context.getApplicationContext()).getHomeActivity().updateProgress((int) percent);
        } else if (type == ImageType.USER_AVATAR){
            // For avatars, context must be a ProfileSettingsActivity, or this cast throws.
            ProgressDialog pd = ((ProfileSettingsActivity)context).getProgressDialog();

            if ( pd != null) {
                pd.setProgress((int)percent);                
            }
        }

    }

}
