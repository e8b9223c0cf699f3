/*
 * Installs one fixed couple profile into the application before each test, then builds three
 * screens with Robolectric and checks what they show from it. It checks the user settings screen's
 * preference entries, the partner-ended variant of the untwyxt screen, and the profile form's
 * fields. All three screens read the same installed profile object, set up by installProfile.
 */
package com.lo2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.R;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.profile.UserProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings, untwyxt and profile screens inflate and show the installed profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void installProfile() throws Exception {
		// The user's settings are a JSON object serialized to a string, and birthdayInfo inside it
		// is a further JSON string, so the values sit behind two string-encoded layers.
		JSONObject user = new JSONObject()
				.put("uuid", "u1")
				.put("partner_uuid", "p1")
				.put("email", "ann@example.com")
				.put("settings", new JSONObject().put("firstname", "Ann").put("gender", "f")
						.put("birthdayInfo", "{\"birthday\":\"19900214\"}").toString());
		// Only the partner's first name matters to these tests; the untwyxt test expects it inside
		// the formatted message.
		JSONObject partner = new JSONObject()
				.put("settings", new JSONObject().put("firstname", "Bob").put("gender", "m").toString());
		// shared is JSON null, so the profile is built with no shared settings.
		JSONObject settings = new JSONObject().put("user", user).put("partner", partner).put("shared", JSONObject.NULL);
		((LifeOfTwo) RuntimeEnvironment.getApplication())
				.setProfile(new UserProfile(new JSONObject().put("settings", settings)));
	}

	@Test
	public void userSettingsHoldThePasscodeSwitchButNoUntwyxtEntry() {
		// setup() takes the activity through create, start and resume, so the preferences are
		// inflated before findPreference is called.
		UserSettingActivity activity = Robolectric.buildActivity(UserSettingActivity.class).setup().get();

		assertNotNull(activity.findPreference("settingsTogglePasscode"));
		assertNull(activity.findPreference("untwyxtPreference"));
	}

	@Test
	public void untwyxtByPartnerShowsOnlyTheOkayButton() {
		// The untwyxt_by_partner extra selects the mode where the partner ended it; the message is
		// expected to carry the partner's first name from the installed profile.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UntwyxtActivity.class)
				.putExtra("untwyxt_by_partner", true);
		UntwyxtActivity activity = Robolectric.buildActivity(UntwyxtActivity.class, intent).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.okay_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.untwyxt_buttons_layout).getVisibility());
		assertEquals(activity.getString(R.string.untwyxt_by_partner, "Bob"),
				((TextView) activity.findViewById(R.id.untwyxt_message)).getText().toString());
	}

	@Test
	public void profileFormShowsTheStoredProfile() {
		ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();

		// Both expected values are the ones put into the user JSON in installProfile.
		assertEquals("Ann", ((EditText) activity.findViewById(R.id.settings_first_name)).getText().toString());
		assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.settings_email)).getText().toString());
	}
}
