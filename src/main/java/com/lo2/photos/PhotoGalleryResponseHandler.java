/*
 * Handles the HTTP response that lists posts. The JSON "data" array is parsed, and each CHAT or
 * PHOTO post becomes a ChatMessage stored in the activity's cachedPhotos. The key is the cache key
 * built from the post's full photo URL. After the loop, the grid adapter is refreshed with the
 * activity's photoList. loadedOnce on the activity is true only between onStart and onFinish.
 */
package com.lo2.photos;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.MessageStatus;
import com.lo2.e.message.ChatMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PhotoGalleryResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	final PhotoGalleryActivity activity;
	PhotoGalleryResponseHandler(PhotoGalleryActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onStart() {
		// loadedOnce is set here and cleared in onFinish().
		activity.loadedOnce = true;
		super.onStart();
	}
	@Override
    public void onFinish() {
    	// Cleared after the request completes, whether it succeeded or failed.
    	activity.loadedOnce = false;
    	super.onFinish();
    }
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
		// A failure only logs the body, when there is one. Nothing else is changed, and no refresh
		// happens.
		if(body != null)
		Log.v(PhotoGalleryActivity.TAG, new String(body));
	}
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] body) {
		Log.v(PhotoGalleryActivity.TAG, new String(body));

		try {
			JSONObject object = new JSONObject(new String(body));
			JSONArray posts = object.getJSONArray("data");
			for(int i = 0 ; i < posts.length(); i++)
			{
				// Each post is parsed in its own try block. A post missing lo2.photo.full, or with
				// other bad JSON, is skipped while the rest are still processed.
				try {
					JSONObject post = posts.getJSONObject(i);
					String file = post.getJSONObject("lo2").getJSONObject("photo").getString("full");
					FeedItemType type = MessageCodec.parseMessageType(post.toString());
					// Posts of any other type are skipped, even though their photo URL was read.
					if(type == FeedItemType.CHAT || type == FeedItemType.PHOTO)
					{
						ChatMessage msg = MessageCodec.parseChatMessage(activity, post.toString(), MessageStatus.SENT);
						// Two posts with the same photo file get the same key, so the later post
						// overwrites the earlier one.
						activity.cachedPhotos.put(ImageUtils.buildCacheKey(file), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Runs only when the top-level object and its "data" array parsed. If "data" is
			// missing, the outer catch skips the refresh.
			activity.refreshAdapter(activity.photoList);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

}
