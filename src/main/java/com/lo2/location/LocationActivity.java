package com.lo2.location;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.message.MessageType;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick or search for a place and send it as a location message. It also receives
 * location updates and Google API connection callbacks.
 */
public class LocationActivity extends BaseActivity implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Shared by the helper classes in this package for their log calls.
	 */
	static final String TAG = LocationActivity.class.getSimpleName();

	// Google API client
	GoogleApiClient apiClient;

	// Google Maps
	com.google.android.gms.maps.GoogleMap googleMap;

	// Location Manager
	private LocationManager locationManager;

	// User input
	private AutoCompleteTextView searchInput;
	private ListView resultsList;

	// Places API adapter
	PlacesAutocompleteAdapter placesAdapter;

	// Location Bounds
	private static final LatLngBounds sydneyBounds = new LatLngBounds(new LatLng(-34.041458, 150.790100),
			new LatLng(-33.682247, 151.383362));

	// Current location flags
	private Boolean useCurrentLocation = true;
	/**
	 * Network updates are requested only on the first cancelled picker result. The flag is then
	 * cleared so later cancels do not register again.
	 */
	private Boolean awaitingFirstFix = true;

	// Progress dialog
	ProgressDialog progressDialog;

	// Selected place
	PlaceInfo selectedPlace = null;

	/**
	 * Ends by opening the place picker straight away, as if the current-location button had been
	 * pressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set header type
		setHeaderType(HeaderType.BACK_WITH_REFRESH);

		// Set navigation mode
		setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Apply status bar tint
		ViewUtils.applyStatusBarTint(this, R.color.red, true);

		// Call super method
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(R.layout.activity_location);

		// Get map reference
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		googleMap.setMyLocationEnabled(true);

		// Instantiate Location Manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Initialize Google API Client
		apiClient = new GoogleApiClient.Builder(this).addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
				.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
				.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();

		// Initialize search views
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_location);
		searchInput.setOnItemClickListener(autocompleteClickListener);
		// apiClient must be built above, before the adapter receives it along with sydneyBounds.
		placesAdapter = new PlacesAutocompleteAdapter(this, android.R.layout.simple_list_item_1, apiClient,
				sydneyBounds, null);
		searchInput.setAdapter(placesAdapter);
		resultsList = (ListView) findViewById(R.id.location_list);

		// Set up the search input's editor action
		setUpSearchAction();

		// Simulate a click on the current location button to launch current
		// location intent
		onClickCurrentLocation(getCurrentFocus());
	}

	/**
	 * Returns true if either the GPS or the network provider is enabled. An exception from either
	 * check counts as disabled for that provider. When both are off, it shows a dialog with a
	 * settings button and returns false, and every caller then skips its work.
	 */
	final Boolean isLocationEnabled() {
		boolean enabled = false;

		// Get GPS provider state
		try {
			enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		// Ignore any exceptions
		catch (Exception e) {
		}

		// Get network provider state
		try {
			// The "|| enabled" keeps a true GPS result when the network provider is off or its
			// check throws.
			enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || enabled;
		}

		// Ignore any exceptions
		catch (Exception e) {
		}

		// If location services are disabled...
		if (!enabled) {
			// Build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Location services are disabled.");
			builder.setPositiveButton("Open settings", new OpenLocationSettingsListener(this));
			builder.setNegativeButton("Cancel", null);
			builder.show();
		}

		// Return enabled state
		return enabled;
	}

	/**
	 * Installs the done-key search listener.
	 */
	private void setUpSearchAction() {
		// Search when the keyboard's done action is pressed
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
	}

	/**
	 * Does nothing when there are no suggestions or location is off. It starts one asynchronous
	 * query per suggestion, and all replies append to the same results list, so the list is shown
	 * again after each reply.
	 */
	final void searchPlaces() {
		// If there are suggestions...
		if (placesAdapter.getSuggestions() != null) {
			// Clear text focus
			searchInput.clearFocus();

			// Check that location services are enabled
			if (isLocationEnabled()) {
				// Initialize results list
				final ArrayList<PlaceInfo> results = new ArrayList<PlaceInfo>();

				// For each suggestion...
				for (SuggestionItem suggestion : placesAdapter.getSuggestions()) {
					// Query the place by its ID and handle the result in a callback
					com.google.android.gms.location.places.Places.GeoDataApi.getPlaceById(apiClient, suggestion.value.toString())
							.setResultCallback(new PlaceQueryCallback(this, results));
				}
			}
		}
	}

	/**
	 * Fills the ListView with the given places and marks the first one on the
	 * map.
	 * 
	 * @param places
	 *            list of places
	 */
	void showPlaces(ArrayList<PlaceInfo> places) {
		// Initialize list adapter
		LocationListAdapter listAdapter = new LocationListAdapter(this, this, places);

		// Set the adapter to the resultsList
		resultsList.setAdapter(listAdapter);
		// The listener gets the same list as the adapter, so a row position indexes it directly.
		resultsList.setOnItemClickListener(new SearchResultClickListener(this, places, listAdapter));

		// Update the map marker
		googleMap.clear();
		// places.get(0) needs a non-empty list. Every caller here passes at least one entry.
		googleMap.addMarker(new MarkerOptions().position(new LatLng(places.get(0).getLatitude(), places.get(0).getLongitude()))
				.title(places.get(0).getName()));

		// Set camera position
		CameraPosition cameraPosition = new CameraPosition.Builder().target(
				new LatLng(places.get(0).getLatitude(), 
						places.get(0).getLongitude())).zoom(17.0F).build();

		// Update camera
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

		// Select list item
		listAdapter.setSelectedPosition(0);
		// Redraws the rows so the first one shows as highlighted.
		listAdapter.notifyDataSetChanged();
	}

	/*
	 * Private Listeners
	 */

	private AdapterView.OnItemClickListener autocompleteClickListener = new AutocompleteClickListener(this);

	ResultCallback<com.google.android.gms.location.places.PlaceBuffer> placeDetailsCallback = new PlaceDetailsCallback(this);

	/**
	 * With nothing selected, the screen stays open and shows a toast. Otherwise it sends the place
	 * and finishes.
	 */
	public void onClickSendLocation(View view) {
		// If there is a selected place...
		if (selectedPlace != null) {
			// Send location
			sendLocation(selectedPlace);

			// Finish activity
			finish();
		} else {
			showToast("No available location. Please try again.");
		}
	}

	/**
	 * Request code 100 must match the case in onActivityResult. Either of the two caught exceptions
	 * shows a toast.
	 */
	public void onClickCurrentLocation(View view) {
		// Check that location services are enabled
		if (isLocationEnabled()) {
			try {
				// Launch location picker for result
				startActivityForResult(new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder().build(this), 100);
			} catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException | com.google.android.gms.common.GooglePlayServicesRepairableException e) {
				showToast("Google Play services is unavailable. Please update it and try again.");
			}
		}
	}

	/**
	 * Hides the keyboard, then runs the same search as the done key.
	 */
	public void onClickRefresh(View view) {
		// Toggle keyboard input
		WindowUtils.toggleKeyboard(this, false, getCurrentFocus());

		// Search places
		searchPlaces();
	}

	public void onClickBack(View view) {
		// Close activity
		finish();
	}

	@Override
	public void onBackPressed() {
		// Close activity
		finish();
	}

	/**
	 * This screen ignores chat, partner and sync events.
	 */
	@Override
	protected void onChatMessage(Intent intent) {
	}

	@Override
	protected void onPartnerStatusChanged(Intent intent) {
	}

	@Override
	protected void onPartnerEventReceived(Intent intent) {
	}

	@Override
	protected void onSyncRequested(Intent intent) {
	}

	/**
	 * Dismisses the spinner, then replaces the marker and zooms to 17. Reverse geocoding turns the
	 * fix into a single PlaceInfo for the list.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Dismiss progress dialog
		progressDialog.dismiss();

		// If the location isn't null and we intend to use the current location
		// of the user...
		if (location != null && useCurrentLocation) {
			// Update the map marker
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(
					"Current location"));

			// Set camera position
			CameraPosition cameraPosition = new CameraPosition.Builder().target(
					new LatLng(location.getLatitude(), location.getLongitude())).zoom(17.0F).build();

			// Update camera
			googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

			// Handle reverse geocoding and place info
			try {
				// The default locale makes the geocoded names come back in the device language.
				Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
				// At most one result is asked for, so only the entry at index 0 is read.
				List<Address> matches = geoCoder
						.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (matches == null || matches.isEmpty()) {
					showToast("No address found for the current location.");
					return;
				}

				// Create place info object
				PlaceInfo lastPlace = new PlaceInfo();
				lastPlace.setName(matches.get(0).getFeatureName());
				lastPlace.setAddress(formatAddress(matches.get(0)));
				lastPlace.setStreetAddress(matches.get(0).getAddressLine(0));
				lastPlace.setLatitude(location.getLatitude());
				lastPlace.setLongitude(location.getLongitude());
				lastPlace.setPhone(matches.get(0).getPhone());
				lastPlace.setWebsite(matches.get(0).getUrl());

				// Create place list
				ArrayList<PlaceInfo> places = new ArrayList<PlaceInfo>();
				places.add(lastPlace);

				// Show places in list
				showPlaces(places);

			} catch (IOException e) {
				// Print exception stack trace
				e.printStackTrace();
				showToast("Could not look up the current location. Please try again.");
			}
		}
	}

	/**
	 * Joins address lines 0 up to getMaxAddressLineIndex (the last line's index) with ", ". For
	 * example, a max index of 1 gives "line0, line1".
	 */
	private String formatAddress(Address address) {
		String output = "";

		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			output += address.getAddressLine(i) + ", ";
		}

		// Nothing to trim when no lines were joined
		if (output.length() < 2) {
			return output;
		}

		// Drops the trailing ", ", so "a, b, " becomes "a, b".
		return output.substring(0, output.length() - 2);
	}

	/**
	 * Provider status callbacks are not used by this screen.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Connection results are not acted on.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	//@formatter:off
	private void sendLocation(final PlaceInfo place)
	{
		// Construct JSON object
		String locationObject = MessageCodec.buildLocationMessage(this, place, TwyxtPrefs.getUserUuid(this));
		// Publishes the message by broadcast to the messaging and archive channels, then sends a
		// push through the backend with the user's email and token.
		Log.d(TAG, "location object: " + locationObject);

		// Create publish intent
		Intent publishIntent = new Intent( PubnubService.ACTION_PUBLISH)
									.putExtra("jsonBody", locationObject)
									.putExtra("payloadType", FeedItemType.LOCATION.name())
									.putExtra("publishChannel",
													new String[] { PubnubChannel.MESSAGING_CHANNEL.channelName,
																PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName });

		// Broadcast publish intent
		sendBroadcast(publishIntent);

		/* Build push message */

		// Get first name
		String firstName = TwyxtPrefs.getUserFirstNameOrDefault(this);

		// Create push notification text
		String pushLocationMessage = MessageCodec.buildPushNotificationSimple(MessageType.LOCATION,
				StringUtils.urlEncode(getString(R.string.push_location)), firstName, getApplicationContext());

		// Get email address
		String emailAddress = TwyxtPrefs.getUserEmail(this);

		// Get access token
		String accessToken = TwyxtPrefs.getAccessToken(this);

		// Send push location API call
		TwyxtApi.sendPush(emailAddress, accessToken, pushLocationMessage, PubnubChannel.PUSH_CHANNEL.channelName,
				new PushSendCallback(this));
	}
	//@formatter:on

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If a place was picked...
		if (resultCode == Activity.RESULT_OK) {
			// Only request code 100 is handled. A RESULT_OK with any other code does nothing.
			switch (requestCode) {
			// Current location
				case 100: {
					// Get place
					com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlacePicker
							.getPlace(data, this);

					// Set selected place
					selectedPlace = new PlaceInfo(place);

					// Simulate click event on send button
					onClickSendLocation(getCurrentFocus());
				}

			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// If picking was cancelled, fall back to network location updates
			// once
			if (awaitingFirstFix) {
				// Check that location services are enabled
				if (isLocationEnabled()) {
					// Request updates to current location (only here, where the spinner they dismiss is shown)
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);

					// Show spinner while retrieving current location
					progressDialog = ProgressDialog.show(this, null, "Retrieving current location...");
				}

				// Turn off awaiting first fix flag
				awaitingFirstFix = false;
			}
		} else {
			// Call super method for unhandled results
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This is paired with apiClient.disconnect() in onStop, so the client follows the started lifetime
		// of the screen.
		apiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		apiClient.disconnect();
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}
}
