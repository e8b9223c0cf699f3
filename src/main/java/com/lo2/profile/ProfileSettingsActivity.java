/*
 * Runs the profile settings screen, where the user edits their name, email, phone, address,
 * birthday, anniversary and avatar photo. onCreate styles the fields and seeds the date calendars
 * from the application's stored profile, fetching the profile first when it is missing. onResume
 * then writes the stored values into the form. An avatar is picked through request codes 601
 * (camera) or 500 (gallery), optionally cropped under 700, and the chosen image URI is kept as the
 * application's share URI until saving. When navigation mode is cleared, validateChanges decides
 * whether to save. savePendingChanges then either hands the photo to AvatarDownloadTask or goes
 * through saveCalendarEvents, which pushes one changed date as a yearly calendar event or, when no
 * date changed, posts the text fields; the loading and eventSaving flags stop a second save from
 * starting while one is running.
 */
package com.lo2.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.CalendarEventBuilder;
import com.lo2.calendar.EventOwner;
import com.lo2.calendar.RepeatFrequency;
import com.lo2.messenger.HomeActivity;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.network.CalendarTaskCallback;
import com.lo2.network.HistoryPayload;
import com.lo2.network.MessengerListener;
import com.lo2.network.PartnerNameTask;
import com.lo2.photos.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Receives callbacks from network helpers as a CalendarTaskCallback and MessengerListener; of
 * those, only onPhotosLoaded does any work here.
 */
public class ProfileSettingsActivity extends BaseActivity implements CalendarTaskCallback, MessengerListener {

    /**
     * Log tag, also used by processSelectedPhoto and onActivityResult.
     */
    public static final String TAG = ProfileSettingsActivity.class.getSimpleName();
    LifeOfTwo app;
    /**
     * User identity read from preferences in onCreate; the email and access token are sent as
     * credentials by loadUserProfile, pushCalendarEvent and saveProfileFields.
     */
    private String userEmail;
    String userId;
    private String partnerId;
    private String accessToken;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private TextView birthdayText;
    private TextView anniversaryText;
    private EditText addressField;

    /**
     * Static, so the values outlive this activity instance; savePendingChanges copies the
     * profile's avatar URLs here, saveProfileFields sends them, and refreshSettings prefers
     * avatarThumbUrl over the profile's thumbnail.
     */
    static String avatarFullUrl = null;
    static String avatarThumbUrl = null;
    /**
     * True once a new picture has been chosen; validateChanges then reports a change no matter
     * what the text fields hold.
     */
    private boolean hasAvatarBitmap = false;
    /**
     * True once a preview bitmap is on screen, which stops refreshSettings from loading the stored
     * avatar over it; resetAvatar clears it.
     */
    private boolean avatarSet = false;
    UserProfile profile;

    // dates
    boolean birthdayChanged = false;
    /**
     * Both flags are set together by markDatesChanged; they decide whether validateChanges
     * compares the dates, which calendar event saveCalendarEvents pushes, and whether
     * saveProfileFields sends date fields.
     */
    boolean anniversaryChanged = false;
    /**
     * Created with the current time in onCreate and overwritten with the stored dates when
     * present; the date pickers open on these values.
     */
    Calendar anniversaryCalendar;
    Calendar birthdayCalendar;

    /**
     * savePendingChanges returns at once while either flag is set; pushCalendarEvent sets
     * eventSaving and savePendingChanges sets loading.
     */
    boolean eventSaving = false;
    boolean loading = false;
    boolean photoProcessing = false;

    String pendingAddress;
    String pendingPhone;
    String pendingEmail;

    ProgressDialog progressDialog;
    /**
     * Built at the end of onCreate and passed to the date picker dialogs made in onCreateDialog.
     */
    private ProfileDateListener anniversaryDateListener;
    private ProfileDateListener birthdayDateListener;

    com.amazonaws.services.s3.AmazonS3Client s3Client;
    // S3 keys of the three uploaded avatar sizes, set by AvatarDownloadTask.
    String thumbUri, fullUri, thumbSmallUri;
    boolean settingsSaved = false;
    boolean editing = false;
    /**
     * validateChanges resets errorMessage to empty; showPendingError shows errorMessage first and
     * falls back to fallbackErrorMessage only when errorMessage is empty.
     */
    private String errorMessage = "";
    private String fallbackErrorMessage = "";

    /**
     * Set to true for a camera result (601) and false for a gallery result (500).
     */
    boolean photoFromCamera = false;

