/*
 * Deletes one photo and its two thumbnails from S3 off the UI thread, then brings local state in
 * line with the deletion. After a successful batch delete it publishes a delete notice through a
 * PubnubService broadcast and drops the photo from the shared HistoryPayload. It also evicts the
 * three cached files and rebuilds the per-day thumbnail map. onPostExecute then reports the
 * Boolean result on the UI thread. A failed S3 call returns false before any local step runs, so
 * local state stays unchanged.
 */
package com.lo2.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.DeleteObjectsResult.DeletedObject;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.lo2.base.LifeOfTwo;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.HistoryPayload;
import com.lo2.photos.PhotoItem;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

final class DeletePhotoTask extends AsyncTask<Void, Void, Boolean> {
    final Context context;
    final String photoKey;
    final String thumbnailKey;
    final String smallThumbnailKey;

    /**
     * Holds the keys S3 reported as removed; after a partial failure it holds only the subset that
     * succeeded.
     */
    private List<DeletedObject> deletedObjects;

    DeletePhotoTask(Context ctx, String photoKey, String thumbnailKey, String smallThumbnailKey) {
        context = ctx;
        this.photoKey = photoKey;
        this.thumbnailKey = thumbnailKey;
        this.smallThumbnailKey = smallThumbnailKey;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Each run builds a new client, signed with the access ID and secret kept as string
        // resources.
        AmazonS3Client s3Client = new AmazonS3Client (
                new BasicAWSCredentials(context.getString(R.string.aws_access_ID), context.getString(R.string.aws_secret_key))
        );
        ImageUtils.useS3Endpoint(context, s3Client);

        String bucket = context.getString(AppConfig.getBucketResId());

        DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(bucket);

        // All three keys go into one multi-object request, so a single call removes the whole
        // image set.
        List<KeyVersion> keys = new ArrayList<KeyVersion>();
        keys.add(new KeyVersion(photoKey));
        keys.add(new KeyVersion(thumbnailKey));
        keys.add(new KeyVersion(smallThumbnailKey));
        multiObjectDeleteRequest.setKeys(keys);

        try {
            DeleteObjectsResult delObjRes = s3Client.deleteObjects(multiObjectDeleteRequest);
            deletedObjects = delObjRes.getDeletedObjects();
        } catch(MultiObjectDeleteException mde) {
            mde.printStackTrace();
            deletedObjects = mde.getDeletedObjects();
            return false;
        } catch(AmazonClientException ace) {
            ace.printStackTrace();
            return false;
        }

        LifeOfTwo appState = (LifeOfTwo) context.getApplicationContext();

        // broadcast photo delete
        String key = ImageUtils.buildCacheKey(photoKey);
        // The notice carries the cache key built from photoKey, not the raw S3 key.
        final String deletePhotoJson = MessageCodec.buildDeletePhotoMessage("",key);
        Intent pubnubIntent = new Intent(PubnubService.ACTION_PUBLISH);
        pubnubIntent.putExtra("jsonBody", deletePhotoJson);
        pubnubIntent.putExtra("payloadType",FeedItemType.DELETE.name());
        pubnubIntent.putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName);
        context.sendBroadcast(pubnubIntent);

        // delete picture from the stored photo data
        HistoryPayload photoData = appState.getPhotoData();

        if(photoData != null) {
            int index;
            // Finds the first photo whose object key, extracted from its path, equals photoKey,
            // removes it, and stops with index at that position.
            for(index = 0; index < photoData.photos.size(); index++) {
                String photoThumb = photoData.photos.get(index).getPath();

                if(ImageUtils.extractObjectKey(photoThumb).equals(photoKey)) {
                    photoData.photos.remove(index);
                    break;
                }
            }

            // The thumbnail lists are trimmed at the same position, so they must stay
            // index-aligned with photos. For example, a match at 2 drops photos[2], thumbnails[2]
            // and smallThumbnails[2].
            if(index < photoData.thumbnails.size())
                photoData.thumbnails.remove(index);

            if(index < photoData.smallThumbnails.size())
                photoData.smallThumbnails.remove(index);

            // update app state
            appState.setPhotoData(photoData);

            // remove file from cache
            CacheCleaner.remove(context, photoKey);
            CacheCleaner.remove(context, thumbnailKey);
            CacheCleaner.remove(context, smallThumbnailKey);

            //reset thumbnails dictionary
            HistoryPayload payload = photoData;
            if(payload != null) {
                HashMap<Long, String> thumbnailDictionary = new HashMap<>();
                for(PhotoItem p : payload.thumbnails) {
                    // Photo ids are read as Unix seconds: multiplied by 1000 for Date, truncated
                    // to the start of the day, then divided back to seconds to form the map key.
                    Date photoDate = new Date(p.getId() * 1000L);
                    Date startOfDate = DateHelper.startOfDay(photoDate);
                    long startOfDateTime = startOfDate.getTime() / 1000;
                    // Only the first thumbnail seen for each day is kept; when two thumbnails
                    // share a day, the one earlier in the list wins.
                    if(!thumbnailDictionary.containsKey(startOfDateTime))
                        thumbnailDictionary.put(startOfDateTime, p.getPath());
                }
                // The map is stored even when empty, so removing the last photo clears the
                // per-day thumbnails.
                ((LifeOfTwo) context.getApplicationContext()).setThumbnailByDate(thumbnailDictionary);
            }

            return true;
        } else {
            // With no stored photo data the task returns false even though the S3 objects are gone
            // and the notice was sent, so the failure toast is shown.
            return false;
        }
    }

    /**
     * Called from onPostExecute on the UI thread, which the toasts, activity finish and adapter
     * refresh need.
     */
    protected void showDeleteResult(Boolean b) {
        if(b) {
            // result toast
            Toast.makeText(context, context.getString(R.string.photo_deleted), Toast.LENGTH_SHORT).show();

            // close the activity, if applicable
            if(context instanceof Activity) {
                ((Activity) context).finish();
            }

            // refresh the home activity's adapter
            HomeActivity hms = ((LifeOfTwo) context.getApplicationContext()).getHomeActivity();
            // getMessageAdapter() is called twice, once to check for null and once to use.
            if(hms != null && hms.getMessageAdapter() != null) {
                hms.getMessageAdapter().notifyDataSetChanged();
            }
        } else {
            Toast.makeText(context, "Oops! A problem zoccured while deleting photo. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostExecute(Boolean b) {
        showDeleteResult(b);
    }
}
