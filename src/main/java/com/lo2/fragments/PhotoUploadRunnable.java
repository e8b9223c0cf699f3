/*
 * Gets a photo ready for a message and uploads it, then reports the result to the fragment's
 * uiHandler as a Message whose bundle carries the message text and an outcome flag. A path that
 * starts with "http" is first downloaded and cached as a local file. Three image variants are
 * uploaded in order, each only if the one before it returned a non-null result, and all three
 * share one photoSize stamp. On success the three results are stored on the fragment, and the file
 * is deleted if deleteAfterUpload is set. photoProcessing is cleared before either outcome is
 * sent.
 */
package com.lo2.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.ImageType;

import java.io.File;
import java.io.IOException;

class PhotoUploadRunnable implements Runnable {
	
	final MessengerFragment fragment;
	final String message;
	final File imageFile;
	
	PhotoUploadRunnable(MessengerFragment f, File uploadImage, String messageStr) {
		fragment = f;
		imageFile = uploadImage;
		message = messageStr;
	}

	@Override
	public void run() {
        File newImage = imageFile;
        String imagePath = imageFile.getPath();

        if (imagePath.startsWith("http")) {
            int firstColonIndex = imagePath.indexOf(":/");

            // Repair URLs that come in as http:/... instead of http://...
            if (!imagePath.contains("://") && firstColonIndex != -1) {
                imagePath = imagePath.substring(0, firstColonIndex).concat("://").concat(imagePath.substring(firstColonIndex + 2));
            }

            Bitmap bm = ImageUtils.downloadBitmap(imagePath, 720);

            try {
                // If caching fails, newImage stays the original File built from the URL text.
                newImage = ImageUtils.saveBitmapToCache(bm, "fromUrl", false, fragment.appContext);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Written on the fragment before the uploads, so every variant gets the same value.
        fragment.photoSize = DateHelper.getServerTime() / 1000;
        String photoPathStr = null;
        String photoNameStr = null;
        String photoUrlStr = null;

        // The order is thumbnail, small thumbnail, full photo. A null result stops the chain and
        // leads to the failure message.
        photoPathStr = ImageUtils.uploadImage(newImage, fragment.appContext, fragment.s3Client, ImageType.ACTIVITY_STREAM_THUMBNAIL, fragment.photoSize);

        if (photoPathStr != null) {
        	photoNameStr = ImageUtils.uploadImage(newImage, fragment.appContext, fragment.s3Client, ImageType.ACTIVITY_STREAM_THUMBNAIL_SMALL, fragment.photoSize);
        }

        if (photoNameStr != null) {
        	photoUrlStr = ImageUtils.uploadImage(newImage, fragment.appContext, fragment.s3Client, ImageType.ACTIVITY_STREAM_PHOTO, fragment.photoSize);
        }

        // Runs whether or not the uploads succeeded, so photoUri always points at the rotated
        // file.
        fragment.photoUri = Uri.fromFile(ImageUtils.rotateImageFile(fragment.appContext, newImage));

        if (photoUrlStr != null && photoPathStr != null && photoNameStr != null) {
        	fragment.photoPath = photoPathStr == null ? null : photoPathStr.toString();
        	fragment.photoName = photoNameStr == null ? null : photoNameStr.toString();
        	fragment.photoUrl = photoUrlStr == null ? null : photoUrlStr.toString();

            Message successMsg = Message.obtain();

            Bundle b = new Bundle();
            b.putString("message", message);
            b.putBoolean("withPhoto", true);
            successMsg.setData(b);

            fragment.photoProcessing = false;
            // The success message carries withPhoto=true. The failure message carries
            // photoUploadFailed=true instead.
            fragment.uiHandler.sendMessage(successMsg);

            // Deletion happens after the message is sent, and only on success.
            if (fragment.deleteAfterUpload) newImage.delete();
        }
        else {
        	fragment.photoProcessing = false;
            Message failureMsg = Message.obtain();
            Bundle b = new Bundle();
            b.putString("message", message);
            b.putBoolean("photoUploadFailed", true);
            failureMsg.setData(b);

            fragment.uiHandler.sendMessage(failureMsg);
        }
	}
}
