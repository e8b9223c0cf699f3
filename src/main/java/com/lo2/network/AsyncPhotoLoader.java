/*
 * Lists S3 photo objects for each given key on a background thread, turns each matching object
 * into a PhotoItem with a presigned URL, and sorts the items into a HistoryPayload's three lists.
 * The MessengerListener hears onLoadStarted before the background work and onPhotosLoaded with the
 * result after it, both through AsyncTask's UI-thread hooks. The keys, context, S3 client and
 * listener are fixed at construction and read by the background work.
 */
package com.lo2.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageUtils;
import com.lo2.photos.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class AsyncPhotoLoader extends AsyncTask<Void, Integer, HistoryPayload> {
   private static final String TAG = AsyncPhotoLoader.class.getSimpleName();

   private Context context;
   private MessengerListener listener;
   private AmazonS3Client s3Client;
   private ArrayList<String> keys;

   public AsyncPhotoLoader(ArrayList<String> keys, Context context,
                           AmazonS3Client s3Client, MessengerListener listener) {
      this.keys = keys;
      this.context = context;
      this.s3Client = s3Client;
      this.listener = listener;
   }

   @Override
   protected HistoryPayload doInBackground(Void... params) {
      Log.v(TAG, "Starting task...");
      HistoryPayload payload = new HistoryPayload();
      List<S3ObjectSummary> s3Objects = new ArrayList<S3ObjectSummary>();
      List<S3ObjectSummary> objectSummaries;
      // Stays true only while every listing call returns non-null. One null listing flips it, so
      // the task returns null and onPhotosLoaded then receives null.
      boolean onlyNull = true;
      for(String key : keys) {
         // Null, empty and whitespace-only keys are skipped without a listing call.
         if (key != null && !key.trim().equals("")) {
            objectSummaries = ImageUtils.listPhotoObjects(context, key, s3Client);
            if (objectSummaries != null) {
               s3Objects.addAll(objectSummaries);
            }
            else {
               onlyNull = false;
            }
         }
      }

      if (!onlyNull) {
         return null;
      }

      // Objects become items only when more than ImageUtils.counter were listed in all. Otherwise
      // the empty payload goes back.
      if (s3Objects.size() != 0 && s3Objects.size() > ImageUtils.counter) {
         String s3ResponseUrl = null;

         for (S3ObjectSummary s3Object : s3Objects) {
            //check for cancellation
            if (isCancelled()) {
               Log.i(TAG, "Cancelled");
               // After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
               // listener never gets onPhotosLoaded for this run.
               return null;
            }

            String s3Key = s3Object.getKey();

            if (s3Key.contains("thumb") || s3Key.contains("photos")) {
               PhotoItem obj;
               Log.i("S3Object: ", s3Object.getKey());
               GeneratePresignedUrlRequest req
                     = new GeneratePresignedUrlRequest(context.getString(AppConfig.getBucketResId()), s3Object.getKey());
               // The URL is presigned for the bucket named by the AppConfig string resource and
               // the object's own key.
               s3ResponseUrl = s3Client.generatePresignedUrl(req).toString();
               obj = new PhotoItem(s3ResponseUrl);
               obj.setDate(s3Object.getLastModified());
               obj.parseId(s3Key);

               // Order matters here: "small" is tested first, so a key holding both "small" and
               // "thumb" goes to smallThumbnails. A key matched only by "photos" goes to photos.
               if (s3Key.contains("small")) {
                  payload.smallThumbnails.add(obj);
               }
               else if (s3Key.contains("thumb")) {
                  payload.thumbnails.add(obj);
               }
               else {
                  payload.photos.add(obj);
               }
            }
         }
         return payload;
      } else {
         //image list size does not exceed counter, return empty
         return payload;
      }
   }

   @Override
   protected void onCancelled() {
      super.onCancelled();
      Log.i(TAG, "Cancelled");
   }

   @Override
   protected void onPostExecute(HistoryPayload result) {
      deliverResult(result);
   }

   protected void deliverResult(HistoryPayload payload) {
      super.onPostExecute(payload);
      listener.onPhotosLoaded(payload);
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      listener.onLoadStarted();
   }
}
