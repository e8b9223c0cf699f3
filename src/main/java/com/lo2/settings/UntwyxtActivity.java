/*
 * Confirmation overlay for untwyxting. Started plainly, it asks yes or no, and Yes sends the
 * untwyxt request. UntwyxtResponseHandler then calls fetchMessengerData and publishUntwyxt, and
 * SettingsSyncHandler finishes the activity with RESULT_OK once the new details are stored.
 * Started with the untwyxt_by_partner extra, it only shows a notice, and both its okay button and
 * Back finish with RESULT_OK.
 */
package com.lo2.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

public class UntwyxtActivity extends Activity {

	static final String TAG = UntwyxtActivity.class.getSimpleName();
	/**
	 * Set in onCreate from the intent extra and read by onBackPressed.
	 */
	private Boolean isByPartner = false;
	Boolean isUntwyxting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.untwyxt_overlay);

		TextView msg = (TextView) findViewById(R.id.untwyxt_message);
		String userName = ((LifeOfTwo) getApplicationContext()).getProfile().getFirstName();
		// Extras are checked for null because UntwyxtClickListener starts this screen with none; a
		// missing flag reads as false.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("untwyxt_by_partner")) {
			isByPartner = true;
			// Both texts are format strings filled with the current profile's first name.
			msg.setText(String.format(getResources().getString(R.string.untwyxt_by_partner), userName));
			LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.untwyxt_buttons_layout);
			buttonContainer.setVisibility(View.GONE);
			TextView okayButton = (TextView) findViewById(R.id.okay_button);
			okayButton.setVisibility(View.VISIBLE);
		} else {
			msg.setText(String.format(getResources().getString(R.string.untwyxt_message), userName));
		}
	}

	public void onClickNo(View view) {
		finish();
	}

	public void onClickYes(View view) {
		untwyxt();
	}

	public void onClickOkay(View view) {
		setResult(RESULT_OK);
		finish();
	}

	public void onClickOutsideKeyboard(View view) {
		onBackPressed();
	}

	private void untwyxt() {

		TwyxtApi.untwyxtUser(TwyxtPrefs.getUserEmail(this), TwyxtPrefs.getAccessToken(this),
				new UntwyxtResponseHandler(this));

	}

	final void publishUntwyxt(){
		// One message body goes three ways: a broadcast asking the Pubnub service to publish it on
		// the system and archive-insert channels, AppConfig.broadcastMessage, and a parsed system
		// entry in the local chat database.
		String jsonBody = MessageCodec.buildUntwyxtMessage(this);
		sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody", jsonBody)
				.putExtra("payloadType", FeedItemType.UNTWYXT.name())
				.putExtra("publishChannel", new String[]{ PubnubChannel.SYSTEM_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName }));
		AppConfig.broadcastMessage(this, jsonBody, FeedItemType.UNTWYXT);
		ChatDatabase.newInstance(this).addMessage(MessageCodec.parseUntwyxtSystem(jsonBody));
	}

	final void fetchMessengerData() {
		// Guards against a second request while one is pending. SettingsSyncHandler.onFinish clears the
		// flag again.
		if(!isUntwyxting){
			isUntwyxting = true;
			// call settings
			SharedPreferences prefs = getSharedPreferences("Twyxt",
					MODE_PRIVATE);
			String twyxtAccessToken = TwyxtPrefs.getAccessToken(this);
			TwyxtApi.fetchUserDetails(TwyxtPrefs.getUserEmail(this), twyxtAccessToken, LifeOfTwo.versionName,
					new SettingsSyncHandler(this, prefs));
		}
	}

	@Override
	public void onBackPressed() {
		// The partner notice has no cancel choice, so Back acts as the okay button.
		if (isByPartner)
			onClickOkay(null);
		else
			super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
