package com.lo2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.google.android.gms.auth.api.signin.StandInSignInApi;
import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.ChatMessage;
import com.lo2.gcm.GcmIntentService;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubService;
import com.lo2.signup.SignUpActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import localserver.BackendServer;
import localserver.LocalServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the app's start: sign-in by e-mail, auto-login, Facebook and Google,
 * password reset, force update, sign-out and push, against the local backend and PubNub.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final String facebookEmail = Session.standInEmail;
	private final String googleEmail = StandInSignInApi.accountEmail;

	/**
	 * Clearing the Facebook active session stops a session left by an earlier test from being
	 * reused.
	 */
	@Before
	public void freshStart() {
		LocalServers.start();
		Session.setActiveSession(null);
	}

	@After
	public void restoreStandIns() {
		Session.standInEmail = facebookEmail;
		StandInSignInApi.accountEmail = googleEmail;
	}

	@Test
	public void signInByEmailStoresTheAccountAndOpensTheChat() throws Exception {
		TestCouple couple = TestCouple.create(true);
		// A purchase is recorded for the account before sign-in, so the sign-in path can be seen
		// storing it (polled for below).
		TestCouple.post("/user/recordPurchase", "email", couple.user.email, "access_token", couple.user.token,
				"productId", "com.lifeoftwo.twyxt.stickers.love", "price", "0.99");
		LoginActivity login = landing();
		login.onClickLogin(null);
		((EditText) login.findViewById(R.id.emailField)).setText(" " + couple.user.email.toUpperCase());
		EditText password = (EditText) login.findViewById(R.id.passwordField);
		password.setText(couple.user.password);

		// The IME GO action on the password field submits the form without using the button.
		password.onEditorAction(EditorInfo.IME_ACTION_GO);

		// waitForStart is given a limit of 100 for the sign-in chain to start the next activity.
		Intent home = TestCouple.waitForStart(login, 100);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(couple.user.email, TwyxtPrefs.getUserEmail(app));
		assertFalse(TwyxtPrefs.getAccessToken(app).isEmpty());
		assertEquals(couple.user.uuid(), TwyxtPrefs.getUserUuid(app));
		assertEquals(couple.partner.uuid(), TwyxtPrefs.getPartnerUuid(app));
		assertEquals("pub-c-local", TwyxtPrefs.getPublishKey(app));
		// The push channel stored for the user is "push_" followed by the user's uuid.
		assertEquals("push_" + couple.user.uuid(), TwyxtPrefs.getSpuUserChannel(app));
		// The shared settings hold twyxt_key as a JSON string. The "key" inside that string is
		// what must become the stored encryption key.
		JSONObject shared = couple.user.details.getJSONObject("data").getJSONObject("settings").getJSONObject("shared");
		assertEquals(shared.getString("couple_id"), prefs().getString("coupleId", ""));
		assertEquals(new JSONObject(shared.getString("twyxt_key")).getString("key"), TwyxtPrefs.getEncKey(app));
		// The channels are stored as one JSON object string under "channels", keyed by channel
		// role.
		assertEquals(couple.channel("messagingChannel"), new JSONObject(prefs().getString("channels", "{}")).getString("messagingChannel"));
		// The first name comes from the account's profile settings.
		assertEquals("Ann", ((LifeOfTwo) app).getProfile().getSettingsFirstName());
		// Purchases arrive after home has been started, so the test polls up to 40 idles for them.
		for (int i = 0; i < 40 && TwyxtPrefs.getPurchases(app).isEmpty(); i++) {
			TestCouple.idle();
		}
		assertTrue(TwyxtPrefs.getPurchases(app).contains("com.lifeoftwo.twyxt.stickers.love"));
		// startedService drops every start it passes over, so PubnubService is looked for before
		// ConnectionManagerService. A ConnectionManagerService start queued ahead of PubnubService
		// would be lost.
		assertNotNull(startedService(PubnubService.class));
		assertNotNull(startedService(ConnectionManagerService.class));

		HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// Home opens on navigation index 0 with the messenger fragment visible.
		assertEquals(0, opened.getActionBar().getSelectedNavigationIndex());
		assertTrue(opened.getSupportFragmentManager().findFragmentByTag("messenger").isVisible());
	}

	@Test
	public void startedAgainAfterSignInTheSplashLeadsHomeWithoutTheForm() throws Exception {
		TestCouple couple = TestCouple.create(true);
		LoginActivity first = landing();
		first.onClickLogin(null);
		((EditText) first.findViewById(R.id.emailField)).setText(couple.user.email);
		((EditText) first.findViewById(R.id.passwordField)).setText(couple.user.password);
		first.onClickSubmit(null);
		assertNotNull(TestCouple.waitForStart(first, 100));

		// A second LoginActivity, built without an intent after a completed sign-in, must skip the
		// form.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

		Intent next = TestCouple.waitForStart(again, 100);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The splash shows in a dialog while the login layout stays hidden.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.splash_screen));
		assertEquals(View.GONE, again.findViewById(R.id.loginLayout).getVisibility());
	}

	@Test
	public void facebookSignInFromLandingCreatesTheAccountAndFromSignUpSignsIn() throws Exception {
		// System.nanoTime makes the Facebook e-mail unique for each run, so the backend creates a
		// new account and isNewUser is true.
		Session.standInEmail = "fb" + System.nanoTime() + "@example.com";
		LoginActivity login = landing();

		login.onClickLoginWithFb(null);

		assertSignedInAs(login, Session.standInEmail);
		assertTrue(TwyxtPrefs.isNewUser(app));
		assertTrue(TwyxtPrefs.isUserLoginViaFacebook(app));

		// Only the loggedin flag is cleared, so the landing screen shows again. The Facebook
		// account now exists, so the sign-up screen's Facebook button signs in to it.
		SignUpActivity signUp = signUpFrom(login = landingAfterSignOut());
		signUp.onClickFbSignUp(null);
		returnResult(login, signUp);

		assertSignedInAs(login, Session.standInEmail);
	}

	@Test
	public void googleSignInFromLandingCreatesTheAccountAndFromSignUpSignsIn() throws Exception {
		StandInSignInApi.accountEmail = "gp" + System.nanoTime() + "@example.com";
		LoginActivity login = landing();

		login.findViewById(R.id.googleSignInBtn).performClick();
		Intent signIn = shadowOf(login).getNextStartedActivity();
		shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);

		assertSignedInAs(login, StandInSignInApi.accountEmail);
		assertTrue(TwyxtPrefs.isNewUser(app));
		assertTrue(TwyxtPrefs.isUserLoginViaGoogle(app));

		SignUpActivity signUp = signUpFrom(login = landingAfterSignOut());
		signUp.findViewById(R.id.googleSignInBtn).performClick();
		signIn = shadowOf(signUp).getNextStartedActivity();
		shadowOf(signUp).receiveResult(signIn, Activity.RESULT_OK, signIn);
		returnResult(login, signUp);

		assertSignedInAs(login, StandInSignInApi.accountEmail);
	}

	@Test
	public void passwordResetSendsTheMail() throws Exception {
		TestCouple couple = TestCouple.create(false);
		LoginActivity login = landing();

		login.onClickResetPassword(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText(couple.user.email);
		// The neutral button sends the reset request for the typed e-mail.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		awaitToast(R.string.email_sent_successfully);
		JSONArray mails = BackendServer.recorded("mail");
		// The newest recorded mail must be addressed to the account's e-mail.
		assertEquals(couple.user.email, mails.getJSONObject(mails.length() - 1).getString("to"));
	}

	@Test
	public void refusedClientVersionOpensForceUpdate() throws Exception {
		TestCouple couple = TestCouple.create(true);
		// A minimum client version of 999 makes the backend refuse this app version, so the
		// sign-in ends on ForceUpdateActivity.
		BackendServer.setSetting("minClientVersion", "999");
		try {
			Activity next = couple.startSignedIn();

			assertTrue(next.getClass().getName(), next instanceof ForceUpdateActivity);
			((ForceUpdateActivity) next).onClickDownload(null);
			Intent store = shadowOf(next).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(app.getString(R.string.play_store_link), store.getDataString());
		} finally {
			// The finally block restores the backend setting to the system property, or to "0", so
			// later tests are not refused.
			BackendServer.setSetting("minClientVersion", System.getProperty("localserver.minClientVersion", "0"));
		}
	}

	@Test
	public void signOutFromTheDrawerTrimsTheChatAndShowsTheLandingScreen() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ChatDatabase db = ChatDatabase.newInstance(app);
		// 35 messages get rising send times of 1000000 + i × 1000; the last, i = 34, has 1034000.
		// After sign-out, 30 of them must remain.
		for (int i = 0; i < 35; i++) {
			// Each text is encrypted with AddressResolver.encryptValue before it is encoded and
			// parsed back into a stored chat message.
			JSONObject json = new JSONObject(MessageCodec.buildTextChatMessage(AddressResolver.encryptValue(app, "hi " + i), couple.user.uuid()));
			json.put("sendTime", String.valueOf(1000000L + i * 1000L));
			db.addMessage(MessageCodec.parseChatMessage(app, json.toString(), MessageStatus.DELIVERED));
		}

		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 14, 14);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestCouple.idle();

		assertTrue(home.isFinishing());
		assertFalse(TwyxtPrefs.isLoggedIn(app));
		int left = 0;
		// getRecentThread(0) can return other Message2 kinds, so only ChatMessage instances are
		// counted.
		for (Message2 message : db.getRecentThread(0)) {
			left += message instanceof ChatMessage ? 1 : 0;
		}
		assertEquals(30, left);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The loop drains the activities started before sign-out, so later reads of the queue see
		// only new starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the screens opened before the sign-out
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The main looper is idled for two seconds so any splash delay has passed. After that no
		// splash is set, the landing layout shows, and no activity starts within the limit of 20.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(null, login.splashDialog);
		assertEquals(View.VISIBLE, login.findViewById(R.id.landingLayout).getVisibility());
		assertEquals(null, TestCouple.waitForStart(login, 20));
	}

	@Test
	public void pushInTheBackgroundAfterSigningOutAndInShowsANotificationThatOpensHome() throws Exception {
		TestCouple couple = TestCouple.create(true);
		// A returning user who signed in with this app version before: the sign-in clears no stored data.
		prefs().edit().putInt("currentVersionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		HomeActivity first = (HomeActivity) couple.startSignedIn();
		// the service's monitor finds the app in front within a second, as on a device
		for (int i = 0; i < 50 && !ConnectionManagerService.inForeground; i++) {
			Thread.sleep(100);
		}
		((ListView) first.findViewById(R.id.left_drawer)).performItemClick(null, 14, 14);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestCouple.idle();
		// the user types the credentials in a few seconds
		Thread.sleep(2500);
		LoginActivity login = landing();
		login.onClickLogin(null);
		submit(login, couple.user.email, couple.user.password);
		// The services are started after home is built, and the registration id's "standin-gcm:"
		// prefix shows that push registration ran.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestCouple.waitForStart(login, 100)).setup().get();
		TestCouple.startServices();
		assertTrue(TwyxtPrefs.getGcmRegistrationId(app).startsWith("standin-gcm:"));
		// Pausing and stopping home through the instrumentation puts the app in the background.
		// The next loop waits up to 30 × 100 ms = 3 s for the service to see it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);
		// the service's monitor finds the app in the background within a second
		for (int i = 0; i < 30 && ConnectionManagerService.inForeground; i++) {
			Thread.sleep(100);
		}

		// The broadcast imitates a push delivered to this app's package, with a chat activity type
		// and a localized-alert key.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lo2.messenger")
				.putExtra("activityType", "chat").putExtra("alert", "{\"loc-key\":\"hello\"}"));
		TestCouple.idle();
		// The receiver only queues a start of GcmIntentService. The service is built from that
		// start intent and its handleIntent is run directly.
		Robolectric.buildIntentService(GcmIntentService.class, startedService(GcmIntentService.class)).create().handleIntent();

		// The notification is read by id 1, and its title is push_message formatted with the
		// partner's first name.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(app.getString(R.string.push_message, "Bob"), notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap's saved intent opens LoginActivity, which is only created. It forwards to
		// HomeActivity with the message's jsonBody and finishes.
		LoginActivity opened = Robolectric.buildActivity(LoginActivity.class, tap).create().get();
		Intent forwarded = shadowOf(opened).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), forwarded.getComponent().getClassName());
		assertNotNull(forwarded.getStringExtra("jsonBody"));
		assertTrue(opened.isFinishing());
	}

	@Test
	public void loginMistakesShowTheirMessages() throws Exception {
		TestCouple couple = TestCouple.create(false);
		LoginActivity login = landing();
		login.onClickLogin(null);
		EditText email = (EditText) login.findViewById(R.id.emailField);
		EditText password = (EditText) login.findViewById(R.id.passwordField);

		// An empty e-mail shows the emptyEmail toast and animates the field; a value without a
		// domain shows the invalid-email toast.
		submit(login, "", "x");
		assertEquals(app.getString(R.string.emptyEmail), ShadowToast.getTextOfLatestToast());
		assertNotNull(email.getAnimation());
		submit(login, "nobody", "x");
		assertEquals(app.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		email.clearAnimation();
		submit(login, couple.user.email, "");
		assertEquals(app.getString(R.string.emptyPassword), ShadowToast.getTextOfLatestToast());
		assertNotNull(password.getAnimation());
		// Well-formed but wrong credentials reach the backend, so the test waits for the toast,
		// and no activity may start.
		submit(login, couple.user.email, "wrong");
		awaitToast(R.string.error_login_incorrect_details);
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		login.onClickResetPassword(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView()).setText("nobody");
		// An invalid reset e-mail shows a toast and reopens a new dialog that still holds the
		// typed text.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestCouple.idle();
		assertEquals(app.getString(R.string.error_email_invalid_2), ShadowToast.getTextOfLatestToast());
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		assertEquals("nobody", ((EditText) ((ShadowAlertDialog) shadowOf(again)).getView()).getText().toString());
	}

	private LoginActivity landing() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// One idle after setup lets the landing screen's start-up work run before the test acts on
		// it.
		TestCouple.idle();
		return login;
	}

	private void submit(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.emailField)).setText(email);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.onClickSubmit(null);
	}

	/** The sign-in chain went on to HomeActivity with that account. */
	private void assertSignedInAs(LoginActivity login, String email) throws Exception {
		Intent next = TestCouple.waitForStart(login, 100);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(email, TwyxtPrefs.getUserEmail(app));
	}

	private LoginActivity landingAfterSignOut() throws InterruptedException {
		// Only the loggedin flag is cleared; the other stored account data stays in place.
		prefs().edit().putBoolean("loggedin", false).commit();
		return landing();
	}

	private SignUpActivity signUpFrom(LoginActivity login) {
		login.onClickCreateAccount(null);
		// The sign-up screen is built from the intent that onClickCreateAccount started.
		return Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Hands the sign-up screen's result back to the login screen that started it (request 1200). */
	private static void returnResult(LoginActivity login, SignUpActivity signUp) {
		assertTrue(signUp.isFinishing());
		// Robolectric matches the result to the login screen's earlier start-for-result by
		// comparing intents, so a new intent naming SignUpActivity is enough to route it.
		shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), shadowOf(signUp).getResultCode(),
				shadowOf(signUp).getResultIntent());
	}

	/** The first start of that service since the last call (requests of other services are dropped). */
	private Intent startedService(Class<?> service) {
		Intent started;
		do {
			// Each call removes one started service from the queue. Starts of other services are
			// discarded, and null comes back once the queue is empty.
			started = shadowOf((android.app.Application) app).getNextStartedService();
		} while (started != null && !new ComponentName(app, service).equals(started.getComponent()));
		return started;
	}

	private android.content.SharedPreferences prefs() {
		// "Twyxt" is the preferences file the app stores coupleId, channels, loggedin and
		// currentVersionCode in.
		return app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
	}

	private void awaitToast(int resId) throws InterruptedException {
		String expected = app.getString(resId);
		// The test idles up to 100 times until the latest toast matches; the assertion after the
		// loop reports a mismatch.
		for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestCouple.idle();
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}
}
