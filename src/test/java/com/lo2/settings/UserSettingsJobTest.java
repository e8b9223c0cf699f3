/*
 * Drives the settings screen end to end against the test backend. A signed-in couple opens
 * settings from the home drawer, clears the photo cache, flips three switches and the passcode
 * switch, then sets and changes a PIN on the passcode screen and presses Back. The test then reads
 * the user's details back from the backend and from the application's installed profile, and
 * expects both to hold the changes. enterPins and typePin play the passcode screen that settings
 * starts for a result; enterPins is package-visible so other tests can use it.
 */
package com.lo2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.PasscodeActivity;
import com.lo2.messenger.R;
import com.lo2.network.HistoryPayload;
import com.lo2.profile.UserProfile;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen from the drawer: switches and the passcode are saved to the backend on Back
 * and the profile it returns is installed; the photo cache can be cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsJobTest {

	@Test
	public void changedSettingsAreSavedOnBackAndTheReturnedProfileInstalled() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		LifeOfTwo app = (LifeOfTwo) home.getApplication();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Clicking drawer position 10 is expected to start the settings screen; Robolectric does
		// not start it, so its intent is taken and the activity built from it.
		drawer.performItemClick(drawer, 10, 10);
		Intent open = shadowOf(home).getNextStartedActivity();
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, open).setup().get();

		// A payload is installed first, so the null check below shows the clear-cache listener
		// removed it.
		app.setPhotoData(new HistoryPayload());
		Preference clearCache = settings.findPreference("settingsClearPhotoCache");
		clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
		assertNull(app.getPhotoData());
		assertEquals("Photo cache cleared.", ShadowToast.getTextOfLatestToast());

		toggle(settings, "settingsShowPushMsg");
		toggle(settings, "settingsInAppSounds");
		toggle(settings, "settingsHiRes");
		toggle(settings, "settingsTogglePasscode");
		// Turning the passcode switch on is expected to start the passcode screen with request
		// code 702, where the same PIN is typed twice.
		enterPins(settings, 702, "1357", "1357");
		Preference change = settings.findPreference("settingsChangePasscode");
		change.getOnPreferenceClickListener().onPreferenceClick(change);
		// Changing the passcode asks for the current PIN (1357) and then the new one twice, under
		// request code 701.
		enterPins(settings, 701, "1357", "2468", "2468");
		settings.onBackPressed();
		// The save on Back is asynchronous; up to 100 idle rounds let the request and its reply
		// run until the screen finishes.
		for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
			TestCouple.idle();
		}

		assertTrue(settings.isFinishing());
		// The backend keeps settings.user.settings as a JSON string, so it is parsed again here,
		// and every value in it comes back as a string such as "true".
		JSONObject saved = new JSONObject(TestCouple.post("/user/details", "email", couple.user.email, "access_token",
				couple.user.token).getJSONObject("data").getJSONObject("settings").getJSONObject("user").getString("settings"));
		assertEquals("true", saved.getString("isPushAsTextOn"));
		assertEquals("false", saved.getString("appSounds"));
		assertEquals("true", saved.getString("isPhotoUploadHiRes"));
		assertEquals("true", saved.getString("isPassCodeOn"));
		assertEquals("2468", saved.getString("passCode"));
		// The profile the backend returned is expected to be installed in the application, so it
		// carries the changed PIN 2468.
		UserProfile installed = app.getProfile();
		assertTrue(installed.isPasscodeOn());
		assertEquals("2468", installed.getPassCode());
		assertTrue(installed.isPushAsTextOn());
	}

	private static void toggle(UserSettingActivity settings, String key) {
		SwitchPreference preference = (SwitchPreference) settings.findPreference(key);
		preference.setChecked(!preference.isChecked());
	}

	/** Types each PIN on the passcode screen the settings opened and hands its result back. */
	static void enterPins(Activity settings, int requestCode, String... pins) {
		// Takes the latest start-for-result and fails the test if its request code is not the one
		// expected for this flow.
		org.robolectric.shadows.ShadowActivity.IntentForResult request =
				shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, request.intent).setup().get();
		for (String pin : pins) {
			typePin(passcode, pin);
		}
		// The passcode screen must have finished after the last PIN; its result code and data are
		// then delivered to the settings screen as the result of that request.
		assertTrue(passcode.isFinishing());
		shadowOf(settings).receiveResult(request.intent, shadowOf(passcode).getResultCode(),
				shadowOf(passcode).getResultIntent());
	}

	/** Taps the four digits on the keypad and lets the delayed check run. */
	public static void typePin(PasscodeActivity passcode, String pin) {
		int[] keys = {R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4, R.id.keypad5,
				R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9};
		for (char digit : pin.toCharArray()) {
			// Each character indexes the keys array by its distance from '0'; for example, "1357"
			// clicks keypad1, keypad3, keypad5 and keypad7.
			passcode.findViewById(keys[digit - '0']).performClick();
		}
		// Advances the main looper clock by 300 ms so the check posted after the last digit runs
		// before the next PIN is typed or the caller checks for finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
