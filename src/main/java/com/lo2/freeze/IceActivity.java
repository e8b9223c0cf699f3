/*
 * Full-screen freeze overlay with two modes, picked in onCreate by the receive extra. When
 * receiving, it shows the okay and got-it buttons and runs a FreezeCountdown. When sending, it
 * broadcasts ICE messages for PubnubService to publish and records its own freeze in shared
 * preferences, so a SelfFreezeCountdown can resume the remaining time when the overlay is
 * reopened.
 */
package com.lo2.freeze;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.messenger.R;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

public class IceActivity extends Activity {
	protected final static String TAG = IceActivity.class.getSimpleName();

	SharedPreferences prefs;

	public void onClickCancel(View view) {
		finish();
	}

	public void onClickFreeze(View view) {

		// iceActive is set on sending and cleared by a thaw or by expiry, so a second freeze
		// inside the 45 s window only shows a toast.
		if (prefs.getBoolean("iceActive", false)) {
			Toast.makeText(this, getString(R.string.freeze_partner_state),
					Toast.LENGTH_SHORT).show();
		} else {
			Log.v(TAG, "Sending ice...");

			String body = MessageCodec.buildIceMessage(45,
					prefs.getString("userUUID", ""));

			sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
					.putExtra("jsonBody", body)
					.putExtra("payloadType", FeedItemType.ICE.name())
					.putExtra(
							"publishChannel",
							new String[] { PubnubChannel.MESSAGING_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));

			// The end time matches the 45 s sent above: sent at time t, it is t + 45000 ms, which
			// onCreate later uses to work out what is left.
			prefs.edit().putBoolean("iceActive", true)
					.putLong("latestIceEndTime", System.currentTimeMillis() + 45000)
					.putString("latestIceThreadID", null).commit();

			finish();
		}
	}

	public void onClickGotIt(View view) {
		prefs.edit().putBoolean("stopNotifyingIce", true).commit();
		finish();
	}

	public void onClickOkay(View view) {
		finish();
	}

	public void onClickThaw(View view) {
		Log.i("IceActivity", "Sending thaw..");
		// A duration of -1 marks a thaw; unlike a freeze, it goes only to the notification
		// channel.
		String body = MessageCodec.buildIceMessage(-1,
				prefs.getString("userUUID", ""));
		sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra(
				"jsonBody", body).putExtra("payloadType",
				FeedItemType.ICE.name()).putExtra("publishChannel",
						PubnubChannel.NOTIF_CHANNEL.channelName));

		prefs.edit().putBoolean("iceActive", false).commit();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ice_overlay);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifeOfTwo app = (LifeOfTwo) getApplicationContext();
		prefs = getSharedPreferences("Twyxt", MODE_PRIVATE);

		// A null listener still makes the overlay clickable, so taps on it are consumed rather
		// than reaching views behind it.
		findViewById(R.id.iceOverlay).setOnClickListener(null);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("receive", false)) {
			findViewById(R.id.freezeButton).setVisibility(View.GONE);
			findViewById(R.id.okayButton).setVisibility(View.VISIBLE);
			findViewById(R.id.gotItButton).setVisibility(View.VISIBLE);
			// Duration arrives in seconds and is 45 when absent, so the timer gets 45000 ms.
			int duration = intent.getIntExtra("duration", 45) * 1000;
			FreezeCountdown countdown = new FreezeCountdown(this, duration, 1000, app);
			countdown.start();

		} else {
			boolean isFrozen = prefs.getBoolean("iceActive", false);
			long endTime = prefs.getLong("latestIceEndTime", -1);
			// Resume only a freeze that is flagged, has an end time and has not expired; for
			// example, reopened 20 s after sending, timeLeft is about 25000 ms.
			if (isFrozen && endTime != -1 && endTime > System.currentTimeMillis()) {
				
				long timeLeft = endTime - System.currentTimeMillis();
				SelfFreezeCountdown counter = new SelfFreezeCountdown(this, timeLeft, 1000);
				counter.start();
			
			} else {
				// Expired or incomplete records are cleared so a new freeze is allowed.
				prefs.edit().putBoolean("iceActive", false).commit();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		((LifeOfTwo) getApplicationContext()).setCurrentActivity(this);
		LifeOfTwo.enableDebugMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LifeOfTwo.disableDebugMode();
		BaseActivity.passcodeRequired = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		com.flurry.android.FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	protected void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
	}
}
