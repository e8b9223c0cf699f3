/*
 * Robolectric test of the freeze overlay. The help screen runs with the application set to
 * refreshing, which shows a dialog holding the ice image. Five touch-downs on that image close the
 * dialog and clear the refreshing flag. They also broadcast a publish request of type ICE whose
 * body marks a break, and store the ice as inactive. The media-player shadow gets an info provider
 * first, so the overlay's sounds can be prepared.
 */
package com.lo2.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lo2.help.HelpActivity;
import com.lo2.messenger.R;
import com.lo2.pubnub.PubnubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreezeTest {

	/** Lets Robolectric's MediaPlayer play the placeholder sounds. */
	static class AnySound implements ShadowMediaPlayer.MediaInfoProvider {
		@Override
		public ShadowMediaPlayer.MediaInfo get(DataSource source) {
			// Any data source gets the default media info.
			return new ShadowMediaPlayer.MediaInfo();
		}
	}

	@Test
	public void aFreezeCoversTheScreenUntilFiveTapsBreakIt() {
		ShadowMediaPlayer.setMediaInfoProvider(new AnySound());
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		LifeOfTwo app = (LifeOfTwo) activity.getApplication();
		// Once the looper idles, the refreshing flag shows the overlay dialog.
		app.setRefreshing(true);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog overlay = null;
		// Other dialogs may be up as well; the last one shown that holds the ice image is kept.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.freezeIV) != null) {
				overlay = dialog;
			}
		}
		View ice = overlay.findViewById(R.id.freezeIV);
		for (int i = 0; i < 5; i++) {
			long now = SystemClock.uptimeMillis();
			// Only down events are sent, all five stamped with the same time; the test expects
			// that count to break the freeze.
			ice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		}

		assertFalse(overlay.isShowing());
		assertFalse(app.isRefreshing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken to be the publish request that breaking the ice sends.
		Intent publish = sent.get(sent.size() - 1);
		assertEquals(PubnubService.ACTION_PUBLISH, publish.getAction());
		assertEquals("ICE", publish.getStringExtra("payloadType"));
		assertTrue(publish.getStringExtra("jsonBody").contains("isBreak"));
		assertFalse(app.getSharedPreferences("Twyxt", 0).getBoolean("iceActive", true));
	}
}
