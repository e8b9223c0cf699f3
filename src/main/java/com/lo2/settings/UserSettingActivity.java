/*
 * Preference screen for the user's settings. Any preference change, or a pin returned from the
 * edit screen, sets settingsChanged. Back then sends the four switch values, plus the pin if it
 * differs from the profile's, through saveSettings, whose handler closes the screen; Back with no
 * changes just finishes. Passcode screens report back through onActivityResult, which keeps the
 * new pin in the pin field.
 */
package com.lo2.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.ViewUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.PasscodeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.SettingsScope;
import com.lo2.profile.UserProfile;

import java.util.HashMap;

public class UserSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// While false, the untwyxt preference is removed from the screen
	public static final Boolean untwyxtEnabled = false;
	private SharedPreferences prefs;
	private SwitchPreference togglePasscodePref;
	private Preference changePasscodePref;
	private Preference clearPhotoCachePref;
	private UserProfile profile;
	private Boolean settingsChanged = false;
	/**
	 * Pin to send on save; it starts as the profile's passcode.
	 */
	String pin;
	LifeOfTwo app;
	ProgressDialog progressDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtils.applyStatusBarPadding(this);

		app = (LifeOfTwo) getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.settings);
		profile = app.getProfile();
		pin = profile.getPassCode();

		togglePasscodePref = (SwitchPreference) findPreference("settingsTogglePasscode");
		changePasscodePref = (Preference) findPreference("settingsChangePasscode");
		clearPhotoCachePref = (Preference) findPreference("settingsClearPhotoCache");
		bindPreferenceListeners();

		setupUntwyxtPreference();
	}

	@SuppressWarnings("deprecation")
	private void bindPreferenceListeners() {
		changePasscodePref.setOnPreferenceClickListener(new EditPasscodeClickListener(this));
		clearPhotoCachePref.setOnPreferenceClickListener(new ClearPhotoCacheClickListener(this));
	}

	@SuppressWarnings("deprecation")
	private void setupUntwyxtPreference() {
		if (untwyxtEnabled) {
			// With the feature on, profiles with no first name still get the preference removed.
			if (((LifeOfTwo) getApplicationContext()).getProfile().getFirstName() == null) {
				Preference untwyxtPref = (Preference) getPreferenceManager().findPreference("untwyxtPreference");
				getPreferenceScreen().removePreference(untwyxtPref);
			} else {
				findPreference("settingsUntwyxt").setOnPreferenceClickListener(new UntwyxtClickListener(this));
			}

		} else {
			@SuppressWarnings("deprecation")
			Preference untwyxtPref = (Preference) getPreferenceManager().findPreference("untwyxtPreference");
			getPreferenceScreen().removePreference(untwyxtPref);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		settingsChanged = true;
		if ("settingsTogglePasscode".equals(key)) {
			onPasscodeToggled(prefs, key);
		}
	}

	private void onPasscodeToggled(SharedPreferences prefs, String key) {
		Boolean passcodeOn = Boolean.valueOf(prefs.getBoolean(key, false));

		// Only switching on opens PasscodeActivity; switching off reaches the server through the
		// isPassCodeOn value at save time.
		if (passcodeOn) {
			startActivityForResult(new Intent(app, PasscodeActivity.class)
							.putExtra("editPasscode", false)
							.putExtra("togglePasscode", true)
							.putExtra("pin", pin), 702);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		LifeOfTwo.enableDebugMode();
		// Registered only while resumed, so preference writes made while another screen is in
		// front do not call onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		LifeOfTwo.disableDebugMode();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		if(settingsChanged){
			saveSettings();
		}else{
			finish();
		}
	}
	
	private void saveSettings(){		
		String email = TwyxtPrefs.getUserEmail(app);
		String accessToken = TwyxtPrefs.getAccessToken(app);
		
		HashMap<String,String> params = new HashMap<String, String>();
		// Each switch is sent as the text true or false, defaulting to false when it was never
		// set.
		params.put("isPushAsTextOn", String.valueOf(prefs.getBoolean("settingsShowPushMsg", false)));
		params.put("appSounds", String.valueOf(prefs.getBoolean("settingsInAppSounds", false)));
		params.put("isPassCodeOn", String.valueOf(prefs.getBoolean("settingsTogglePasscode", false)));
		params.put("isPhotoUploadHiRes", String.valueOf(prefs.getBoolean("settingsHiRes", false)));

		// Null pins on either side become empty strings before comparing. For example, a profile
		// pin of 1234 and a new pin of 5678 adds passCode 5678, while null and null give two empty
		// strings and no passCode.
		String oldPin = profile.getPassCode() == null ? "" : profile.getPassCode();
		pin = pin == null ? "" : pin;

		if(!oldPin.equals(pin)){
			params.put("passCode", pin);
		}

		TwyxtApi.updateSettingsSection(email, accessToken, params, SettingsScope.PROFILE, new SaveSettingsHandler(this));

	}

	final void applyHiResSetting() {
		// Reads the local switch rather than the server reply.
		profile.setPhotoUploadHiRes(prefs.getBoolean("settingsHiRes", false));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 701: {
				if (resultCode == RESULT_OK) {
					// Case 701: a returned pin is kept and marks the settings changed, so Back
					// sends it.
					String rPin = data.getStringExtra("editPassCodeNewPin");
					if (rPin != null) {
						pin = rPin;
						settingsChanged = true;
					}
				}
				break;
			}
			case 702: {
				// Case 702: settingsChanged was already set by the switch change that opened the
				// passcode screen, so only the pin is kept.
				if (resultCode == RESULT_OK) {
					String rPin = data.getStringExtra("editPassCodeNewPin");
					if (rPin != null) {
						pin = rPin;
					}
					break;
				}
				// A cancelled setup turns the switch back off.
				if (resultCode == RESULT_CANCELED) {
					togglePasscodePref.setChecked(false);
				}
				break;
			}
			case 1001: {
				// Case 1001: after an untwyxt, HomeActivity opens with refresh extras and this
				// screen closes without saving.
				if (resultCode == RESULT_OK) {
					Intent home = new Intent(this, HomeActivity.class);
					home.putExtra("fromSignup", true);
					home.putExtra("untwyxtRefreshMessenger", true);
					startActivity(home);
					finish();
				}
			}
		}
	}
}
