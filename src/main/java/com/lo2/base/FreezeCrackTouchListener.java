/*
 * Handles taps on the freeze overlay that FreezeDialogRunnable builds. Each press adds a randomly
 * rotated crack image centred on the touch point, plays a sound when in-app sounds are on, and
 * counts the tap in the shared requestCode field. FreezeDialogRunnable sets that field to 0 after
 * showing the overlay. When the count reaches 5, the overlay dialog is dismissed, the refreshing
 * flag is cleared, and a freeze-break message is broadcast for publishing and recorded in shared
 * preferences.
 */
package com.lo2.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.veltazo.ui.RotatableImageView;

import java.util.Random;

class FreezeCrackTouchListener implements View.OnTouchListener {

	final FreezeDialogRunnable owner;
	final Random random;
	final RelativeLayout layout;

	FreezeCrackTouchListener(FreezeDialogRunnable freezeDialogRunnable,
			Random r, RelativeLayout layout) {
		this.owner = freezeDialogRunnable;
		this.random = r;
		this.layout = layout;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press starts a crack; move and up events fall through to the true return below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			RotatableImageView freezeImageView = new RotatableImageView(owner.activity);
			
			// nextInt(361) gives 0 to 360 inclusive, so the crack can take any whole-degree
			// rotation.
			int angle = 0 + random.nextInt(361);
			Log.v(LifeOfTwo.TAG, "angle:" + angle);
			freezeImageView.setAngle(angle);
			freezeImageView.setImageResource(R.drawable.freeze_crack);
			freezeImageView.setAdjustViewBounds(true);
			freezeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			freezeImageView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			Log.v(LifeOfTwo.TAG, "clicked: " + (int)event.getX() + ", " + (int)event.getY());
			
			// The crack is centred on the touch point by offsetting it half its measured size; for
			// example, a touch at (300, 400) with a 200x100 measure gives margins left 200 and top
			// 350.
			lp.leftMargin = (int) event.getX()
					- freezeImageView.getMeasuredWidth() / 2;
			// Mirroring each margin negatively on the opposite side keeps the total margin on that
			// axis at zero, so the crack keeps its size instead of being squeezed near the far
			// edge.
			lp.rightMargin = -lp.leftMargin;
			lp.topMargin = (int) event.getY()
					- freezeImageView.getMeasuredHeight() / 2;
			lp.bottomMargin = -lp.topMargin;
			Log.v(LifeOfTwo.TAG, lp.width + "x" + lp.height + ". " + lp.leftMargin + "-" + lp.topMargin);
			layout.addView(freezeImageView, lp);
			// This counter is shared with FreezeDialogRunnable, which resets it when a new overlay
			// is shown.
			owner.activity.requestCode++;
		
			//sound
			if (TwyxtPrefs.isInAppSoundsEnabled(owner.activity.currentActivity)) {
				MediaPlayer mp = MediaPlayer.create(owner.activity.currentActivity, R.raw.freeze_break);
				// The player is released as soon as playback ends, so each tap's player frees its
				// resources by itself.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			}
			
			// With the count starting at 0, the fifth press is the one that reaches this
			// threshold.
			if (owner.activity.requestCode >= 5) {
				try {
					owner.activity.dialog.dismiss();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Cleared before sending, so the refreshing flag is already off when the break
				// message goes out.
				owner.activity.refreshing = false;
	
				// send the message
				sendFreezeBreak();
			}
		}
		// Returning true consumes the press, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private void sendFreezeBreak() {
		Log.i(LifeOfTwo.TAG, "Sending freeze break..");
		
		// The user UUID falls back to an empty string when it has never been stored.
		SharedPreferences cache = owner.activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
		
		cache.getString("latestIceThreadID", "latest_ice_thread_id");
		final String uuid = cache.getString("userUUID", "");
		
		// The message goes out by broadcast to the publishing service, tagged as an ICE payload on
		// the notification channel.
		String body = MessageCodec.buildIceMessage(-2, uuid);

		owner.activity.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody", body).putExtra("payloadType", FeedItemType.ICE.name()).putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));
		
		// commit writes synchronously, so the inactive flag and end time are stored before this
		// method returns.
		cache.edit().putBoolean("iceActive", false).putLong("latestIceEndTime", System.currentTimeMillis()).commit();
		
	}

}
