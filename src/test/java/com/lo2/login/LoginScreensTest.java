/*
 * Builds the sign-in screen under Robolectric and checks that it opens on the landing layout with
 * the Google sign-in button while the login form stays hidden. It then calls the login handler
 * directly and checks that the two layouts swap visibility.
 */
package com.lo2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.SignInButton;
import com.lo2.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in screens inflate their layouts and answer their first taps.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	@Test
	public void landingShowsItsButtonsAndLoginOpensTheForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Runs what the setup posted to the main looper, so any visibility set by those posted
		// steps is in place before the checks read it.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.landingLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loginLayout).getVisibility());
		assertTrue(activity.findViewById(R.id.googleSignInBtn) instanceof SignInButton);

		// The handler ignores its view argument here, so null stands for the tapped button.
		activity.onClickLogin(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.landingLayout).getVisibility());
	}
}
