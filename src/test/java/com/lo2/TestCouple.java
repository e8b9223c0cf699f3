package com.lo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lo2.base.AppConfig;
import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test support: two accounts on the local backend, partnered as the app's invite flow does it, and
 * the app started signed in with one of them the way a returning user starts it (stored
 * credentials, launcher activity, auto-login).
 */
public final class TestCouple {

	private static final String BACKEND = "http://127.0.0.1:18080";
	private static final AtomicInteger NEXT = new AtomicInteger();
	private static final Map<String, ServiceController<? extends Service>> SERVICES =
			new HashMap<String, ServiceController<? extends Service>>();

	public final Account user;
	public final Account partner;

	public static final class Account {
		public final String email;
		public final String password = "secret1";
		public final String firstName;
		public String token;
		public JSONObject details;

		Account(String email, String firstName) {
			this.email = email;
			this.firstName = firstName;
		}

		public String uuid() {
			return details.optJSONObject("data").optJSONObject("settings").optJSONObject("user").optString("uuid");
		}
	}

	private TestCouple(Account user, Account partner) {
		this.user = user;
		this.partner = partner;
	}

	/** The couple's channel of that name in the user's details (e.g. "messagingChannel"). */
	public String channel(String name) throws Exception {
		return user.details.getJSONObject("data").getJSONObject("channels").getString(name);
	}

	/** Two new accounts; partnered unless {@code partnered} is false. */
	public static TestCouple create(boolean partnered) throws Exception {
		LocalServers.start();
		int n = NEXT.incrementAndGet() + (int) (System.nanoTime() % 100000) * 100;
		Account user = register("ann" + n + "@example.com", "Ann", "female");
		Account partner = register("bob" + n + "@example.com", "Bob", "male");
		if (partnered) {
			String code = post("/user/invitePartner", "email", user.email, "access_token", user.token).getString("pinCode");
			post("/user/acceptPartner", "email", partner.email, "access_token", partner.token, "code", code);
		}
		user.details = post("/user/details", "email", user.email, "access_token", user.token);
		partner.details = post("/user/details", "email", partner.email, "access_token", partner.token);
		return new TestCouple(user, partner);
	}

	private static Account register(String email, String firstName, String gender) throws Exception {
		Account account = new Account(email, firstName);
		post("/user/signup", "email", email, "password", account.password, "firstname", firstName, "gender", gender);
		account.token = post("/user/signin", "email", email, "password", account.password)
				.getJSONObject("data").getString("access_token");
		return account;
	}

