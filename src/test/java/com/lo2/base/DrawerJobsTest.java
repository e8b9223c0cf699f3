/*
 * Robolectric tests of the home screen's navigation drawer rows. Each test makes a couple on the
 * local backend and starts the app signed in through TestCouple. Every row tap goes through
 * openDrawer, which calls the activity's menu-button handler, and click, which performs an item
 * click on the drawer ListView. Both end in settle, which steps the main looper and draws frames
 * so the drawer's slide finishes. Screens and share choosers the rows start are only recorded by
 * Robolectric, and are read back in order from the shadow activity's queue of started intents.
 */
package com.lo2.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.lo2.TestCouple;
import com.lo2.help.HelpActivity;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.KeepsakeActivity;
import com.lo2.messenger.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The navigation drawer's rows (profile, settings and invite have their own job tests).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

	@Test
	public void drawerRowsSwitchTabsOpenScreensAndWriteMails() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ListView drawer = openDrawer(home);
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
		assertEquals("the tabs hide while the drawer is open",
				ActionBar.NAVIGATION_MODE_STANDARD, home.getActionBar().getNavigationMode());
		// Item view type 2 at row 2 is the layout expected once partnered; the unpartnered test
		// expects type 1 there, the invite row.
		assertEquals("no invite once partnered", 2, drawer.getAdapter().getItemViewType(2));

		// Row 4 brings back the tabbed action bar with the calendar fragment shown; row 3 shows
		// the messenger fragment.
		click(drawer, 4);
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, home.getActionBar().getNavigationMode());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("calendar").isVisible());
		click(openDrawer(home), 3);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("messenger").isVisible());
		// Row 11 starts a chooser around the recommend mail, whose subject carries the partner's
		// first name.
		click(openDrawer(home), 11);
		Intent recommend = chooser(home);
		assertEquals(home.getString(R.string.email_recommend_subj, "Bob"), recommend.getStringExtra(Intent.EXTRA_SUBJECT));
		click(openDrawer(home), 12);
		assertEquals("listen@feedback.example", chooser(home).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(openDrawer(home), 13);
		assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Row 14 only shows the sign-out confirmation; the dialog is read but not answered, so the
		// app stays signed in for the rows after it.
		click(openDrawer(home), 14);
		assertEquals(home.getString(R.string.sign_out_confirm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(openDrawer(home), 7);
		Intent keepsakeIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(KeepsakeActivity.class.getName(), keepsakeIntent.getComponent().getClassName());
		// The recorded intent is turned into a running keepsake activity by hand, so its own
		// drawer can be tested.
		Activity keepsake = Robolectric.buildActivity(KeepsakeActivity.class, keepsakeIntent).setup().get();
		// From the keepsake screen, row 5 starts the home screen again and stores the lists
		// fragment as the one to show.
		click(openDrawer(keepsake), 5);
		assertEquals(HomeActivity.class.getName(), shadowOf(keepsake).getNextStartedActivity().getComponent().getClassName());
		assertEquals("fragment_lists", TwyxtPrefs.getFragmentNumberFromCalendar(keepsake));
	}

	@Test
	public void recommendWithoutAPartnerShowsTheFeatureUnavailableDialog() throws Exception {
		TestCouple couple = TestCouple.create(false);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ListView drawer = openDrawer(home);
		assertEquals("the invite row shows", 1, drawer.getAdapter().getItemViewType(2));

		click(drawer, 11);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.featureUnavailableBody), shadowOf(dialog).getMessage().toString());
		// Called after the dialog check; it drains the started-intent queue and finds no chooser.
		assertFalse(hasChooser(home));
	}

	/**
	 * Opens the activity's drawer with its menu button and lets the slide run (DrawerLayout moves
	 * while it is drawn, so frames are drawn here).
	 */
	public static ListView openDrawer(Activity activity) throws Exception {
		((BaseActivity) activity).onClickMenuButton(null);
		// Draws frames as the drawer slides, so the list is returned with the drawer fully open.
		settle(activity);
		return (ListView) activity.findViewById(R.id.left_drawer);
	}

	/** Taps a row of the open drawer; the drawer then slides closed. */
	private static void click(ListView drawer, int row) throws Exception {
		// The list itself stands in for the row view, and position and id are both the row index.
		drawer.performItemClick(drawer, row, row);
		// The list was inflated with the activity as its context, which is what makes the cast
		// hold.
		settle((Activity) drawer.getContext());
	}

	private static void settle(Activity activity) throws Exception {
		// An off-screen canvas for the decor view to draw into.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// 60 steps of 16 ms move the clock on 960 ms in all, with a frame drawn after each step so
		// the drawer keeps sliding between frames.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.getWindow().getDecorView().draw(canvas);
		}
		// Runs replies that background threads posted while the frames were drawn.
		TestCouple.idle();
	}

	private static Intent chooser(Activity activity) {
		// Each call removes the intent it returns, so starts ahead of the chooser are dropped and
		// a later call sees only newer starts.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
				// The chooser wraps the actual mail intent in EXTRA_INTENT.
				return next.getParcelableExtra(Intent.EXTRA_INTENT);
			}
		}
		// Reached when the queue runs dry without a chooser.
		throw new AssertionError("no chooser started");
	}

	private static boolean hasChooser(Activity activity) {
		// Drains the queue the same way as chooser, but reports instead of failing.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
				return true;
			}
		}
		return false;
	}
}
