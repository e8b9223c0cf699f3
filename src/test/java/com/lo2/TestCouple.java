package com.lo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lo2.login.LoginActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServers;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: two accounts on the local backend, partnered as the app's invite flow does it, and
 * the app started signed in with one of them the way a returning user starts it (stored
 * credentials, launcher activity, auto-login).
 */
public final class TestCouple {

	private static final String BACKEND = "http://127.0.0.1:18080";
	private static final AtomicInteger NEXT = new AtomicInteger();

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
	 * Starts the launcher activity with the user's credentials stored as a previous sign-in left
	 * them, and returns the activity the app goes on to (HomeActivity once auto-login is done).
	 */
	public Activity startSignedIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putBoolean("loggedin", true)
				.putString("userLO2Email", user.email).putString("userLO2Password", user.password).commit();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = waitForStart(login, 100);
		return next == null ? login : (Activity) Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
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

	/** Runs what the main looper holds now and what background replies have posted to it. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
