package com.lo2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lo2.TestCouple;
import com.lo2.messenger.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A returning user's start: the launcher signs in with the stored credentials and goes on to the
 * home screen with its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void loggedInStartReachesHome() throws Exception {
		TestCouple couple = TestCouple.create(true);

		Activity next = couple.startSignedIn();

		assertTrue(next.getClass().getName(), next instanceof HomeActivity);
		assertEquals(4, next.getActionBar().getTabCount());
	}
}
