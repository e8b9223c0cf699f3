/*
 * Drives the passcode lock end to end under Robolectric against the backend. A couple is created
 * with the passcode switched on server-side. The help screen is then paused and resumed after a
 * real sleep, so that it starts the lock for a result, and that intent is built into the
 * PasscodeActivity the tests type into. The first test covers a refused PIN, the prompt's reset
 * and the unlock; the second replaces the PIN through the account password and follows the new PIN
 * into the app's profile and the backend. The helpers must run in order: signedInWithPasscode,
 * then helpAfterTheIdleTime, then reading the started intent.
 */
package com.lo2.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.help.HelpActivity;
import com.lo2.settings.UserSettingsJobTest;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The passcode lock: after the idle time a screen asks for the PIN; a wrong one is refused, the
 * right one unlocks, and a forgotten one can be replaced with the account password.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

	@Test
	public void comingBackAfterTheIdleTimeAsksForThePin() throws Exception {
		ActivityController<HelpActivity> help = helpAfterTheIdleTime(signedInWithPasscode("1234"));
		// The lock is the help screen's next activity started for a result; its intent is built
		// into a real PasscodeActivity so that the result code can be read off its shadow.
		ShadowActivity.IntentForResult lock = shadowOf(help.get()).getNextStartedActivityForResult();
		assertEquals(703, lock.requestCode);
		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, lock.intent).setup().get();

		// Any PIN other than the stored 1234 is refused, and the status line switches to the
		// incorrect-PIN text.
		UserSettingsJobTest.typePin(passcode, "4321");
		TextView status = (TextView) passcode.findViewById(R.id.passcode_text);
		assertEquals(passcode.getString(R.string.passcode_incorrect_pin), status.getText().toString());
		// Back does not leave the lock screen: it stays unfinished.
		passcode.onBackPressed();
		assertFalse(passcode.isFinishing());
		// Advancing the main looper by 1300 ms runs the delayed reset: the prompt returns to the
		// unlock text and the first asterisk is hidden, so the next entry starts from an empty
		// PIN.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals(passcode.getString(R.string.passcode_unlock_app), status.getText().toString());
		assertEquals(View.INVISIBLE, passcode.findViewById(R.id.passcode_asterisk1).getVisibility());

		// The right PIN finishes the screen with RESULT_OK and clears the static
		// BaseActivity.passcodeRequired flag.
		UserSettingsJobTest.typePin(passcode, "1234");
		assertTrue(passcode.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
		assertFalse(BaseActivity.passcodeRequired);
	}

	@Test
	public void forgotPinAtTheLockAcceptsOnlyTheAccountPasswordAndTheNewPinIsTheOneInForce() throws Exception {
		TestCouple couple = signedInWithPasscode("1234");
		ActivityController<HelpActivity> help = helpAfterTheIdleTime(couple);
		ShadowActivity.IntentForResult lock = shadowOf(help.get()).getNextStartedActivityForResult();
		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, lock.intent).setup().get();
		TextView status = (TextView) passcode.findViewById(R.id.passcode_text);

		// A wrong account password only raises a toast and leaves the unlock prompt in place.
		forgotPin(passcode, "wrong password");
		assertEquals(passcode.getString(R.string.passcode_wrong_password), ShadowToast.getTextOfLatestToast());
		assertEquals(passcode.getString(R.string.passcode_unlock_app), status.getText().toString());
		// The real account password moves the screen on to choosing a new PIN, and entering 5555
		// twice finishes it.
		forgotPin(passcode, couple.user.password);
		assertEquals(passcode.getString(R.string.passcode_enter_secret_pin), status.getText().toString());
		UserSettingsJobTest.typePin(passcode, "5555");
		UserSettingsJobTest.typePin(passcode, "5555");
		assertTrue(passcode.isFinishing());
		// Robolectric delivers no result between activities built separately, so it is handed to
		// the help screen here; the loop then idles up to 100 rounds until the app's profile holds
		// the new PIN.
		shadowOf(help.get()).receiveResult(lock.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
		LifeOfTwo app = (LifeOfTwo) help.get().getApplication();
		for (int i = 0; i < 100 && !"5555".equals(app.getProfile().getPassCode()); i++) {
			TestCouple.idle();
		}

		// A fresh lock screen opened with a plain intent shows that the new PIN is the one checked
		// locally.
		PasscodeActivity next = Robolectric.buildActivity(PasscodeActivity.class,
				new Intent(help.get(), PasscodeActivity.class)).setup().get();
		UserSettingsJobTest.typePin(next, "5555");
		assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
		// The details reply keeps the user's settings as a JSON string, so it is parsed a second
		// time to read passCode.
		JSONObject user = TestCouple.post("/user/details", "email", couple.user.email, "access_token", couple.user.token)
				.getJSONObject("data").getJSONObject("settings").getJSONObject("user");
		assertEquals("5555", new JSONObject(user.getString("settings")).getString("passCode"));
	}

	/**
	 * Opens the forgot-PIN dialog with null for the clicked view, types the password into the
	 * dialog's EditText and presses the positive button; idling the main looper lets the posted
	 * work finish before the caller asserts.
	 */
	private static void forgotPin(PasscodeActivity passcode, String password) {
		passcode.onClickForgotPin(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The help screen, opened from the drawer, left for the idle time and shown again. */
	private static ActivityController<HelpActivity> helpAfterTheIdleTime(TestCouple couple) throws Exception {
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Position 13 is the drawer row whose started intent is built as HelpActivity below; the
		// click only records that intent.
		drawer.performItemClick(drawer, 13, 13);
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// The 5.5 s sleep is wall-clock time, not looper time, and the lock intent is read only
		// after resume.
		help.pause();
		Thread.sleep(5500);
		help.resume();
		return help;
	}

	/** Two accounts whose user has the passcode switched on with that PIN on the backend. */
	private static TestCouple signedInWithPasscode(String pin) throws Exception {
		// The passcode is switched on through the backend's settings call, using the couple's own
		// token.
		TestCouple couple = TestCouple.create(true);
		TestCouple.post("/user/updateSettings", "email", couple.user.email, "access_token", couple.user.token,
				"isPassCodeOn", "true", "passCode", pin);
		return couple;
	}
}
