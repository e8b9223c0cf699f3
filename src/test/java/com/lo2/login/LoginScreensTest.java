package com.lo2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.lo2.messenger.R;
import com.lo2.signup.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in screens inflate their layouts and answer their first taps.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	@Test
	public void landingShowsItsButtonsAndLoginOpensTheForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.landingLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loginLayout).getVisibility());
		assertTrue(activity.findViewById(R.id.googleSignInBtn) instanceof SignInButton);

		activity.onClickLogin(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.landingLayout).getVisibility());
	}

	@Test
	public void forceUpdateOpensTheStoreLink() {
		ForceUpdateActivity activity = Robolectric.buildActivity(ForceUpdateActivity.class).setup().get();

		activity.onClickDownload(null);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(activity.getString(R.string.play_store_link), started.getDataString());
	}

	@Test
	public void signUpAsksToConfirmTheAddress() {
		SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.signUp_firstName)).setText("Ann");
		((EditText) activity.findViewById(R.id.signUp_email)).setText("ann@example.com");
		((EditText) activity.findViewById(R.id.signUp_password)).setText("secret");
		((EditText) activity.findViewById(R.id.signUp_confirmPassword)).setText("secret");

		activity.onClickSubmit(null);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("ann@example.com", ((TextView) dialog.findViewById(R.id.email)).getText().toString());
	}
}
