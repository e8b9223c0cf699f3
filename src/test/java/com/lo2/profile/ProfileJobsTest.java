/*
 * Drives the profile settings screen of a signed-in test couple and checks what each save leaves
 * on the backend, in S3, on the notification channel and in the chat. `openProfile` reaches the
 * screen through the home drawer. Each test then changes fields, dates or the avatar and calls
 * `save`. `save` opens the drawer, which triggers the upload, and polls until the progress dialog
 * is gone. Only after that does a test query `/user/details`, `/calendar/retrieveEvents`, S3 or
 * the channel history. Assertions made before `save` returns would read the old values.
 */
package com.lo2.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lo2.TestCouple;
import com.lo2.base.DrawerJobsTest;
import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.MessageStatus;
import com.lo2.messenger.MessengerAdapter;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile screen from the drawer: its changes are saved when the drawer opens; dates become
 * yearly events; a new avatar goes to S3 in three sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	@Test
	public void lettersOnlyNamesPhoneAndAddressAreSavedWhenTheDrawerOpensAndSentToThePartner() throws Exception {
		TestCouple couple = TestCouple.create(true);
		ProfileSettingsActivity profile = openProfile(couple);
		EditText first = (EditText) profile.findViewById(R.id.settings_first_name);
		EditText last = (EditText) profile.findViewById(R.id.settings_last_name);
		// Hyphen, apostrophe and space survive in a name field, but digits are dropped as they are
		// typed, so "Anna2" becomes "Anna" and "Sm1th" becomes "Smth".
		first.setText("Mary-Ann O'Neil");
		assertEquals("Mary-Ann O'Neil", first.getText().toString());
		first.setText("Anna2");
		last.setText("Sm1th");
		assertEquals("Anna", first.getText().toString());
		assertEquals("Smth", last.getText().toString());
		((EditText) profile.findViewById(R.id.settings_phone)).setText("+49 30 1234");
		((EditText) profile.findViewById(R.id.settings_address)).setText("Main Street 1");
		save(profile);

		// The backend returns the user's settings as a JSON string inside the JSON answer, so they
		// are parsed a second time.
		JSONObject saved = new JSONObject(TestCouple.post("/user/details", "email", couple.user.email, "access_token",
				couple.user.token).getJSONObject("data").getJSONObject("settings").getJSONObject("user").getString("settings"));
		assertEquals("Anna", saved.getString("firstname"));
		assertEquals("Smth", saved.getString("lastname"));
		assertEquals("+49 30 1234", saved.getString("phone"));
		assertEquals("Main Street 1", saved.getString("address"));
		// The save also updates the in-app profile, and the address field still holds its text
		// after the drawer has closed.
		assertEquals("Smth", ((LifeOfTwo) profile.getApplication()).getProfile().getSettingsLastName());
		assertEquals("Main Street 1", ((EditText) profile.findViewById(R.id.settings_address)).getText().toString());
		// The newest entry on the couple's notification channel is the profile message to the
		// partner, carrying the new first name as its displayname.
		JSONArray sent = couple.history(couple.channel("notificationChannel"));
		JSONObject message = sent.getJSONObject(sent.length() - 1);
		assertEquals("profile", message.getString("type"));
		assertEquals("Anna", message.getJSONObject("lo2").getJSONObject("user").getString("displayname"));
	}

	@Test
	public void birthdayAndAnniversaryBecomeYearlyEventsStoredInTheProfile() throws Exception {
		TestCouple couple = TestCouple.create(true);
		ProfileSettingsActivity profile = openProfile(couple);
		profile.onClickBday(null);
		pickDate(1990, 1, 14);
		save(profile);
		// Kept so the second save can be shown to update this same event rather than create
		// another.
		String birthdayUri = ((LifeOfTwo) profile.getApplication()).getProfile().getBirthdayEventUri();
		// a new event's uri is <user uuid>-<epoch seconds>: the anniversary's must differ
		Thread.sleep(1000);

		ListView drawer = (ListView) profile.findViewById(R.id.left_drawer);
		// Position 9 of the drawer starts the profile screen again, giving a second save that
		// changes the existing birthday.
		drawer.performItemClick(drawer, 9, 9);
		// Advances the main looper clock so work the click posted with a delay can run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		profile = Robolectric.buildActivity(ProfileSettingsActivity.class, shadowOf(profile).getNextStartedActivity())
				.setup().get();
		profile.onClickBday(null);
		// A changed day on the birthday that already exists.
		pickDate(1990, 1, 15);
		profile.onClickAnniv(null);
		pickDate(2012, 5, 30);
		save(profile);

		UserProfile saved = ((LifeOfTwo) profile.getApplication()).getProfile();
		// An unchanged uri means the birthday event was rewritten in place.
		assertEquals(birthdayUri, saved.getBirthdayEventUri());
		// DatePicker months are zero-based: the picked month 1 is written as 02 in the key, and
		// the anniversary's month 5 as 06.
		assertEquals("19900215", DateHelper.toDateKey(saved.getBirthdayDate()));
		assertEquals("20120630", DateHelper.toDateKey(saved.getAnniversaryDate()));
		JSONArray events = TestCouple.post("/calendar/retrieveEvents", "email", couple.user.email, "access_token",
				couple.user.token).getJSONArray("data");
		// Exactly two events exist, the birthday first and the anniversary second, even though the
		// birthday was saved twice.
		assertEquals(2, events.length());
		assertEquals(birthdayUri, events.getJSONObject(0).getString("uri"));
		String birthday = events.getJSONObject(0).getString("calendardata");
		assertTrue(birthday, birthday.contains("DTSTART;VALUE=DATE:19900215") && birthday.contains("RRULE:FREQ=YEARLY"));
		assertTrue(birthday.contains("SUMMARY:Ann's birthday."));
		assertEquals(saved.getAnniversaryEventUri(), events.getJSONObject(1).getString("uri"));
		assertTrue(events.getJSONObject(1).getString("calendardata").contains("SUMMARY:Our anniversary."));
		JSONObject settings = TestCouple.post("/user/details", "email", couple.user.email, "access_token",
				couple.user.token).getJSONObject("data").getJSONObject("settings");
		// The birthday lives in the user's own settings, while the anniversary's event uri sits in
		// the couple's shared settings, which are also a nested JSON string.
		assertEquals("19900215", new JSONObject(settings.getJSONObject("user").getString("settings"))
				.getJSONObject("birthdayInfo").getString("birthday"));
		assertEquals(saved.getAnniversaryEventUri(), new JSONObject(settings.getJSONObject("shared")
				.getString("shared_settings")).getJSONObject("anniversary").getString("anniversaryEventUri"));
	}

	@Test
	public void aCroppedGalleryPhotoIsUploadedInThreeSizesAndShownInTheChat() throws Exception {
		TestCouple couple = TestCouple.create(true);
		ProfileSettingsActivity profile = openProfile(couple);
		LifeOfTwo app = (LifeOfTwo) profile.getApplication();
		Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "com.example.crop";
		cropApp.activityInfo.name = "com.example.crop.CropActivity";
		// Registers an activity for the CROP intent so that the screen finds a cropper after the
		// gallery pick.
		shadowOf(profile.getPackageManager()).addResolveInfoForIntent(crop, cropApp);
		File picture = new File(profile.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// An 800×600 JPEG in the cache directory plays the picture chosen from the gallery.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// The neutral button of the dialog this opens is the choice that starts the gallery
		// request read next.
		profile.onClickAttach(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		// Returning the file uri from the gallery makes the screen start the crop request asserted
		// below.
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ShadowActivity.IntentForResult cropping = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", cropping.intent.getAction());
		// The cropper returns a 256×256 bitmap in the "data" extra, and that bitmap is what the
		// avatar view then shows.
		shadowOf(profile).receiveResult(cropping.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
		ImageView avatar = (ImageView) profile.findViewById(R.id.uploadAvatarImage);
		assertEquals(256, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		save(profile);

		String thumb = app.getProfile().getThumbnailAvatarUrl();
		// The suffix after "thumb_" (6 characters) is shared by all three sizes; for example,
		// "…/thumb_123" gives "123".
		String time = thumb.substring(thumb.indexOf("thumb_") + 6);
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
				app.getString(R.string.aws_secret_key)));
		// Points the client at the same S3 endpoint the app uploads to.
		ImageUtils.useS3Endpoint(app, s3);
		String bucket = app.getString(AppConfig.getBucketResId());
		for (String key : new String[] {thumb, couple.user.uuid() + "/thumbs_small/avatar/" + time,
				couple.user.uuid() + "/photos/avatar/" + time}) {
			// Each of the three sizes (thumbnail, small thumb and full photo) must exist with a
			// non-empty body.
			assertTrue(key, s3.getObjectMetadata(bucket, key).getContentLength() > 0);
		}
		JSONObject saved = new JSONObject(TestCouple.post("/user/details", "email", couple.user.email, "access_token",
				couple.user.token).getJSONObject("data").getJSONObject("settings").getJSONObject("user").getString("settings"));
		assertEquals(thumb, saved.getJSONObject("avatar").getString("thumbnail"));
		assertEquals(couple.user.uuid() + "/photos/avatar/" + time, saved.getJSONObject("avatar").getString("full"));

		// A text message from this user gives the chat a row that shows the user's avatar.
		ChatDatabase.newInstance(app).addMessage(MessageCodec.parseChatMessage(app,
				MessageCodec.buildTextChatMessage("new face", couple.user.uuid()), MessageStatus.SENT));
		MessengerAdapter chat = app.getHomeActivity().getMessengerFragment().getMessageAdapter();
		chat.reloadThread();
		ImageView rowAvatar = (ImageView) chat.getView(chat.getCount() - 1, null, new FrameLayout(app))
				.findViewById(R.id.messageAvatar);
		// Idles up to 100 rounds until the row shows a bitmap other than the default.
		for (int i = 0; i < 100 && downloadedWidth(rowAvatar) == 0; i++) {
			TestCouple.idle();
		}
		assertTrue("the avatar downloaded from S3", downloadedWidth(rowAvatar) > 0);
	}

	/** Width of the bitmap an image view shows, 0 while it shows the 48 px default head. */
	private static int downloadedWidth(ImageView view) {
		int width = view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
		// A width of 48 is taken to be the default head, so it counts as not yet downloaded.
		return width == 48 ? 0 : width;
	}

	/**
	 * The month is zero-based, as DatePicker expects.
	 */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the drawer, which saves what changed, and waits for the save to end. */
	private static void save(ProfileSettingsActivity profile) throws Exception {
		DrawerJobsTest.openDrawer(profile);
		// The loop waits both while the dialog does not yet exist and while it is showing, with a
		// cap of 300 rounds.
		for (int i = 0; i < 300 && (profile.progressDialog == null || profile.progressDialog.isShowing()); i++) {
			TestCouple.idle();
		}
	}

	/**
	 * Package-visible so other tests can open the profile the same way: sign in, click drawer
	 * position 9, and build the screen from the intent that click started.
	 */
	static ProfileSettingsActivity openProfile(TestCouple couple) throws Exception {
		HomeActivity home = (HomeActivity) couple.startSignedIn();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer, 9, 9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return Robolectric.buildActivity(ProfileSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}
}
