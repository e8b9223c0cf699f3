/*
 * Drives the chat tab of a signed-in app end to end and checks what it shows, stores and
 * publishes. createCouple runs before each test and stores the couple's shared key in the app's
 * preferences. Each test then calls start(), which brings up the home screen and settles the
 * startup. The partner's side is simulated by publishing MessageCodec payloads as the partner,
 * with fromPartner doing this on the messaging channel. Most checks poll with TestCouple.idle up
 * to a bounded count and then assert. They read the result back through rows(), texts() and
 * last(), or from the channel histories and the recorded backend pushes.
 */
package com.lo2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.ChatMessage;
import com.lo2.e.message.KissKind;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.PresenceEvent;
import com.lo2.helpers.PresenceStatus;
import com.lo2.location.PlaceInfo;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.MessengerAdapter;
import com.lo2.messenger.R;
import com.lo2.messenger.emoticons.StickerInfo;
import com.lo2.mood.Mood;
import com.lo2.photos.ConfirmPhotoUploadActivity;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubService;
import com.lo2.urgentmessage.BombActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import localserver.BackendServer;
import localserver.PubnubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat tab's jobs, from the app's start signed in with a partnered account; the partner's
 * device is played through the PubNub replacement with payloads of the app's MessageCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest {

	/**
	 * A fresh couple is made before each test;
	 * messagesWrittenBeforePartneringAreSentOnceThePartnerLinks swaps it for an unpartnered one
	 * before calling start.
	 */
	private TestCouple couple;
	/**
	 * Set only by start(), so every helper that touches the screen needs start() to have run
	 * first.
	 */
	private HomeActivity home;
	/**
	 * The chat tab of home; rows(), send() and row() all go through it.
	 */
	private MessengerFragment chat;
	private LifeOfTwo app;

	@Before
	public void createCouple() throws Exception {
		TestCouple.playAnySound();
		app = (LifeOfTwo) RuntimeEnvironment.getApplication();
		// payloads built here are the partner's device's, whose clock agrees with PubNub's
		PubnubService.serverTimeOffset = 0;
		// true asks for a partnered couple; the settings read next come from the partner's
		// details, so this must come first.
		couple = TestCouple.create(true);
		// the couple's key, as both devices hold it
		String key = new JSONObject(couple.partner.details.getJSONObject("data").getJSONObject("settings")
				.getJSONObject("shared").getString("twyxt_key")).getString("key");
		// Written before any test builds an encrypted payload.
		// messagesWrittenBeforePartneringAreSentOnceThePartnerLinks removes the value again for
		// its unpartnered couple.
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putString("encKey", key).commit();
	}

	private void start() throws Exception {
		start(null);
	}

	/**
	 * The steps run in order: sign in and launch, wait for the PubNub subscription, wait for the
	 * foreground flag, and run the delayed startup steps. The remaining started activities are
	 * then cleared, so a test's later getNextStartedActivity sees only what the test itself
	 * started.
	 */
	private void start(Intent launch) throws Exception {
		home = (HomeActivity) couple.startSignedIn(launch);
		chat = home.getMessengerFragment();
		couple.awaitSubscribed();
		// the service's monitor finds the app in front within a second, as on a device
		for (int i = 0; i < 50 && !ConnectionManagerService.inForeground; i++) {
			// At most 50 sleeps of 100 ms, five seconds in all; the loop ends without an assertion
			// if the flag never turns.
			Thread.sleep(100);
		}
		// the start's delayed steps (the header sign's kiss listener after 500 ms)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestCouple.idle();
		// Each getNextStartedActivity call takes one queued start off the list, so the empty body
		// drains them all.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the start's permission requests
		}
	}

	private String partnerText(String text) throws Exception {
		// Sleeps first for the same reason as partner(): every payload built here gets a later
		// send time than the one before it.
		Thread.sleep(2);
		// The text is encrypted with the app's key, as the partner's device would send it, and the
		// payload carries the partner's uuid.
		return MessageCodec.buildTextChatMessage(AddressResolver.encryptValue(app, text), couple.partner.uuid());
	}

	/** The partner's uuid, a moment later than the last payload built (send times must differ). */
	private String partner() throws Exception {
		Thread.sleep(2);
		return couple.partner.uuid();
	}

	private void fromPartner(String json) throws Exception {
		couple.publishAsPartner(couple.channel("messagingChannel"), json);
	}

	private MessengerAdapter rows() {
		return chat.getMessageAdapter();
	}

	/** The texts of the chat rows, oldest first. */
	private String texts() {
		StringBuilder texts = new StringBuilder();
		// Rows that are not ChatMessage, such as moods or system rows, are skipped. Each text is
		// followed by '|', so rows "a" and "b" give "a|b|" and no chat rows give "".
		for (int i = 0; i < rows().getCount(); i++) {
			if (rows().getMessage(i) instanceof ChatMessage) {
				texts.append(((ChatMessage) rows().getMessage(i)).getText()).append('|');
			}
		}
		return texts.toString();
	}

	private Message2 last() {
		// Needs at least one row; awaitStatus checks the count before it calls this.
		return rows().getMessage(rows().getCount() - 1);
	}

	private View row(int position) {
		// A null convertView makes the adapter build and bind the view anew on each call.
		// receiptsMarkOwnMessagesAndDrawingAPartnersMessageSendsARead relies on this to have the
		// partner's row drawn.
		return rows().getView(position, null, chat.conversationList);
	}

	private void awaitRows(int count) throws Exception {
		// Up to 150 idle rounds. The check uses >=, so extra rows also pass, and the failure
		// message gives the count reached.
		for (int i = 0; i < 150 && rows().getCount() < count; i++) {
			TestCouple.idle();
		}
		assertTrue("rows: " + rows().getCount(), rows().getCount() >= count);
	}

	private void awaitStatus(MessageStatus status) throws Exception {
		// The count check comes before last(), so an empty list keeps polling instead of asking
		// for row -1.
		for (int i = 0; i < 150 && (rows().getCount() == 0 || last().getStatus() != status); i++) {
			TestCouple.idle();
		}
		assertEquals(status, last().getStatus());
	}

	private void send(String text) throws Exception {
		// Only types and taps, then idles once; callers that need the outcome wait with
		// awaitStatus.
		chat.replyField.setText(text);
		chat.sendButton.performClick();
		TestCouple.idle();
	}

	private static boolean shown(View row, int id) {
		// Only VISIBLE counts; both INVISIBLE and GONE give false.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void conversationDrawsEachStoredTypeWithItsOwnRow() throws Exception {
		start();
		// Takes the first sticker of that group from the app's message cache.
		StickerInfo sticker = app.getMessageCache().get("com.lifeoftwo.twyxt.stickers.love")[0];
		PlaceInfo place = new PlaceInfo();
		place.setName("Cafe");
		place.setLatitude(47.5);
		place.setLongitude(8.5);
		// Nine payloads, one of each stored type, built in the order the drawn string below
		// expects. Each builder call goes through partner() or partnerText, so send times rise one
		// after another.
		String[] payloads = {
				partnerText("plain text"),
				MessageCodec.buildChatMessage(AddressResolver.encryptValue(app, ""), "u/photos/1.jpg", "u/thumbs/thumb_1.jpg",
						"u/thumbs_small/1.jpg", "1", partner()),
				MessageCodec.buildBombMessage(AddressResolver.encryptValue(app, "urgent"), null, new ArrayList<String>(),
						false, false, partner()),
				MessageCodec.buildMoodMessage(app.getString(Mood.HUNGRY.idRes), partner()),
				MessageCodec.buildStickerMessage(sticker, partner(), app.getResources()),
				MessageCodec.buildIceMessage(45, partner()),
				MessageCodec.buildKissMessage("", KissKind.KISS, partner()),
				MessageCodec.buildSpankMessage(partner()),
				MessageCodec.buildLocationMessage(app, place, partner())};
		for (String payload : payloads) {
			fromPartner(payload);
		}
		// The partnering notice goes out on the system channel and adds a tenth row, hence
		// awaitRows(payloads.length + 1).
		couple.publishAsPartner(couple.channel("systemChannel"), MessageCodec.buildPartneringMessage(couple.user.uuid(), partner()));
		awaitRows(payloads.length + 1);

		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < rows().getCount(); i++) {
			View row = row(i);
			Message2 message = rows().getMessage(i);
			// In this test, a ChatMessage with a sender id is the photo row and one without is the
			// plain text. Only the photo row is expected to show the favourite toggle.
			boolean photo = message instanceof ChatMessage && ((ChatMessage) message).getSenderId() != null;
			drawn.append(photo ? "PHOTO" : message.getType()).append(' ');
			switch (message.getType()) {
			case CHAT:
			case BOMB:
				// For the plain text, photo is false, so favoriteToggle must be hidden; for the
				// photo row it must show.
				assertTrue(shown(row, R.id.messageText) && photo == shown(row, R.id.favoriteToggle));
				break;
			case MOOD:
				assertTrue(shown(row, R.id.moodPic) && shown(row, R.id.moodCloudBg));
				break;
			case STICKER:
				assertTrue(shown(row, R.id.moodPic) && !shown(row, R.id.moodCloudBg));
				break;
			case ICE:
			case SPANK:
				assertTrue(shown(row, R.id.freezeBg) && !shown(row, R.id.moodPic));
				break;
			case KISS:
				assertTrue(shown(row, R.id.moodCloudBg) && shown(row, R.id.messageAvatar) && shown(row, R.id.messageAvatarPartner));
				break;
			case LOCATION:
				assertTrue(shown(row, R.id.location_sender_name) && shown(row, R.id.messageImage));
				break;
			// Only the partnering notice's SYSTEM row falls through to here.
			default:
				assertTrue(shown(row, R.id.systemMsgPart) && !shown(row, R.id.messagePart));
			}
		}
		// Each type is followed by a space, so the expected string ends with one.
		assertEquals("CHAT PHOTO BOMB MOOD STICKER ICE KISS SPANK LOCATION SYSTEM ", drawn.toString());
	}

	@Test
	public void historyLoadsTheArchiveOnOpeningAndPagesBackOnPull() throws Exception {
		String[] written = new String[35];
		for (int i = 0; i < 35; i++) {
			written[i] = partnerText("old " + i);
		}
		// the first one written is published last
		for (int i = 1; i <= 35; i++) {
			// i % 35 walks the indices 1 to 34 and then 0, so "old 0" is the last of the 35
			// published.
			couple.publishAsPartner(couple.channel("archiveInsertChannel"), written[i % 35]);
		}
		start();
		for (int i = 0; i < 100 && !texts().contains("old 34|"); i++) {
			TestCouple.idle();
		}
		// The first page is the thirty rows from "old 5" to "old 34"; five older ones remain for
		// the pull.
		assertTrue(texts(), texts().startsWith("old 5|") && texts().endsWith("old 34|"));
		// The pull below is made only after historyRequested has cleared, or after 100 idle
		// rounds.
		for (int i = 0; i < 100 && chat.historyRequested; i++) {
			TestCouple.idle();
		}

		// Calls the refresh listener directly, in place of a pull gesture on the list.
		new RefreshListener(chat).onRefresh();
		for (int i = 0; i < 100 && !texts().contains("old 0|"); i++) {
			TestCouple.idle();
		}
		// "old 0" was published last yet is expected first, so rows are ordered by their payloads'
		// send times rather than by the order of publishing.
		assertTrue(texts(), texts().startsWith("old 0|old 1|old 2|old 3|old 4|old 5|"));
	}

	@Test
	public void sentTextIsStoredEncryptedPublishedPushedAndShownSent() throws Exception {
		start();
		send("hello bob");

		awaitStatus(MessageStatus.SENT);
		assertEquals("hello bob|", texts());
		assertEquals(app.getString(R.string.message_sent),
				((TextView) row(rows().getCount() - 1).findViewById(R.id.messageStatusText2)).getText().toString());
		// Nothing else is sent on the messaging channel in this test, so entry 0 is this message.
		// The archive channel must hold an identical copy of it.
		JSONObject published = couple.history(couple.channel("messagingChannel")).getJSONObject(0);
		assertEquals(published.toString(), couple.history(couple.channel("archiveInsertChannel")).getJSONObject(0).toString());
		// The published message field differs from the typed text but decrypts back to it, so only
		// the encrypted form goes out.
		assertNotEquals("hello bob", published.getJSONObject("lo2").getString("message"));
		assertEquals("hello bob", AddressResolver.decryptValue(app, published.getJSONObject("lo2").getString("message")));
		assertTrue(BackendServer.recorded("push").toString().contains("hello bob"));
		// After a successful send the reply field is left empty.
		assertEquals("", chat.replyField.getText().toString());
	}

	@Test
	public void anEmptyFieldOrNoConnectionSendsNothing() throws Exception {
		start();
		// Whitespace only counts as empty: the button turns disabled.
		chat.replyField.setText("   ");
		assertFalse(chat.sendButton.isEnabled());
		// The listener is called directly because the button is disabled. This shows that the
		// listener's own check stores no row.
		new SendMessageClickListener(chat).onClick(chat.sendButton);
		TestCouple.idle();
		assertEquals(0, rows().getCount());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the send is refused with a toast; no row is stored and nothing is
		// published.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		send("no network");
		assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows().getCount());
		assertEquals(0, couple.history(couple.channel("messagingChannel")).length());
	}

	@Test
	public void textSentWhilePubnubIsDownTurnsUnsentAndATapResendsIt() throws Exception {
		start();
		// Stopping the local PubNub server makes the publish fail; stop() returning true is
		// asserted before going on.
		assertTrue(PubnubServer.stop());
		try {
			send("lost for now");
			// Moves the main looper's clock 31 seconds ahead, so delayed steps due by then run
			// before the row is awaited as UNSENT.
			ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
			awaitStatus(MessageStatus.UNSENT);
			assertEquals(app.getString(R.string.message_failed),
					((TextView) row(rows().getCount() - 1).findViewById(R.id.messageStatusText)).getText().toString());
		} finally {
			// Restarts the server even when an assertion above fails, so the resend below has a
			// server to reach.
			PubnubServer.start();
		}
		// Tapping the unsent row's message area resends it.
		row(rows().getCount() - 1).findViewById(R.id.messagePart).performClick();
		awaitStatus(MessageStatus.SENT);
		// The channel history holds this row's uuid, so the same message went out again instead of
		// a new one.
		assertTrue(couple.history(couple.channel("messagingChannel")).toString().contains(last().getUuid()));
	}

	/** Taps attach and the photo source dialog's button; the screen that opens. */
	private Intent attachFrom(int button) throws Exception {
		chat.getView().findViewById(R.id.rowActivityAttachPhoto).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestCouple.idle();
		return shadowOf(home).getNextStartedActivity();
	}

	private static Uri jpeg(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 320×240 bitmap compressed to JPEG at quality 90. The stream is closed before
			// the Uri is returned.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void photoFromGalleryIsConfirmedAndOneFromTheCameraUploadedInThreeSizesAndSent() throws Exception {
		start();
		// Granted after start, so the attach flow finds both permissions already given.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
		Intent gallery = attachFrom(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery's answer carries a JPEG written to the cache directory as its data.
		shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(jpeg(new File(app.getCacheDir(), "g.jpg"))));
		Intent confirm = TestCouple.waitForStart(home, ConfirmPhotoUploadActivity.class, 50);
		// Accepting the confirm screen leaves the photo attached: getCameraUri is set and the send
		// button enabled.
		shadowOf(home).receiveResult(confirm, Activity.RESULT_OK, null);
		assertTrue(app.getCameraUri() != null && chat.sendButton.isEnabled());
		// Tapping attach again drops the attached photo before the camera is tried.
		chat.getView().findViewById(R.id.rowActivityAttachPhoto).performClick();
		assertNull(app.getCameraUri());

		Intent camera = attachFrom(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Nothing plays the camera here, so the JPEG is written at the EXTRA_OUTPUT path the app
		// asked the camera to fill. The result that follows carries no data.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(chat.sendButton.isEnabled());

		send("our view");
		awaitStatus(MessageStatus.SENT);
		// The published photo object holds three paths under the user's uuid: photos for the full
		// size, thumbs with a thumb_ prefix, and thumbs_small.
		JSONObject photo = couple.history(couple.channel("messagingChannel")).getJSONObject(0)
				.getJSONObject("lo2").getJSONObject("photo");
		String user = couple.user.uuid();
		assertTrue(photo.toString(), photo.getString("full").startsWith(user + "/photos/"));
		assertTrue(photo.getString("thumbnail").startsWith(user + "/thumbs/thumb_"));
		assertTrue(photo.getString("thumbnailSmall").startsWith(user + "/thumbs_small/"));
	}

	@Test
	public void sharedTextAndImageLandInTheReplyFieldAndAsTheAttachment() throws Exception {
		// A shared text passed as the launch intent lands in the reply field.
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		assertEquals("look at this", chat.replyField.getText().toString());

		Uri image = jpeg(new File(app.getCacheDir(), "shared.jpg"));
		// A shared image delivered as a new intent becomes the attachment and enables sending.
		couple.home.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
		assertEquals(image, app.getCameraUri());
		assertTrue(chat.sendButton.isEnabled());
	}

	@Test
	public void emoticonPanelInsertsTagsAtTheCursorAndBackspaceDeletesAWholeTag() throws Exception {
		start();
		chat.getView().findViewById(R.id.rowActivityAddEmoticon).performClick();
		TestCouple.idle();
		assertTrue(chat.isStickersVisible());
		chat.replyField.setText("hi ");
		chat.replyField.setSelection(3);
		GridView grid = null;
		// Among the pages, the one whose "object" argument is 0 supplies the grid; the ternary
		// keeps the grid already found when other pages come later.
		for (android.support.v4.app.Fragment page : chat.getChildFragmentManager().getFragments()) {
			grid = page.getArguments().getInt("object") == 0 ? (GridView) page.getView() : grid;
		}
		grid.performItemClick(null, 0, 0);
		String withTag = chat.replyField.getText().toString();
		// The pattern requires "hi ", one bracketed tag and a trailing space, so the tag went in
		// at the cursor at 3.
		assertTrue(withTag, withTag.matches("hi \\[[^\\]]+\\] "));

		// The cursor sits just after the closing bracket. With a tag written [t], "hi [t] " has
		// length 7, and the cursor at 6 makes the backspace remove all of [t], leaving "hi  ".
		chat.replyField.setSelection(withTag.length() - 1);
		chat.replyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("hi  ", chat.replyField.getText().toString());

		// a letter typed just after a tag, then a backspace at the end, deletes only the last space
		grid.performItemClick(null, 0, 0);
		// The tag alone: withTag without its 3-character "hi " prefix and its trailing space.
		String tag = withTag.substring(3, withTag.length() - 1);
		chat.replyField.setSelection(3 + tag.length());
		// The "o" goes in just after the tag. The closing bracket is then no longer directly
		// before the cursor at the end, so the backspace below removes a single space.
		chat.replyField.getText().insert(chat.replyField.getSelectionStart(), "o");
		chat.replyField.setSelection(chat.replyField.length());
		chat.replyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("hi " + tag + "o ", chat.replyField.getText().toString());
	}

	@Test
	public void partnerMessagesArriveWithTheSoundsTheSettingsAllowAndABombOpensTheUrgentScreen() throws Exception {
		start();
		fromPartner(partnerText("ping"));
		// the main thread runs on, as a device's does, while the message comes in
		for (long end = System.currentTimeMillis() + 10000; rows().getCount() == 0 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// receiveSound is private, so it is read by reflection to ask TestCouple whether it was
		// played.
		Field receive = MessengerFragment.class.getDeclaredField("receiveSound");
		receive.setAccessible(true);
		assertTrue(TestCouple.played(receive.get(chat)));

		// With in-app sounds switched off in the default preferences, the partner's spank must
		// arrive silently.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingsInAppSounds", false).commit();
		fromPartner(MessageCodec.buildSpankMessage(couple.partner.uuid()));
		awaitRows(2);
		assertFalse(TestCouple.played(chat.spankSound));

		fromPartner(MessageCodec.buildBombMessage(AddressResolver.encryptValue(app, "call me"), null,
				new ArrayList<String>(), false, false, couple.partner.uuid()));
		// A bomb from the partner starts the urgent screen, whose bombText extra holds the
		// decrypted text.
		Intent urgent = TestCouple.waitForStart(home, 100);
		assertEquals(BombActivity.class.getName(), urgent.getComponent().getClassName());
		assertEquals("call me", urgent.getStringExtra("bombText"));
	}

	@Test
	public void typingIsPublishedAndStopsAfterTwoIdleSecondsAndThePartnersTypingShowsTheDots() throws Exception {
		start();
		// A single typed letter is enough to publish a TYPING presence on the notification
		// channel.
		chat.replyField.setText("h");
		for (int i = 0; i < 60 && !couple.history(couple.channel("notificationChannel")).toString().contains("TYPING"); i++) {
			TestCouple.idle();
		}
		assertTrue(couple.history(couple.channel("notificationChannel")).toString().contains("TYPING"));
		// Two and a half seconds of wall time, past the two idle seconds after which IDLE is
		// expected.
		Thread.sleep(2500);
		for (int i = 0; i < 60 && !couple.history(couple.channel("notificationChannel")).toString().contains("IDLE"); i++) {
			TestCouple.idle();
		}
		assertTrue(couple.history(couple.channel("notificationChannel")).toString().contains("IDLE"));

		couple.publishAsPartner(couple.channel("notificationChannel"), MessageCodec.buildPresenceMessage(
				PresenceEvent.JOIN, PresenceStatus.TYPING, couple.partner.uuid(), "", 10));
		for (int i = 0; i < 100 && chat.typingNotification.getVisibility() != View.VISIBLE; i++) {
			TestCouple.idle();
		}
		assertEquals(View.VISIBLE, chat.typingNotification.getVisibility());
		// 2.1 seconds of main-looper time are enough for the dots to go INVISIBLE.
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, chat.typingNotification.getVisibility());
	}

	/** The text of the connection bar once it shows that text (the bar is off screen otherwise). */
	private String awaitBar(int text) throws Exception {
		// The bar is a private field, read by reflection. It counts as shown only while it has a
		// parent.
		Field field = MessengerFragment.class.getDeclaredField("noInternetBar");
		field.setAccessible(true);
		View bar = (View) field.get(chat);
		TextView label = (TextView) bar.findViewById(R.id.messenger_tvNoInternetText);
		// Each of up to 100 rounds idles and sleeps 30 ms. The loop waits until the bar is
		// attached and carries the wanted text.
		for (int i = 0; i < 100 && !(bar.getParent() != null && app.getString(text).equals(label.getText().toString())); i++) {
			TestCouple.idle();
			Thread.sleep(30);
		}
		// A detached bar gives "off screen", so a failing assertion says so instead of showing a
		// stale label.
		return bar.getParent() == null ? "off screen" : label.getText().toString();
	}

	@Test
	public void connectionBarSaysConnectedConnectingAndNoInternet() throws Exception {
		start();
		assertEquals(app.getString(R.string.connected), awaitBar(R.string.connected));

		// With the server down, the offline and online broadcasts below make the service try to
		// reconnect, and the bar says connecting.
		assertTrue(PubnubServer.stop());
		try {
			// the app going to the background and back, as ForegroundMonitorThread tells the service
			app.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_OFFLINE));
			app.sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_ONLINE));
			assertEquals(app.getString(R.string.connecting), awaitBar(R.string.connecting));
		} finally {
			PubnubServer.start();
		}
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network turns the bar to no internet, with the server already
		// running again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.no_internet_connection), awaitBar(R.string.no_internet_connection));
	}

	@Test
	public void receiptsMarkOwnMessagesAndDrawingAPartnersMessageSendsARead() throws Exception {
		start();
		send("did you get it");
		awaitStatus(MessageStatus.SENT);
		Message2 mine = last();
		couple.publishAsPartner(couple.channel("notificationChannel"),
				MessageCodec.buildReceiptMessage(MessageStatus.DELIVERED, partner(), mine));
		awaitStatus(MessageStatus.DELIVERED);
		couple.publishAsPartner(couple.channel("notificationChannel"),
				MessageCodec.buildReceiptMessage(MessageStatus.READ, partner(), mine));
		awaitStatus(MessageStatus.READ);
		assertEquals(app.getString(R.string.message_seen),
				((TextView) row(rows().getCount() - 1).findViewById(R.id.messageStatusText2)).getText().toString());

		fromPartner(partnerText("yes"));
		awaitRows(2);
		// Drawing the partner's new row is what sends the read receipt looked for below.
		row(rows().getCount() - 1);
		JSONObject receipt = null;
		for (int i = 0; i < 100 && receipt == null; i++) {
			TestCouple.idle();
			JSONArray notices = couple.history(couple.channel("notificationChannel"));
			for (int n = 0; n < notices.length(); n++) {
				// Only an entry sent by this user with type "receipt" counts; the partner's own
				// receipts published above are skipped.
				if (notices.getJSONObject(n).getString("sender").equals(couple.user.uuid())
						&& notices.getJSONObject(n).getString("type").equals("receipt")) {
					receipt = notices.getJSONObject(n);
				}
			}
		}
		assertEquals("READ", receipt.getJSONObject("lo2").getString("deliveryStatus"));
		// The receipt's lo2 sender names the partner, the sender of the message that was read. The
		// stored copy of that message is also marked READ.
		assertEquals(couple.partner.uuid(), receipt.getJSONObject("lo2").getString("sender"));
		assertEquals(MessageStatus.READ, chat.chatStore.getMessageById(last().getMessageId()).getStatus());
	}

	@Test
	public void messagesWrittenBeforePartneringAreSentOnceThePartnerLinks() throws Exception {
		couple = TestCouple.create(false);
		// Without the couple's key in preferences; the test then only decrypts once the partnering
		// has gone through.
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().remove("encKey").commit();
		start();
		send("waiting for you");
		// A send before partnering is kept as UNPARTNERED and nothing is published.
		assertEquals(MessageStatus.UNPARTNERED, last().getStatus());
		assertEquals(0, couple.history(couple.channel("messagingChannel")).length());

		// The backend partnering runs in three steps: the partner invites and gets a pin code, the
		// user accepts with it, and the partner's details are reloaded as they stand afterwards.
		String code = TestCouple.post("/user/invitePartner", "email", couple.partner.email, "access_token",
				couple.partner.token).getString("pinCode");
		TestCouple.post("/user/acceptPartner", "email", couple.user.email, "access_token", couple.user.token, "code", code);
		couple.partner.details = TestCouple.post("/user/details", "email", couple.partner.email, "access_token", couple.partner.token);
		// Only the partnering notice on the system channel starts the held message on its way. The
		// loop waits up to 100 idle rounds for it to reach the messaging channel, and the message
		// is also pushed.
		couple.publishAsPartner(couple.channel("systemChannel"),
				MessageCodec.buildPartneringMessage(couple.user.uuid(), couple.partner.uuid()));
		for (int i = 0; i < 100 && couple.history(couple.channel("messagingChannel")).length() == 0; i++) {
			TestCouple.idle();
		}
		JSONObject flushed = couple.history(couple.channel("messagingChannel")).getJSONObject(0);
		assertEquals("waiting for you", AddressResolver.decryptValue(app, flushed.getJSONObject("lo2").getString("message")));
		assertTrue(BackendServer.recorded("push").toString().contains("waiting for you"));
	}
}
