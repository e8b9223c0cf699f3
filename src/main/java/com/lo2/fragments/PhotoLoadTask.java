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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Decodes the image behind a URI string off the UI thread, then saves it to MediaStore and opens
 * the upload confirmation.
 */
public class PhotoLoadTask extends AsyncTask<String, Void, Void> {
    final MessengerFragment fragment;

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

    protected Void downloadPhoto(String... params) {
        String url = params[0];

        // A null or empty URI skips decoding and leaves photoBitmap with its earlier value.
        if (url != null && !url.equals("")) {
            ContextWrapper cw = new ContextWrapper(fragment.getActivity());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File photoPath = new File(directory, "temp.jpg");
            // Errors are only printed, and finishPhotoLoad still runs with whatever photoBitmap
            // holds.
            try {
                FileOutputStream fOut = new FileOutputStream(photoPath);
                InputStream imageStream = fragment.getActivity().getContentResolver().openInputStream(Uri.parse(url));
                fragment.photoBitmap = BitmapFactory.decodeStream(imageStream);
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void finishPhotoLoad(Void result) {
        Uri uri = ImageUtils.saveBitmapToMediaStore(fragment.getActivity(), fragment.photoBitmap);

        // A null URI from saving shows an error toast. Otherwise the photo is attached and
        // confirmation starts with request code 300.
        if (uri == null) {
            Toast.makeText(fragment.appContext, fragment.getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
        } else {
            fragment.appContext.setCameraUri(uri);
            fragment.startActivityForResult(new Intent(fragment.appContext, ConfirmPhotoUploadActivity.class), 300);
        }
    }
}