	/** A form POST to the local backend; the parsed JSON reply. */
	public static JSONObject post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(BACKEND + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (InputStream body = in) {
			return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * The partner's device publishing a message (JSON text, e.g. built with MessageCodec) on a
	 * channel of the PubNub replacement, under the partner's uuid.
	 */
	public void publishAsPartner(String channel, String json) throws Exception {
		JSONObject keys = partner.details.getJSONObject("data").getJSONObject("keys");
		String url = "http://127.0.0.1:18081/publish/" + keys.getString("publishKey") + "/"
				+ keys.getString("subscribeKey") + "/0/" + URLEncoder.encode(channel, "UTF-8") + "/0/"
				+ URLEncoder.encode(json, "UTF-8").replace("+", "%20") + "?uuid=" + partner.uuid();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			throw new IllegalStateException("publish refused: " + connection.getResponseCode());
		}
	}

	/**
	 * Runs the PubnubService that the started app asked for (Robolectric only records startService)
	 * and waits until it listens on the couple's notification channel. Destroy it after the test.
	 */
	@SuppressWarnings("unchecked")
	public ServiceController<PubnubService> startPubnub() throws Exception {
		startServices();
		ServiceController<PubnubService> service =
				(ServiceController<PubnubService>) SERVICES.get(PubnubService.class.getName());
		if (service == null) {
			throw new IllegalStateException("the app started no PubnubService");
		}
		awaitSubscribed();
		return service;
	}

	/**
	 * Waits until the app's PubNub client listens on the couple's notification channel and, once
	 * the app is in the foreground, has joined presence too (the service starts before the first
	 * screen, so presence follows a moment later and subscribes all channels anew).
	 */
	public void awaitSubscribed() throws Exception {
		String hereNow = "http://127.0.0.1:18081/v2/presence/sub_key/"
				+ user.details.getJSONObject("data").getJSONObject("keys").getString("subscribeKey")
				+ "/channel/" + URLEncoder.encode(channel("notificationChannel"), "UTF-8");
		for (int i = 0; i < 200 && !get(hereNow).contains(user.uuid()); i++) {
			idle();
		}
		for (int round = 0; round < 3 && !(ConnectionManagerService.presenceEnabled && PubnubService.pubnubConnected); round++) {
			if (round > 0) {
				// A fault of the PubNub SDK 3.7.10: when two subscribe calls follow each other, the
				// worker that the second call's reset retires can still take its immediate tt=0
				// reply (SubscribeWorker.process checks _die before handleResponse, unguarded) and
				// queue its next poll, and AbstractSubscribeManager.queue clears the second call's
				// request; the new worker ignores a poll placed by a dead worker, so the loop stops.
				// The replacement answers tt=0 as PubNub does, and the app needs both calls
				// (presence and subscribe take different callbacks). As the app does when it comes
				// back to the foreground, it then subscribes presence anew.
				ConnectionManagerService.presenceEnabled = false;
			}
			for (int i = 0; i < 100 && !(ConnectionManagerService.presenceEnabled && PubnubService.pubnubConnected); i++) {
				idle();
			}
		}
		// the message channels are subscribed anew right after presence connects
		for (int i = 0; i < 10; i++) {
			idle();
		}
	}

	/**
	 * The partner's device joining the couple's presence channel (present for a minute), as the
	 * partner's app does in the foreground; the app then shows the partner online.
	 */
	public void partnerComesOnline() throws Exception {
		String subscribeKey = partner.details.getJSONObject("data").getJSONObject("keys").getString("subscribeKey");
		get("http://127.0.0.1:18081/v2/subscribe/" + subscribeKey + "/"
				+ URLEncoder.encode(channel("presenceChannel"), "UTF-8") + "/0?tt=0&heartbeat=60&uuid=" + partner.uuid());
	}

	/** The messages published on a channel of the PubNub replacement, oldest first. */
	public JSONArray history(String channel) throws Exception {
		String keys = user.details.getJSONObject("data").getJSONObject("keys").getString("subscribeKey");
		return new JSONArray(get("http://127.0.0.1:18081/v2/history/sub-key/" + keys + "/channel/"
				+ URLEncoder.encode(channel, "UTF-8"))).getJSONArray(0);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream body = connection.getInputStream()) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Starts the launcher activity with the user's credentials stored as a previous sign-in left
	 * them, and returns the activity the app goes on to (HomeActivity once auto-login is done).
	 */
	public Activity startSignedIn() throws Exception {
		return startSignedIn(null);
	}

	/** As startSignedIn(), with the launcher activity started by this intent (e.g. a share). */
	public Activity startSignedIn(Intent launch) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putBoolean("loggedin", true)
				.putString("userLO2Email", user.email).putString("userLO2Password", user.password)
				.putInt("currentVersionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
				.commit();
		freshProcess();
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		Intent next = waitForStart(login, 100);
		startServices();
		if (next == null) {
			return login;
		}
		home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		return home.setup().get();
	}

	/**
	 * The controller of the activity startSignedIn returned, e.g. to pause and stop it while
	 * another screen is in front and to restart and resume it afterwards.
	 */
	public ActivityController<? extends Activity> home;

	/**
	 * Runs the services the app has asked to start (PubnubService, ConnectionManagerService), as
	 * the system does before the next activity: a new one is created, a running one gets the
	 * start command again. Bindings to other packages' services (billing) are left alone.
	 */
	public static void startServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = SERVICES.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				SERVICES.put(name, service);
			}
			service.withIntent(intent).startCommand(0, SERVICES.size());
		}
	}

	/**
	 * Clears what the previous test's app left in statics, as a new process starts: the services
	 * and their threads, the channel names, the history cursor, the foreground, encryption,
	 * partner-online and kiss flags. TestLifeOfTwo runs it after every test too.
	 */
	public static void freshProcess() throws Exception {
		// the previous app's PubNub client is shut down when the new service sets up its own
		SERVICES.clear();
		Field monitor = ConnectionManagerService.class.getDeclaredField("monitorThread");
		monitor.setAccessible(true);
		Thread thread = (Thread) monitor.get(null);
		if (thread != null) {
			// the monitor and its UI poll thread loop while the splash is hidden
			LoginActivity.setSplashVisible(true);
			thread.join(3000);
			Thread.sleep(1100);
			monitor.set(null, null);
		}
		for (PubnubChannel channel : PubnubChannel.values()) {
			channel.channelName = null;
		}
		PubnubService.reconnectTimestamp = 0;
		ConnectionManagerService.inForeground = false;
		LifeOfTwo.disableDebugMode();
		AppConfig.debugEnabled = true;
		Field online = BaseActivity.class.getDeclaredField("partnerOnline");
		online.setAccessible(true);
		online.set(null, false);
		for (String kiss : new String[] {"kissSent", "partnerKissing"}) {
			Field flag = HomeActivity.class.getDeclaredField(kiss);
			flag.setAccessible(true);
			flag.set(null, false);
		}
	}

	/** Runs the main looper until the activity starts another one (or tries run out). */
	public static Intent waitForStart(Activity activity, int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Runs the main looper until the activity starts one of that class (or tries run out); other
	 * starts, e.g. permission requests, are passed over.
	 */
	public static Intent waitForStart(Activity activity, Class<? extends Activity> screen, int tries)
			throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			Intent started = waitForStart(activity, 1);
			if (started != null && started.getComponent() != null
					&& screen.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	/**
	 * Taps a button of the home screen's carousel (the "+" popup) and returns the intent of the
	 * screen it opens once the carousel's delay has passed.
	 */
	public static Intent carousel(HomeActivity home, int buttonId, Class<? extends Activity> screen)
			throws InterruptedException {
		home.onClickPlus(home.getWindow().getDecorView());
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return waitForStart(home, screen, 10);
	}

	/** Runs what the main looper holds now and what background replies have posted to it. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets every sound the app loads be played, half a second long. */
	public static void playAnySound() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Whether the sound was started (it may have finished since). */
	public static boolean played(Object player) {
		ShadowMediaPlayer.State state = shadowOf((android.media.MediaPlayer) player).getState();
		return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
	}
}
