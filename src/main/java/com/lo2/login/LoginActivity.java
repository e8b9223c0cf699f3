/*
 * Runs the login screen: it checks Play Services and GCM registration and records any text or
 * image shared into the app. It then either forwards a pending message payload to an existing
 * HomeActivity, or shows a splash over a landing/login layout. Users sign in with email and
 * password, Facebook or Google; each path hands credentials or a token to a TwyxtApi call whose
 * callback object receives this activity. Stored prefs decide between a silent login with saved
 * credentials and the form. Google sign-in state is shared by the click handlers,
 * onConnectionFailed and onActivityResult through connectionResult, signInRequested and
 * isResolving.
 */
package com.lo2.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.StringUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.signup.SignUpActivity;

import net.fortuna.ical4j.util.CompatibilityHints;

import java.util.concurrent.atomic.AtomicInteger;

public class LoginActivity extends FragmentActivity implements ConnectionCallbacks, OnConnectionFailedListener {

	/**
	 * Both constants are true; callers pass them or their negation as plain booleans, so
	 * !FLAG_ENABLED means false.
	 */
	static final Boolean FLAG_ENABLED = true, FLAG_PERSIST = true;
	static final Boolean FACEBOOK_SIGNIN = FLAG_ENABLED;

	static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Set in onCreate only when checkPlayServices passes; unsubscribeChannel and subscribeChannels
	 * pass it to the PubNub push calls as the device id, so it is null there otherwise.
	 */
	String registrationId;

	/**
	 * Assigned only in the second branch of onCreate; every method that reads it assumes that
	 * branch ran.
	 */
	SharedPreferences prefs;
	String senderId = "YOUR_GCM_SENDER_ID";

	private AtomicInteger requestCounter = new AtomicInteger();

	/**
	 * Static, so one value is shared by every instance of this activity; it is reached only
	 * through getSplashVisible and setSplashVisible.
	 */
	private static boolean splashVisible = false;
	Dialog splashDialog;
	private View splashView;

	private EditText emailField, passwordField;
	private String sharedContent, sharedType;
	private SignInButton googleSignInButton;

	/**
	 * Which login path is in progress; submitLogin and the sign-up result reset the social flags,
	 * and signedUp marks a login made straight after account creation.
	 */
	Boolean autoLogin = true, googleLogin = false, facebookLogin = false, signedUp = false;

	/**
	 * A single instance, so onStart and onStop add and remove the same object on the active
	 * Facebook session.
	 */
	private Session.StatusCallback sessionCallback = new SessionStatusCallback(this);

	ProgressDialog progressDialog;
	private GoogleApiClient apiClient;
	private GoogleSignInOptions signInOptions;
	/**
	 * Last failure reported by onConnectionFailed; when it is set, a Google sign-in click resolves
	 * it instead of launching the sign-in intent.
	 */
	private ConnectionResult connectionResult;
	/**
	 * True while a resolution started by startGoogleSignIn is pending, so onConnectionFailed
	 * leaves connectionResult alone; it is cleared when request 9001 returns or the resolution
	 * cannot be sent.
	 */
	private boolean isResolving = false;
	/**
	 * Set when the user asks for Google sign-in, so a later connection failure goes on to
	 * startGoogleSignIn; it is cleared when the sign-in result is not OK or carries no account.
	 */
	private boolean signInRequested = false;
	GoogleCloudMessaging gcm;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ViewUtils.enableTranslucentBars(this);
		// handleIntent runs before either branch, so the share extras are ready for
		// attachShareExtras in the forwarding path.
		handleIntent();

		if(checkPlayServices()) {

			gcm = GoogleCloudMessaging.getInstance(this);
			registrationId = getRegistrationId(getApplicationContext());

			// An empty id means none is stored or the app version changed, so a new registration
			// is started.
			if (registrationId.isEmpty()) {
				registerInBackground();
			}

		} else {

			Log.i(TAG, "No valid Google Play Services APK found.");
		}

