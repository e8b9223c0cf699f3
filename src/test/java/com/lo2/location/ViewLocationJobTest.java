/*
 * One Robolectric test has the partner publish a location message, finds it in the home screen's
 * conversation list, taps its image, and checks the details screen's map marker and info dialog.
 * The place is encoded with MessageCodec.buildLocationMessage, the same encoder the app uses for
 * outgoing locations. Delivery over the messaging channel is asynchronous, so the test polls the
 * conversation adapter with idles until a location row appears.
 */
package com.lo2.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lo2.TestCouple;
import com.lo2.e.message.LocationMessage;
import com.lo2.helpers.MessageCodec;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.MessengerAdapter;
import com.lo2.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewLocationJobTest {

	@Test
	public void aLocationInTheChatOpensOnTheMapWithItsDetails() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		// The snippet assertion later depends on the address, website and phone set here; the
		// street address and name reach the marker in other ways or not at all.
		PlaceInfo place = new PlaceInfo();
		place.setName("Tower Bridge");
		place.setAddress("Tower Bridge Rd, London SE1 2UP, UK");
		place.setStreetAddress("Tower Bridge Rd");
		place.setLatitude(51.5055);
		place.setLongitude(-0.0754);
		place.setPhone("+44 20 7403 3761");
		place.setWebsite("https://www.towerbridge.org.uk/");
		// the partner's device encrypts with the couple's key, as this device does
		couple.publishAsPartner(couple.channel("messagingChannel"),
				MessageCodec.buildLocationMessage(home, place, couple.partner.uuid()));

		// The conversation list belongs to the fragment tagged "messenger" in the home screen's
		// support fragment manager.
		Fragment messenger = home.getSupportFragmentManager().findFragmentByTag("messenger");
		ListView conversation = (ListView) messenger.getView().findViewById(R.id.conversationListView);
		View row = null;
		// Up to 100 idles are tried. In each pass the adapter may still be null, and the last
		// LocationMessage in it supplies the row.
		for (int i = 0; i < 100 && row == null; i++) {
			TestCouple.idle();
			MessengerAdapter adapter = (MessengerAdapter) conversation.getAdapter();
			for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
				if (adapter.getItem(p) instanceof LocationMessage) {
					row = adapter.getView(p, null, conversation);
				}
			}
		}
		// Tapping the message image is what asks the home screen to open the location details.
		row.findViewById(R.id.messageImage).performClick();
		// This waits, with a limit of 10, for home to start LocationDetailsActivity, then builds
		// that screen from the same intent.
		Intent opened = TestCouple.waitForStart(home, LocationDetailsActivity.class, 10);
		LocationDetailsActivity details = Robolectric.buildActivity(LocationDetailsActivity.class, opened).setup().get();

		// The map here comes from the platform fragment manager (MapFragment), not the support one
		// used for the messenger.
		Marker marker = ((MapFragment) details.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().get(0);
		assertEquals("Tower Bridge", marker.getTitle());
		assertEquals(51.5055, marker.getPosition().latitude, 1e-9);
		// The snippet joins the address, website and phone with newlines, in that order.
		assertEquals("Tower Bridge Rd, London SE1 2UP, UK\nhttps://www.towerbridge.org.uk/\n+44 20 7403 3761",
				marker.getSnippet());
		// onClickInfo is called directly with a null view, and the dialog it shows is taken from
		// ShadowAlertDialog.
		details.onClickInfo(null);
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(info);
		// The sender field shows the partner's first name from the couple's test account data.
		assertEquals("Bob", ((TextView) info.findViewById(R.id.sender)).getText().toString());
		assertEquals("+44 20 7403 3761", ((TextView) info.findViewById(R.id.phone)).getText().toString());
	}
}