    /**
     * When true, onResume refreshes the form from the profile. It is set to false before the
     * picker or crop activity is launched, so the resume on return skips one refresh (keeping the
     * preview and any unsaved edits) and sets it back to true.
     */
    boolean skipResumeRefresh = true;
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        setHeaderType(HeaderType.NO_PLUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ViewUtils.applyStatusBarTint(this, R.color.red, true);

        emailField = (EditText) findViewById(R.id.settings_email);
        phoneField = (EditText) findViewById(R.id.settings_phone);
        birthdayText = (TextView) findViewById(R.id.settings_bday);
        anniversaryText = (TextView) findViewById(R.id.settings_anniv);
        addressField = (EditText) findViewById(R.id.settings_address);

        app = (LifeOfTwo) getApplicationContext();
        userEmail = TwyxtPrefs.getUserEmail(app);
        userId = TwyxtPrefs.getUserUuid(app);
        partnerId = TwyxtPrefs.getPartnerUuid(app);
        accessToken =  TwyxtPrefs.getAccessToken(app);

        // Starts a fetch when there is no profile or it lacks an email; onCreate carries on with
        // whatever getProfile returns, which can be null, hence the null checks below.
        if(app.getProfile() == null || app.getProfile().getEmail() == null){
            loadUserProfile();
        }

        findViewById(android.R.id.content).getRootView().setDrawingCacheEnabled(false);

        firstNameField = (EditText)findViewById(R.id.settings_first_name);
        lastNameField = (EditText)findViewById(R.id.settings_last_name);
        WindowUtils.restrictToLetters(firstNameField);
        WindowUtils.restrictToLetters(lastNameField);

        // A single listener instance is shared by all five text fields.
        ProfileFieldFocusListener focusListener = new ProfileFieldFocusListener(this);
        firstNameField.setOnFocusChangeListener(focusListener);
        lastNameField.setOnFocusChangeListener(focusListener);
        emailField.setOnFocusChangeListener(focusListener);
        addressField.setOnFocusChangeListener(focusListener);
        phoneField.setOnFocusChangeListener(focusListener);

        // setFieldValue only styles a field and sets its hint; the text is written later by
        // refreshSettings from onResume.
        profile = app.getProfile();
        if (profile != null) {
            this.setFieldValue(profile.getSettingsFirstName(), firstNameField);
            this.setFieldValue(profile.getSettingsLastName(), lastNameField);
            this.setFieldValue(profile.getEmail(), emailField);
            this.setFieldValue(profile.getSettingsPhone(), phoneField);
            this.setFieldValue(profile.getAddress(), addressField);
        }

        ImageView avatarImage = (ImageView) findViewById(R.id.uploadAvatarImage);
        // Passing false for showDefaultLoverAvatar makes loadAvatar request a 300 px image instead
        // of 100 px.
        loadAvatar(this, true, avatarImage, false);

        ImageView anniversaryPic = (ImageView) findViewById(R.id.settings_anniv_pic);
        ImageView birthdayPic = (ImageView) findViewById(R.id.settings_bday_pic);
        anniversaryCalendar = Calendar.getInstance();
        birthdayCalendar = Calendar.getInstance();

        if (profile != null) {
            // Picks the couple picture from both genders: two males give the male pair, two
            // females the female pair, and any other mix the mixed pair.
            if(profile.isMale() && profile.isPartnerMale()) {
                anniversaryPic.setImageResource(R.drawable.us_male_hires);
            }
            else if(!profile.isMale() && !profile.isPartnerMale()){
                anniversaryPic.setImageResource(R.drawable.us_female_hires);
            }
            else{
                anniversaryPic.setImageResource(R.drawable.us_straight_hires);
            }

            Date anniDate = profile.getAnniversaryDate();
            // When a stored date exists it is copied into the calendar so the picker opens on it;
            // otherwise the calendar keeps the current time and the label is left as laid out.
            if(anniversaryCalendar!=null && anniDate != null){
                anniversaryCalendar.setTime(anniDate);
                showAnniversaryDate();
            }

            birthdayPic.setImageResource(profile.isMale() ? R.drawable.me_male_hires : R.drawable.me_female_hires);
            Date bDate = profile.getBirthdayDate();
            if(birthdayCalendar!=null && bDate != null) {
                birthdayCalendar.setTime(bDate);
                showBirthdayDate();
            }

        }

        // Only the birthday listener is given the first name; the anniversary listener gets null.
        anniversaryDateListener = new ProfileDateListener(this, ProfileDateType.ANNIV, null);
        birthdayDateListener = new ProfileDateListener(this, ProfileDateType.BDAY, profile != null ? profile.getSettingsFirstName() : null);
    }

