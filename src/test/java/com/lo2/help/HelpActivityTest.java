/*
 * Checks the help tutorial: its action-bar header with the partner sign and four tabs, a tutorial
 * button that moves the ViewPager forward one page per press, and the last press that opens home.
 */
package com.lo2.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void pagesThroughTheTutorialUnderTheHeaderAndThenOpensHome() {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The shell: header with the partner sign, and the four tabs.
		assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.twyxtSignSwitcher));
		assertEquals(4, activity.getActionBar().getTabCount());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TextView button = (TextView) activity.findViewById(R.id.helpTutorialButton);
		// Five presses from page 0 reach page 5, where the button's label turns to the "done"
		// string.
		for (int i = 0; i < 5; i++) {
			button.performClick();
		}
		assertEquals(5, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.done), button.getText().toString());

		// The sixth press starts HomeActivity and puts the pager back on page 0 instead of moving
		// on.
		button.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, pager.getCurrentItem());
	}
}
