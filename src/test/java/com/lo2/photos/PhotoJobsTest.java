/*
 * Runs the photo gallery's jobs from the home screen to the backend. Each test gets a fresh
 * partnered couple and seeds photos by uploading JPEGs through ImageUtils and, for the partner,
 * publishing the matching chat message. It then signs in and drives the photos tab, the day
 * gallery, the full-screen pager, its menu and the plus button. Photo ids are upload times in
 * whole seconds, so helpers wait past second boundaries, and midnight can move the default zone to
 * put uploads on two local days. Most checks poll with TestCouple.idle until the grid, archive,
 * channel history or toast reach the expected state.
 */
package com.lo2.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lo2.TestCouple;
import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.AddressResolver;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageType;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.imagecache.ImageDownloader;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shared photo gallery from the app's start, signed in with a partnered account, against the
 * local backend, PubNub and s3proxy. Photos get there through the app's own upload code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
	/**
	 * Read once when the class loads; tearDown puts it back after midnight(true) has replaced the
	 * default zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * JUnit builds a new instance for each test method, so every test starts with its own couple
	 * from the constructor.
	 */
	private final TestCouple couple;
	/**
	 * Set by photoTab and twoPhotos; dayGallery, photoSource, startedForResult and
	 * sendAttachedPhoto all act on it.
	 */
	private HomeActivity home;
	/**
	 * Upload times in seconds, which are also the ids the grid reports.
	 */
	private long partnerPhoto;
	private long userPhoto;
	/**
	 * The controller that next built most recently, kept so that a test can pause and resume that
	 * screen; each call to next replaces it.
	 */
	private ActivityController<?> screen;

	public PhotoJobsTest() throws Exception {
		couple = TestCouple.create(true);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
	}

	@Test
	public void tabAndDrawerGalleryShowBothPartnersPhotosNewestFirst() throws Exception {
		// The user's photo is uploaded after the partner's, so the grid lists the user's first.
		GridView tab = photoTab(twoPhotos(false));
		assertPhotos(tab, userPhoto, partnerPhoto);

		// the drawer's photo screen (DrawerController.navigateTo(4); no menu row asks for it)
		Object drawer = field(BaseActivity.class, "menuController").get(home);
		Method navigateTo = drawer.getClass().getDeclaredMethod("navigateTo", int.class);
		navigateTo.setAccessible(true);
		navigateTo.invoke(drawer, 4);
		PhotoGalleryActivity gallery = next(home, PhotoGalleryActivity.class);
		assertPhotos(grid(gallery.getWindow().getDecorView()), userPhoto, partnerPhoto);
	}

	@Test
	public void dayGalleryShowsThatDaysPhotosOrTheAlert() throws Exception {
		// twoPhotos(true) puts the partner's photo on yesterday and the user's on today in the
		// test's zone.
		home = twoPhotos(true);
		home.getActionBar().selectTab(home.getActionBar().getTabAt(1));
		home.getSupportFragmentManager().findFragmentByTag("calendar").getView().findViewById(R.id.dayTab).performClick();
		TestCouple.idle();

		// Today shows only the user's photo and one day back only the partner's, with no alert
		// raised for either.
		assertPhotos(grid(dayGallery().getWindow().getDecorView()), userPhoto);
		home.findViewById(R.id.previousDay).performClick();
		assertPhotos(grid(dayGallery().getWindow().getDecorView()), partnerPhoto);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Two days back has no photo: the gallery still opens, but it raises the alert and its
		// adapter holds nothing at position 0.
		home.findViewById(R.id.previousDay).performClick();
		PhotoGalleryActivity none = dayGallery();
		TestCouple.idle();
		assertEquals("No photo was uploaded this day",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(adapter(grid(none.getWindow().getDecorView())).getPhoto(0));
	}

	@Test
	public void pullToRefreshShowsThePartnersNewPhoto() throws Exception {
		// The partner's photo comes with its chat message, so the app's chat thread at position 0
		// points at that photo's key.
		sendPhotoAsPartner(partnerPhoto = now());
		GridView tab = photoTab((HomeActivity) couple.startSignedIn());
		assertPhotos(tab, partnerPhoto);
		LifeOfTwo app = (LifeOfTwo) home.getApplication();
		assertTrue(app.getChatThreads().get(0).getSenderId().endsWith("/photos/" + partnerPhoto + ".jpg"));

		// Sleeping past one second keeps the new photo's id, a whole-second time, apart from the
		// older one's.
		Thread.sleep(1100);
		long newer = now();
		upload(couple.partner.uuid(), newer); // its chat message is not archived yet
		pullDown(home.findViewById(R.id.gallery_list));
		assertPhotos(tab, newer, partnerPhoto);
		// positions follow the list: the older photo keeps its chat message, the new one has none
		for (int i = 0; i < 100 && app.getChatThreads().get(1) == null; i++) {
			TestCouple.idle();
		}
		assertNull(app.getChatThreads().get(0));
		assertTrue(app.getChatThreads().get(1).getSenderId().endsWith("/photos/" + partnerPhoto + ".jpg"));
	}

	@Test
	public void tappedPhotoOpensFullScreenPagesAndZooms() throws Exception {
		// Position 1 is the partner's older photo; the pager holds both photos and opens on the
		// tapped one.
		ImageDetailActivity detail = detail(photoTab(twoPhotos(false)), 1);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(320, shown(detail, 1).getWidth()); // the partner's landscape photo

		pager.setCurrentItem(0);
		ImageView photo = (ImageView) detail.findFragmentAt(0).getView().findViewById(R.id.imageView);
		assertEquals(240, shown(detail, 0).getWidth()); // the user's portrait photo
		// Read after page 0 has loaded, so the pinch is measured against the fitted scale.
		float fitted = scale(photo);
		pinchOut(photo);
		// The pinch spreads the fingers from 20 to 320 px apart, and the zoom must pass 1.5 times
		// the fitted scale.
		assertTrue(scale(photo) > fitted * 1.5f);
	}

	@Test
	public void photoIsSavedToPicturesAndSharedThroughAChooser() throws Exception {
		ImageDetailActivity detail = detail(photoTab(twoPhotos(false)), 0);
		// Called only for its side effect: the page's bitmap is loaded before the menu acts on it.
		shown(detail, 0);
		RoboMenu menu = menu(detail);

		detail.onOptionsItemSelected(menu.getItem(0));
		// The toast is the imageSaved text followed by the file path, so cutting off that prefix's
		// length leaves the path.
		String saved = ShadowToast.getTextOfLatestToast().substring(detail.getString(R.string.imageSaved).length());
		assertTrue(saved, saved.contains("/Pictures/PicStash/IMG_") && new File(saved).length() > 0);

		// Share starts a chooser whose EXTRA_INTENT is the actual ACTION_SEND, pointing at the
		// same saved file.
		detail.onOptionsItemSelected(menu.getItem(1));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(new File(saved)), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void favouriteFlipsTheHeartUpdatesTheArchiveAndTellsThePartner() throws Exception {
		ImageDetailActivity detail = detail(photoTab(twoPhotos(false)), 1);
		ImageView heart = detail.findFragmentAt(1).getFavoriteView();
		heart.performClick();
		// The archive's first photo message belongs to this photo, because twoPhotos publishes a
		// message only for the partner's photo.
		assertEquals("1", awaitArchived("1").getString("is_favorite"));
		assertEquals(R.drawable.photo_favorite_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
		JSONObject notice = awaitNotice("favorite");
		assertEquals(couple.partner.uuid(), notice.getJSONObject("lo2").getString("sender"));
		assertEquals(1, notice.getJSONObject("lo2").getInt("isFavorite"));

		// The menu is rebuilt after each change because its third item's title follows the
		// favourite state, which now reads unfave.
		RoboMenu menu = menu(detail);
		assertEquals(detail.getString(R.string.unfaveImage), menu.getItem(2).getTitle());
		detail.onOptionsItemSelected(menu.getItem(2));
		assertEquals("0", awaitArchived("0").getString("is_favorite"));
		assertEquals(R.drawable.photo_favorite_off, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// a refused request (the session expired) puts the heart back, with its toast
		detail.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putString("access_token", "expired").commit();
		// The rebuilt third item would favourite again; up to 100 idle rounds wait for the
		// refusal's toast, after which both the heart and the archive must still read "0".
		detail.onOptionsItemSelected(menu(detail).getItem(2));
		String refused = detail.getString(R.string.error_connection);
		for (int i = 0; i < 100 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
			TestCouple.idle();
		}
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.photo_favorite_off, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertEquals("0", awaitArchived("0").getString("is_favorite"));
	}

	@Test
	public void deletingAPhotoRemovesItEverywhereAndTellsThePartner() throws Exception {
		// Two partner photos on the same day, at least a second apart; midnight(false) only waits.
		long older = now();
		sendPhotoAsPartner(older);
		midnight(false);
		long newer = now();
		sendPhotoAsPartner(newer);
		GridView tab = photoTab((HomeActivity) couple.startSignedIn());
		assertPhotos(tab, newer, older);
		LifeOfTwo app = (LifeOfTwo) home.getApplication();
		// The newest photo's full-size path, read before the delete so that it can be shown
		// afterwards to be no longer downloadable.
		String url = adapter(tab).getPhoto(0).getPath();
		ImageDetailActivity detail = detail(tab, 0);
		// Home is paused and stopped while the detail screen covers it, and restarted later, when
		// the tab is checked again.
		couple.home.pause().stop();
		shown(detail, 0); // now in the image cache

		delete(detail);
		String p = couple.partner.uuid();
		assertDeleted(app, newer, older);
		assertNull(ImageDownloader.downloadToFile(app, url));
		// The day's thumbnail list, keyed by the start of the day in seconds, keeps the other
		// photo's thumbnail.
		assertTrue(app.getThumbnailByDate().get(startOfDay(newer)).contains(p + "/thumbs/thumb_" + older + ".jpg"));
		// The delete notice has no type field, so awaitNotice(null) finds it; its photoID joins
		// the owner's uuid and the photo id with an underscore.
		assertEquals(p + "_" + newer, awaitNotice(null).getJSONObject("lo2").getJSONObject("delete").getString("photoID"));

		// back on the photos tab: the older photo moves up, with its own chat message
		couple.home.restart().resume();
		assertPhotos(tab, older);
		assertTrue(app.getChatThreads().get(0).getSenderId().endsWith("/photos/" + older + ".jpg"));
	}

	@Test
	public void deletingFromTheDayGalleryDeletesThatDaysPhoto() throws Exception {
		long older = now();
		sendPhotoAsPartner(older);
		// Here older falls on yesterday and newer on today, so a single previousDay reaches the
		// gallery holding only older.
		midnight(true);
		long newer = now();
		sendPhotoAsPartner(newer);
		home = (HomeActivity) couple.startSignedIn();
		home.getActionBar().selectTab(home.getActionBar().getTabAt(1));
		home.getSupportFragmentManager().findFragmentByTag("calendar").getView().findViewById(R.id.dayTab).performClick();
		home.findViewById(R.id.previousDay).performClick();
		GridView dayGrid = grid(dayGallery().getWindow().getDecorView());
		// detail() builds its screen through next(), which overwrites screen, so the day gallery's
		// controller is saved first.
		ActivityController<?> day = screen;
		assertPhotos(dayGrid, older);
		ImageDetailActivity detail = detail(dayGrid, 0);
		day.pause().stop();

		delete(detail);
		assertDeleted((LifeOfTwo) home.getApplication(), older, newer);
		day.restart().resume();
		// That day had one photo, so after the delete its grid is empty.
		assertNull(adapter(dayGrid).getPhoto(0));
	}

	@Test
	public void plusAddsAPhotoThroughTheChatsAttachConfirmAndUpload() throws Exception {
		GridView tab = photoTab((HomeActivity) couple.startSignedIn());
		photoSource(DialogInterface.BUTTON_NEUTRAL); // choose an existing picture
		// The pick request is found among home's started intents, and its result carries a file
		// Uri to a 320 × 240 JPEG.
		ShadowActivity.IntentForResult pick = startedForResult(Intent.ACTION_PICK);
		File picked = picture(home, "picked.jpg", 320, 240);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// A null action matches the confirm screen by its component.
		ShadowActivity.IntentForResult confirm = startedForResult(null);
		ConfirmPhotoUploadActivity confirmation = Robolectric.buildActivity(ConfirmPhotoUploadActivity.class, confirm.intent).setup().get();
		assertNotNull(((ImageView) confirmation.findViewById(R.id.confirmPhotoImage)).getDrawable());
		confirmation.onClickConfirm(null);
		// Home receives the confirm screen's own result code; sendAttachedPhoto then sends from
		// the chat, and the tab must show just that photo.
		shadowOf(home).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(), null);
		assertPhotos(tab, sendAttachedPhoto());
	}

	@Test
	public void plusTakesAPictureWithTheCamera() throws Exception {
		GridView tab = photoTab((HomeActivity) couple.startSignedIn());
		photoSource(DialogInterface.BUTTON_POSITIVE); // take a picture
		shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED, replaying the system's answer
		// after the permission is granted on the shadow.
		home.onRequestPermissionsResult(3, new String[] { android.Manifest.permission.CAMERA }, new int[] { 0 });
		ShadowActivity.IntentForResult camera = startedForResult(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The picture is written where the intent's EXTRA_OUTPUT points, and the result carries no
		// data, so that file is all the capture yields.
		picture(home, "taken.jpg", 240, 320).renameTo(new File(output.getPath()));
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertPhotos(tab, sendAttachedPhoto());
	}

	// ---------------------------------------------------------------------------------------

	/** The detail screen's delete, until the screen closes with its toast. */
	private static void delete(ImageDetailActivity detail) throws Exception {
		// Item 3 of the rebuilt menu is delete; the screen closes only after idling, so up to 100
		// rounds wait for it.
		detail.onOptionsItemSelected(menu(detail).getItem(3));
		for (int i = 0; i < 100 && !detail.isFinishing(); i++) {
			TestCouple.idle();
		}
		assertEquals(detail.getString(R.string.photo_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** The partner's photo's three S3 objects are gone, the other one's are there. */
	private void assertDeleted(LifeOfTwo app, long deleted, long kept) {
		// Keys are owner uuid + prefix + id + ".jpg", e.g. uuid "p" and id 1700 give
		// "p/thumbs/thumb_1700.jpg"; the prefix is the assertion message, naming the size that
		// failed.
		AmazonS3Client s3 = s3(app);
		String bucket = app.getString(AppConfig.getBucketResId());
		for (String key : new String[] { "/photos/", "/thumbs/thumb_", "/thumbs_small/" }) {
			assertFalse(key, s3.doesObjectExist(bucket, couple.partner.uuid() + key + deleted + ".jpg"));
			assertTrue(key, s3.doesObjectExist(bucket, couple.partner.uuid() + key + kept + ".jpg"));
		}
	}

	/** The gallery's plus: the chat opens with its photo source dialog; that button is tapped. */
	private void photoSource(int button) throws Exception {
		home.onClickPlus(null);
		TestCouple.idle();
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		// The title is checked so that the button pressed belongs to the photo-source dialog.
		assertEquals(home.getString(R.string.messenger_upload_photo), shadowOf(source).getTitle());
		source.getButton(button).performClick();
		TestCouple.idle();
	}

	/**
	 * Sends the chat's attached photo; once the chat message with its keys is archived, shows the
	 * photos tab again and returns the photo's id.
	 */
	private long sendAttachedPhoto() throws Exception {
		home.findViewById(R.id.rowActivitySendButton).performClick();
		JSONArray chat = null;
		// Polls the backend's photo messages for up to 200 rounds, idling in between, until the
		// sent message is archived.
		for (int i = 0; i < 200 && (chat == null || chat.length() == 0); i++) {
			TestCouple.idle();
			chat = TestCouple.post("/user/getMessagesByTypes", "email", couple.user.email, "access_token",
					couple.user.token, "photos", "true").getJSONArray("data");
		}
		String full = chat.getJSONObject(0).getJSONObject("lo2").getJSONObject("photo").getString("full");
		// The id lies between the last slash and ".jpg", e.g. "u/photos/1234.jpg" gives 1234 by
		// cutting at length − 4; the next assertion checks that the full key rebuilds from it.
		long id = Long.parseLong(full.substring(full.lastIndexOf('/') + 1, full.length() - 4));
		assertEquals(couple.user.uuid() + "/photos/" + id + ".jpg", full);
		home.getActionBar().selectTab(home.getActionBar().getTabAt(3));
		return id;
	}

	/** The partner's photo, then the user's one a second later (on two days: see midnight). */
	private HomeActivity twoPhotos(boolean twoDays) throws Exception {
		// Only the partner's photo gets a chat message; the user's is only uploaded, so the
		// archive holds a single photo message.
		sendPhotoAsPartner(partnerPhoto = now());
		midnight(twoDays);
		upload(couple.user.uuid(), userPhoto = now());
		return home = (HomeActivity) couple.startSignedIn();
	}

	/**
	 * Waits into the next second; with newDay, the test's time zone has midnight just then, so
	 * what was uploaded before is of yesterday.
	 */
	private static void midnight(boolean newDay) throws Exception {
		// The next whole second in ms, e.g. 1234567 gives (1234 + 1) × 1000 = 1235000.
		long midnight = (System.currentTimeMillis() / 1000 + 1) * 1000;
		if (newDay) {
			// Offset that makes that instant local midnight, with midnight + offset a multiple of
			// DAY; anything past half a day is shifted by DAY to stay within ±12 h, e.g. 14 h
			// after UTC midnight gives −14 h, moved to +10 h, which fits the int the zone takes.
			long offset = -(midnight % DAY);
			TimeZone.setDefault(new SimpleTimeZone((int) (offset < -DAY / 2 ? offset + DAY : offset), "photo-day"));
		}
		// Waiting one more second puts every later now() at least two seconds after any earlier id
		// (at most 1234 against at least 1236 in the example) and inside the new local day.
		while (System.currentTimeMillis() < midnight + 1000) {
			Thread.sleep(20);
		}
	}

	/**
	 * The partner's device sending a chat photo: the three sizes uploaded under the partner's uuid,
	 * then the chat message with their keys published on the couple's archive channel.
	 */
	private void sendPhotoAsPartner(long timestamp) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String p = couple.partner.uuid();
		upload(p, timestamp);
		// The partner's shared twyxt_key setting is itself a JSON string whose "key" goes into the
		// encKey preference.
		String key = new JSONObject(couple.partner.details.getJSONObject("data").getJSONObject("settings")
				.getJSONObject("shared").getString("twyxt_key")).getString("key");
		// encKey holds the partner's key only for the encryptValue call, and the previous value is
		// then written back.
		String before = app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).getString("encKey", "");
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putString("encKey", key).commit();
		String text = AddressResolver.encryptValue(app, "");
		app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putString("encKey", before).commit();
		// Published as the partner on the archive channel after the uploads, with the three object
		// keys under the partner's uuid.
		couple.publishAsPartner(couple.channel("archiveInsertChannel"), MessageCodec.buildChatMessage(text,
				p + "/photos/" + timestamp + ".jpg", p + "/thumbs/thumb_" + timestamp + ".jpg",
				p + "/thumbs_small/" + timestamp + ".jpg", "k", p));
	}

	/**
	 * Uploads a picture in the chat's three sizes as the account of that uuid: the partner's is
	 * landscape, the user's portrait.
	 */
	private void upload(String uuid, long timestamp) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The stored user uuid is swapped for the uploads and put back afterwards; the keys the
		// tests check all start with that uuid.
		String before = TwyxtPrefs.getUserUuid(app);
		TwyxtPrefs.setUserUuid(app, uuid);
		boolean partner = uuid.equals(couple.partner.uuid());
		// Partner 320 × 240, user 240 × 320: the pager's width checks tell the two photos apart by
		// this.
		File picture = picture(app, "picture.jpg", partner ? 320 : 240, partner ? 240 : 320);
		for (ImageType type : new ImageType[] { ImageType.ACTIVITY_STREAM_THUMBNAIL,
				ImageType.ACTIVITY_STREAM_THUMBNAIL_SMALL, ImageType.ACTIVITY_STREAM_PHOTO }) {
			// Each size is uploaded with the same timestamp, and a null result fails the test.
			assertNotNull(ImageUtils.uploadImage(picture, app, s3(app), type, timestamp));
		}
		TwyxtPrefs.setUserUuid(app, before);
	}

	private static File picture(Context context, String name, int width, int height) throws Exception {
		// A fixed name in the cache dir, so a later call with the same name overwrites the file.
		File picture = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return picture;
	}

	private static AmazonS3Client s3(Context app) {
		// Signed with the app's own credential strings and pointed by ImageUtils.useS3Endpoint at
		// the app's endpoint.
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
				app.getString(R.string.aws_secret_key)));
		ImageUtils.useS3Endpoint(app, s3);
		return s3;
	}

	private static long now() {
		// Whole seconds, the same unit as photo ids.
		return System.currentTimeMillis() / 1000;
	}

	private static long startOfDay(long seconds) {
		// Seconds to a Date, then the start of that day in the default zone, then back to seconds
		// to match getThumbnailByDate's keys.
		return com.lo2.helpers.DateHelper.startOfDay(new java.util.Date(seconds * 1000)).getTime() / 1000;
	}

	/** Shows the photos tab and returns its grid. */
	private GridView photoTab(HomeActivity activity) throws Exception {
		home = activity;
		// Tab 3 holds the fragment tagged "photo"; one idle round lets it settle before its view
		// is read.
		home.getActionBar().selectTab(home.getActionBar().getTabAt(3));
		TestCouple.idle();
		return grid(home.getSupportFragmentManager().findFragmentByTag("photo").getView());
	}

	private static GridView grid(View root) {
		// The id names the pull-to-refresh wrapper; the GridView holding the adapter is inside it.
		return ((PullToRefreshGridView) root.findViewById(R.id.gallery_list)).getRefreshableView();
	}

	private static PhotoGridAdapter adapter(GridView grid) {
		return (PhotoGridAdapter) grid.getAdapter();
	}

	/** Waits until the grid shows these photos (ids = upload times), in this order, and no more. */
	private static void assertPhotos(GridView grid, long... ids) throws Exception {
		// Waits up to 150 idle rounds until the last expected position is filled and the one after
		// it is empty, e.g. for ids (a, b) getPhoto(1) set and getPhoto(2) null; a timeout falls
		// through to the exact checks.
		for (int i = 0; i < 150 && (adapter(grid).getPhoto(ids.length - 1) == null || adapter(grid).getPhoto(ids.length) != null); i++) {
			TestCouple.idle();
		}
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], adapter(grid).getPhoto(i).getId());
		}
		assertNull(adapter(grid).getPhoto(ids.length));
	}

	private PhotoGalleryActivity dayGallery() throws Exception {
		TestCouple.idle();
		// Opens the gallery for the day the calendar is showing.
		home.onClickPhotosThisDay(null);
		return next(home, PhotoGalleryActivity.class);
	}

	/**
	 * What home started for a result with that action (null: the confirm screen), passing over
	 * permission requests.
	 */
	private ShadowActivity.IntentForResult startedForResult(String action) throws Exception {
		for (int i = 0; i < 100; i++) {
			// Each round takes the next started-for-result intent; one that does not match, such
			// as a permission request, is dropped and the loop idles, and 100 misses throw.
			ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			if (started != null && (action == null ? started.intent.getComponent() != null
					&& started.intent.getComponent().getClassName().equals(ConfirmPhotoUploadActivity.class.getName())
					: action.equals(started.intent.getAction()))) {
				return started;
			}
			TestCouple.idle();
		}
		throw new AssertionError("not started: " + action);
	}

	/** The screen that activity started, built as the system would; its controller is in screen. */
	private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started intent must name the expected class before it is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		screen = controller;
		return controller.setup().get();
	}

	/** Taps a grid cell; the full-screen pager it opens. */
	private ImageDetailActivity detail(GridView grid, int position) throws Exception {
		LifeOfTwo app = (LifeOfTwo) grid.getContext().getApplicationContext();
		// Waits up to 100 idle rounds for the app's chat thread list to be non-empty before
		// tapping.
		for (int i = 0; i < 100 && (app.getChatThreads() == null || app.getChatThreads().size() == 0); i++) {
			TestCouple.idle();
		}
		grid.performItemClick(grid.getChildAt(position), position, position);
		// The detail screen is started from the grid's own activity, which is home or a gallery.
		return next((Activity) grid.getContext(), ImageDetailActivity.class);
	}

	/** The bitmap the pager's page shows once loaded. */
	private static Bitmap shown(ImageDetailActivity detail, int page) throws Exception {
		ImageView view = (ImageView) detail.findFragmentAt(page).getView().findViewById(R.id.imageView);
		// Polls up to 100 idle rounds until the page holds a BitmapDrawable.
		for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			TestCouple.idle();
		}
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Both create and prepare run, so state-dependent titles such as the favourite item are
		// current; callers rebuild after each change.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** A finger pulling the view down from its top, then the refresh's scroll running. */
	private static void pullDown(View view) throws Exception {
		float x = view.getWidth() / 2f;
		// The finger goes down 5 px from the top, moves 30 px every 10 ms for 20 steps to 605 px,
		// and lifts there.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, 5 + 30 * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 210, MotionEvent.ACTION_UP, x, 605, 0));
		// 30 rounds of 50 ms looper time plus 10 ms real sleep, 1.5 s of looper time in all, let
		// the refresh's scrolling and loading run.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers moving apart over the view. */
	private static void pinchOut(View view) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// Pointer index 1 placed in the action's index bits marks the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// One finger goes down, then the second; 15 moves spread them from 10 to 160 px either
		// side of the centre, then the second lifts, then the first.
		view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 1, x, y, 10));
		view.dispatchTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, 10));
		for (int i = 1; i <= 15; i++) {
			view.dispatchTouchEvent(fingers(10 + 10 * i, MotionEvent.ACTION_MOVE, 2, x, y, 10 + 10 * i));
		}
		view.dispatchTouchEvent(fingers(200, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, 160));
		view.dispatchTouchEvent(fingers(210, MotionEvent.ACTION_UP, 1, x, y, 160));
	}

	private static MotionEvent fingers(long time, int action, int count, float x, float y, float half) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits half to the left of x and any other pointer half to the right, all at
			// y.
			coords[i].x = i == 0 ? x - half : x + half;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The partner's photo message in the archive, once its is_favorite reads this value. */
	private JSONObject awaitArchived(String favorite) throws Exception {
		JSONObject message = null;
		// Polls the first photo message for up to 100 rounds; the last one read is returned even
		// on timeout, and callers assert on it.
		for (int i = 0; i < 100 && (message == null || !favorite.equals(message.getString("is_favorite"))); i++) {
			TestCouple.idle();
			message = TestCouple.post("/user/getMessagesByTypes", "email", couple.user.email, "access_token",
					couple.user.token, "photos", "true").getJSONArray("data").getJSONObject(0);
		}
		return message;
	}

	/** The latest notice on the couple's notification channel of that type (null: no type). */
	private JSONObject awaitNotice(String type) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONArray notices = couple.history(couple.channel("notificationChannel"));
			// Scans newest first; a null type matches notices without a "type" key, and entries
			// that are not objects are skipped.
			for (int n = notices.length() - 1; n >= 0; n--) {
				JSONObject notice = notices.optJSONObject(n);
				if (notice != null && (type == null ? !notice.has("type") : type.equals(notice.optString("type")))) {
					return notice;
				}
			}
			TestCouple.idle();
		}
		throw new AssertionError("no " + type + " notice");
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// setAccessible lets get read the field whatever its declared access.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