    public ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    /**
     * A null URI restores the stored avatar and clears the new-picture flag; otherwise the image
     * is decoded at a sampled size of 100 and shown as a preview.
     */
    private void setAvatarFromUri(Uri uri){
        Log.d("Avatar", "changed attach " + uri);
        ImageView view = (ImageView) findViewById(R.id.uploadAvatarImage);
        if(uri==null){
            loadAvatar(this, true, view, false);
            hasAvatarBitmap = false;
        }
        else{
            Log.d("Avatar", "I has bitmap");
            // Set whenever a URI is given, before decoding, so validateChanges reports a change
            // even if the preview fails to decode.
            hasAvatarBitmap = true;

            float rotation = ImageUtils.getImageRotation(this, uri);
            Matrix matrix = new Matrix();
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromUri(uri, 100, this);
            Bitmap rotated = null;
            // The rotated copy is made only when decoding succeeded and the reported rotation is
            // non-zero, for example 90 degrees; createBitmap with filter true smooths the rotated
            // pixels.
            if(rotation!=0f && bitmap!=null) {
                matrix.preRotate(rotation);
                rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // If decoding fails, the old image stays on screen and avatarSet stays false, but
            // hasAvatarBitmap is already true.
            if(bitmap!=null){
                view.setImageBitmap(rotated!=null?rotated:bitmap);
                avatarSet = true;
            }
        }
    }

    /**
     * Same as setAvatarFromUri but for a bitmap already in memory, such as the one returned by a
     * crop app; no rotation is applied.
     */
    private void setAvatarBitmap(Bitmap bitmap){
        ImageView view = (ImageView) findViewById(R.id.uploadAvatarImage);
        if(bitmap==null){
            loadAvatar(this, true, view, false);
            hasAvatarBitmap = false;
        }
        else{
            Log.d("Avatar", "I has bitmap");
            hasAvatarBitmap = true;
            view.setImageBitmap(bitmap);
            avatarSet = true;
        }
    }

    /**
     * Returns true when the form differs from the stored profile or a new avatar was picked, and
     * false when there is no profile.
     */
    public boolean validateChanges() {
        errorMessage = "";
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String address = addressField.getText().toString().trim();

        if(profile == null) return false;

        Log.v("stngs", firstName + " vs "+profile.getSettingsFirstName());
        // Each text field counts as unchanged when its stored value is non-empty and the trimmed
        // field equals it, or when both are empty. So stored first name "Ann" with an empty field
        // counts as a change, and so does an empty stored phone with "555" typed. Email counts as
        // unchanged when blank or equal, so clearing it is never a change. Dates are compared by
        // day only when their flag is set.
        boolean changed =
                 !( ((profile.getSettingsFirstName() != null && !profile.getSettingsFirstName().equals("")) ?
                        !firstName.equals("") && firstName != null && ((firstName == null || firstName.equals("")) ||
                         firstName.equals(profile.getSettingsFirstName()))
                      : (firstName == null || firstName.equals(""))) &&

                 ((profile.getSettingsLastName() != null && !profile.getSettingsLastName().equals("")) ?
                         !lastName.equals("") && lastName != null &&
                                 ((lastName == null || lastName.equals("")) ||
                                 lastName.equals(profile.getSettingsLastName()))
                         : (lastName == null || lastName.equals(""))) &&

                 (email.equals("") || email == null || email.equals( profile.getEmail() )) &&

                 ((profile.getSettingsPhone() != null && !profile.getSettingsPhone().equals("")) ?
                    !phone.equals("") && phone != null &&
                    ((phone == null || phone.equals("")) ||
                     phone.equals(profile.getSettingsPhone()))
                   : (phone == null || phone.equals(""))) &&

                 (( profile.getAddress()!= null && !profile.getAddress().equals("")) ?
                         !address.equals("") && address != null && ( (address == null || address.equals("") ) ||
                         address.equals( profile.getAddress() ) )
                    : (address == null || address.equals("") ) )
                   &&
                        (!birthdayChanged || DateHelper.isSameDay(profile.getBirthdayDate(), birthdayCalendar.getTime())) &&
                        (!anniversaryChanged || DateHelper.isSameDay(profile.getAnniversaryDate(), anniversaryCalendar.getTime()) )
                   ) || hasAvatarBitmap;

        return changed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate){
    }
    @Override
    protected void onPartnerEventReceived(Intent intent) {
    }

    /**
     * Keeps one thumbnail path per day. Ids are epoch seconds, multiplied by 1000 to get a Date,
     * and each is keyed by the start of its day in seconds. Two pictures with ids 1000 and 1100
     * usually fall on the same day, so only the first one met is kept.
     */
    @Override
    public void onPhotosLoaded(HistoryPayload historyPayload){
        if(historyPayload!=null){
            HashMap<Long, String> thumbsByDate = new HashMap<Long, String>();
            for(PhotoItem pic : historyPayload.thumbnails){
                Date date = new Date(pic.getId() * 1000L);
                Date dayStart = DateHelper.startOfDay(date);
                long dateId = dayStart.getTime() / 1000;
                if(!thumbsByDate.containsKey(dateId)){
                    thumbsByDate.put(dateId, pic.getPath());
                }
            }
            // The application's thumbnail map and photo data are replaced only when the payload
            // actually has entries, so an empty payload leaves the previous data in place.
            if(thumbsByDate.size()>0){
                app.setThumbnailByDate(thumbsByDate);
            }

            if(historyPayload.photos.size()>0)
                app.setPhotoData(historyPayload);
        }
    }
    @Override
    public void onLoadStarted() {
    }

    /**
     * Load current avatar image into an ImageView.
     */
    public static void loadAvatar(Context context, boolean isMe, boolean large, ImageView imageView) {
        // Note the argument order: large goes last in the forwarded call, and the default partner
        // avatar flag is true.
        loadAvatar(context, isMe, imageView, true, large);
    }

    /**
     * Load current avatar image into an ImageView.
     */
    public static void loadAvatar(Context context, boolean isMe, ImageView imageView) {
        // Uses the default partner avatar flag and the small image.
        loadAvatar(context, isMe, imageView, true);
    }

    /**
     * Load current avatar image into an ImageView.
     */
    public static void loadAvatar(Context context, boolean isMe, ImageView imageView, boolean showDefaultLoverAvatar) {
        loadAvatar(context, isMe, imageView, showDefaultLoverAvatar, false);
    }

    /**
     * Shows the user's avatar (isMe) or the partner's from the cached thumbnail URL, with a
     * gender-based drawable as placeholder, or that drawable alone when there is no URL.
     */
    public static void loadAvatar(Context context, boolean isMe, ImageView imageView, boolean showDefaultLoverAvatar, boolean large) {

        int defaultImage = R.drawable.him_head;
        int defaultHerImage = R.drawable.her_head;

        LifeOfTwo app = (LifeOfTwo) context.getApplicationContext();
        UserProfile profile = app.getProfile();
        // With no profile, a partner name task is started and the image view is left untouched.
        if(profile == null){
            new PartnerNameTask().configure(context, null, true).execute();
            return;
        }

        // The showDefaultLoverAvatar flag only chooses the requested size here: 100 when true, 300
        // when false.
        int imageSize = 100;
        if(!showDefaultLoverAvatar){
            imageSize = 300;
        }

        if(isMe) {
            if(large) {
                defaultImage = profile.isMale() ? R.drawable.me_male_hires : R.drawable.me_female_hires;
            }
            else if(profile.isMale())
                defaultImage = R.drawable.him_head;
            else
                defaultImage = R.drawable.her_head;

            if(profile.getThumbnailAvatarUrl() != null) {
                CacheCleaner.loadImage(imageView, profile.getThumbnailAvatarUrl(), defaultImage, imageSize, null, null);
            }
            else {
                imageView.setImageResource(defaultImage);
            }
        }
        else {
            // A male partner gets the high-res male picture when large and the male head
            // otherwise, since defaultImage already starts as the male head; a female partner gets
            // the female high-res picture or head.
            if(profile.isPartnerMale()){
                if(large){
                    defaultImage = R.drawable.him_hires;
                }
                else if(profile.isMale()){
                    defaultImage = R.drawable.him_head;
                }
            }
            else{
                if(large){
                    defaultImage = R.drawable.her_hires;
                }
                else {
                    defaultImage = defaultHerImage;
                }
            }

            if (profile.getThumbnailUrl() != null) {
                CacheCleaner.loadImage(imageView, profile.getThumbnailUrl(), defaultImage, imageSize, null, null);
            }
            else {
                imageView.setImageResource(defaultImage);
            }
        }
    }


    public void onClickAnniv(View v) {
        // The anniversary dialog opens only when the partner is confirmed; ids 123 and 124 are
        // matched in onCreateDialog.
        if(profile.isPartnerConfirmed()) {
            showDialog(123);
        }
        else{
            showToast("You cannot set an anniversary date without a partner.");
        }
    }

    public void onClickBday(View v) {
        showDialog(124);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
            // The activity calls this only the first time each id is shown and then reuses the
            // dialog, so the picker starts on the calendar value at that first call; unknown ids
            // give null.
            Dialog mDialog = null;

            switch (id) {
                case 123:
                    mDialog = new DatePickerDialog(this, anniversaryDateListener, this.anniversaryCalendar.get(Calendar.YEAR),
                            this.anniversaryCalendar.get(Calendar.MONTH),this.anniversaryCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
                case 124:
                    mDialog = new DatePickerDialog(this, birthdayDateListener, this.birthdayCalendar.get(Calendar.YEAR),
                            this.birthdayCalendar.get(Calendar.MONTH), this.birthdayCalendar.get(Calendar.DAY_OF_MONTH));
                    break;
            }

            return mDialog;
    }
    /**
     * Sets both flags at once, whichever date was picked, so validateChanges compares both dates
     * and saveCalendarEvents gives the birthday precedence.
     */
    final void markDatesChanged(){
        this.birthdayChanged = true;
        this.anniversaryChanged = true;
    }
    /**
     * Formats with the pattern from the profile_date_format string resource.
     */
    final void showAnniversaryDate() {
        anniversaryText.setText(
                DateFormat.format(getString(R.string.profile_date_format),
                        anniversaryCalendar.getTime()));
    }

    final void showBirthdayDate() {
        birthdayText.setText(
                DateFormat.format(getString(R.string.profile_date_format),
                        birthdayCalendar.getTime()));
    }

    @Override
    protected void onSyncRequested(Intent intent) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened in onStart and closed in onStop, matching the visible
        // lifetime of the screen.
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Stores the trimmed first name on every stop; pushCalendarEvent reads this stored value
        // for the birthday title.
        saveCachedFirstName();
    }

    @Override
    public void onBackPressed() {
        // Opens the side menu instead of calling super, so Back does not finish this activity.
        setMenuOpen(true);
        return;
    }

    public void showPendingError(){
        if (!errorMessage.equals("")) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        else if(!fallbackErrorMessage.equals("")){
            Toast.makeText(this, fallbackErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void clearNavigationMode(){
        // After the base class leaves navigation mode, any change starts a save; otherwise a
        // pending error message, if there is one, is toasted.
        super.clearNavigationMode();

        boolean shouldSubmit = validateChanges();
        Log.v("stngs", "" + shouldSubmit);
        if (shouldSubmit) {
            this.savePendingChanges();
        } else {
            showPendingError();
        }
    }

    public void onClickAttach(View v){

        Log.d("Avatar", "on click attach");
        // The codes 601 and 500 come back to onActivityResult as the camera and gallery results.
        ImageUtils.showImageSourceDialog(this, 601, 500);
        // Makes the next onResume skip its refresh so the returned picture is not overwritten.
        skipResumeRefresh = false;
    }
    public void onClickOutsideKeyboard(View v){
        toggleKeyboard(false);
    }

    private void loadUserProfile() {
        // The response goes to LoadProfileHandler, which is given this activity.
        TwyxtApi.fetchUserDetails(userEmail, accessToken, LifeOfTwo.versionName, new LoadProfileHandler(this));
    }

    /**
     * Shows the field in bold when the server supplied a value for it,
     * and sets an italic serif hint.
     */
    private void setFieldValue(String value, EditText textView) {
        // Only the style and hint are changed here; the field's text is not written.
        if (value != null && !value.equals("")) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        textView.setHint(Html.fromHtml("<font face=\"serif\"><i>" +
                getString(R.string.profile_tap_to_edit) + "</i></font>"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the whole view tree to the application to release when the activity is destroyed.
        app.releaseViewTree(findViewById(android.R.id.content).getRootView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_MENU){
            //handle menu;
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onChatMessage(Intent intent) {
    }
    @Override
    protected void onPartnerStatusChanged(Intent intent) {
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Zero animations make the return to this screen appear without a transition.
        overridePendingTransition(0,0);
        if(skipResumeRefresh) {
            refreshSettings();
        }
        else{
            skipResumeRefresh = true;
        }
        // Registers this screen as the application's current activity on each resume.
        app.setCurrentActivity(this);
    }

    /**
     * Turns the picked image URI into a File and starts AvatarDownloadTask with it; loading stays
     * set while the task runs.
     */
    private void processSelectedPhoto(Uri uri){
        // Releases the loading guard so a later save can start.
        if (uri == null) {
            loading = false;
            return;
        }
        Log.d(TAG, "processSelectedPhoto called");
        File file;
        try {
            String filePath = uri.getPath();
            // The resolved path is used when available; otherwise the URI's own path is used as a
            // file path.
            String filename = ImageUtils.getRealPathFromUri(uri, this);
            if (filename != null) {
                file = new File(filename);
            } else {
                file = new File(filePath);
            }
        } catch (Exception throwable) {
            // Any failure to resolve the file releases the loading guard and leaves a message for
            // showPendingError.
            fallbackErrorMessage = "A problem occured while accessing the picture.";
            throwable.printStackTrace();
            loading = false;
            return;
        }

        new AvatarDownloadTask(this, file).execute();
    }
    /**
     * Refresh the form fields, avatar and dates from the stored profile.
     */
    public void refreshSettings() {
        // user info
        profile = app.getProfile();
        try {
            Log.v("settv", "REFRESHSETTINGS\n" + profile.toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView avatarImage = (ImageView) findViewById(R.id.uploadAvatarImage);

        if (profile.getSettingsFirstName() != null && !profile.getSettingsFirstName().equals("")) {
            firstNameField.setText(profile.getSettingsFirstName());
            firstNameField.setTypeface(firstNameField.getTypeface(), Typeface.BOLD);
            firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        if (profile.getSettingsLastName() != null && !profile.getSettingsLastName().equals("")) {
            lastNameField.setText(profile.getSettingsLastName());
            lastNameField.setTypeface(lastNameField.getTypeface(), Typeface.BOLD);
            lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        // Unlike the other fields, email is written whenever it is non-null, even when empty.
        if (profile.getEmail() != null) {
            emailField.setText(profile.getEmail());
            emailField.setTypeface(emailField.getTypeface(), Typeface.BOLD);
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        if (profile.getSettingsPhone() != null && !profile.getSettingsPhone().equals("")) {
            phoneField.setText(profile.getSettingsPhone());
            phoneField.setTypeface(phoneField.getTypeface(), Typeface.BOLD);
            phoneField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        if (profile.getAddress() != null && !profile.getAddress().equals("")) {
            addressField.setText(profile.getAddress());
            addressField.setTypeface(addressField.getTypeface(), Typeface.BOLD);
            addressField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        // A preview that is already shown wins; otherwise the static thumbnail URL is preferred
        // over the profile's, loaded at a third of the screen width.
        if(!avatarSet) {

            if (avatarThumbUrl!=null) {
                CacheCleaner.loadImage(avatarImage, avatarThumbUrl, HomeActivity.screenWidth / 3, null);
            } else if (profile.getThumbnailAvatarUrl()!=null) {
                CacheCleaner.loadImage(avatarImage, profile.getThumbnailAvatarUrl(), HomeActivity.screenWidth / 3, null);
            }
        }

        Date anniDate = profile.getAnniversaryDate();
        if(anniversaryCalendar!=null && anniDate != null){
            anniversaryCalendar.setTime(anniDate);
            showAnniversaryDate();
        }

        Date bDate = profile.getBirthdayDate();
        if(birthdayCalendar!=null && bDate != null) {
            birthdayCalendar.setTime(bDate);
            showBirthdayDate();
        }

    }

    public void savePendingChanges() {
        // Ignores the call while a photo upload or calendar push is in progress.
        if(loading || eventSaving)
            return;
        loading = true;

        // A non-null share URI means a new picture was chosen, so the upload path is taken first.
        Uri uri = app.getShareUri();
        if(uri!=null) {
            processSelectedPhoto(uri);
        }
        else{
            // Copies the current avatar URLs into the static fields so saveProfileFields sends
            // them unchanged.
            avatarThumbUrl = profile.getThumbnailAvatarUrl();
            avatarFullUrl = profile.getFullAvatarUrl();

            saveCalendarEvents();
        }
    }

    /**
     * Pushes at most one event per call, and a changed birthday takes precedence over the
     * anniversary. The second argument is true when the profile already holds an event URI for
     * that date and false when it has none.
     */
    final void saveCalendarEvents(){
        if(birthdayChanged) {
            if (profile.getBirthdayEventUri() == null) {
                pushCalendarEvent(false, false);
            }
            else{
                pushCalendarEvent(false, true);
            }
        }
        else if(anniversaryChanged) {
            if (profile.getAnniversaryEventUri() == null) {
                pushCalendarEvent(true, false);
            }
            else{
                pushCalendarEvent(true, true);
            }
        }

        // The profile fields are saved directly only when neither date changed.
        if(!birthdayChanged && !anniversaryChanged){
            saveProfileFields();
        }
    }

    /**
     * Builds a yearly calendar event for the birthday or anniversary and sends it to the server
     * with SaveSettingsCallback, which is given the event and its URI.
     */
    void pushCalendarEvent(final boolean isAnniversary, boolean add) {
        eventSaving = true;

        //create new event
        String firstName = TwyxtPrefs.getUserFirstName(this);
        String title = null;
        if(isAnniversary) {
            title = "Our anniversary.";
        }
        else{
            // Uses the first name stored by saveCachedFirstName, not the text currently in the
            // field.
            title = firstName+"'s birthday.";
        }

        Date date = isAnniversary ?  this.anniversaryCalendar.getTime(): this.birthdayCalendar.getTime();
        EventOwner owner =  isAnniversary ? EventOwner.US : EventOwner.ME;

        final CalendarEvent event = new CalendarEventBuilder().withSummary(title)
                .withDateStart(date).withRecurrence(RepeatFrequency.YEARLY)
                .withTrigger(DateHelper.toIcalTrigger("1 week prior"))
                .withParticipant(owner)
                .build(false);

        Calendar cal = Calendar.getInstance();
        cal.setTime(event.getDateStartLocal());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added. The parts are not zero-padded, so a
        // single-digit month or day appears as one digit.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dateStart = year + "-" + month + "-" + day;

        List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
        queryParams.add(new BasicNameValuePair("access_token", accessToken));
        queryParams.add(new BasicNameValuePair("email", userEmail));
        queryParams.add(new BasicNameValuePair("summary", title));
        queryParams.add(new BasicNameValuePair("location", ""));
        queryParams.add(new BasicNameValuePair("description", ""));
        queryParams.add(new BasicNameValuePair("start-date", dateStart));
        queryParams.add(new BasicNameValuePair("freq", "YEARLY"));
        // The event object carries a trigger of one week prior, while the request sends a trigger
        // of one day prior.
        queryParams.add(new BasicNameValuePair("count", String.valueOf(event.getRecurrenceCount())));
        queryParams.add(new BasicNameValuePair("trigger", DateHelper.toIcalTrigger("1 day prior")));

        final String uri;

        if(isAnniversary){
            if(profile.getAnniversaryEventUri()!=null) {
                uri = profile.getAnniversaryEventUri();
                queryParams.add(new BasicNameValuePair("uri", uri));
            }
            else{
                // When the profile has no event URI yet, a new one is built from the user id and
                // the current epoch seconds.
                uri = userId+"-"+DateHelper.getEpochSeconds();
                queryParams.add(new BasicNameValuePair("uri", uri));
            }
        }
        else {
            if (profile.getBirthdayEventUri() != null) {
                uri = profile.getBirthdayEventUri();
                queryParams.add(new BasicNameValuePair("uri", uri));
            }
            else{
                uri = userId+"-"+DateHelper.getEpochSeconds();
                queryParams.add(new BasicNameValuePair("uri", uri));
            }

        }



        // The anniversary, owned by US, is sent as an invite; the birthday, owned by ME, is sent
        // as an attendee event.
        if (event.getParticipant() == EventOwner.US) {
            queryParams.add(new BasicNameValuePair("invite", "1"));
        }
        else if (event.getParticipant() == EventOwner.ME) {
            queryParams.add(new BasicNameValuePair("attendee", "1"));
        }


        String version;
        try {
            version = String.valueOf(getPackageManager().getPackageInfo("com.lo2.messenger", 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package lookup fails, "?" is sent as the version.
            version = "?";
        }
        queryParams.add(new BasicNameValuePair("client_version", version));

        TwyxtApi.saveCalendarEventSync(add, queryParams, new SaveSettingsCallback(this, isAnniversary, event, uri));
    }


    final void saveProfileFields(){
        HashMap<ProfileField, String> props = new HashMap<ProfileField, String>();
        // Text is sent untrimmed, although validateChanges compares trimmed text.
        props.put(ProfileField.FIRSTNAME, firstNameField.getText().toString());
        props.put(ProfileField.LASTNAME, lastNameField.getText().toString());
        props.put(ProfileField.ADDRESS, addressField.getText().toString());
        props.put(ProfileField.PHONE, phoneField.getText().toString());
        // The avatar URLs come from the static fields and may be null.
        props.put(ProfileField.AVATAR_FULL, avatarFullUrl);
        props.put(ProfileField.AVATAR_THUMB, avatarThumbUrl);

        if(birthdayChanged){
            // Date values are read from the stored profile, not from the calendars, together with
            // the matching event URI.
            String dateString = DateHelper.toDateKey(profile.getBirthdayDate());
            props.put(ProfileField.BIRTHDAY_DATE, dateString);
            props.put(ProfileField.BIRTHDAY_URI, profile.getBirthdayEventUri());
        }
        if(anniversaryChanged){
            String dateString = DateHelper.toDateKey(profile.getAnniversaryDate());
            props.put(ProfileField.ANNIVERSARY_DATE, dateString);
            props.put(ProfileField.ANNIVERSARY_URI, profile.getAnniversaryEventUri());
        }

        Log.d("SAVINGSETTINGS", props.toString());

        // The response goes to SaveSettingsResponseHandler, which is given this activity.
        TwyxtApi.updateSettings(
                userEmail,
                accessToken, props,
                new SaveSettingsResponseHandler(this));
    }


    @Override
    public void onProgress(int percentUploaded){
    }
    @Override
    public void onFinished(){
    }

     public void onClickBack(View v) {
             onBackPressed();
    }


    /**
     * Returns false when no app handles the crop action, so the caller shows the uncropped image.
     * Otherwise it asks for a 256 x 256 square returned as bitmap data and either launches the
     * only crop app under request 700 or shows a chooser of all of them.
     */
    private boolean startCropIfAvailable(Uri photoUri){
        ArrayList<ProfileOption> options = new ArrayList<ProfileOption>();
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> cropApps = getPackageManager().queryIntentActivities(intent, 0);
        int size = cropApps.size();
        if (size == 0) {
            return false;
        } else {
            intent.setDataAndType(photoUri, "image/*");

            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = cropApps.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, 700);
                // Makes the return from the crop app skip one onResume refresh.
                skipResumeRefresh = false;
            } else {
                // Each option copies the crop intent and targets one app's activity, with that
                // app's label and icon for the chooser.
                for (ResolveInfo res : cropApps) {
                    final ProfileOption option = new ProfileOption();
                    option.label = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    option.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    option.intent = new Intent(intent);
                    option.intent.setComponent(new android.content.ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    options.add(option);
                }

                ProfileOptionAdapter adapter = new ProfileOptionAdapter(getApplicationContext(), options);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose Crop App");
                builder.setAdapter(adapter, new IntentChoiceListener(this, options) );

                // Cancelling the chooser is handled by ProfileCancelListener, which is given this
                // activity.
                builder.setOnCancelListener(new ProfileCancelListener(this));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        switch (requestCode) {
            case 700:
                ((LifeOfTwo)getApplicationContext()).setSendingEnabled(false);
                // The cropped bitmap is saved to a cache file, which replaces the share URI, and
                // is shown as the preview. If no bitmap came back, the originally picked share URI
                // is previewed instead.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap bitmap = extras.getParcelable("data");

                            if (bitmap != null) {
                                try {
                                    uri = Uri.fromFile(ImageUtils.saveBitmapToCache(bitmap, "avatar_img_cropped", false, this));
                                    if (uri != null) {
                                        setAvatarBitmap(bitmap);
                                        app.setShareUri(uri);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    if(uri==null) {
                        setAvatarFromUri(app.getShareUri());
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.error_crop_photo), Toast.LENGTH_SHORT).show();
                }
                break;
            case 601:
                ((LifeOfTwo)getApplicationContext()).setSendingEnabled(false);
                photoFromCamera = true;
                if(resultCode == RESULT_OK) {
                    uri = app.getCameraUri();
                    app.setShareUri(uri);
                    // The string check also rejects a URI whose text is "null", not only a null
                    // reference.
                    if (uri != null && !uri.toString().equals("null")) {
                        // Crops when a crop app exists; otherwise previews the photo directly.
                        if(!startCropIfAvailable(uri)) {
                            setAvatarFromUri(uri);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                    }

                    // Asks the media scanner to index the captured photo.
                    if (uri != null) {
                        // Asks the media scanner to index the captured file by its path.
                        MediaScannerConnection.scanFile(this, new String[]{uri.getPath()}, null, null);
                    }
                }
                else if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.error_capture_photo), Toast.LENGTH_SHORT).show();
                }
                break;
            case 500:
                ((LifeOfTwo)getApplicationContext()).setSendingEnabled(false);
                photoFromCamera = false;
                Log.d(TAG, "from gallery " + resultCode);
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "from gallery - OK");
                    // The picked image arrives as the result intent's data.
                    uri = data.getData();

                    app.setShareUri(uri);
                    if (uri != null) {
                        Log.d(TAG, "from gallery - uri!=null");
                        if(!startCropIfAvailable(uri)) {
                            setAvatarFromUri(uri);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    final void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * The crop chooser was cancelled: the picked photo is dropped and the stored avatar of the
     * given profile is shown again.
     */
    final void resetAvatar(UserProfile storedProfile) {
        // Clearing the share URI makes savePendingChanges skip the photo upload.
        // setAvatarFromUri(null) then reloads the stored avatar and clears hasAvatarBitmap.
        app.setShareUri(null);
        avatarSet = false;
        setAvatarFromUri(null);
    }

    private void saveCachedFirstName(){
        // Persists the trimmed field text, which may be empty, as the user's first name.
        TwyxtPrefs.setUserFirstName(this, firstNameField.getText().toString().trim());
    }
}
