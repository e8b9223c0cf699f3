/*
 * These Robolectric tests drive LocationActivity through three ways of choosing a place to send:
 * the device's location fix, the place picker's result, and a typed search. Each test then checks
 * what the screen lists, what it marks on the map and what it publishes. The shadowed Geocoder
 * gives a fixed answer, so reverse geocoding always returns the same result, and position 0, 0
 * stands for a place with no address. The picker helper pulls the screen's started-for-result
 * intents off Robolectric's queue, so it has to run before anything else reads that queue.
 * lastPublished reads the publish request back from the application's broadcasts instead of from a
 * channel.
 */
package com.lo2.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.lo2.TestCouple;
import com.lo2.base.AppConfig;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.pubnub.PubnubService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendLocationJobTest.StreetGeocoder.class)
public class SendLocationJobTest {

	/** The device's geocoder: one address, of one line, for any position on land (none at 0, 0). */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Exactly 0, 0 counts as at sea. The first test's second fix sets no coordinates, so
			// the Location defaults of 0.0 land here and return an empty list.
			if (latitude == 0 && longitude == 0) {
				return new ArrayList<Address>();
			}
			// The address line set below is the text the first test expects in the list row.
			Address address = new Address(Locale.UK);
			address.setFeatureName("10");
			address.setAddressLine(0, "10 Downing Street, London SW1A 2AA, UK");
			List<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			return addresses;
		}
	}

	@After
	public void encryptionBackOn() {
		// a geocoded place without phone or website turns message encryption off (left as it is)
		AppConfig.debugEnabled = true;
	}

	@Test
	public void theDevicesFixIsListedWithItsAddressShownOnTheMapAndSent() throws Exception {
		// A signed-in, subscribed couple is needed here only because this test reads the sent
		// message back from the couple's messaging channel history and from the backend's recorded
		// pushes.
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		// The fine-location permission is granted before the screen is built, so the screen's
		// setup already runs with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		// The screen is started with the intent that TestCouple.carousel gives for the home
		// screen's newLocation item, as if it were opened from there.
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class,
				TestCouple.carousel(home, R.id.newLocation, LocationActivity.class)).setup().get();

		// the place picker opens at once; cancelled, the screen waits for the device's fix
		shadowOf(screen).receiveResult(picker(screen), Activity.RESULT_CANCELED, null);
		// This network fix is at a nonzero position, so the stub geocoder answers it with its
		// single address.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5034);
		fix.setLongitude(-0.1276);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling lets the fix's geocoding and the list and map updates run before the assertions.
		TestCouple.idle();

		ListView list = (ListView) screen.findViewById(R.id.location_list);
		// Row 0 is built straight from the adapter rather than taken from the laid-out ListView.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("10 Downing Street, London SW1A 2AA, UK", ((TextView) row.findViewById(R.id.location_address)).getText());
		Marker marker = screen.googleMap.getMarkers().get(0);
		assertEquals(51.5034, marker.getPosition().latitude, 1e-9);
		// The zoom is compared with a delta of 0, so the camera must sit at exactly 17.
		assertEquals(17f, screen.googleMap.getCameraPosition().zoom, 0f);

		// a later fix at sea has no address: the screen says so and keeps the listed place
		Location sea = new Location(LocationManager.NETWORK_PROVIDER);
		// Both clocks move forward one second (1000 ms and 1 000 000 000 ns), so the sea fix is
		// newer than the first. Its coordinates stay at the default 0, 0.
		sea.setTime(fix.getTime() + 1000);
		sea.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 1000000000L);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(sea);
		TestCouple.idle();
		assertEquals("No address found for the current location.", ShadowToast.getTextOfLatestToast());
		// The row built before the sea fix is clicked. Because the listed place was kept, the
		// first fix's place is what gets sent.
		row.findViewById(R.id.send_location_button).performClick();
		assertTrue(screen.isFinishing());

		JSONArray published = new JSONArray();
		// The publish goes out asynchronously, so the channel history is polled for up to 100
		// idles until it holds a message.
		for (int i = 0; i < 100 && published.length() == 0; i++) {
			TestCouple.idle();
			published = couple.history(couple.channel("messagingChannel"));
		}
		JSONObject message = published.getJSONObject(0);
		assertEquals("location", message.getString("type"));
		assertEquals(couple.user.uuid(), message.getString("sender"));
		JSONArray pushes = BackendServer.recorded("push");
		// Only the newest recorded push is checked, because the sign-in may already have recorded
		// other pushes.
		assertEquals("location", pushes.getJSONObject(pushes.length() - 1).getJSONObject("message")
				.getJSONObject("pn_gcm").getJSONObject("data").getString("activityType"));
	}

	@Test
	public void thePickersPlaceOrASearchedPlaceIsSent() throws Exception {
		// This screen is built with no couple and no start intent. What it sends is checked
		// through the broadcast asking PubnubService to publish, not through a channel.
		LocationActivity picked = Robolectric.buildActivity(LocationActivity.class).setup().get();
		// The geo: URI carries the coordinates and, in q=, the label. A RESULT_OK from the picker
		// makes the screen send and finish without a list step.
		shadowOf(picked).receiveResult(picker(picked), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("geo:48.8584,2.2945?q=Eiffel%20Tower")));
		assertTrue(picked.isFinishing());
		assertTrue(lastPublished().contains("Eiffel Tower"));

		LocationActivity searched = Robolectric.buildActivity(LocationActivity.class).setup().get();
		TextView search = (TextView) searched.findViewById(R.id.search_location);
		search.setText("Sydney Opera House");
		// The search suggestions arrive asynchronously, so the test idles up to 100 times until
		// the places adapter has at least one entry.
		for (int i = 0; i < 100 && searched.placesAdapter.getCount() == 0; i++) {
			TestCouple.idle();
		}
		// the tapped suggestion's details are listed and marked on the map
		((android.widget.AutoCompleteTextView) search).getOnItemClickListener().onItemClick(null, null, 0, 0);
		TestCouple.idle();
		ListView list = (ListView) searched.findViewById(R.id.location_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sydney Opera House", ((TextView) row.findViewById(R.id.location_name)).getText());
		assertEquals("Sydney Opera House", searched.googleMap.getMarkers().get(0).getTitle());
		row.findViewById(R.id.send_location_button).performClick();
		assertTrue(searched.isFinishing());
		assertTrue(lastPublished().contains("Sydney Opera House"));
	}

	@Test
	public void withLocationServicesOffTheDialogOffersTheSettingsAndNoFixIsAwaited() {
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
		LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are switched off before the picker is cancelled, because cancelling is
		// the point at which the screen would otherwise start waiting for a fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(screen).receiveResult(picker(screen), Activity.RESULT_CANCELED, null);

		// With no provider enabled, no location listener is registered and no progress dialog is
		// created.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertNull(screen.progressDialog);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Location services are disabled.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the button's click handler, and the activity start it makes,
		// run before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		// Other started activities, such as permission requests, are skipped until the
		// location-settings action turns up; null means it was never started.
		while (settings != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction())) {
			settings = shadowOf(screen).getNextStartedActivity();
		}
		assertNotNull(settings);
	}

	/** The place picker's intent, if the screen opened it (the permission requests are passed over). */
	private static Intent picker(Activity screen) {
		// Each call removes the returned intent from the queue, so non-picker intents are dropped
		// for good. The loop returns null once the queue is empty.
		for (IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
			if ("com.google.android.gms.location.places.ui.PICK_PLACE".equals(started.intent.getAction())) {
				return started.intent;
			}
		}
		return null;
	}

	/** The body of the last publish the screens asked the PubNub service for. */
	private static String lastPublished() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The scan runs from the newest broadcast back, so the most recent publish wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (PubnubService.ACTION_PUBLISH.equals(sent.get(i).getAction())) {
				// The publish request must also be tagged with the LOCATION payload type.
				assertEquals("LOCATION", sent.get(i).getStringExtra("payloadType"));
				return sent.get(i).getStringExtra("jsonBody");
			}
		}
		// When no publish request was found, an empty string is returned, so the caller's
		// contains() check fails as an assertion.
		return "";
	}
}
