/*
 * Uploads one local image to S3 in three sizes on a background thread and stores each resulting
 * URI on the profile activity. The uploads run in order: thumbnail, then small thumbnail, then
 * full. Each one runs only if the one before it returned a URI, and all three share one timestamp.
 * Only when all three succeed are the static avatar URLs set and, back on the UI thread, the
 * activity asked to save its calendar events.
 */
package com.lo2.profile;

import android.os.AsyncTask;
import android.util.Log;

import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageType;
import com.lo2.helpers.ImageUtils;
import com.lo2.messenger.R;

import java.io.File;

class AvatarDownloadTask extends AsyncTask<Void, Void, Boolean> {

    final ProfileSettingsActivity activity;
    final File file;

    AvatarDownloadTask(final ProfileSettingsActivity aActivity, final File aFile) {
        activity = aActivity;
        file = aFile;
    }

    @Override
    protected Boolean doInBackground(Void...params) {
        // Cleared first so that a URI left over from an earlier run can never satisfy the
        // all-three check below after an upload fails.
        activity.thumbUri = activity.fullUri = activity.thumbSmallUri = null;
        new com.amazonaws.ClientConfiguration().setProtocol(com.amazonaws.Protocol.HTTP);
        activity.s3Client = new com.amazonaws.services.s3.AmazonS3Client(new com.amazonaws.auth.BasicAWSCredentials(activity.getString(R.string.aws_access_ID), activity.getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(activity, activity.s3Client);
        // Server time in milliseconds divided by 1000 gives whole seconds, e.g. 12345 ms becomes
        // 12, and that one value goes to all three uploads.
        long timestamp = (DateHelper.getServerTime() / 1000);
        activity.thumbUri = ImageUtils.uploadImage(file, activity, activity.s3Client,
                ImageType.USER_AVATAR_THUMBNAIL, timestamp);
        if (activity.thumbUri != null)
            activity.thumbSmallUri = ImageUtils.uploadImage(file, activity, activity.s3Client,
                    ImageType.USER_AVATAR_THUMBNAIL_SMALL, timestamp);

        if (null != activity.thumbSmallUri) {
            activity.fullUri = ImageUtils.uploadImage(file, activity, activity.s3Client,
                    ImageType.USER_AVATAR, timestamp);
        }
        Boolean result = null == activity.fullUri || null == activity.thumbUri || null == activity.thumbSmallUri ? false : true;
        if (result) {
            ProfileSettingsActivity.avatarThumbUrl = activity.thumbUri == null ? null : activity.thumbUri
                    .toString();
            ProfileSettingsActivity.avatarFullUrl = activity.fullUri == null ? null : activity.fullUri.toString();
            Log.d(ProfileSettingsActivity.TAG, "Image " + ProfileSettingsActivity.avatarFullUrl);
            Log.d(ProfileSettingsActivity.TAG, "Thumb "+ ProfileSettingsActivity.avatarThumbUrl);
            // The temporary camera file is deleted only after every upload succeeded; on failure
            // it stays on disk.
            if (activity.photoFromCamera) {
                // Delete temporary photo taken by the camera
                file.delete();
            }            
        } else {
            // photoProcessing is cleared here only on failure; on success this task leaves it as
            // it was.
            activity.photoProcessing = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDownloadFinished(result);
    }

    /**
     * result comes from doInBackground, which always returns a non-null Boolean, so the unboxing
     * cannot hit a null.
     */
    protected void onDownloadFinished(Boolean result) {
        if (result.booleanValue()) {
            activity.saveCalendarEvents();
        }
    }
}
