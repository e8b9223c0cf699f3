/*
 * Loads an image from a content URI on a background thread. Then, on the UI thread, it saves the
 * decoded bitmap to the media store and opens ConfirmPhotoUploadActivity. The bitmap is kept in
 * the fragment's photoBitmap field, and loadFailed carries errors from the background step to the
 * UI step, where they show an error toast. On success, the saved URI becomes the app context's
 * camera URI before the confirm screen starts with request code 300.
 */
package com.lo2.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lo2.messenger.R;
import com.lo2.photos.ConfirmPhotoUploadActivity;
import com.lo2.helpers.ImageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoLoadTask extends AsyncTask<String, Void, Void> {
    final MessengerFragment fragment;
    private boolean loadFailed;

    public PhotoLoadTask(MessengerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(String... params) {
        return downloadPhoto(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishPhotoLoad(result);
    }

    /**
     * Only params[0] is used; a null or empty URL skips loading and leaves loadFailed false, so
     * finishPhotoLoad then saves whatever photoBitmap already holds.
     */
    protected Void downloadPhoto(String... params) {
        String url = params[0];

        if (url != null && !url.equals("")) {
            ContextWrapper cw = new ContextWrapper(fragment.getActivity());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            // Opening the output stream creates or truncates imageDir/temp.jpg in app-private
            // storage before the image is read.
            File photoPath = new File(directory, "temp.jpg");
            // Errors are printed and mark the load as failed, so finishPhotoLoad shows an error.
            FileOutputStream fOut = null;
            InputStream imageStream = null;
            try {
                fOut = new FileOutputStream(photoPath);
                imageStream = fragment.getActivity().getContentResolver().openInputStream(Uri.parse(url));
                fragment.photoBitmap = BitmapFactory.decodeStream(imageStream);
                // decodeStream returns null instead of throwing for data it cannot decode, so that
                // case is flagged apart from exceptions.
                if (fragment.photoBitmap == null) {
                    loadFailed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadFailed = true;
            } finally {
                // Both streams are closed even after a failure, and closeQuietly skips the nulls
                // left by an early exception.
                closeQuietly(imageStream);
                closeQuietly(fOut);
            }
        }
        return null;
    }

    /**
     * Prints rather than rethrows an IOException, so one failed close cannot prevent the next
     * close call.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void finishPhotoLoad(Void result) {
        if (loadFailed) {
            Toast.makeText(fragment.appContext, fragment.getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
            return;
        }
        // A null URI means saving failed, and it shows the same toast as a load failure.
        Uri uri = ImageUtils.saveBitmapToMediaStore(fragment.getActivity(), fragment.photoBitmap);

        if (uri == null) {
            Toast.makeText(fragment.appContext, fragment.getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
        } else {
            fragment.appContext.setCameraUri(uri);
            fragment.startActivityForResult(new Intent(fragment.appContext, ConfirmPhotoUploadActivity.class), 300);
        }
    }
}