		final String jsonBody = getIntent().getStringExtra("jsonBody");

		// A message payload with a live HomeActivity skips the login UI: the payload and any share
		// extras are forwarded and this activity finishes.
		if(jsonBody != null && ((LifeOfTwo)getApplicationContext()).getHomeActivity() != null) {

			TwyxtPrefs.setFragmentNumber(LoginActivity.this, "fragment_messenger");
			final Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
			intent.putExtra("jsonBody", jsonBody);
			// REORDER_TO_FRONT brings a running HomeActivity forward instead of starting another
			// copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			attachShareExtras(intent);
			startActivity(intent);
			finish();

		} else {

			CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
			prefs = ((LifeOfTwo) getApplicationContext()).getSharedPreferences("Twyxt", MODE_PRIVATE);

			// Order matters here. prefs must be set before initViews and showSplashScreen read it.
			// initViews builds the apiClient that onStart connects. initFacebookSession sets the
			// active Session that showInitialScreen may close.
			showLoginLayout(false);
			initViews();
			showSplashScreen();
			initFacebookSession(savedInstanceState);
			showInitialScreen();
			ViewUtils.watchKeyboard(this, getWindow().getDecorView(), R.id.login_root);
		}
	}

	/**
	 * Returns true only when Play Services reports SUCCESS; a recoverable error shows the
	 * library's error dialog, any other error finishes the activity, and both return false.
	 */
	private boolean checkPlayServices() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (ConnectionResult.SUCCESS != resultCode) {

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();

			} else {

				Log.i(TAG, "This device is not supported.");
				finish();
			}

			return false;
		}

		return true;
	}


	/**
	 * Returns the stored GCM id, or an empty string when none is stored or it was saved under
	 * another app version. For example, a stored version of 12 with a current versionCode of 13
	 * gives "", which makes onCreate register again.
	 */
	private String getRegistrationId(Context context) {

		String registrationId = TwyxtPrefs.getGcmRegistrationId(context);

		if (registrationId.isEmpty()) {

			Log.i(TAG, "Registration not found.");
			return "";

		} else { // already registered

			int registeredVersion = TwyxtPrefs.getAppVersion(context);
			int currentVersion = LoginActivity.getAppVersion(context);

			if (registeredVersion != currentVersion) {

				Log.i(TAG, "App version changed.");
				return "";
			}
		}

		return registrationId;
	}


	private void registerInBackground() {

		//call here the constructor of GcmRegistrationTask
		Log.d("REGISTRATION", "reg id retrieving in progress");
		// Starts GcmRegistrationTask with this activity; the three nulls fill its Void varargs.
		final GcmRegistrationTask gcmTask = new GcmRegistrationTask(LoginActivity.this);
		gcmTask.execute(new Void[] { null, null, null });
	}


	/**
	 * Reads versionCode from the package manager; a missing package becomes an unchecked
	 * RuntimeException rather than a fallback value.
	 */
	private static int getAppVersion(Context context) {

		try {

			PackageInfo packageInfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {

			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * Saves the id together with the current versionCode, so getRegistrationId can discard it
	 * after an upgrade.
	 */
	void storeRegistrationId(Context context, String regId) {

		int appVersion = getAppVersion(context);

		Log.i(TAG, "Saving regId on app version " + appVersion);

		TwyxtPrefs.setGcmRegistrationId(context, regId);
		TwyxtPrefs.setAppVersion(context, appVersion);
	}

	private void handleIntent() {

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		Log.d("INTENTRESULT", "type: " + type);
		Log.d("INTENTRESULT", "action: " + action);

		TwyxtPrefs.setShareIntent(LoginActivity.this, false);

		if(Intent.ACTION_SEND.equals(action) && type != null) {

			if("text/plain".equals(type)) {

				// Other MIME types fall through, leaving the share flag false.
				handleSendText(intent);

			} else if (type.startsWith("image/")) {

				handleSendImage(intent);
			}
		}
	}

	private void handleSendText(Intent intent) {

		// Only a non-null EXTRA_TEXT marks the intent as a share; the text becomes sharedContent
		// with the type shareText.
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

		if(sharedText != null) {

			TwyxtPrefs.setShareIntent(LoginActivity.this, true);
			sharedType = "shareText";
			sharedContent = sharedText;
		}
	}

	private void handleSendImage(Intent intent) {

		// The image travels as its URI string, not its bytes; a missing EXTRA_STREAM leaves the
		// share flag false.
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if(imageUri != null) {

			TwyxtPrefs.setShareIntent(LoginActivity.this, true);
			sharedType = "shareImage";
			sharedContent = imageUri.toString();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Needed because handleIntent reads getIntent, which would otherwise still return the
		// first intent.
		setIntent(intent);
		handleIntent();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Rechecked on every resume so the error dialog or finish happens again if Play Services
		// is still unusable; the result is ignored.
		checkPlayServices();
	}

	private void showLoginLayout(boolean showLogin) {

		// Exactly one of the two layouts is visible; true shows the login form.
		findViewById(R.id.landingLayout).setVisibility(showLogin ? View.GONE : View.VISIBLE);
		findViewById(R.id.loginLayout).setVisibility(showLogin ? View.VISIBLE : View.GONE);
	}

	private void initViews() {

		emailField = (EditText) findViewById(R.id.emailField);
		passwordField = (EditText) findViewById(R.id.passwordField);

		// Fields are prefilled from saved credentials only when the remember preference is true.
		if(prefs.getBoolean("remember", false)) {

			emailField.setText(prefs.getString("userLO2Email", ""));
			passwordField.setText(prefs.getString("userLO2Password", ""));
		}

		initGoogleClient();
		googleSignInButton = (SignInButton) findViewById(R.id.googleSignInBtn);
		googleSignInButton.setSize(SignInButton.SIZE_ICON_ONLY);
		googleSignInButton.setOnClickListener(new SubmitClickListener(this));
	}

	final void refreshGoogleSession() {

		// Signs the Google account out through apiClient; StatusResultCallback receives the
		// outcome.
		Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new StatusResultCallback(this));
	}

	private void initGoogleClient() {

		// Requests the email and an ID token for the given client id. enableAutoManage ties
		// apiClient to this activity's lifecycle and routes unresolved failures to
		// onConnectionFailed.
		signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
				.build();

		apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
				.build();
	}

	private void showInitialScreen() {

		// Logged-in users go straight to a silent login with stored credentials. Otherwise the
		// form is armed, any Facebook token is cleared, the splash is scheduled to go after one
		// second, and push is disabled on the previously stored user channel.
		if(isLoggedIn()) {

			Log.d(TAG, "User is already logged in to LO2. logging in to Twyxt...");

			loginWithStoredCredentials();

		} else {

			Log.d(TAG, "Login screen shown");
			configureInput(passwordField);
			clearFacebookSession();
			hideSplashAfterDelay(1);
			unsubscribeChannel(TwyxtPrefs.getSpuUserChannel(LoginActivity.this));
		}
	}

	private void clearFacebookSession() {

		Session.getActiveSession().closeAndClearTokenInformation();
	}

	//Facebook Stuff
	private void initFacebookSession(Bundle savedInstanceState) {

		// Turns on the Facebook SDK's logging of access tokens.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();

		// Builds a session only when none is active: a saved one is restored first, then a fresh
		// one is created. It is opened for reading only when a cached token was loaded, so no
		// login UI appears.
		if(session == null) {

			if(savedInstanceState != null) {

				session = Session.restoreSession(this, null,
						sessionCallback, savedInstanceState);
			}

			if (session == null) {

				session = new Session(this);
			}

			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

				session.openForRead(new Session.OpenRequest(this)
						.setCallback(sessionCallback));
			}
		}
	}

	public void onStart() {

		super.onStart();
		// The callback is added here and removed in onStop so session events reach this activity
		// only while it is started; apiClient follows the same connect/disconnect pairing.
		Session.getActiveSession().addCallback(sessionCallback);
		apiClient.connect();
	}

	public void onStop() {

		super.onStop();
		Session.getActiveSession().removeCallback(sessionCallback);
		if (apiClient.isConnected()) {

			apiClient.disconnect();
		}
	}

	protected void onPause() {

		super.onPause();
		System.gc();
	}

	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saved so initFacebookSession can restore the session from savedInstanceState after
		// recreation.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	private boolean isLoggedIn() {

		return prefs.getBoolean("loggedin", false);
	}

	private void loginWithStoredCredentials() {

		// Silent login: passes false for both showProgressDialog and enableLoginButton, with empty
		// strings when nothing is stored.
		loginWithCredentials(prefs.getString("userLO2Email", ""), prefs.getString("userLO2Password", ""), !FLAG_ENABLED, !FLAG_PERSIST);
	}

	private void configureInput(EditText inputEditText) {

		inputEditText.setTypeface(Typeface.DEFAULT_BOLD);
		// Attaches SubmitEditorActionListener for the keyboard action on this field.
		inputEditText.setOnEditorActionListener(new SubmitEditorActionListener(this));
	}

	public void onClickCreateAccount(View v) {

		// Request code 1200 routes the sign-up result to the matching case in onActivityResult.
		startActivityForResult(new Intent(this, SignUpActivity.class), 1200);
	}

	public void onClickLogin(View v) {

		showLoginLayout(true);
		// The email is prefilled from prefs, but the password is always blank when the form opens.
		emailField.setText(prefs.getString("userLO2Email", ""));
		passwordField.setText("");
	}

	public void onClickCancel(View v) {

		WindowUtils.toggleKeyboard(this, false, getCurrentFocus());
		showLoginLayout(false);
	}

	public void onClickSubmit(View v) {

		submitLogin();
	}

	public void onClickLoginWithFb(View v) {

		Session session = Session.getActiveSession();

		// A session that is neither opened nor closed is opened in place; otherwise
		// openActiveSession, with UI allowed, builds and opens a new one.
		if (!session.isOpened() && !session.isClosed()) {

			session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));

		} else {

			Session.openActiveSession(this, true, sessionCallback);
		}
	}

	public void onClickLoginWithGoogle(View v) {

		// Clicks are ignored while apiClient is still connecting. A stored connection failure is
		// resolved first; otherwise the sign-in intent is launched with request code 9001.
		if(apiClient.isConnecting() == false) {

			signInRequested = true;

			if(connectionResult != null) {

				startGoogleSignIn();

			} else {

				startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 9001);
			}

			progressDialog = ProgressDialog.show(this, null, getString(R.string.signing_in_google));
		}
	}

	/**
	 * Same steps as onClickLoginWithGoogle, without the progress dialog.
	 */
	public void signIn() {
		Log.i("Event", "Sign In");
		if (!apiClient.isConnecting()) {
			signInRequested = true;

			if(connectionResult != null) {

				startGoogleSignIn();

			} else {

				startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 9001);
			}
		}
	}

	public void onClickOutsideKeyboard(View v) {

		WindowUtils.toggleKeyboard(this, false, v);
	}

	public void onClickResetPassword(View v) {

		showResetEmailError(emailField.getText().toString());
	}

	void showResetEmailError(String email) {

		// Opens a cancelable dialog whose email field is prefilled from the login form;
		// EmailValidationClickListener gets that field when Submit is pressed.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.login_lbl_password_reminder_text));

		EditText emailInput = new EditText(this);
		emailInput.setHint(getString(R.string.enter_email));
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setSingleLine();
		emailInput.setText(email);

		alertDialog.setView(emailInput);
		alertDialog.setCancelable(true);
		alertDialog.setNeutralButton(getString(R.string.submit), new EmailValidationClickListener(this, emailInput));
		alertDialog.show().setCanceledOnTouchOutside(true);
	}



	private void submitLogin() {

		// The email is trimmed and lowercased before the checks; the password is used as typed.
		// Checks run in the order empty email, invalid email, empty password, and only the first
		// failure is shown.
		String email = emailField.getText().toString().trim().toLowerCase();
		String password = passwordField.getText().toString();
		boolean showProgressDialog = FLAG_ENABLED;
		boolean enableLoginButton = !FLAG_PERSIST;

		if(email.equals("")) {

			showError(emailField, getString(R.string.emptyEmail));

		} else if(!StringUtils.isValidEmail(email)) {

			showError(emailField, getString(R.string.error_invalid_email));

		} else if(password.equals("")) {

			showError(passwordField, getString(R.string.emptyPassword));

		} else {

			// Clears the social-login flags in memory now and in prefs after the request is
			// started.
			facebookLogin = false;
			googleLogin = false;

			loginWithCredentials(email, password, showProgressDialog, enableLoginButton);

			prefs.edit().putBoolean("userLoginViaFacebook", false).commit();
			prefs.edit().putBoolean("userLoginViaGoogle", false).commit();
		}
	}

	private void showError(EditText errorField, String error) {

		// Feedback is a toast, focus on the bad field and a shake animation on it.
		Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
		errorField.requestFocus();
		errorField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
	}

	void sendPasswordReset(final String email) {

		TwyxtApi.forgotPassword(email, new SendEmailCallback(this, email));
	}

	void loginWithCredentials(final String email, String password, boolean showProgressDialog, boolean enableLoginButton) {

		// First step of an email login: requests an access token with a ServerLoginCallback that
		// carries the same credentials and flags.
		TwyxtApi.requestAccessToken(email, password, new ServerLoginCallback(this, showProgressDialog, email, password, enableLoginButton));
	}

	final void loginWithCredentialsAsync(final String email, final String password, final boolean showProgressDialog, final boolean enableLoginButton) {

		// Fetches user details along with the app version name; MessengerLoginCallback receives
		// the credentials and flags.
		TwyxtApi.fetchUserDetails(email, password, LifeOfTwo.versionName, new MessengerLoginCallback(this, showProgressDialog, email, password, enableLoginButton));
	}

	private void unsubscribeChannel(String channel) {

		Log.d(TAG, "pubnubsubscribe disable channel " + channel);
		// Skips when there is no stored channel, whether empty or null.
		if(! "".equals(channel) && channel != null) {

			String publishKey = TwyxtPrefs.getPublishKey(LoginActivity.this);
			String subscribeKey = TwyxtPrefs.getSubscribeKey(LoginActivity.this);
			String secretKey = TwyxtPrefs.getSecretKey(LoginActivity.this);
			String authKey = TwyxtPrefs.getAuthKey(LoginActivity.this);

			Log.d(TAG, "pubnubsubscribe unsub authkey " + channel);

			// Builds a PubNub client from keys stored in TwyxtPrefs and grants read and write on
			// the channel for the auth key. It then sets that key before disabling push for this
			// device's registrationId.
			com.pubnub.api.Pubnub pubnub = new com.pubnub.api.Pubnub(publishKey, subscribeKey, secretKey, false);
			pubnub.setOrigin(getString(R.string.pubnub_origin));
			pubnub.setDomain(getString(R.string.pubnub_domain));
			pubnub.setCacheBusting(false);
			pubnub.pamGrant(channel, authKey, true, true, new PubnubUnsubscribeDebugCallback(this));
			pubnub.setAuthKey(authKey);
			pubnub.disablePushNotificationsOnChannel(channel, registrationId, new PubnubUnsubscribeResultCallback(this));
		}
	}

	/**
	 * Mirrors unsubscribeChannel for the current user channel, but enables push instead.
	 */
	final void subscribeChannels() {

		String publishKey = TwyxtPrefs.getPublishKey(LoginActivity.this);
		String subscribeKey = TwyxtPrefs.getSubscribeKey(LoginActivity.this);
		String secretKey = TwyxtPrefs.getSecretKey(LoginActivity.this);
		String authKey = TwyxtPrefs.getAuthKey(LoginActivity.this);
		String channelUser = TwyxtPrefs.getSpuUserChannel(LoginActivity.this);

		com.pubnub.api.Pubnub pubnub = new com.pubnub.api.Pubnub(publishKey, subscribeKey, secretKey, false);
		pubnub.setOrigin(getString(R.string.pubnub_origin));
		pubnub.setDomain(getString(R.string.pubnub_domain));
		pubnub.setCacheBusting(false);
		pubnub.pamGrant(channelUser, authKey, true, true, new PubnubSubscribeDebugCallback(this, channelUser));
		pubnub.setAuthKey(authKey);
		pubnub.enablePushNotificationsOnChannel(channelUser, registrationId, new PubnubSubscribeResultCallback(this));
	}

	void attachShareExtras(Intent intent) {

		// Adds the share content and type only when the share flag is set, so a launch that is not
		// a share adds no extras.
		if(TwyxtPrefs.isShareIntent(LoginActivity.this)) {

			intent.putExtra("isShareString", sharedContent);
			intent.putExtra("isShareType", sharedType);
		}
	}

	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook session first, so Facebook login results are delivered
		// whatever the request code.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		switch (requestCode) {

			case 9001:

				// A cancel or failure ends the sign-in request; the toast appears only when there
				// is no network.
				if (resultCode != RESULT_OK) {

					signInRequested = false;
					if(!isNetworkAvailable()) {

						Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
					}

				} else {

					GoogleSignInAccount acct = Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount();
					// The token defaults to empty; a null account makes getIdToken throw, which is
					// caught so the null check below can handle it.
					String accessToken = "";
					try {
						accessToken = acct.getIdToken();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					if (acct == null) {

						signInRequested = false;
						if (progressDialog != null && progressDialog.isShowing()) {

							progressDialog.dismiss();
						}
						Toast.makeText(this, R.string.error_google_signin, Toast.LENGTH_SHORT).show();

					} else {

						loginWithGoogle(accessToken, FLAG_ENABLED, FLAG_PERSIST);
					}
				}
				// Reset in every case, since a resolution started by startGoogleSignIn also
				// returns with code 9001.
				isResolving = false;
				break;

			case 1200:

				// Sign-up may finish with a Facebook token, a Google token or new email
				// credentials; each leads to the matching login with both flags true.
				if(resultCode == RESULT_OK) {

					if(data.getBooleanExtra("userLoginViaFacebook",false)) {

						loginWithFacebook(data.getStringExtra("fbAccessToken"),FLAG_ENABLED,FLAG_PERSIST);

					} else if(data.getBooleanExtra("userLoginViaGoogle",false)) {

						loginWithGoogle(data.getStringExtra("gpAccessToken"),FLAG_ENABLED,FLAG_PERSIST);

					} else {

						signedUp = true;
						facebookLogin = false;
						googleLogin = false;

						CharSequence user = data.getCharSequenceExtra("userLO2Email");
						CharSequence pass = data.getCharSequenceExtra("userLO2Password");

						// Login starts only when both the email and the password extras are
						// present.
						if((user != null) && (pass != null)) {

							loginWithCredentials(user.toString(), pass.toString(), FLAG_ENABLED, FLAG_PERSIST);
						}
					}

				} else {

					if(!isNetworkAvailable()) {

						Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	public boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Connecting counts as available, so a network that is still coming up suppresses the
		// offline toasts.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	void loginWithFacebook(String fbAccessToken, Boolean displayError, Boolean enableLoginButton) {

		TwyxtApi.loginWithFacebook(fbAccessToken, new FacebookLoginCallback(this, displayError, enableLoginButton));
	}

	private void loginWithGoogle(String gpAccessToken, Boolean displayError, Boolean enableLoginButton) {

		TwyxtApi.loginWithGoogle(gpAccessToken, new GoogleLoginCallback(this, displayError, enableLoginButton));
	}

	//Splash Screen
	private void showSplashScreen() {

		Log.d(TAG, "Displaying splash screen...");

		int theme;

		// Logged-out users get a full splash whose theme depends on the API level, with
		// translucent decor only on KitKat; logged-in users get the background theme with the
		// image and text hidden.
		if(!isLoggedIn()) {

			theme = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)? android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor:android.R.style.Theme_NoTitleBar;

		} else {

			theme = R.style.generalBgTheme;
		}

		splashDialog = new Dialog(this, theme);
		splashView = getLayoutInflater().inflate(R.layout.splash, null, false);

		if(isLoggedIn()) {

			((ImageView) splashView.findViewById(R.id.splash_screen)).setVisibility(View.GONE);
			((TextView) splashView.findViewById(R.id.splash_text)).setVisibility(View.GONE);
		}

		splashDialog.setContentView(splashView);
		// Not cancelable, so back cannot dismiss the splash; a failed show is swallowed and the
		// activity carries on without a splash.
		splashDialog.setCancelable(false);

		try{

			splashDialog.show();

		} catch(Exception e) {
			//can't display
		}
	}

	void resetLoginState(int delay) {

		// Rearms the password field and schedules the splash to go after delay seconds.
		configureInput(passwordField);
		hideSplashAfterDelay(delay);
	}

	private void hideSplashAfterDelay(int delay) {

		// delay is in seconds, so 1 becomes 1000 ms before LoginRunnable runs on the calling
		// thread's Looper.
		new Handler().postDelayed(new LoginRunnable(this), delay * 1000);
	}

	public void hideSplashScreen() {

		// Does nothing unless the splash dialog is showing; the view slides out and
		// DialogDismissAnimationListener handles the end of the animation.
		if (splashDialog != null && splashDialog.isShowing()) {

			Log.d(TAG, "Removing splash screen...");

			Animation slideOut = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right);

			slideOut.setAnimationListener(new DialogDismissAnimationListener(this));
			splashView.startAnimation(slideOut);
		}
	}

	public void onBackPressed() {

		// Back on the landing layout leaves the activity; back from the login form returns to the
		// landing layout.
		if(findViewById(R.id.landingLayout).getVisibility() == View.VISIBLE) {

			finish();

		} else {

			showLoginLayout(false);
		}
	}

	public static boolean getSplashVisible() {

		return splashVisible;
	}

	public static void setSplashVisible(boolean visible) {

		splashVisible = visible;
	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

		// Reconnects whenever the connection is suspended.
		apiClient.connect();
	}

	private void startGoogleSignIn() {

		// Acts only when the stored failure has a resolution. isResolving stops onConnectionFailed
		// from replacing connectionResult meanwhile, and a failed send clears it and reconnects.
		if(connectionResult != null && connectionResult.hasResolution()) {
			try {
				isResolving = true;
				connectionResult.startResolutionForResult(LoginActivity.this, 9001);
			} catch (IntentSender.SendIntentException e) {
				isResolving = false;
				apiClient.connect();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Failures during a pending resolution are ignored; otherwise the result is kept for the
		// next click and resolved at once if sign-in was already requested.
		if (!isResolving) {
			this.connectionResult = result;
			Log.v("GLSUser", (result==null)?"result is null":result.toString());
			if (signInRequested) {
				startGoogleSignIn();
			}
		}
	}
}
