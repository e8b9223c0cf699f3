/*
 * Shows one received location on a map and, on request, its details in a dialog. onCreate reads
 * the coordinates, name, address, website, phone and sender ID from the launching intent's extras
 * and keeps them in a PlaceInfo. It then drops a single marker whose info window is drawn by
 * PlaceInfoWindowAdapter. The info button handler later reads that PlaceInfo and the stored sender
 * ID, so onCreate must set both first.
 */
package com.lo2.location;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.helpers.ViewUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;

public class LocationDetailsActivity extends BaseActivity {

	// Google Maps
	private com.google.android.gms.maps.GoogleMap googleMap;

	// Location info
	private PlaceInfo place;
	private String senderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set header type
		setHeaderType(HeaderType.BACK_WITH_INFO);

		// Set navigation mode
		setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Apply status bar tint
		ViewUtils.applyStatusBarTint(this, R.color.red, true);

		// Call super method
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(R.layout.activity_location_details);

		// Get passed extras from intent
		Double latitude = getIntent().getExtras().getDouble("extra_latitude");
		Double longitude = getIntent().getExtras().getDouble("extra_longitude");
		// getDouble returns 0.0 for a missing key, so absent coordinates put the marker at 0,0.
		LatLng latLng = new LatLng(latitude, longitude);
		String name = getIntent().getExtras().getString("extra_name");
		// Address, website and phone default to "" so the snippet checks below can compare against
		// the empty string; a missing name stays null.
		String address = getIntent().getExtras().getString("extra_address", "");
		String website = getIntent().getExtras().getString("extra_website", "");
		String phone = getIntent().getExtras().getString("extra_phone", "");

		// Create snippet
		String snippet = (!"".equals(address)) ? address + "\n" : "";
		// Each non-empty part except the phone is followed by a newline; for example address "A",
		// no website and phone "P" give "A\nP".
		snippet += (!"".equals(website)) ? website + "\n" : "";
		snippet += (!"".equals(phone)) ? phone : "";

		// Set PlaceInfo object
		place = new PlaceInfo();
		place.setName(name);
		place.setAddress(address);
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		place.setWebsite(website);
		place.setPhone(phone);

		// Store senderId
		senderId = getIntent().getExtras().getString("extra_sender_id");

		// Get map reference
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		// Set dynamic InfoWindow adapter
		googleMap.setInfoWindowAdapter(new PlaceInfoWindowAdapter(this, getLayoutInflater()));
		// Passing null removes any info-window click handler, so taps on the popup get no handling
		// from this screen.
		googleMap.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) null);

		// Set marker and info popup
		googleMap.addMarker(new MarkerOptions().position(latLng).title(name)).setSnippet(snippet);

		CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17.0F).build();

		// Update camera
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Builds the details dialog from the PlaceInfo filled in onCreate. The sender label is the
	 * partner's display name when the stored sender ID equals the partner UUID in preferences, and
	 * "You" otherwise. Coordinates pass through String.valueOf, so they never show the dash;
	 * missing ones show "0.0".
	 */
	public void onClickInfo(View view) {
		// Initialize dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get display view from layout inflater
		View displayView = getLayoutInflater().inflate(R.layout.popup_location_info, null);

		// Determine sender
		String sender = (senderId.equals(TwyxtPrefs.getPartnerUuid(this))) ? TwyxtPrefs
				.getPartnerDisplayName(this) : "You";

		// Set text views with their appropriate values
		((TextView) displayView.findViewById(R.id.sender)).setText(sender);
		((TextView) displayView.findViewById(R.id.name)).setText(valueOrDash(place.getName()));
		((TextView) displayView.findViewById(R.id.address)).setText(valueOrDash(place.getAddress()));
		((TextView) displayView.findViewById(R.id.latitude)).setText(valueOrDash(String.valueOf(place
				.getLatitude())));
		((TextView) displayView.findViewById(R.id.longitude)).setText(valueOrDash(String.valueOf(place
				.getLongitude())));
		((TextView) displayView.findViewById(R.id.website)).setText(valueOrDash(place.getWebsite()));
		((TextView) displayView.findViewById(R.id.phone)).setText(valueOrDash(place.getPhone()));

		// Assign view
		builder.setView(displayView);

		// Show dialog
		builder.show();
	}

	/**
	 * Returns "---" for null, empty or whitespace-only text, so "  " becomes "---"; any other
	 * value is returned untrimmed.
	 */
	private String valueOrDash(final String value) {
		return (value == null || "".equals(value.trim())) ? "---" : value;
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
}
