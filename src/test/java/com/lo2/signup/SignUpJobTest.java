/*
 * Walks sign-up by e-mail from the login screen. The create-account button starts the sign-up
 * screen; the form is filled and submitted and the confirm dialog accepted. The sign-up result is
 * handed back to login, which is expected to start home, and home in turn starts the invite
 * screen. A second test submits faulty forms and expects a distinct toast for each, then submits
 * an address that is already registered, which is refused and leaves the screen open. submit fills
 * the form, submits it and returns the dialog shown last.
 */
package com.lo2.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.Session;
import com.lo2.TestCouple;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.InvitePartnerActivity;
import com.lo2.messenger.R;

import localserver.LocalServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up by e-mail from the landing screen, through the confirm-address dialog, to the signed-in
 * home screen that sends the new user to the invite screen; and the form's checked mistakes.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

	/**
	 * Application context, used to read string resources and the saved sign-in preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshStart() {
		LocalServers.start();
		// Clears any Facebook session an earlier test left active.
		Session.setActiveSession(null);
	}

	@Test
	public void signUpByEmailCreatesTheAccountAndOpensTheInvite() throws Exception {
		// nanoTime makes the address different on each run, so the backend does not refuse it as
		// taken.
		String email = "cleo" + System.nanoTime() + "@example.com";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The view argument is unused by the test; only the intent the login screen starts is
		// needed, and it is taken to build the sign-up screen.
		login.onClickCreateAccount(null);
		Intent request = shadowOf(login).getNextStartedActivity();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, request).setup().get();
		((RadioButton) signUp.findViewById(R.id.signUp_user_female)).setChecked(true);

		AlertDialog confirm = submit(signUp, "Cleo", email, "secret", "secret");
		// The confirm dialog repeats the typed address so it can be checked before the account is
		// made.
		assertEquals(email, ((TextView) confirm.findViewById(R.id.email)).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Account creation runs over the network; idling up to 100 rounds lets it finish and close
		// the sign-up screen.
		for (int i = 0; i < 100 && !signUp.isFinishing(); i++) {
			TestCouple.idle();
		}
		// Robolectric does not route results between activities, so the sign-up result is
		// delivered to login by hand with the original request intent.
		shadowOf(login).receiveResult(request, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());

		Intent next = TestCouple.waitForStart(login, 100);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// After sign-up, the address and first name are expected to be saved in preferences.
		assertEquals(email, TwyxtPrefs.getUserEmail(app));
		assertEquals("Cleo", TwyxtPrefs.getUserFirstName(app));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertEquals(InvitePartnerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpMistakesShowTheirMessages() throws Exception {
		TestCouple couple = TestCouple.create(false);
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();

		// Each submission has one mistake: an empty address, an address without "@", a
		// two-character password, and a confirmation differing only in the case of one letter.
		submit(signUp, "Cleo", "", "secret", "secret");
		assertEquals(app.getString(R.string.signup_enter_email), ShadowToast.getTextOfLatestToast());
		submit(signUp, "Cleo", "cleo.example.com", "secret", "secret");
		assertEquals(app.getString(R.string.signup_enter_valid_email), ShadowToast.getTextOfLatestToast());
		submit(signUp, "Cleo", "cleo@example.com", "ab", "ab");
		assertEquals(app.getString(R.string.signup_password_too_short), ShadowToast.getTextOfLatestToast());
		submit(signUp, "Cleo", "cleo@example.com", "secret", "secreT");
		assertEquals(app.getString(R.string.signup_password_mismatch), ShadowToast.getTextOfLatestToast());

		// The existing couple's user address is already registered, so after confirming, the
		// backend's refusal is expected to appear as the taken-email toast.
		submit(signUp, "Ann", couple.user.email, "secret", "secret").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String taken = app.getString(R.string.error_taken_email);
		// The refusal arrives asynchronously; the loop idles until that toast is the latest one or
		// 100 rounds pass.
		for (int i = 0; i < 100 && !taken.equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestCouple.idle();
		}
		assertEquals(taken, ShadowToast.getTextOfLatestToast());
		assertTrue(!signUp.isFinishing());
	}

	/** Fills the form and submits it; the dialog shown last (the confirm dialog once the form is valid). */
	private static AlertDialog submit(SignUpActivity signUp, String name, String email, String password, String confirm) {
		((EditText) signUp.findViewById(R.id.signUp_firstName)).setText(name);
		((EditText) signUp.findViewById(R.id.signUp_email)).setText(email);
		((EditText) signUp.findViewById(R.id.signUp_password)).setText(password);
		((EditText) signUp.findViewById(R.id.signUp_confirmPassword)).setText(confirm);
		signUp.onClickSubmit(null);
		// On invalid submissions no confirm dialog is expected, and the returned dialog is
		// ignored.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
