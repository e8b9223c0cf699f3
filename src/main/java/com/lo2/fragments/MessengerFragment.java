/*
 * Runs the couple's chat screen. It builds the conversation list, the reply field, the sticker
 * pager, the photo-attach flow and a connection status bar. It exchanges messages with
 * PubnubService through broadcasts. Incoming events reach onMessageEvent, either live or replayed
 * from the archive by onHistoryLoaded; MessageCodec parses them, ChatDatabase stores them and
 * MessengerAdapter shows them. Publish results come back through onCallbackSuccess and
 * onCallbackFailure, which change a stored message's status. A picked photo's URI is kept on the
 * application object as the camera URI until it is sent or cleared. onCreateView must run first
 * because it assigns the views, the database and the adapter that the other methods use.
 */
package com.lo2.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.flurry.android.FlurryAgent;
import com.lo2.base.LifeOfTwo;
import com.lo2.base.TabBadgeManager;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.message.Message2;
import com.lo2.message.MessageBuilder;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageThread;
import com.lo2.message.MessageType;
import com.lo2.message.StatusUpdate;
import com.lo2.e.message.BombMessage;
import com.lo2.e.message.ChatMessage;
import com.lo2.e.message.IceAction;
import com.lo2.e.message.IceMessage;
import com.lo2.e.message.KissKind;
import com.lo2.e.message.KissMessage;
import com.lo2.e.message.SystemMessage;
import com.lo2.e.message.SystemMessageType;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.NetworkUtils;
import com.lo2.helpers.PhotoInfo;
import com.lo2.helpers.PresenceStatus;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.MessengerAdapter;
import com.lo2.messenger.R;
import com.lo2.messenger.emoticons.StickerPagerAdapter;
import com.lo2.network.AsyncPhotoLoader;
import com.lo2.network.HistoryPayload;
import com.lo2.network.MessengerListener;
import com.lo2.network.TwyxtApi;
import com.lo2.photos.ConfirmPhotoUploadActivity;
import com.lo2.photos.PhotoItem;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.settings.UntwyxtActivity;
import com.lo2.freeze.IceActivity;
import com.lo2.urgentmessage.BombActivity;
import com.lo2.urgentmessage.BombMode;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerFragment extends Fragment implements View.OnTouchListener, MessengerListener {
    final static String TAG = MessengerFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; onCreateView replaces it with a
     * handler on the thread that builds the view.
     */
    static Handler mainHandler;
    /**
     * Static flag read by onHiddenChanged: when the fragment is shown again, a true value makes it
     * call onAttachPhotoResult(null) once and then reset the flag.
     */
    public static boolean isPhotoPending = false;
    public static boolean isPhotoPendingFlag = false;
    ImageView sendButton, typingNotification;
    EditText replyField;
    Bitmap photoBitmap;
    String photoPath;
    String photoUrl;
    long photoSize;
    String photoName;
    ProgressBar progressBar;
    MessengerAdapter messageAdapter;
    ChatDatabase chatStore;
    private String userId;
    private String partnerId;
    private StickerPagerAdapter stickerAdapter;
    LinearLayout  stickersContainer;
    /**
     * True after a camera result (request 200) and false after a gallery result (request 100);
     * onAttachPhotoResult deletes the local file only when this is true, so gallery images are
     * never removed.
     */
    boolean fromCamera;
    LifeOfTwo appContext;
    String threadId;
    ListView conversationList;
    SwipeRefreshLayout refreshLayout;
    AmazonS3Client s3Client;
    Uri photoUri;
    private ViewGroup rootLayout;
    View rootView;
    private View bodyView, noInternetBar;
    MediaPlayer sendSound;
    private MediaPlayer receiveSound;
    MediaPlayer spankSound;
    MediaPlayer kissSound;
    private MessengerCallback callbacks;
    /**
     * Makes UntwyxtActivity open at most once per fragment instance, however many live UNTWYXT
     * events arrive.
     */
    Boolean untwyxtShown = false;
    /** stored access token **/
    String accessKey;
    /**
     * Holds the stored user email (see onCreateView), not a key; it goes in the first argument
     * position of fetchUserDetails and sendPush.
     */
    String secretKey;
    private boolean historyLoading = false;
    boolean isResumed = false;
    private static ImageView keyboardFocusView;
    /**
     * Starts as the most recent stored thread, or a placeholder named "ALL_THREAD" when the
     * database has none.
     */
    private MessageThread currentThread = null;
    private ImageButton attachButton;
    private ImageView  backgroundView;
    private ImageView emoticonButton;
    boolean fromCropImage = false;
    /**
     * True only until the first onHistoryLoaded call, which passes true to setProgressVisible;
     * every later archive page passes false.
     */
    private boolean firstHistoryLoad = true;
    static ActionBar actionBar;
    /** The couple id (settings shared.couple_id), sent as "coupleID" in every message. */
    public static String coupleId;
    /** Set while a closing bracket may be deleted; EmoticonTextWatcher then removes the whole tag. */
    boolean tagDeletePending;
    /** Whether PhotoUploadRunnable deletes the local file after a successful upload. */
    boolean deleteAfterUpload;
    /**
     * Becomes the send button's listener when a photo preview is set while the reply field is
     * blank, so pressing send sends the photo.
     */
    View.OnClickListener attachClickListener = new SendMessageClickListener(this);

    /**
     * Created when the fragment object is constructed; it carries the typing-indicator start and
     * stop posts from onTypingNotice.
     */
    final Handler uiHandler = new MessageSendHandler(this);

    private final View.OnClickListener sendClickListener = new  AvatarClickListener(this);
    private Timer pollTimer;
    private TimerTask pollTask;

    /**
     * Order matters here: emoticonButton must be looked up before setupStickers attaches its
     * listener, and appContext must be set before updateStickerHeight reads the saved keyboard
     * height. The database, adapter and user ids are set up before the thread lookup and the start
     * flow. A signup launch adds a register notice and republishes messages stored as unpartnered.
     * Any other launch asks for the archive and loads profile photos.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messenger, container, false);
        appContext = (LifeOfTwo) getActivity().getApplicationContext();
        // stored credentials
        accessKey = TwyxtPrefs.getAccessToken(appContext);
        secretKey = TwyxtPrefs.getUserEmail(appContext);

        emoticonButton = (ImageView) rootView.findViewById(R.id.rowActivityAddEmoticon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.rowActivityProgress);
        conversationList = (ListView) rootView.findViewById(R.id.conversationListView);
        typingNotification = (ImageView) rootView.findViewById(R.id.rowActivityPartnerIsTypingNotification);
        setupBackground();
        setupAttachButton();
        setupStickers();
        mainHandler = new Handler();
        actionBar = getActivity().getActionBar();


        // get device width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Publishes the display size on static HomeActivity fields so other screens can read it
        // without their own metrics lookup.
        HomeActivity.screenWidth = metrics.widthPixels;
        HomeActivity.screenHeight = metrics.heightPixels;

        ViewUtils.watchKeyboard(getActivity(), rootView, R.id.messenger_root);// To get the keyboard height

        historyLoading = false;

        // Frees any players left from an earlier view of this same fragment before four new ones
        // are created, so a re-created view does not keep the old ones alive.
        releaseSounds();
        // MediaPlayer.create returns null when a player can't be built; the playback code in
        // onMessageEvent checks for null before starting a sound.
        sendSound = MediaPlayer.create(appContext, R.raw.send);
        receiveSound = MediaPlayer.create(appContext, R.raw.receive);
        spankSound = MediaPlayer.create(appContext, R.raw.spank);
        kissSound = MediaPlayer.create(appContext, R.raw.kiss);

        chatStore = ChatDatabase.newInstance(appContext);

        chatStore.resetSendingMessages();
        messageAdapter = new MessengerAdapter(getActivity(), conversationList);
        conversationList.setAdapter(messageAdapter);

        /** Get saved information  **/
        loadUserInfo();

        // Index 0 asks the database for its most recent thread; null means nothing is stored yet.
        currentThread = chatStore.getRecentThread(0);

        if(currentThread == null){
            currentThread = MessageThread.create("ALL_THREAD", null, null);
        }

        Log.d(TAG, "Opened thread " + currentThread.getThreadId());

        replyField = (EditText) rootView.findViewById(R.id.rowActivityReplyField);
        replyField.setOnTouchListener(new MessengerTouchListener(this));

        // Two watchers go on the same field: EmoticonTextWatcher here and MessageTextWatcher
        // below. Both receive every text change.
        replyField.addTextChangedListener(new EmoticonTextWatcher(this));

        /** Get reference to  SendButton and disabled it First **/
        sendButton = (ImageView) rootView.findViewById(R.id.rowActivitySendButton);
        // The send button stays disabled until there is something to send; showPhotoPreview
        // enables it when a photo is chosen and the field is blank.
        sendButton.setEnabled(false);

        // The S3 client is built from credentials held in string resources and pointed at the
        // endpoint chosen by ImageUtils.
        s3Client = new AmazonS3Client(new BasicAWSCredentials(getString(R.string.aws_access_ID),getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(getActivity(), s3Client);

        /* Add listener on replyField */
        replyField.addTextChangedListener(new MessageTextWatcher(this));

        /* Pull to Refresh */
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        refreshLayout.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_red_light, android.R.color.holo_red_dark, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));


        // Cast to RelativeLayout because updateNoInternetBar adds the status bar with
        // RelativeLayout.LayoutParams.
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.messenger_root);
        // Inflated without a parent so updateNoInternetBar can add and remove it from rootLayout
        // freely.
        noInternetBar = getActivity().getLayoutInflater().inflate(R.layout.messenger_no_internet_header, null);
        bodyView = rootView.findViewById(R.id.messenger_body);

        // Scrolls to the newest message; with an empty adapter, index -1 would be invalid, so the
        // jump is skipped.
        if(messageAdapter.getCount() > 0){
        conversationList.setSelection(messageAdapter.getCount() - 1);

        }

        if(getActivity().getIntent().getBooleanExtra("fromSignup",false)){
            addSystemMessage(SystemMessageType.SYSTEM_TYPE_REGISTER, 0);
            //Publish unsent messages if the user partners after one entered those messages
            sendUnpartneredMessages();
        }else{
            requestArchive();

            // The pull-to-refresh spinner only shows while nothing is stored locally;
            // onHistoryDone stops it.
            if(messageAdapter.getCount() == 0){
                refreshLayout.setRefreshing(true);
            }
            fetchContacts();



        }


        // Restores a photo chosen before the view was rebuilt, since the URI lives on the
        // application rather than on this fragment.
        if(appContext.getCameraUri()!=null){
            showPhotoPreview(appContext.getCameraUri());
        }

        // When true, reloadMessages wipes every stored message and the list before anything new
        // arrives.
        boolean reloadMessenger = Boolean.valueOf(getActivity().getIntent().getBooleanExtra("untwyxtRefreshMessenger", false));
        if(reloadMessenger){
            reloadMessages();
        }

        handleShareIntent();

        return rootView;
    }

    /**
     * Releases all four players and nulls the fields, so the null checks in onMessageEvent skip
     * sounds once the fragment is destroyed.
     */
    private void releaseSounds() {
        for (MediaPlayer player : new MediaPlayer[]{sendSound, receiveSound, spankSound, kissSound}) {
            if (player != null) player.release();
        }
        sendSound = null;
        receiveSound = null;
        spankSound = null;
        kissSound = null;
    }

    @Override
    public void onDestroy() {
        releaseSounds();
        super.onDestroy();
    }

    /**
     * Request code 2 re-clicks the attach button so the photo flow restarts once the permission is
     * granted. Code 3 opens the camera with request 200, which onActivityResult handles. A denial
     * or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       
        if (permissions.length > 0) {
            Log.i("Permission", permissions[0]);
        }
      
        switch (requestCode){
           
            case 2: if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                //Opening Intent
                if (attachButton!=null){
                    Log.i("onRequestPermission", "Performing Click");
                    attachButton.performClick(); //Open Intent Again
                }
            } break;
            case 3: if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
					//Open camera intent
                    Log.i("onRequestPermission", "Opening Camera");
					ImageUtils.startCameraIntent(getActivity(), 200); 
            } break;
           default:

        }

    }

    /**
     * Switches the action bar back to standard navigation while the home screen is in tabs mode.
     */
    final void updateNavigationMode() {
        if (((LifeOfTwo) appContext.getApplicationContext()).getHomeActivity().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Clears both the database and the adapter, then reattaches the adapter so the list redraws
     * empty.
     */
    private void reloadMessages() {
        chatStore.clearAll();
        messageAdapter.clear();
        conversationList.setAdapter(messageAdapter);
    }

    /**
     * Applies a share saved in preferences. Type "shareText" fills the reply field. Type
     * "shareImage" parses the content as a URI, stores it as the camera URI and previews it. Any
     * other type is ignored.
     */
    private void handleShareIntent() {

        boolean isShare =  TwyxtPrefs.isShareIntent(getActivity());
        if(isShare){
            String type = getActivity().getIntent().getExtras().getString("isShareType");
            String content = getActivity().getIntent().getExtras().getString("isShareString");
            if("shareText".equals(type)){
                replyField.setText(content);
            }else if("shareImage".equals(type)){
                appContext.setCameraUri(Uri.parse(content));
                showPhotoPreview(appContext.getCameraUri());
            }

        }

    }

    /**
     * Taps on the background image go through OutsideKeyboardClickListener, which is built with
     * this fragment.
     */
    private void setupBackground() {
        backgroundView = (ImageView) rootView.findViewById(R.id.conv_view_bg);
        backgroundView.setOnClickListener(new OutsideKeyboardClickListener(this));

    }

    /**
     * Hides the keyboard, brings back tab navigation, moves focus to keyboardFocusView when it
     * exists and is not already focused, and closes the sticker panel.
     */
    public void onClickOutsideKeyboard(View v) {

        WindowUtils.toggleKeyboard(appContext, false, v);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        if (keyboardFocusView != null && !keyboardFocusView.isFocused()) {
            keyboardFocusView.requestFocus();
        }
        hideStickers();

    }

    private void setupAttachButton() {
        attachButton = (ImageButton) rootView.findViewById(R.id.rowActivityAttachPhoto);
        attachButton.setOnClickListener(new StoragePermissionClickListener(this));
    }

    /**
     * Works as a toggle. While an upload runs, the call is ignored. While the application reports
     * it is refreshing, a warning toast shows. If a URI is pending, it is dropped and the preview
     * reset, and a camera file is also deleted. Otherwise the source picker opens. The view
     * argument is not read.
     */
    void onAttachPhotoResult(View v) {
        if(photoProcessing){
            return;
        }
        if (!appContext.isRefreshing()) {
            Uri cameraUri = appContext.getCameraUri();
            if (cameraUri != null) {
                appContext.setCameraUri(null);
                showPhotoPreview(null); // reset to the default camera image
                if(fromCamera) {
                    File camerapic = new File(cameraUri.getPath());
                    //deleting camera pic
                    camerapic.delete();
                }

            } else {
                // Camera code 200 and gallery code 100 match the cases onActivityResult handles.
                ImageUtils.showImageSourceDialog(getActivity(), 200, 100);

            }
        } else {
            Toast.makeText(appContext, getString(R.string.freeze_warning), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true exactly when the system reports any active network; the connected state of that
     * network is not examined.
     */
    final Boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * A null URI resets the attach icon and clears every photo field. A non-null URI decodes a
     * bitmap sampled at 100, rotated by the image's stored rotation, and shows it on the attach
     * button. The send button changes only when the reply field is blank, so typed text keeps its
     * own send handling.
     */
    void showPhotoPreview(Uri cameraUri) {
         if (cameraUri == null) {

            attachButton.setImageResource(R.drawable.device_access_camera); //gallery-pic onload
            photoUri = null;
            photoUrl = null;
            photoPath = null;
            photoName = null;

            // With text present the button must stay usable for that text, so disabling happens
            // only for a blank field.
            if (replyField.getText().toString().trim().equals("")) {
                sendButton.setEnabled(false);
                sendButton.setOnClickListener(null);
            }
        } else {
            float rotation = ImageUtils.getImageRotation(appContext, cameraUri);
            Matrix matrix = new Matrix();
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromUri(cameraUri, 100, appContext);
            Bitmap bitmap2 = null;
            // Example: a rotation of 90 builds a second, filtered bitmap turned by 90 degrees;
            // with a rotation of 0, bitmap2 stays null and the decoded bitmap is shown unchanged.
            if (rotation != 0 && bitmap != null) {
                matrix.preRotate(rotation);
                bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            }
            if (bitmap != null) {
                attachButton.setImageBitmap(bitmap2 != null ? bitmap2 : bitmap);
            }
            if (replyField.getText().toString().trim().equals("")) {
                sendButton.setEnabled(true);
                sendButton.setOnClickListener(attachClickListener);
                }

        }
    }

    public void focusInput() {
        if (keyboardFocusView != null && !keyboardFocusView.isFocused()) {
            keyboardFocusView.requestFocus();
        }
        hideStickers();
    }

    /**
     * Returns false so the touch is never consumed and other handlers still receive it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;

    }

    /**
     * The sticker adapter sees every result first. Request 100 is the gallery, 200 the camera, 300
     * and 301 the confirmation screen, and 400 the untwyxt screen started from onMessageEvent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (stickerAdapter != null) stickerAdapter.onActivityResult(requestCode, resultCode, data);
        Uri cameraUri;

        switch (requestCode) {

            case 100:
                // Each photo flow begins by turning sending off on the application object.
                appContext.setSendingEnabled(false);
                fromCamera = false;
                Log.d(TAG,"from gallery "+resultCode);

                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImage = data != null ? data.getData() : null;
                    // Below API 17 the URI is stored and confirmed in ConfirmPhotoUploadActivity
                    // (request 300). From API 17 on, PhotoLoadTask loads the URI string.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        appContext.setCameraUri(selectedImage);
                        if (selectedImage == null) {
                            Toast.makeText(appContext, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent i = new Intent(appContext, ConfirmPhotoUploadActivity.class);
                        startActivityForResult(i, 300);
                    }else if (selectedImage != null) {
                                              new PhotoLoadTask(this).execute(selectedImage.toString());
                    } else {
                        Toast.makeText(appContext, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //Need condition for check actual cancel or gallery not opening
                } else {
                    Toast.makeText(appContext, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                }
                break;
          
            case 200:

                appContext.setSendingEnabled(false);
                fromCamera = true;

                if (resultCode == Activity.RESULT_OK) {
                
                    Uri selectedImage = appContext.getCameraUri();
                  
                    // Also rejects a URI whose text is the literal string "null", which a non-null
                    // Uri can still produce.
                    if (selectedImage != null && !selectedImage.toString().equals("null")) {
                        showPhotoPreview(selectedImage);
                        // make photo visible in gallery
                        MediaScannerConnection.scanFile(appContext, new String[]{selectedImage.getPath()}, null, new MediaScanListener(this));
                    } else {
                        Toast.makeText(appContext, getString(R.string.error_get_photo), Toast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled capture drops the pending URI so no stale preview returns later.
                    appContext.setCameraUri(null);
                } else {
                    Toast.makeText(appContext, getString(R.string.error_capture_photo), Toast.LENGTH_SHORT).show();
                    appContext.setCameraUri(null);
                }

                break;

            // Both codes preview the stored URI when one exists. With no URI, 300 reopens the
            // gallery picker under request 100, while 301 simply returns.
            case 300:
            case 301:
                appContext.setSendingEnabled(false);

                cameraUri = appContext.getCameraUri();
                if (cameraUri != null) {
                    showPhotoPreview(cameraUri);
                } else {
                    if (requestCode != 301) {
                        startActivityForResult(
                                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                100);
                    }
                }
                break;

            // On RESULT_OK from the untwyxt screen, user details are fetched again, then every
            // local message is cleared.
            case 400:
                if(resultCode == Activity.RESULT_OK) {

                    loadHistoryPage(false, true); //from untwyxt activity
                    reloadMessages();

                }

                break;
        }

    }

    /**
     * TabPageIndicator takes over the pager's page-change listener, so the fragment's listener is
     * set on the indicator rather than on the pager.
     */
    private void setupStickers() {
        stickersContainer = (LinearLayout ) rootView.findViewById(R.id.stickersContainer);
        updateStickerHeight();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.stickersPager);
        stickerAdapter = new StickerPagerAdapter(getChildFragmentManager(), (EditText) rootView.findViewById(R.id.rowActivityReplyField), getActivity());
        pager.setAdapter(stickerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.stickersTabIndicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new MessengerPageChangeListener(this) );
        emoticonButton.setOnClickListener(new EmoticonToggleListener(this));

    }

  /**
   * Height is the saved keyboard height, or the screen height divided by 2.05 when none is saved.
   * Example: a 1920-pixel screen gives (int) 936.58 = 936. Only the old width is carried into the
   * new params; any margins or weight are dropped.
   */
  final void updateStickerHeight() {

        int keyboardHeight = TwyxtPrefs.getKeyboardHeight(appContext) != 0 ? TwyxtPrefs.getKeyboardHeight(appContext) : (int) (ViewUtils.getScreenHeight(getActivity()) / 2.05);
        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) stickersContainer.getLayoutParams();
        stickersContainer.setLayoutParams(new LinearLayout.LayoutParams(lps.width, keyboardHeight));

    }

    public void refreshStickers() {
        stickerAdapter.refreshAdapters();
    }

    /**
     * Cancels any running timer first so only one poll runs. A fresh task is made each time
     * because a TimerTask can be scheduled only once. The task starts at once and repeats every
     * 1000 ms.
     */
    final void startPolling() {
        if (pollTimer != null) pollTimer.cancel();
        createPollTask();
        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(pollTask, 0, 1000);
    }

    private void createPollTask() {

        pollTask = new DelayedBroadcastTask(this);
    }

    /**
     * Tells the service the user is idle before the pause completes.
     */
    @Override
    public void onPause() {
        getActivity().sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_IDLE));
        isResumed = false;
        super.onPause();
    }


    /**
     * threadId is fixed to "ALL_THREAD", the same name as the placeholder thread made in
     * onCreateView.
     */
    public void loadUserInfo() {
        userId = TwyxtPrefs.getUserUuid(appContext);
        partnerId = TwyxtPrefs.getPartnerUuid(appContext);
        threadId = "ALL_THREAD";
        Log.d(TAG, "Thread: " + threadId);
    }

    /**
     * Passes the email and access token to the user-details call; ProfileResponseHandler handles
     * the reply.
     */
    private void sendPhotoRequest(String userEmail, String password) {

        TwyxtApi.fetchUserDetails(userEmail, password, LifeOfTwo.versionName, new ProfileResponseHandler(this));
    }




    /**
     * When shown again: fetches the profile if it has no photo, or just redraws the list. Then it
     * runs a pending attach, resets the first tab's badge and closes the sticker panel.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (appContext.getProfile().getPhoto() == null) {
                sendPhotoRequest(TwyxtPrefs.getUserEmail(appContext), appContext.getAccessToken());
            }else{
                getMessageAdapter().notifyDataSetChanged();

            }
            if (isPhotoPending) {
                onAttachPhotoResult(null);
                isPhotoPending = false;
            }
            TabBadgeManager.resetFirstTab();
           hideStickers();

        }
    }





    /**
     * Despite the name, it schedules StopTypingAnimationRunnable after the given delay.
     */
    private void postHistoryDelay(long delay) {

        uiHandler.postDelayed(new StopTypingAnimationRunnable(this), delay);
    }

    /**
     * Acts only when the indicator is hidden: it starts the animation now and stops it 2000 ms
     * later. Notices that arrive while it shows do not extend it, and the sender argument is
     * ignored.
     */
    public void onTypingNotice(String from) {
        if (typingNotification.getVisibility() != View.VISIBLE) {
            uiHandler.post(new StartTypingAnimationRunnable(this));
            postHistoryDelay(2000);
        }
    }





    /**
     * Set just before the upload thread starts; while true, onAttachPhotoResult returns
     * immediately.
     */
    boolean photoProcessing = false;

    /**
     * Resolves a file path through getRealPathFromUri and falls back to the URI's own path when
     * that gives null. Any exception during the lookup shows a toast and stops. The photo fields
     * are then cleared, the progress bar shown, and the upload run on a new thread so the UI
     * thread is not blocked.
     */
    void processSelectedPhoto(Uri data, String description) {

        if (data == null) {
            return;
        }
        Log.d(TAG, "processSelectedPhoto called");

        File resizedFile;
        try {
            String imagePath = data.getPath();
            String filePath = ImageUtils.getRealPathFromUri(data, getActivity());
            if (filePath != null) {

                resizedFile = new File(filePath);

            } else {

                resizedFile = new File(imagePath);

            }
        } catch (Exception e) {
            Toast.makeText(appContext, "A problem occured while accessing the picture.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        photoName = null;
        photoUrl = null;
        photoPath = null;
        progressBar.setVisibility(View.VISIBLE);
        photoProcessing = true;
        Runnable runnable = new PhotoUploadRunnable(this, resizedFile, description);
        new Thread(runnable).start();

    }



    /**
     * historyRequested stays true until onHistoryDone, so repeated calls send just one
     * ACTION_HISTORY broadcast per round.
     */
    final void requestArchive() {
        if (!historyRequested) {
            historyRequested = true;
            appContext.sendBroadcast(new Intent(PubnubService.ACTION_HISTORY));
        }
    }


    boolean historyRequested = false;


    /**
     * Handles text or an image shared from another app.
     * @param intent from external app
     */
    public void handleShareIntent(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();

        // The share flag is cleared first; handleTextShare and handleImageShare set it back to
        // true only when they apply content, so it ends true only for a share actually used.
        if(isAdded()){
            TwyxtPrefs.setShareIntent(getActivity(), false);

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleTextShare(intent);
                } else if (type.startsWith("image/")) {
                    handleImageShare(intent);
                }
            }
        }

    }


    /**
     * A text share with no EXTRA_TEXT leaves the field and the flag unchanged.
     */
    private void handleTextShare(Intent intent) {

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            TwyxtPrefs.setShareIntent(getActivity(), true);
            replyField.setText(sharedText);
        }
    }

    /**
     * The shared image becomes the camera URI, so it follows the same preview and send path as a
     * gallery pick.
     */
    private void handleImageShare(Intent intent) {

        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri != null) {
            TwyxtPrefs.setShareIntent(getActivity(), true);
            appContext.setCameraUri(imageUri);
            showPhotoPreview(appContext.getCameraUri());
        }
    }


    /**
     * Builds a hidden inbound SYSTEM message whose message id and thread id are both the type
     * name, so every notice of one type carries the same id. The null checks let this run before
     * onCreateView, and the UI refresh happens only while attached.
     */
    public void addSystemMessage(SystemMessageType type, long timestamp) {
        String tName = type.name();
        MessageBuilder builder = new MessageBuilder()
                .withInbound(true)
                .withMessageId(tName)
                .withTimestamp(timestamp)
                .withType(MessageType.SYSTEM)
                .withHidden(true)
                .withThreadId(tName)
                .withContent(MessageCodec.buildSystemMessage("", type, tName, timestamp, userId))
                .withHidden(true)
                .withSenderJid(userId)
                .withRecipientJid(partnerId)
                .withStatus(MessageStatus.SENT);

        Message2 message = new SystemMessage("", type, builder.build());

        if (chatStore != null) chatStore.addMessage(message);
        if (messageAdapter != null) {
            messageAdapter.reloadThread();
            if (isAdded()) getActivity().runOnUiThread(new RefreshAdapterRunnable(this));
        }

    }

    /**
     * Makes its own S3 client on each call. The list holds the user's uuid, then the partner's,
     * skipping either one when null. AsyncPhotoLoader reports back to this fragment as its
     * MessengerListener.
     */
    public void fetchContacts() {
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(getString(R.string.aws_access_ID),getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(appContext, s3Client);
        ArrayList<String> uuidList = new ArrayList<>();
        String userUuid = TwyxtPrefs.getUserUuid(appContext);
        String partnerUuid = TwyxtPrefs.getPartnerUuid(appContext);

        if (userUuid != null) uuidList.add(userUuid);
        if (partnerUuid != null) uuidList.add(partnerUuid);

        AsyncPhotoLoader loader = new AsyncPhotoLoader(uuidList, appContext, s3Client, this);
        loader.execute();
    }


    @Override
    public void onLoadStarted() {

    }

    /**
     * Keeps the first thumbnail path for each day. An id in seconds becomes milliseconds, is cut
     * to the start of its day, then goes back to seconds. Example: two thumbnails 3600 s apart on
     * one day share a key, and the earlier one in the list wins. Each result is stored only when
     * non-empty.
     */
    @Override
    public void onPhotosLoaded(HistoryPayload payload) {

        if (payload != null) {
            HashMap<Long, String> urlMap = new HashMap<>();
            for (PhotoItem p : payload.thumbnails) {
                long ts = DateHelper.startOfDay(new Date(p.getId() * 1000L)).getTime() / 1000;
                if (!urlMap.containsKey(ts)) {
                    urlMap.put(ts, p.getPath());
                }
            }
            if (urlMap.size() > 0) {
                appContext.setThumbnailByDate(urlMap);
            }
            if (payload.photos.size() > 0) {
                appContext.setPhotoData(payload);
            }
        }

    }


    /**
     * Handles both live events and archive replays (fromArchive true). Live-only effects are
     * skipped for replays: sounds, BombActivity, IceActivity, UntwyxtActivity, receipts and
     * typing. A payloadType that is not a FeedItemType name makes valueOf throw
     * IllegalArgumentException. Types that set message share the store-and-refresh tail at the
     * end.
     */
    public void onMessageEvent(Intent intent) {

        Log.i("MessageEvent", "handleOnSubscribe");
        Log.v("timelog", "6*-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();

        String typeStr = intent.getStringExtra("payloadType");
        FeedItemType type = typeStr == null ? null : FeedItemType.valueOf(typeStr);

        String bodyString = intent.getStringExtra("jsonBody");
        boolean fromHistory = intent.getBooleanExtra("fromArchive", false);
        String currentUserId = TwyxtPrefs.getUserUuid(appContext);

        Log.v(TAG, "onSubscribe-" + type);
        Message2 message = null;
        if (type != null) {
            switch (type) {
                case CHAT:
                case PHOTO:
                    message = MessageCodec.parseChatMessage(appContext, bodyString, MessageStatus.DELIVERED);
                    // A live flagged chat that arrives while no encryption key is stored triggers
                    // a fresh user-details fetch.
                    if(!fromHistory && message.isFlagged() && TextUtils.isEmpty(TwyxtPrefs.getEncKey(appContext))){
                        loadHistoryPage(false, false);
                    }
                    break;

                case SPANK:
                    message = MessageCodec.parseSpankMessage(bodyString, MessageStatus.DELIVERED);
                    break;

                case LOCATION:
                    message = MessageCodec.parseLocationMessage(bodyString, MessageStatus.DELIVERED, getActivity());
                    break;

                // A live bomb opens BombActivity in RECEIVE mode with the bomb's text; the message
                // is also stored through the common tail.
                case BOMB:
                    message = MessageCodec.parseBombMessage(bodyString, MessageStatus.DELIVERED, appContext);
                    if (!fromHistory) {
                        startActivity(
                                new Intent(appContext, BombActivity.class)
                                        .putExtra("type", BombMode.RECEIVE)
                                        .putExtra("bombText", ((BombMessage) message).getText())

                        );
                    }
                    break;

                // A bomb receipt stores nothing and only opens BombActivity in RECEIPT mode when
                // live.
                case BOMB_RECEIPT:
                    if (!fromHistory) {
                        startActivity(
                                new Intent(appContext, BombActivity.class)
                                        .putExtra("type", BombMode.RECEIPT)
                        );
                    }
                    break;
                // Only the ICE action produces a stored message; every other action leaves message
                // null, so nothing is stored.
                case ICE:
                    IceMessage iceMessage = MessageCodec.parseIceMessage(bodyString);
                    IceAction iceAction = iceMessage.getAction();
                    if (iceAction == IceAction.ICE) {
                        message = iceMessage;
                        // A live freeze opens the frozen view, whose countdown ends the freeze
                        // (default 45 s, the length every freeze is sent with).
                        if (!fromHistory) {
                            startActivity(new Intent(appContext, IceActivity.class).putExtra("receive", true));
                        }
                    } else {
                        if (!fromHistory) {
                            if (iceAction == IceAction.BREAK) {
                            }
                        }
                    }
                    break;

                case MOOD:
                    message = MessageCodec.parseMoodMessage(bodyString, MessageStatus.DELIVERED, appContext);
                    break;

                // Parsed only while attached because getResources needs a host.
                case STICKER:
                    if (isAdded()) {
                        message = MessageCodec.parseStickerMessage(bodyString, MessageStatus.DELIVERED, appContext.getMessageCache(), getResources());
                        Log.d(TAG, "stickers payload " + message);
                    }
                    break;

                // Live receipts change the stored status, mirror it to the archived copy and
                // refresh the list. message stays null, so the common tail is skipped.
                case RECEIPT:
                    if (!fromHistory) {
                        StatusUpdate statusUpdate = MessageCodec.parseReceiptMessage(bodyString);
                        if (statusUpdate != null) {
                        Log.v(TAG, "updating " + statusUpdate.content + " to " + statusUpdate.status);

                        Message2 updateMessage = chatStore.getMessageById(statusUpdate.content);
                        if (updateMessage != null) {
                            Log.v("status", "updating msg to " + statusUpdate.status);
                            chatStore.updateMessageStatus(statusUpdate.content, statusUpdate.status);
                            Log.v(TAG, "...updated");
                            sendMessageToChannel(statusUpdate.status.name(), updateMessage);
                            messageAdapter.refreshOnUiThread(-77);
                        }
                    }
                    }
                    break;

                case PRESENCE:
                    if (!fromHistory && MessageCodec.parsePresenceMessage(bodyString).getStatus() == PresenceStatus.TYPING) {
                        onTypingNotice(null);
                    }
                    break;

                case PROFILE:
                    if (!fromHistory) {
                        loadHistoryPage(false, false);
                    }
                    break;

                case FAVORITE:
                    if (!fromHistory) {
                        String jsonBody = intent.getStringExtra("jsonBody");
                        PhotoInfo fav = MessageCodec.parsePhotoInfo(jsonBody);

                        Message2 chatMessage = chatStore.getMessageById(fav.messageId);
                        if (chatMessage != null) {
                            // Re-adds the stored message with the partner's favourite flag, which
                            // is kept as the read flag.
                            chatMessage.setRead(fav.keepOnClient);

                        chatStore.addMessage(chatMessage);
                            messageAdapter.refreshOnUiThread(-77);
                        }
                    }
                    break;

                // Events naming neither this user as sender nor as recipient return at once. A
                // live one also republishes unpartnered messages, and logs out if the profile is
                // inactive.
                case PARTNERING:
                    Message2 partnered = MessageCodec.parsePartneredSystem(bodyString);
                    if (currentUserId.equals(partnered.getRecipientJid()) || currentUserId.equals(partnered.getSenderJid())) {
                        addSystemMessage(SystemMessageType.SYSTEM_TYPE_PARTNERED, partnered.getTimestamp());
                    }else{
                        return;
                    }
                    if (!fromHistory) {
                        sendUnpartneredMessages();
                        if(!appContext.getProfile().isActive()){
                            WindowUtils.logoutAndGoToLogin(getActivity());
                        }

                    }
                    break;
                // Same membership check as PARTNERING. A live event then opens UntwyxtActivity
                // with request 400, once per fragment.
                case UNTWYXT:
                    Log.d("UNTWYXT RESPONSE", bodyString);
                    Message2 untwyxted = MessageCodec.parseUntwyxtSystem(bodyString);
                    if (currentUserId.equals(untwyxted.getRecipientJid()) || currentUserId.equals(untwyxted.getSenderJid())) {

                        addSystemMessage(SystemMessageType.SYSTEM_TYPE_UNTWYXT, untwyxted.getTimestamp());
                    }else{
                        return;
                    }
                    if (!fromHistory && !untwyxtShown ) {
                        startActivityForResult(new Intent(getActivity(), UntwyxtActivity.class).putExtra("untwyxt_by_partner", true), 400);
                        untwyxtShown = true;
                    }
                    break;

            }
        }
        if (message != null) {
            Log.i(TAG, message.toString());
            Message2 existingMessage = chatStore.getMessageById(message.getMessageId());
            // The service's MessageEventRunnable stores a live message (as SENT) just before this
            // broadcast arrives; that copy is not one this screen has shown yet.
            boolean exists = existingMessage != null && existingMessage.getStatus() != MessageStatus.SENT;
            // Example: a copy stored as SENT counts as new, is overwritten and may play a sound. A
            // DELIVERED copy is overwritten silently. A READ copy is kept, so its read state is
            // not lost.
            boolean overwrite = !exists || existingMessage.getStatus() != MessageStatus.READ;

            if (overwrite) chatStore.addMessage(message);

            // Sounds play only for new live messages while the app is in the foreground, only with
            // in-app sounds enabled, and never over the same sound still playing.
            if (!fromHistory && !exists && ConnectionManagerService.inForeground) {
            if (receiveSound != null &&
                    !receiveSound.isPlaying() &&
                    (type == FeedItemType.CHAT || type == FeedItemType.PHOTO || type == FeedItemType.MOOD))
                {
                    if(TwyxtPrefs.isInAppSoundsEnabled(appContext)) {
                        receiveSound.start();
                    }
            } else if (type == FeedItemType.SPANK) {
                    if (spankSound != null && !spankSound.isPlaying() && TwyxtPrefs.isInAppSoundsEnabled(appContext)) {
                        spankSound.start();
                    }
                }
            }

            Log.v(TAG, "Sending delivery receipt DELIVERED");

            // Archive replays skip this per-message refresh.
            if (!fromHistory) messageAdapter.refresh();
        }
    }

    /**
     * Walks the most recent thread. Each message stored as UNPARTNERED is republished as CHAT to
     * the messaging and archive-insert channels and pushed with its first 50 characters; 120
     * characters send 50, while 30 send all 30. Each such message must be a ChatMessage, or the
     * cast throws. Stored statuses are not changed here.
     */
    final void sendUnpartneredMessages() {

        MessageThread myCurrentThread = chatStore.getRecentThread(0);
        if (myCurrentThread == null) {
            return;
        }

        for (int j = 0; j < myCurrentThread.getMessageCount(); j++) {
            Message2 unpartnerMsg = myCurrentThread.getMessage(j);
            if (unpartnerMsg.getStatus() == MessageStatus.UNPARTNERED) {
                String content = unpartnerMsg.getContent();
                appContext.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                        .putExtra("jsonBody", content)
                        .putExtra("msgId", unpartnerMsg.getMessageId())
                        .putExtra("payloadType", FeedItemType.CHAT.name())
                        .putExtra("publishChannel",
                                new String[] {PubnubChannel.MESSAGING_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName}));

                String contentString = ((ChatMessage)unpartnerMsg).getText().toString();
                contentString = contentString.substring(0, Math.min(((ChatMessage)unpartnerMsg).getText().toString().length(), 50));
                String msg = MessageCodec.buildPushNotificationSimple(MessageType.CHAT, contentString, TwyxtPrefs.getUserFirstNameOrDefault(appContext), appContext);

                TwyxtApi.sendPush(secretKey, accessKey,  msg, PubnubChannel.PUSH_CHANNEL.channelName, new BaseResponseHandler(this));
            }
        }
    }

    /**
     * Acts on a publish success. A refresh action reloads the list. CHAT or STICKER marks the
     * message SENT unless it is already SENT or READ, so a late success never lowers READ. SPANK,
     * ICE, KISS, SMOOCH and LOCATION store their sent copy only when the id is new. PARTNERING
     * adds a notice and republishes messages; UNTWYXT does nothing.
     */
    public void onCallbackSuccess(Intent intent) {
        Log.v(TAG, "onCallbackSuccess");
        String payloadType = intent.getStringExtra("payloadType");

        if (PubnubService.ACTION_REFRESH_MESSENGER.equals(intent.getAction())) {

            getActivity().runOnUiThread(new ReloadMessagesRunnable(this));

        } else if (FeedItemType.CHAT.name().equals(payloadType) || FeedItemType.STICKER.name().equals(payloadType)) {
            String messageId = intent.getStringExtra("msgId");
            Message2 message = messageId == null ? null : chatStore.getMessageById(messageId);
            boolean exists = message != null && (message.getStatus() == MessageStatus.SENT || message.getStatus() == MessageStatus.READ);
            if (!exists) {
                Log.v("status", "updating msg to SENT");
                chatStore.updateMessageStatus(messageId, MessageStatus.SENT);
                getActivity().runOnUiThread(new ReloadMessagesAndPlayRunnable(this));
            }
        } else if (FeedItemType.SPANK.name().equals(payloadType)) {
            Message2 spankMessage = MessageCodec.parseSpankMessage(intent.getStringExtra("jsonBody"), MessageStatus.SENT);
            String messageId = spankMessage.getMessageId();
            Message2 message = messageId == null ? null : chatStore.getMessageById(messageId);
            boolean exists = message != null;
            if (!exists) {
                chatStore.addMessage(spankMessage);
                getActivity().runOnUiThread(new PlayAndReloadMessagesRunnable(this));
            }
            FlurryAgent.logEvent("SPANK");
        } else if (FeedItemType.ICE.name().equals(payloadType)) {
            IceMessage iceMessage = MessageCodec.parseIceMessage(intent.getStringExtra("jsonBody"));
            if (iceMessage.getAction() == IceAction.ICE) {
                String messageId = iceMessage.getMessageId();
                Message2 message = messageId == null ? null : chatStore.getMessageById(messageId);
                boolean exists = message != null;
                if (!exists) {
                    chatStore.addMessage(iceMessage);
                    getActivity().runOnUiThread(new ReloadMessagesOnlyRunnable(this));
                    FlurryAgent.logEvent("FREEZE");
                }
            }
        } else if (FeedItemType.SMOOCH.name().equals(payloadType) || FeedItemType.KISS.name().equals(payloadType)) {
            KissMessage kissMessage = MessageCodec.parseKissMessage(intent.getStringExtra("jsonBody"), MessageStatus.SENT);

            // Kinds other than SMOOCH and KISS are ignored, even under a matching payload type.
            if (kissMessage.getKind() == KissKind.SMOOCH || kissMessage.getKind() == KissKind.KISS) {
                String messageId = kissMessage.getMessageId();
                Message2 message = messageId == null ? null : chatStore.getMessageById(messageId);
                boolean exists = message != null;
                if (!exists) {
                    chatStore.addMessage(kissMessage);
                    stopSticker();
                    // A new kiss also notifies the host through stopSticker and vibrates for 500
                    // ms when a vibrator is present.
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null)
                        v.vibrate(500);
                    getActivity().runOnUiThread(new PlayReloadMessagesRunnable(this));

                    FlurryAgent.logEvent("KISS");
                }
                Log.d("KISS", "onCallbackSuccess " + kissMessage.getKind());
            }
        } else if (FeedItemType.PARTNERING.name().equals(payloadType)) {
            addSystemMessage(SystemMessageType.SYSTEM_TYPE_PARTNERED, DateHelper.getCorrectedTime());
            sendUnpartneredMessages();
        } else if (FeedItemType.UNTWYXT.name().equals(payloadType)) {
        } else if (FeedItemType.LOCATION.name().equals(payloadType)) {
            Message2 locationMessage = MessageCodec.parseLocationMessage(intent.getStringExtra("jsonBody"), MessageStatus.SENT, getActivity());
            String messageId = locationMessage.getMessageId();
            Message2 message = messageId == null ? null : chatStore.getMessageById(messageId);
            boolean exists = message != null;
            if (!exists) {
                chatStore.addMessage(locationMessage);
                getActivity().runOnUiThread(new ReloadMessagesQuietRunnable(this));
            }
        }
    }

    /**
     * CHAT and STICKER failures mark the message UNSENT and reload the list; a SPANK failure shows
     * a connection error; other types are ignored.
     */
    public void onCallbackFailure(Intent intent) {
        Log.v(TAG, "onCallbackFailure");
        String payloadType = intent.getStringExtra("payloadType");
        if (FeedItemType.CHAT.name().equals(payloadType) || FeedItemType.STICKER.name().equals(payloadType)) {
            String messageId = intent.getStringExtra("msgId");
            Log.v("status", "updating msg to FAIL");
            chatStore.updateMessageStatus(messageId, MessageStatus.UNSENT);
            getActivity().runOnUiThread(new ReloadMessagesDelayedRunnable(this));
        } else if (FeedItemType.SPANK.name().equals(payloadType)) {
            getActivity().runOnUiThread(new ConnectionErrorRunnable(this));
        }
    }


    /**
     * Despite its name, it only refetches user details with the stored email and token;
     * LoginResponseHandler receives both flags.
     */
    private void loadHistoryPage(boolean isNewIntent, boolean fromUntwyxtActivity) {

        TwyxtApi.fetchUserDetails(secretKey, accessKey, LifeOfTwo.versionName, new LoginResponseHandler(this, isNewIntent, fromUntwyxtActivity));

    }

    /**
     * Updates the archived copy of a message on the messaging channel.
     * @param actionType new status of the message
     * @param message current Message
     */
    public void sendMessageToChannel(String actionType, Message2 message) {
        // The archived copy is found by the message's uuid, sender and timestamp; failures go only
        // to ErrorLogResponseHandler.
        long messageTimestamp = message.getTimestamp();
        String messageId = message.getUuid();
        TwyxtApi.updateArchivedMessage(actionType, PubnubChannel.MESSAGING_CHANNEL.channelName, message.getSenderJid(), messageTimestamp, messageId, accessKey, new ErrorLogResponseHandler(this));
    }


    /**
     * Computes a state: no network is NO_CONNECTION; network with PubNub connected is CONNECTED;
     * otherwise CONNECTING. The bar is rebuilt only on a state change, or while CONNECTED and the
     * connected bar is not yet dismissed. Any exception is logged, leaving the bar as it was.
     */
    public void updateNoInternetBar() {

        try {
            ConnectionState state;
            if (NetworkUtils.getInstance().isConnected(appContext)) {
                state = PubnubService.pubnubConnected ? ConnectionState.CONNECTED : ConnectionState.CONNECTING;
            } else {
                state = ConnectionState.NO_CONNECTION;
            }
          if (connectionState != state || (state == ConnectionState.CONNECTED && connectedSince != -1)) {

              connectionState = state;
              RelativeLayout.LayoutParams barLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dpToPx(appContext, 40));
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dpToPx(appContext, 40)).setMargins(0, 0, 0, 0);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) bodyView.getLayoutParams();

                // The bar must leave its parent before being added again, because addView throws
                // for a view that already has a parent.
                rootLayout.removeView(noInternetBar);

                TextView text = (TextView) noInternetBar.findViewById(R.id.messenger_tvNoInternetText);
                ImageView bugLogo = (ImageView) noInternetBar.findViewById(R.id.messenger_ivNoInternetText);

                switch (state) {
                    case CONNECTING:
                        text.setText(R.string.connecting);
                        bugLogo.setImageResource(R.drawable.emoticon_blogging_hires);
                        // Resetting to 0 makes the next CONNECTED state show the connected bar
                        // afresh.
                        connectedSince = 0;
                        break;
                    case CONNECTED:
                        text.setText(R.string.connected);
                        bugLogo.setImageResource(R.drawable.emoticon_super_happy_hires);
                        long now = System.currentTimeMillis();
                        // Example: CONNECTED at t shows the bar and records t. A call at t+500
                        // records t+500 and keeps the bar. A call at t+1500 removes it and sets
                        // -1, which stops further rebuilds until the state changes.
                        if (connectedSince == 0 || now - connectedSince <= 1000) {
                            connectedSince = now;
                            showConnectedBar();
                            break;
                        } else {
                            rootLayout.removeView(noInternetBar);
                            rlp.setMargins(0, 0, 0, 0);
                            bodyView.setLayoutParams(rlp);
                            connectedSince = -1;
                            return;
                        }
                    case NO_CONNECTION:
                        text.setText(R.string.no_internet_connection);
                        bugLogo.setImageResource(R.drawable.emoticon_bored_hires);
                        connectedSince = 0;
                        showConnectedBar();
                        break;
                }

                // The bar is 40 dp tall and full width, and the body's margins are zeroed.
                rootLayout.addView(noInternetBar, barLayout);
             rlp.setMargins(0, 0, 0, 0);
                bodyView.setLayoutParams(rlp);

            }
        } catch (Exception e) {
            Log.e(TAG, "Error showNoInternetBar() " + e.toString());
        }
    }


    /**
     * Each entry is replayed through onMessageEvent with fromArchive true. sendTime may be a
     * string or a number; the smallest positive value is kept. Example: sendTimes 500, 300 and 0
     * give 300. JSON errors skip only the broken entry.
     */
    public void onHistoryLoaded(JSONArray archive) {
        Log.i("MessageEvent", "onMsgrSuccessHistory");
        Log.v("timelog", "5-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();

        int length = archive.length();
        long start = 0;
        int chats = 0;

        for (int i = 0; i < length; i++) {


            try {
                JSONObject json = archive.getJSONObject(i);
                Log.v(TAG, i + "-history: " + json.toString());

                FeedItemType type = MessageCodec.parseMessageType(json.toString());
                if (type != null) {
                    Intent intent = new Intent();
                    intent.setAction(PubnubService.ACTION_SUBSCRIBE);
                    intent.putExtra("jsonBody", json.toString());
                    intent.putExtra("payloadType", type.name());
                    intent.putExtra("fromArchive", true);
                    onMessageEvent(intent);
                    switch (type) {
                        case CHAT:
                        case PHOTO:
                        case MOOD:
                        case SPANK:
                        case BOMB:
                        case STICKER:
                        case LOCATION:
                        case KISS:
                        case SMOOCH:
                            chats++;
                            break;
                    }
                }

                String sendTime = json.optString("sendTime", null);
                long sent = sendTime != null ? Long.parseLong(sendTime) : json.optLong("sendTime", 0);
                Log.v("Archive", start + " vs " + sent);
                if (sent > 0 && (start == 0 || sent < start)) {
                    start = sent;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.v("timelog", "7-" + (System.currentTimeMillis() - PubnubService.lastTimelogTime));
        PubnubService.lastTimelogTime = System.currentTimeMillis();

        // The next history page starts at the oldest entry; it keeps its old value when no entry
        // had a positive sendTime.
        if (start > 0) PubnubService.reconnectTimestamp = start;
        Log.v("Archive", "start-" + PubnubService.reconnectTimestamp);

        setProgressVisible(firstHistoryLoad);
        if (firstHistoryLoad) firstHistoryLoad = false;
    }

    public MessengerAdapter getMessageAdapter() {
        return messageAdapter;
    }


    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Clears the request guard so requestArchive may send again, then stops the refresh on the UI
     * thread while attached.
     */
    public void onHistoryDone() {
        historyRequested = false;

        if (isAdded()) getActivity().runOnUiThread(new RefreshStopRunnable(this));
    }

    /**
     * Does nothing while detached, because runOnUiThread needs the host activity.
     */
    public void setProgressVisible(boolean visible) {

        if (isAdded()) {
            getActivity().runOnUiThread(new TimedLoadRunnable(this, visible));
        }
    }

    /**
     * When the panel is open it restores tabs, hides the panel, shows the input row and resets the
     * emoticon icon. The input row is made visible in every case.
     */
    public void hideStickers() {
        if(stickersContainer !=null &&
                stickersContainer.getVisibility() == View.VISIBLE) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            stickersContainer.setVisibility(View.GONE);
            rootView.findViewById(R.id.inputFieldRow).setVisibility(View.VISIBLE);
            emoticonButton.setImageResource(R.drawable.messenger_input_btn_emoticon);
        }
        if (rootView.findViewById(R.id.inputFieldRow).getVisibility() != View.VISIBLE) {
            rootView.findViewById(R.id.inputFieldRow).setVisibility(View.VISIBLE);
        }
    }


    public boolean isStickersVisible() {
        return stickersContainer != null && stickersContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Starts as CONNECTING. connectedSince is 0 when no connected bar is pending, -1 once that bar
     * has been dismissed, and otherwise the time in ms when it was last shown.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTING;
    private long connectedSince = 0;

    void showToast(String msg) {
        Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Forwards to callbacks.onSuccess; callbacks is only set after onAttach has run.
     */
    private void stopSticker(){
        this.callbacks.onSuccess();
    }

    /**
     * Notifies the host through callbacks.onFailure; it needs onAttach to have run.
     */
    private void showConnectedBar() {
        this.callbacks.onFailure();
    }


    /**
     * A host that does not implement MessengerCallback fails at attach time rather than at the
     * first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (MessengerCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDataPass");
        }
    }

    /**
     * Keyboard back key intercept
     */
    public static class SoftKeyboardAwareEditText extends EditText {

        /**
         * The (Context, AttributeSet) constructor is the one used when this view is inflated from
         * XML.
         */
        public SoftKeyboardAwareEditText(Context context, AttributeSet attrs) {

            super(context, attrs);

        }

        public SoftKeyboardAwareEditText(Context context, AttributeSet attrs, int defStyle) {

            super(context, attrs, defStyle);

        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The back key is seen before the keyboard handles it, so tab navigation returns
            // through the static action bar. The event still passes on so the keyboard closes as
            // usual.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if(MessengerFragment.actionBar != null) {

                    MessengerFragment.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                }
            }

            return super.onKeyPreIme(keyCode, event);

        }


    }


}
