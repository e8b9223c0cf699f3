/*
 * Drives the home screen of a signed-in, partnered account through its chat features under
 * Robolectric, with the partner's messages published on the couple's channels through TestCouple.
 * Before each test the @Before method builds a fresh couple, and each test calls start() to sign
 * in, subscribe and settle the home screen before acting. The helpers share the fields home, chat
 * and app: awaitRow and rowOf read the messenger adapter, and published and the inline loops poll
 * the channel history. Every wait is a bounded loop of TestCouple.idle() calls that stops on its
 * condition or gives up, so the assertion after it reports the failure. Tests that need data
 * before the start, such as purchases or archived favourites, post it to the backend before
 * calling start().
 */
package com.lo2.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lo2.TestCouple;
import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.KissKind;
import com.lo2.freeze.IceActivity;
import com.lo2.fragments.MessengerFragment;
import com.lo2.help.HelpActivity;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.location.LocationActivity;
import com.lo2.location.LocationDetailsActivity;
import com.lo2.location.PlaceInfo;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.mood.ChangeMoodActivity;
import com.lo2.photos.ImageDetailActivity;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.pubnub.PubnubService;
import com.lo2.urgentmessage.BombActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import localserver.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's chat jobs around the conversation: tabs, stickers, kiss, carousel, favourites,
 * details, keepsake and first run; from the app's start with a partnered account, the partner's
 * device played through the PubNub replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private TestCouple couple;
	private HomeActivity home;
	private MessengerFragment chat;
	/**
	 * The Robolectric application, cast to the app's own type so tests can read its profile and
	 * strings.
	 */
	private LifeOfTwo app;

	@Before
	public void createCouple() throws Exception {
		TestCouple.playAnySound();
		app = (LifeOfTwo) RuntimeEnvironment.getApplication();
		// payloads built here are the partner's device's, whose clock agrees with PubNub's
		PubnubService.serverTimeOffset = 0;
		couple = TestCouple.create(true);
	}

	/**
	 * Order matters: the fragment is read from the started home, and awaitSubscribed runs before
	 * any test publishes as the partner.
	 */
	private void start() throws Exception {
		home = (HomeActivity) couple.startSignedIn();
		chat = home.getMessengerFragment();
		couple.awaitSubscribed();
		// the start's delayed steps (the header sign's kiss listener after 500 ms)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Pops and discards each activity the home screen started, so later getNextStartedActivity
		// and awaitStarted calls see only what the test itself triggers.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the start's permission requests
		}
	}

	/**
	 * Sleeps 2 ms on each call, so payloads built with successive calls are at least 2 ms apart;
	 * the uuid marks the partner as sender.
	 */
	private String partner() throws Exception {
		Thread.sleep(2);
		return couple.partner.uuid();
	}

	/**
	 * Publishes the json on the couple's channel of that name, as if sent from the partner's
	 * device.
	 */
	private void fromPartner(String channel, String json) throws Exception {
		couple.publishAsPartner(couple.channel(channel), json);
	}

	private MessengerAdapter rows() {
		return chat.getMessageAdapter();
	}

	private Message2 awaitRow(MessageType type) throws Exception {
		return awaitRow(type, false);
	}

	/** The newest row of that type (the user's own when mine), once there is one. */
	private Message2 awaitRow(MessageType type, boolean mine) throws Exception {
		// Polls up to 150 times and scans from the last row back, so the newest match wins;
		// returns null if none appears, and the caller's assertion then reports it.
		for (int i = 0; i < 150; i++) {
			for (int r = rows().getCount() - 1; r >= 0; r--) {
				// With mine set, partner rows are skipped; for example, a KISS row counts only
				// when the current user sent it.
				if (rows().getMessage(r).getType() == type && (!mine || rows().getMessage(r).isFromCurrentUser(app))) {
					return rows().getMessage(r);
				}
			}
			TestCouple.idle();
		}
		return null;
	}

	/**
	 * Matches by message id, not position, and builds a fresh view through the adapter with no
	 * recycled view, so its children can be clicked even if the list never laid it out; null when
	 * no row holds the id.
	 */
	private View rowOf(Message2 message) {
		for (int r = 0; r < rows().getCount(); r++) {
			if (rows().getMessage(r).getMessageId().equals(message.getMessageId())) {
				return rows().getView(r, null, (ListView) chat.getView().findViewById(R.id.conversationListView));
			}
		}
		return null;
	}

	private Intent awaitStarted(Activity from, Class<? extends Activity> screen) throws Exception {
		return TestCouple.waitForStart(from, screen, 60);
	}

	/** Whether the text shows up in what was published on the couple's channel. */
	private boolean published(String channel, String text) throws Exception {
		// The history is searched as JSON text for a substring, so text can be any fragment, such
		// as a quoted key; after up to 100 idles, one last read gives the result.
		for (int i = 0; i < 100 && !couple.history(couple.channel(channel)).toString().contains(text); i++) {
			TestCouple.idle();
		}
		return couple.history(couple.channel(channel)).toString().contains(text);
	}

	private boolean hidden(String tag) {
		// Looks the tab's fragment up by its tag; a tag with no fragment throws
		// NullPointerException.
		return home.getSupportFragmentManager().findFragmentByTag(tag).isHidden();
	}

	@Test
	public void homeSwitchesItsFourTabsByTabAndByDrawer() throws Exception {
		start();
		assertEquals(4, home.getActionBar().getTabCount());
		assertFalse(hidden("messenger"));

		// Tab 1 shows the calendar and tab 3 the photos, and each switch hides the fragment that
		// was showing.
		home.getActionBar().selectTab(home.getActionBar().getTabAt(1));
		TestCouple.idle();
		assertFalse(hidden("calendar"));
		assertTrue(hidden("messenger"));
		home.getActionBar().selectTab(home.getActionBar().getTabAt(3));
		TestCouple.idle();
		assertFalse(hidden("photo"));
		assertTrue(hidden("calendar"));

		// Drawer positions differ from tab indexes: position 5 opens the to-do list and position 3
		// returns to the messenger.
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, 5, 5);
		TestCouple.idle();
		assertFalse(hidden("todolist"));
		assertTrue(hidden("photo"));
		drawer.performItemClick(drawer, 3, 3);
		TestCouple.idle();
		assertFalse(hidden("messenger"));
		assertTrue(hidden("todolist"));
	}

	/** The grid of a sticker pack's page (pages 1 to 7 of the sticker pager). */
	private GridView stickerPage(int page) throws Exception {
		((android.support.v4.view.ViewPager) chat.getView().findViewById(R.id.stickersPager)).setCurrentItem(page);
		// Lets the pager create the page's fragment before the child fragments are searched.
		TestCouple.idle();
		for (Fragment fragment : chat.getChildFragmentManager().getFragments()) {
			// Each page fragment carries its page index under the argument key object, which finds
			// the page whatever the fragment order.
			if (fragment.getArguments().getInt("object") == page) {
				return (GridView) fragment.getView().findViewById(R.id.stickerList);
			}
		}
		return null;
	}

	@Test
	public void stickersSendWhenBoughtAreNotSoldByTheStandInAndThePartnersPurchaseOpensAPack() throws Exception {
		// Posted before start(), so the love pack is already recorded on the backend when the app
		// signs in.
		TestCouple.post("/user/recordPurchase", "email", couple.user.email, "access_token", couple.user.token,
				"productId", "com.lifeoftwo.twyxt.stickers.love", "price", "0.99");
		start();
		boolean listed = false;
		// The pager adapter logs each product on sale; a line for the smart pack shows the
		// catalogue was read.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StickerPagerAdapter")) {
			listed |= item.msg.contains("on sale: com.lifeoftwo.twyxt.stickers.smart");
		}
		assertTrue("catalogue read", listed);
		// Opens the sticker panel so its pager exists before pages are selected.
		chat.getView().findViewById(R.id.rowActivityAddEmoticon).performClick();

		// Page 4 holds the bought love pack, and tapping its first sticker sends it.
		GridView love = stickerPage(4);
		love.performItemClick(love.getChildAt(0), 0, 0);
		TestCouple.idle();
		Message2 sent = awaitRow(MessageType.STICKER);
		// The row appears before it is confirmed, so the loop re-reads the newest sticker row
		// until its status is SENT, up to 100 idles.
		for (int i = 0; i < 100 && sent.getStatus() != MessageStatus.SENT; i++) {
			TestCouple.idle();
			sent = awaitRow(MessageType.STICKER);
		}
		assertEquals(MessageStatus.SENT, sent.getStatus());
		assertTrue(published("archiveInsertChannel", "sticker_01love_hug_id"));
		assertTrue(BackendServer.recorded("push").toString().contains(app.getString(R.string.push_sticker)));

		// Page 7 is the smart pack, not bought: the tap ends in the purchase-failed toast naming
		// the pack, no purchase reaches the backend and the local purchases stay without it.
		GridView smart = stickerPage(7);
		smart.performItemClick(smart.getChildAt(0), 0, 0);
		TestCouple.idle();
		assertEquals(app.getString(R.string.sticker_purchase_failed, "Smart Sticker Pack"), ShadowToast.getTextOfLatestToast());
		assertFalse(BackendServer.recorded("purchase").toString().contains("smart"));
		assertFalse(TwyxtPrefs.getPurchases(app).contains("com.lifeoftwo.twyxt.stickers.smart"));

		// The partner's purchase is recorded on the backend and then announced on the notification
		// channel; once the local purchases hold it, the smart page built earlier must report the
		// pack purchased.
		TestCouple.post("/user/recordPurchase", "email", couple.partner.email, "access_token", couple.partner.token,
				"productId", "com.lifeoftwo.twyxt.stickers.smart", "price", "0.99");
		fromPartner("notificationChannel", MessageCodec.buildPurchaseMessage("com.lifeoftwo.twyxt.stickers.smart", partner()));
		for (int i = 0; i < 100 && !TwyxtPrefs.getPurchases(app).contains("com.lifeoftwo.twyxt.stickers.smart"); i++) {
			TestCouple.idle();
		}
		assertTrue(((com.lo2.messenger.emoticons.StickerAdapter) smart.getAdapter()).isPurchased());
	}

	@Test
	public void holdingTheSignKissesAndThePartnersKissVibratesAndSounds() throws Exception {
		start();
		// kissPlayer is private, so it is read by reflection for TestCouple to check whether it
		// played.
		Field player = HomeActivity.class.getDeclaredField("kissPlayer");
		player.setAccessible(true);
		// A KISS from the partner with empty text must play the sound and vibrate for 500 ms.
		fromPartner("messagingChannel", MessageCodec.buildKissMessage("", KissKind.KISS, partner()));
		for (int i = 0; i < 100 && !TestCouple.played(player.get(home)); i++) {
			TestCouple.idle();
		}
		assertTrue(TestCouple.played(player.get(home)));
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		couple.partnerComesOnline();
		// The test waits for the partner to show online before holding the sign.
		for (int i = 0; i < 100 && !HomeActivity.isPartnerOnline(); i++) {
			TestCouple.idle();
		}
		View sign = home.findViewById(R.id.twyxtSignSwitcher);
		long now = SystemClock.uptimeMillis();
		// A press and a release 100 ms later on the sign must publish both TOUCH_DOWN and TOUCH_UP
		// on the messaging channel.
		sign.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sign.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		for (int i = 0; i < 100 && !couple.history(couple.channel("messagingChannel")).toString().contains("TOUCH_UP"); i++) {
			TestCouple.idle();
		}
		assertTrue(couple.history(couple.channel("messagingChannel")).toString().contains("TOUCH_DOWN"));
		assertTrue(couple.history(couple.channel("messagingChannel")).toString().contains("TOUCH_UP"));
		// a later hold in the same Home sends its own
		sign.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 200, MotionEvent.ACTION_DOWN, 5, 5, 0));
		sign.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 300, MotionEvent.ACTION_UP, 5, 5, 0));
		// Splitting the history text on a marker gives one more piece than there are markers, so
		// length 3 means two TOUCH_UP entries; the assertion below likewise expects two TOUCH_DOWN
		// entries.
		for (int i = 0; i < 100 && couple.history(couple.channel("messagingChannel")).toString().split("TOUCH_UP").length < 3; i++) {
			TestCouple.idle();
		}
		assertEquals(3, couple.history(couple.channel("messagingChannel")).toString().split("TOUCH_DOWN").length);

		// While the partner holds, which sets partnerKissing from their TOUCH_DOWN, the user's own
		// press must add a KISS row from the user and archive a payload carrying the user's uuid.
		fromPartner("messagingChannel", MessageCodec.buildKissMessage("", KissKind.TOUCH_DOWN, partner()));
		for (int i = 0; i < 100 && !HomeActivity.partnerKissing; i++) {
			TestCouple.idle();
		}
		sign.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 500, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNotNull(awaitRow(MessageType.KISS, true));
		assertTrue(couple.history(couple.channel("archiveInsertChannel")).toString().contains(couple.user.uuid()));
	}

	@Test
	public void carouselOpensItsScreensSendsASpankAndFreezesOnlyWithTheConfirmedPartnerOnline() throws Exception {
		start();
		// With the partner offline, the freeze entry opens nothing and toasts that the partner is
		// offline; carousel gives null when the screen does not start.
		assertNull(TestCouple.carousel(home, R.id.newIce, IceActivity.class));
		assertEquals(app.getString(R.string.freeze_partner_offline), ShadowToast.getTextOfLatestToast());

		couple.partnerComesOnline();
		for (int i = 0; i < 100 && !HomeActivity.isPartnerOnline(); i++) {
			TestCouple.idle();
		}
		assertNotNull(TestCouple.carousel(home, R.id.newIce, IceActivity.class));
		assertNotNull(TestCouple.carousel(home, R.id.newMood, ChangeMoodActivity.class));
		Intent urgent = TestCouple.carousel(home, R.id.newUrgent, BombActivity.class);
		// The urgent screen opens from the carousel with no extras.
		assertNull(urgent.getExtras());
		// Fine location is granted before the location entry is expected to open its screen.
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		assertNotNull(TestCouple.carousel(home, R.id.newLocation, LocationActivity.class));

		// The spank entry is in the plus popup; 200 ms of looper time lets the steps it posts run.
		home.onClickPlus(home.getWindow().getDecorView());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.newSpank).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(published("archiveInsertChannel", "\"spank\""));
		// The push text is the spank string formatted with the user's first name or its default.
		assertTrue(BackendServer.recorded("push").toString().contains(app.getString(R.string.push_spank, TwyxtPrefs.getUserFirstNameOrDefault(app))));
		assertNotNull(awaitRow(MessageType.SPANK, true));

		// a partner not confirmed, as the sign-in stores partner_confirmed other than "1"
		app.getProfile().setPartnerConfirmed(false);
		// Even with the partner online, the freeze entry then shows the feature-unavailable dialog
		// instead of opening the screen.
		assertNull(TestCouple.carousel(home, R.id.newIce, IceActivity.class));
		assertEquals(app.getString(R.string.featureUnavailableTitle),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void doubleTapFavouritesAMessageAndAFailureRevertsIt() throws Exception {
		start();
		// The payload text is encrypted with the app's own helper before the message is built.
		String text = AddressResolver.encryptValue(app, "keep this");
		// The message is archived first, and then the archived copy, read back from the archive
		// channel's history, is republished on the messaging channel, so the row and the archive
		// hold the same message.
		fromPartner("archiveInsertChannel", MessageCodec.buildTextChatMessage(text, partner()));
		fromPartner("messagingChannel", couple.history(couple.channel("archiveInsertChannel")).getJSONObject(0).toString());
		Message2 message = awaitRow(MessageType.CHAT);
		// A double tap on the bubble must publish a favorite notice, leave exactly one favourite
		// on the backend and make the newest row report isRead true.
		doubleTap(rowOf(message).findViewById(R.id.messagePart));
		assertTrue(published("notificationChannel", "\"favorite\""));
		JSONArray favourites = TestCouple.post("/user/getMessagesByTypes", "email", couple.user.email, "access_token",
				couple.user.token, "favorite", "true").getJSONArray("data");
		assertEquals(1, favourites.length());
		assertTrue(rows().getMessage(rows().getCount() - 1).isRead());

		// a message the archive does not hold: the server refuses, the heart goes back
		fromPartner("messagingChannel", MessageCodec.buildTextChatMessage(AddressResolver.encryptValue(app, "not kept"), partner()));
		// Waits for the second row; this message went out on the messaging channel only and was
		// never archived.
		for (int i = 0; i < 100 && rows().getCount() < 2; i++) {
			TestCouple.idle();
		}
		// The test waits for any toast, expects the connection error, and expects the stored
		// message's isRead flag back at false.
		doubleTap(rowOf(rows().getMessage(1)).findViewById(R.id.messagePart));
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			TestCouple.idle();
		}
		assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(chat.getMessageAdapter().store.getMessageById(rows().getMessage(1).getMessageId()).isRead());
	}

	/**
	 * Two press-release pairs 100 ms apart, each press 30 ms long, fall within the platform's
	 * double-tap timeout, so a gesture detector reads them as one double tap.
	 */
	private static void doubleTap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 130, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void photoLocationAndAvatarRowsOpenTheirScreens() throws Exception {
		start();
		// The coordinates travel in the location payload; 47.5 must come back as the
		// extra_latitude extra.
		PlaceInfo place = new PlaceInfo();
		place.setName("Cafe");
		place.setLatitude(47.5);
		place.setLongitude(8.5);
		// A photo message with empty text: tapping its image must open the detail screen with the
		// full photo path first in the url array.
		fromPartner("messagingChannel", MessageCodec.buildChatMessage(AddressResolver.encryptValue(app, ""),
				"u/photos/1.jpg", "u/thumbs/thumb_1.jpg", "u/thumbs_small/1.jpg", "1", partner()));
		fromPartner("messagingChannel", MessageCodec.buildLocationMessage(app, place, partner()));
		rowOf(awaitRow(MessageType.CHAT)).findViewById(R.id.messageImage).performClick();
		Intent photo = awaitStarted(home, ImageDetailActivity.class);
		assertEquals("u/photos/1.jpg", photo.getStringArrayExtra("url")[0]);
		rowOf(awaitRow(MessageType.LOCATION)).findViewById(R.id.messageImage).performClick();
		Intent location = awaitStarted(home, LocationDetailsActivity.class);
		assertEquals(47.5, (Double) location.getSerializableExtra("extra_latitude"), 0.001);

		((android.widget.EditText) chat.getView().findViewById(R.id.rowActivityReplyField)).setText("me");
		// The user's own text row, found with mine set, must open the profile settings from its
		// avatar with useBackButton set.
		chat.getView().findViewById(R.id.rowActivitySendButton).performClick();
		rowOf(awaitRow(MessageType.CHAT, true)).findViewById(R.id.messageAvatar).performClick();
		Intent profile = awaitStarted(home, ProfileSettingsActivity.class);
		assertTrue(profile.getBooleanExtra("useBackButton", false));
	}

	@Test
	public void keepsakeShowsTheArchivedFavouritesAndPagesBackAndMessagesOfTheDayThatDay() throws Exception {
		// Archives 32 partner messages and marks each one favourite through the backend by sender
		// and the sendTime read back from the history at the same index i; one more is archived
		// and not marked.
		for (int i = 0; i < 32; i++) {
			fromPartner("archiveInsertChannel", MessageCodec.buildTextChatMessage("kept " + i, partner()));
			JSONObject archived = couple.history(couple.channel("archiveInsertChannel")).getJSONObject(i);
			TestCouple.post("/user/updateArchivedMessage", "access_token", couple.partner.token, "action", "FAVORITE",
					"sender", couple.partner.uuid(), "sendTime", archived.getString("sendTime"));
		}
		fromPartner("archiveInsertChannel", MessageCodec.buildTextChatMessage("not kept", partner()));
		start();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Drawer position 7 starts the keepsake screen, which is built here from the started
		// intent.
		drawer.performItemClick(drawer, 7, 7);
		KeepsakeActivity keepsake = Robolectric.buildActivity(KeepsakeActivity.class,
				awaitStarted(home, KeepsakeActivity.class)).setup().get();
		// The first page holds 30 favourites ending with kept 31 at position 29, leaving 2 of the
		// 32 for the next page.
		for (int i = 0; i < 100 && keepsake.adapter.getCount() < 30; i++) {
			TestCouple.idle();
		}
		assertEquals(30, keepsake.adapter.getCount());
		assertEquals("kept 31", ((com.lo2.e.message.ChatMessage) keepsake.adapter.getMessage(29)).getText().toString());

		// The refresh listener is a private field of SwipeRefreshLayout, so it is read by
		// reflection and called to act as a pull-down; the loop then waits for the adapter count
		// to become 2, with kept 0 first.
		Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(keepsake.swipeRefresh)).onRefresh();
		for (int i = 0; i < 100 && keepsake.adapter.getCount() != 2; i++) {
			TestCouple.idle();
		}
		assertEquals("kept 0", ((com.lo2.e.message.ChatMessage) keepsake.adapter.getMessage(0)).getText().toString());

		// Opens the day screen for today's start of day, and it must list 30 rows of the 33
		// messages archived today.
		MessagesOfTheDayActivity day = Robolectric.buildActivity(MessagesOfTheDayActivity.class,
				new Intent(app, MessagesOfTheDayActivity.class).putExtra("date", com.lo2.helpers.DateHelper.startOfDay(new Date())))
				.setup().get();
		for (int i = 0; i < 100 && day.adapter.getCount() < 30; i++) {
			TestCouple.idle();
		}
		assertEquals(30, day.adapter.getCount());
	}

	@Test
	public void aNewUserIsSentToTheInviteScreenAndTheHelpShowsOnce() throws Exception {
		// An unpartnered couple replaces the one built before the test.
		couple = TestCouple.create(false);
		start();
		// A home built with the sign-up extra must start the invite screen with the same flag set.
		HomeActivity signedUp = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class).putExtra("extra_boolean_is_sign_up", true)).setup().get();
		Intent invite = awaitStarted(signedUp, InvitePartnerActivity.class);
		assertTrue(invite.getBooleanExtra("extra_boolean_is_sign_up", false));
		Robolectric.buildActivity(InvitePartnerActivity.class, invite).setup();

		// The first home built afterwards starts the help screen and the next one does not.
		HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull(awaitStarted(next, HelpActivity.class));
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(awaitStarted(again, HelpActivity.class));
	}
}
