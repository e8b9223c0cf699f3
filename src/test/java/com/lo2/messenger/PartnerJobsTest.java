/*
 * Exercises partner linking on an unpartnered account and the partner's untwyxt on a partnered
 * one, with the partner acting through direct backend posts and through publishing on the couple's
 * channels. Screens are reached through two static helpers: drawerRow taps a navigation drawer row
 * and hands off to started, which drains the activities a screen started and builds the first one
 * of the wanted class. Each wait is a bounded loop of TestCouple.idle() calls followed by an
 * assertion, so a condition that never comes true fails the test instead of hanging it.
 */
package com.lo2.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.login.LoginActivity;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.settings.UntwyxtActivity;
import com.lo2.signup.SignUpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Partner linking: the invite screen from the drawer and after sign-up (the partner's side acts
 * through the backend), and the partner's untwyxt notice.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerJobsTest {

	@Test
	public void invitingFromTheDrawerSharesTheCodeAndLoadsTheAcceptedPartner() throws Exception {
		TestCouple couple = TestCouple.create(false);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		InvitePartnerActivity invite = (InvitePartnerActivity) drawerRow(home, 2, InvitePartnerActivity.class);
		// Reached from the drawer, the invite screen must not start the partner tutorial.
		assertNull("the partner tutorial follows sign-up only", started(invite, PartnerTutorialActivity.class, 1));

		// Asking for an invite fills the code text once the backend answers, and the loop waits
		// until it is not empty.
		invite.onClickInvite(null);
		TextView codeText = (TextView) invite.findViewById(R.id.invitationCodeText);
		for (int i = 0; i < 100 && codeText.getText().length() == 0; i++) {
			TestCouple.idle();
		}
		String code = codeText.getText().toString();
		assertEquals(View.VISIBLE, invite.findViewById(R.id.invitationCodeReceived).getVisibility());
		// The SMS intent's body and the email chooser's wrapped send intent must both carry the
		// code.
		invite.onClickSMS(null);
		assertTrue(shadowOf(invite).getNextStartedActivity().getStringExtra("sms_body").contains(code));
		invite.onClickEmail(null);
		Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(code));

		// The partner accepts the code through the backend; Done must then finish the screen,
		// store the partner's uuid and add the SYSTEM_TYPE_PARTNERED message addressed to the
		// partner.
		TestCouple.post("/user/acceptPartner", "email", couple.partner.email, "access_token", couple.partner.token,
				"code", code);
		invite.onClickDone(null);
		for (int i = 0; i < 100 && !invite.isFinishing(); i++) {
			TestCouple.idle();
		}

		assertTrue(invite.isFinishing());
		assertEquals(couple.partner.uuid(), TwyxtPrefs.getPartnerUuid(home));
		Message2 partnered = ChatDatabase.newInstance(home).getMessageById("SYSTEM_TYPE_PARTNERED");
		assertEquals(couple.partner.uuid(), partnered.getRecipientJid());
	}

	@Test
	public void thePartnersAcceptanceLoadsTheCoupleAndSendsWhatWasWrittenBefore() throws Exception {
		TestCouple couple = TestCouple.create(false);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		couple.awaitSubscribed();
		((EditText) home.findViewById(R.id.rowActivityReplyField)).setText("written alone");
		// A chat sent while unpartnered stays local; after partnering it must reach the partner's
		// messaging and archive channels.
		home.findViewById(R.id.rowActivitySendButton).performClick();
		TestCouple.idle();
		InvitePartnerActivity invite = (InvitePartnerActivity) drawerRow(home, 2, InvitePartnerActivity.class);
		invite.onClickInvite(null);
		TextView codeText = (TextView) invite.findViewById(R.id.invitationCodeText);
		for (int i = 0; i < 100 && codeText.getText().length() == 0; i++) {
			TestCouple.idle();
		}

		TestCouple.post("/user/acceptPartner", "email", couple.partner.email, "access_token", couple.partner.token,
				"code", codeText.getText().toString());
		invite.onClickDone(null);
		for (int i = 0; i < 100 && !invite.isFinishing(); i++) {
			TestCouple.idle();
		}
		// After the partnering notice is published on the partner's system channel, the app must
		// start the login screen, and signing in again with the password must return to home.
		couple.publishAsPartner(couple.partner.details.getJSONObject("data").getJSONObject("channels")
				.getString("systemChannel"), MessageCodec.buildPartneringMessage(couple.user.uuid(), couple.partner.uuid()));
		LoginActivity login = (LoginActivity) started(home, LoginActivity.class, 200);
		login.onClickLogin(null);
		((EditText) login.findViewById(R.id.passwordField)).setText(couple.user.password);
		login.onClickSubmit(null);
		assertNotNull(started(login, HomeActivity.class, 100));
		// Services are started again after the new sign-in.
		TestCouple.startServices();

		// the partner's app hears the user's partnering notice
		assertTrue(couple.history(couple.channel("systemChannel")).toString().contains("\"partner\":\"" + couple.partner.uuid()));
		// The partner's details are fetched again so their channel names are current, and the
		// app's messaging channel must match the one named there.
		couple.partner.details = TestCouple.post("/user/details", "email", couple.partner.email, "access_token", couple.partner.token);
		String messaging = couple.partner.details.getJSONObject("data").getJSONObject("channels").getString("messagingChannel");
		assertEquals(messaging, PubnubChannel.MESSAGING_CHANNEL.channelName);
		assertEquals(couple.partner.uuid(), ((LifeOfTwo) home.getApplication()).getProfile().getPartnerUuid());
		// Each chat in the recent thread is looked up by uuid on both of the partner's channels,
		// and exactly one chat, the one written alone, is expected.
		int chats = 0;
		for (Message2 written : ChatDatabase.newInstance(home).getRecentThread(0)) {
			if (written instanceof ChatMessage) {
				chats++;
				assertTrue(couple.history(messaging).toString().contains(written.getUuid()));
				assertTrue(couple.history(couple.partner.details.getJSONObject("data").getJSONObject("channels")
						.getString("archiveInsertChannel")).toString().contains(written.getUuid()));
			}
		}
		assertEquals(1, chats);
	}

	@Test
	public void enteringThePartnersCodeAfterSignUpPartnersTheCouple() throws Exception {
		TestCouple couple = TestCouple.create(false);
		// The partner asks for a code first, so the user has one to enter after sign-up.
		String code = TestCouple.post("/user/invitePartner", "email", couple.partner.email, "access_token",
				couple.partner.token).getString("pinCode");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onClickCreateAccount(null);
		// Hands back the sign-up screen's OK result with the account's email and password, after
		// which login must go on to home.
		shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), Activity.RESULT_OK, new Intent()
				.putExtra("userLO2Email", couple.user.email).putExtra("userLO2Password", couple.user.password));
		HomeActivity home = (HomeActivity) started(login, HomeActivity.class, 100);
		InvitePartnerActivity invite = (InvitePartnerActivity) started(home, InvitePartnerActivity.class, 10);
		View screen = invite.findViewById(R.id.invite_or_accept_layout);
		// The invite layout stays invisible until the partner tutorial returns RESULT_OK.
		assertEquals(View.INVISIBLE, screen.getVisibility());
		shadowOf(invite).receiveResult(new Intent(invite, PartnerTutorialActivity.class), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, screen.getVisibility());

		invite.onClickInvited(null);
		((EditText) invite.findViewById(R.id.invitationCodeField)).setText(code);
		invite.findViewById(R.id.submitButton).performClick();
		TextView partnerName = (TextView) invite.findViewById(R.id.confirmAcceptText);
		// Submitting the code loads the partner's name into the confirm text, and confirming must
		// lead to the sign-up complete view with both names.
		for (int i = 0; i < 100 && partnerName.getText().length() == 0; i++) {
			TestCouple.idle();
		}
		assertEquals("Bob", partnerName.getText().toString());
		invite.onClickConfirmAccept(null);
		for (int i = 0; i < 100 && invite.findViewById(R.id.signupComplete).getVisibility() != View.VISIBLE; i++) {
			TestCouple.idle();
		}

		assertEquals("Ann & Bob", ((TextView) invite.findViewById(R.id.coupleNames)).getText().toString());
		// The backend's user settings must now hold the partner's uuid.
		JSONObject user = TestCouple.post("/user/details", "email", couple.user.email, "access_token", couple.user.token)
				.getJSONObject("data").getJSONObject("settings").getJSONObject("user");
		assertEquals(couple.partner.uuid(), user.getString("partner_uuid"));
		invite.onClickDone(null);
		for (int i = 0; i < 100 && !invite.isFinishing(); i++) {
			TestCouple.idle();
		}
		assertEquals(couple.partner.uuid(), TwyxtPrefs.getPartnerUuid(home));
	}

	@Test
	public void aWrongInvitationCodeShowsTheError() throws Exception {
		TestCouple couple = TestCouple.create(false);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		InvitePartnerActivity invite = (InvitePartnerActivity) drawerRow(home, 2, InvitePartnerActivity.class);

		// A code the backend rejects must show the invalid-code dialog and leave the code entry
		// visible.
		invite.onClickInvited(null);
		((EditText) invite.findViewById(R.id.invitationCodeField)).setText("000000");
		invite.findViewById(R.id.submitButton).performClick();
		AlertDialog alert = null;
		// alert is assigned in the loop condition, so it holds the dialog once one exists, or null
		// after 100 tries.
		for (int i = 0; i < 100 && (alert = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
			TestCouple.idle();
		}

		assertEquals(invite.getString(R.string.invalid_code_title), shadowOf(alert).getTitle().toString());
		assertEquals(View.VISIBLE, invite.findViewById(R.id.invited).getVisibility());
	}

	@Test
	public void thePartnersUntwyxtShowsTheNoticeAndLeavesTheAppUnpartnered() throws Exception {
		TestCouple couple = TestCouple.create(true);
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ChatDatabase db = ChatDatabase.newInstance(home);
		// A delivered partner message is stored first, so the later wipe can be seen.
		db.addMessage(MessageCodec.parseChatMessage(home, MessageCodec.buildTextChatMessage("hi", couple.partner.uuid()),
				MessageStatus.DELIVERED));

		TestCouple.post("/user/untwyxt", "email", couple.partner.email, "access_token", couple.partner.token);
		JSONObject untwyxt = new JSONObject(MessageCodec.buildUntwyxtMessage(home));
		// The app's own untwyxt payload is rewritten so the sender and the untwyxter are the
		// partner and the untwyxtee is the user.
		untwyxt.put("sender", couple.partner.uuid()).getJSONObject("lo2")
				.put("untwyxterUUID", couple.partner.uuid()).put("untwyxteeUUID", couple.user.uuid());
		couple.publishAsPartner(couple.channel("systemChannel"), untwyxt.toString());
		UntwyxtActivity notice = (UntwyxtActivity) started(home, UntwyxtActivity.class, 200);
		assertEquals(View.VISIBLE, notice.findViewById(R.id.okay_button).getVisibility());
		notice.findViewById(R.id.okay_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
		// The notice's OK result is handed to home through its shadow; home must then wipe the
		// messages, start the invite screen and clear the partner uuid in both the prefs and the
		// profile.
		shadowOf(home).receiveResult(notice.getIntent(), Activity.RESULT_OK, null);

		assertNull("the local messages are wiped", db.getRecentThread(0));
		InvitePartnerActivity invite = (InvitePartnerActivity) started(home, InvitePartnerActivity.class, 100);
		assertEquals(View.VISIBLE, invite.findViewById(R.id.inviteOrAccept).getVisibility());
		assertEquals("", TwyxtPrefs.getPartnerUuid(home));
		assertEquals("", ((LifeOfTwo) home.getApplication()).getProfile().getPartnerUuid());
	}

	/** Taps a row of the activity's navigation drawer and builds the screen it opens. */
	static Activity drawerRow(Activity from, int position, Class<? extends Activity> type) throws Exception {
		// Passes the row index as both position and id, and allows 20 tries for the screen to
		// start.
		ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, position, position);
		return started(from, type, 20);
	}

	/** Builds the next activity of that type that the given one started, or null. */
	static Activity started(Activity from, Class<? extends Activity> type, int tries) throws Exception {
		for (int i = 0; i < tries; i++) {
			// Pops every pending started intent and skips those for other classes, so a match is
			// found even behind unrelated starts; only intents with an explicit component can
			// match.
			for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					// The match is built and set up with its own intent, so it runs its creation
					// steps as a real start would.
					return Robolectric.buildActivity(type, next).setup().get();
				}
			}
			// One idle between passes lets asynchronous work start the screen; after tries passes
			// the result is null.
			TestCouple.idle();
		}
		return null;
	}
}
