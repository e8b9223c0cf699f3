/*
 * Exercises the freeze screen, IceActivity, in three flows: the user freezing the partner, the
 * user's own countdown running out, and the partner's freeze arriving as a message. Each flow
 * drives the screen by clicks and moves the main looper's virtual clock forward with idleFor. It
 * then checks the "iceActive" preference, which views are visible and what was published on the
 * couple's channels. Published messages are read back by polling channel history up to 100 rounds,
 * because the history can still be empty right after the click. The 45-second freeze length links
 * the flows: the clock is moved to just before it and then just past it.
 */
package com.lo2.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lo2.TestCouple;
import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.MessageCodec;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IceJobTest {

	@Test
	public void freezingThePartnerPublishesItCountsDownOnReopeningAndThawEndsIt() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		// Sends the partner-online broadcast and idles so the home screen has handled it before
		// the freeze screen is built.
		home.sendBroadcast(new Intent(BaseActivity.setPartnerOnlineAction));
		TestCouple.idle();
		// The freeze screen is built from the intent TestCouple.carousel returns for the home
		// screen's newIce entry.
		IceActivity ice = Robolectric.buildActivity(IceActivity.class,
				TestCouple.carousel(home, R.id.newIce, IceActivity.class)).setup().get();

		ice.findViewById(R.id.freezeButton).performClick();
		// Freezing finishes the screen at once, so the published message is checked after the
		// screen is gone.
		assertTrue(ice.isFinishing());
		JSONArray published = new JSONArray();
		// Stops polling as soon as a message shows up; if none ever arrives, getJSONObject(0)
		// throws and the test fails.
		for (int i = 0; i < 100 && published.length() == 0; i++) {
			TestCouple.idle();
			published = couple.history(couple.channel("messagingChannel"));
		}
		// The duration travels as the string "45" inside the "lo2" object.
		assertEquals("45", published.getJSONObject(0).getJSONObject("lo2").getString("duration"));
		// The default false means the assertion only passes if the flag was actually written true.
		assertTrue(ice.prefs.getBoolean("iceActive", false));

		IceActivity reopened = Robolectric.buildActivity(IceActivity.class, new Intent(home, IceActivity.class)).setup().get();
		// 30 s is still inside the 45 s freeze, so a second freeze is refused with the
		// freeze_partner_state toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		reopened.findViewById(R.id.freezeButton).performClick();
		assertEquals(reopened.getString(R.string.freeze_partner_state), ShadowToast.getTextOfLatestToast());
		reopened.findViewById(R.id.thawButton).performClick();
		// Reading with default true proves the flag was written false, not just removed.
		assertFalse(reopened.prefs.getBoolean("iceActive", true));
		JSONArray notifications = new JSONArray();
		for (int i = 0; i < 100 && notifications.length() == 0; i++) {
			TestCouple.idle();
			notifications = couple.history(couple.channel("notificationChannel"));
		}
		// The thaw goes out on the notification channel, not the messaging channel, and is marked
		// by an "isThaw" key.
		assertTrue(notifications.getJSONObject(0).getJSONObject("lo2").has("isThaw"));
	}

	@Test
	public void theOwnCountdownEndsTheFreezeWhenItsTimeIsUp() {
		// Seeds an active freeze that ends 45 s after the real clock, with no couple or network
		// involved.
		RuntimeEnvironment.getApplication().getSharedPreferences("Twyxt", 0).edit().putBoolean("iceActive", true)
				.putLong("latestIceEndTime", System.currentTimeMillis() + 45000).commit();
		IceActivity ice = Robolectric.buildActivity(IceActivity.class).setup().get();

		// the countdown starts from the wall clock, which the screen's first start may move on a little
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(ice.prefs.getBoolean("iceActive", false));
		// 40 + 6 = 46 s, which is past the 45 s end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(ice.prefs.getBoolean("iceActive", true));
		// Once the freeze ends, the freeze button is back and the thaw button is hidden.
		assertEquals(View.VISIBLE, ice.findViewById(R.id.freezeButton).getVisibility());
		assertEquals(View.GONE, ice.findViewById(R.id.thawButton).getVisibility());
	}

	@Test
	public void thePartnersFreezeCoversTheScreenAndEndsByItselfWhenTheTimeIsUp() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		LifeOfTwo app = (LifeOfTwo) home.getApplication();

		// The partner's freeze is a 45 s ice message on the messaging channel, built with the
		// partner's uuid.
		couple.publishAsPartner(couple.channel("messagingChannel"), MessageCodec.buildIceMessage(45, couple.partner.uuid()));
		// Waits up to 100 rounds for the home screen to start IceActivity; the captured intent is
		// reused to build the countdown screen.
		Intent frozen = TestCouple.waitForStart(home, IceActivity.class, 100);
		Dialog overlay = null;
		// The overlay is the showing dialog that contains freezeIV; if several match, the last one
		// wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.freezeIV) != null) {
				overlay = dialog;
			}
		}
		// While the partner's freeze is on, the app reports isRefreshing.
		assertTrue(app.isRefreshing());
		IceActivity countdown = Robolectric.buildActivity(IceActivity.class, frozen).setup().get();
		// The frozen side gets the gotItButton.
		assertEquals(View.VISIBLE, countdown.findViewById(R.id.gotItButton).getVisibility());

		// Just before the 45 s mark the overlay is still up; 2 s more ends the freeze, the overlay
		// and the countdown screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
		assertTrue(overlay.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(app.isRefreshing());
		assertFalse(overlay.isShowing());
		assertTrue(countdown.isFinishing());
	}
}
