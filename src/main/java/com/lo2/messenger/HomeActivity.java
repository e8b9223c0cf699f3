/*
 * Runs the main tabbed screen, where chat, calendar, lists and photo fragments share one container
 * and only the one held in currentFragment is shown. Layout clicks, permission and activity
 * results, and messaging-service intents arrive here and go to the visible fragment or to the one
 * that owns them. It also runs a two-sided kiss gesture: touches send TOUCH_DOWN, TOUCH_UP or KISS
 * through SendKissTask, incoming kiss messages set flags and play sounds, and static flags read by
 * touchRunnable track which side started.
 */
package com.lo2.messenger;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.KissKind;
import com.lo2.e.message.KissMessage;
import com.lo2.fragments.CalendarCallback;
import com.lo2.fragments.CalendarFragment;
import com.lo2.fragments.MessengerCallback;
import com.lo2.fragments.MessengerFragment;
import com.lo2.fragments.OnDateSelectedListener;
import com.lo2.fragments.PhotoGalleryFragment;
import com.lo2.fragments.TodoListFragment;
import com.lo2.help.HelpActivity;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.ViewUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.location.LocationActivity;
import com.lo2.message.MessageStatus;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.ConnectionManagerService;
import com.lo2.pubnub.PubnubService;

import java.util.Date;

import net.widgets.popup.CarouselPopup;

import org.json.JSONArray;

public class HomeActivity extends BaseActivity implements
        View.OnTouchListener, MessengerCallback, OnDateSelectedListener,
		CalendarCallback {

	static final String logTag2 = HomeActivity.class.getSimpleName();
	/**
	 * Only gates the debug toasts in the kiss code; it starts false and nothing in this class
	 * changes it.
	 */
	private static boolean debugLog = false;

	/**
	 * Static, so both flags outlive one activity instance: kissSent marks that this side touched
	 * down, partnerKissing that a live partner TOUCH_DOWN arrived; a completed incoming kiss or
	 * onSuccess clears both, and touch up clears kissSent.
	 */
	static boolean kissSent = false;
	static boolean partnerKissing = false;
	boolean touchActive;
	/**
	 * Set with kissSent on touch down and cleared with it on touch up; while either is set a
	 * further touch down is ignored.
	 */
	boolean kissPending = false;
	/**
	 * Static and replaced by each onCreate; it runs the delayed start-up task, the delayed
	 * carousel action and touchRunnable.
	 */
	static Handler handler;
	LifeOfTwo app;
    MessengerFragment messengerFragment;

	/**
	 * onPostResume shows only this fragment and sets it to the chat fragment when it is null.
	 */
	private Fragment currentFragment;

	private CalendarFragment calendarFragment;
	private TodoListFragment todoListFragment;
	private PhotoGalleryFragment photoFragment;
    /**
     * Created in onCreate, released and nulled in onDestroy, which is why every use checks them
     * for null.
     */
    private MediaPlayer waitingPlayer, kissPlayer;
    private CarouselPopup carouselPopup;

    public static int screenWidth, screenHeight;
    public ImageSwitcher imageSwitcher;

    @Override
    protected void onCreate(Bundle isb) {
        setHeaderType(HeaderType.STANDARD);
        setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        super.onCreate(isb);
        setContentView(R.layout.activity_home);
        ViewUtils.applyStatusBarTint(this, R.color.red, true);
        // The tab fragments must exist before the first onPostResume hides and shows them. The
        // chat tab's selection in super.onCreate has usually made them already (a second set
        // would leave the calendar's pages unattached).
        if (messengerFragment == null) initFragments();

        app = (LifeOfTwo) getApplicationContext();
        app.setHomeActivity(this);

        // Create the button carousel popup
        carouselPopup = createCarousel();

        // Must exist before the InitRunnable post below and before any kiss touch, since both post
        // to it.
        handler = new Handler();

        waitingPlayer = MediaPlayer.create(app, R.raw.waiting_for_a_kiss);
        kissPlayer = MediaPlayer.create(app, R.raw.kiss);

        handler.postDelayed(new InitRunnable(this), 500L);
        // Each of these may open another activity over this one: the partner invite after an
        // untwyxt, the sign-up invite, then help.
        startInvitePartnerIfRequested();
        showSignUpInvite();
        showHelpIfNeeded();
    }

    /**
     * The content is inflated with no parent, so the root's layout parameters from the XML are not
     * applied; the popup drawable is set as background in code.
     */
    private CarouselPopup createCarousel() {
        CarouselPopup carousel = new CarouselPopup(this, CarouselPopup.BELOW);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View carouselView = inflater.inflate(R.layout.carousel_grid, null);
        carouselView.setBackgroundResource(R.drawable.popup);
        carousel.setContentView(carouselView);

        return carousel;
    }

    /**
     * Each tab is looked up by tag first, so fragments the manager already holds, such as after
     * recreation, are reused rather than added twice; only missing ones are added, in one
     * transaction. The chat tab is then shown in a second transaction, which runs after the first,
     * and chat is stored as the current view.
     */
    private void initFragments() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        messengerFragment = (MessengerFragment) getSupportFragmentManager().findFragmentByTag("messenger");
        if (messengerFragment == null) {
        	messengerFragment = new MessengerFragment();
			transaction.add(R.id.fragment_container, messengerFragment, "messenger");
		}
		calendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentByTag("calendar");
		if (calendarFragment == null) {
			calendarFragment = new CalendarFragment();
			transaction.add(R.id.fragment_container, calendarFragment, "calendar");
		}
		todoListFragment = (TodoListFragment) getSupportFragmentManager().findFragmentByTag("todolist");
		if (todoListFragment == null) {
			todoListFragment = new TodoListFragment();
			transaction.add(R.id.fragment_container, todoListFragment, "todolist");
		}
		photoFragment = (PhotoGalleryFragment) getSupportFragmentManager().findFragmentByTag("photo");
		if (photoFragment == null) {
			photoFragment = new PhotoGalleryFragment();
			transaction.add(R.id.fragment_container, photoFragment, "photo");
		}
		transaction.commit();

		showFragment(messengerFragment);
		TwyxtPrefs.setCurrentView(this, "current_view_chat");
	}

	/**
	 * Acts on whichever tab is visible; from photos it sets a pending-photo flag on
	 * MessengerFragment and switches to chat. With no tab visible nothing happens.
	 */
	public void onClickPlus(View button) {
		if (messengerFragment.isVisible()) {
			carouselPopup.show(button);
		} else if (calendarFragment.isVisible()) {
			calendarFragment.onClickPlus(button);
		} else if (todoListFragment.isVisible()) {
			todoListFragment.onClickPlus();
		} else if (photoFragment.isVisible()) {
            MessengerFragment.isPhotoPending = true;
			showFragmentByTag("fragment_messenger");
		}
	}

    // CALLED WHEN CAROUSEL MAP ICON CLICKED
    public void onClickMap(View button) {
        carouselPopup.dismiss();

        // Request code 4 is handled by the location case of onRequestPermissionsResult, which
        // opens LocationActivity with the same code 199 used below.
        int perm_ok= android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        if (perm_ok != PackageManager.PERMISSION_GRANTED) {
            Log.i("Request Permission", "Location");
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 4);
        } else {
            Log.i("Request Permission", "Already Granted");
            startActivityForResult(new Intent(app, LocationActivity.class), 199);
        }

    }
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        Log.i("Permission", "Home Activity");
        // Code 2 (storage) goes to every fragment the manager holds, 3 (camera) only to the one
        // tagged messenger, 4 opens LocationActivity if the first result is granted; any other
        // code stops after the base handling.
        switch (code) {
            case 2:
                Log.i("rootOnRequestPermission", "STORAGE");
                for (Fragment fragment: getSupportFragmentManager().getFragments()) {
                    fragment.onRequestPermissionsResult(code, perms, results);
                }
                break;
           case 3:
               Log.i("rootOnRequestPermission", "CAMERA");
               getSupportFragmentManager().findFragmentByTag("messenger").onRequestPermissionsResult(code, perms, results);
                break;
            case 4:
                Log.i("Permission", "LOCATION");
                if (results.length>0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(app, LocationActivity.class), 199);
                }
        }
    }

    /**
     * The popup closes first, then a tap is refused with a toast while the app refreshes. The
     * newIce button also needs a confirmed partner who is online; with no profile loaded only the
     * online check applies. Accepted taps run CarouselActionRunnable 200 ms later.
     */
    public void onClickCarousel(View button) {
        carouselPopup.dismiss();

        if (app.isRefreshing()) {
            Toast.makeText(app, getString(R.string.freeze_warning), Toast.LENGTH_SHORT).show();
            return;
        }

        FlurryAgent.logEvent("OPEN_CAROUSEL");

        UserProfile userProfile = app.getProfile();
        if (button.getId() == R.id.newIce) {
            if (userProfile != null && !userProfile.isPartnerConfirmed()) {
                app.showFeatureUnavailableDialog(this, true);
                return;
            } else if (!isPartnerOnline()) {
                Toast.makeText(HomeActivity.this, getString(R.string.freeze_partner_offline), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        handler.postDelayed(new CarouselActionRunnable(this, button), 200L);
    }

    /**
     * This and the next click do nothing unless the calendar tab is visible.
     */
    public void onClickMessagesThisDay(View v) {
        if (calendarFragment.isVisible()) calendarFragment.onClickMessagesThisDay(v);
    }

    public void onClickPhotosThisDay(View v) {
        if (calendarFragment.isVisible()) calendarFragment.onClickPhotosThisDay(v);
    }

    public void onClickOutsideKeyboard(View v) {
        if (messengerFragment.isVisible()) messengerFragment.onClickOutsideKeyboard(v);
    }

    public void updateProgress(int v) {
        messengerFragment.getProgressBar().setProgress(v);
    }

    public MessengerFragment getMessengerFragment() {
        return messengerFragment;
    }

	/**
	 * Fetches the user's purchases with the stored email and access token;
	 * PurchasesResponseHandler gets the product id that caused the refresh.
	 */
	private void handlePurchase(String productId) {
        TwyxtApi.retrievePurchases(TwyxtPrefs.getUserEmail(app), TwyxtPrefs.getAccessToken(app), new PurchasesResponseHandler(this, productId));
	}

	private void showAlert(String string) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(string);
		alertDialog.setNeutralButton("OK", null);
		Log.d(logTag2, "Showing alert dialog: " + string);
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

    @Override
    public void onTypingSignal() {
        // An empty notice goes to the chat fragment before the base class handles the signal.
        messengerFragment.onTypingNotice("");
        super.onTypingSignal();
    }

	@Override
    public void clearNavigationMode() {
        // Focus returns to the chat input only while the chat tab is showing.
        if (messengerFragment.isVisible() && messengerFragment != null)
            messengerFragment.focusInput();
        super.clearNavigationMode();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// It is necessary to call this to get the latest intent.
		setIntent(intent);
		// Share intents go to the chat fragment whichever tab is showing.
		messengerFragment.handleShareIntent(intent);
	}

	@Override
	public void onDestroy() {
		Log.d(logTag2, "onDestroy called");

		if (ConnectionManagerService.presenceEnabled) {
			Intent intent = new Intent(PubnubService.ACTION_SET_USER_OFFLINE);
			sendBroadcast(intent);
		}

		if (app != null) {
			app.setHomeActivity(null);
		}

		// Nulling the players makes the null checks in onChatMessage and onTouch skip sounds after
		// destruction.
		if (waitingPlayer != null) {
			waitingPlayer.release();
			waitingPlayer = null;
		}
		if (kissPlayer != null) {
			kissPlayer.release();
			kissPlayer = null;
		}

		super.onDestroy();

	}

	@Override
	protected void onResume() {

		super.onResume();
		app.setCurrentActivity(this);
        overridePendingTransition(0, 0);
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();

        // Switch to the previous tab on resume
		String fragmentTag = TwyxtPrefs.getFragmentNumberFromCalendar(this);
        // A tab requested through TwyxtPrefs is applied once and then reset to an empty string;
        // for example "fragment_photos" opens tab 3 and makes the photo fragment current.
        if ( !"".equals(fragmentTag) && fragmentTag != null ) {
        	showFragmentByTag(fragmentTag);
            TwyxtPrefs.setFragmentNumberFromCalendar(this, "");
        }

        if (currentFragment == null) {
            currentFragment = messengerFragment;
        }

		// All four tabs are hidden in one transaction and only currentFragment is shown in a
		// second, so after resume exactly one tab is visible even if earlier transactions left
		// others shown.
		getSupportFragmentManager().beginTransaction().hide(messengerFragment).hide(calendarFragment).hide(todoListFragment).hide(photoFragment).commit();
		getSupportFragmentManager().beginTransaction().show(currentFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sticker panel when chat shows it; only otherwise does the activity
        // handle back.
        if (messengerFragment.isVisible() && messengerFragment.isStickersVisible()) {
            messengerFragment.hideStickers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results, such as code 199 from LocationActivity, reach the chat fragment only while it
        // is visible.
        if (messengerFragment.isVisible() && messengerFragment != null)
            messengerFragment.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Maps a tag to a tab index and current-view key for openFragment, then shows that tab; an
	 * unknown tag changes nothing. For chat, a null chat fragment makes initFragments build all
	 * four.
	 */
	private void showFragmentByTag(String tag) {
		if (tag.equals("fragment_messenger")) {
			openFragment(0, "current_view_chat");
			if (messengerFragment == null) {
				initFragments();
			} else {
				showFragment(messengerFragment);
			}
		} else if (tag.equals("fragment_calendar")) {
			openFragment(1, "current_view_calendar");
			showFragment(calendarFragment);
		} else if (tag.equals("fragment_lists")) {
			openFragment(2, "current_view_lists");
			showFragment(todoListFragment);
		} else if (tag.equals("fragment_photos")) {
			openFragment(3, "current_view_photos");
			showFragment(photoFragment);
		}
	}

	public void setCalendarPosition(int position) {
		calendarFragment.selectTab(position);
    }

    public void onClickToday(View button) {
        calendarFragment.onClickToday(button);
    }

    @Override
	public void onDateSelected(Date date) {
		calendarFragment.setSelectedDate(date);
	}

	@Override
	public void loadMore(Context context, boolean loadAllMessages) {
		calendarFragment.refreshSyncState(context, loadAllMessages);
	}

	/**
	 * Previous tab hidden and new one shown in one transaction; currentFragment changes at once
	 * although the commit runs later, so onPostResume restores the right tab.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) transaction.hide(currentFragment);
    	transaction.show(fragment);
		transaction.commit();

		currentFragment = fragment;
    }

	public void onHistoryDone() {
        messengerFragment.onHistoryDone();
	}

    public MessengerAdapter getMessageAdapter() {
        return messengerFragment.getMessageAdapter();
    }

	public void setMessengerPaused(boolean progress) {
		messengerFragment.setProgressVisible(progress);
	}

	public void addMessages(JSONArray messages) {
		messengerFragment.onHistoryLoaded(messages);
	}

	/**
	 * Called once the partner's untwyxt has been confirmed and the partner uuid cleared: the drawer
	 * shows the invite row again and the invite screen opens, as after an own untwyxt.
	 */
	public void handleUnpartnered() {
		refreshMenu();
		startActivity(new Intent(this, InvitePartnerActivity.class));
	}

	private void startInvitePartnerIfRequested() {
		// The extra defaults to false, so only an intent that asks for it opens the partner
		// invite.
		boolean untwyxt = Boolean.valueOf(getIntent().getBooleanExtra("untwyxtRefreshMessenger", false));
		if (untwyxt) {
			startActivity(new Intent(this, InvitePartnerActivity.class));
		}
	}

    private void showSignUpInvite() {
        // The invite opens when the sign-up extra is set and the user either did not log in
        // through Google or Facebook or is new; a returning Google user gets none, a Google user
        // flagged new gets it.
        Boolean inviteToSignUp = getIntent().getBooleanExtra("extra_boolean_is_sign_up", false);
        Boolean isNewUser = TwyxtPrefs.isNewUser(this);
        Boolean isSocialUser = TwyxtPrefs.isUserLoginViaGoogle(this) | TwyxtPrefs.isUserLoginViaFacebook(this);
        if (inviteToSignUp && (!isSocialUser || isNewUser)) {
            Intent intent = new Intent(this, InvitePartnerActivity.class);
    	    intent.putExtra("extra_boolean_is_sign_up", true);
            startActivity(intent);
        }
    }

	private void showHelpIfNeeded() {
		Boolean showHelp = TwyxtPrefs.isTutorialShown(this);
		// A true value opens help and is then set to false, so each true value opens help once;
		// the reorder flag brings an existing help screen forward instead of stacking another.
		if (showHelp) {
			startActivity(new Intent(this, HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			TwyxtPrefs.setTutorialShown(this, false);
		}
	}

	public void updateNoInternetBar() {
		messengerFragment.updateNoInternetBar();
	}

	@Override
	protected void onChatMessage(Intent intent) {
        PubnubService.lastTimelogTime = System.currentTimeMillis();

        String payloadTypeName = intent.getStringExtra("payloadType");
        // valueOf throws IllegalArgumentException for a name FeedItemType lacks; a missing name
        // leaves the type null and the intent ignored.
        FeedItemType payloadType = payloadTypeName == null ? null : FeedItemType.valueOf(payloadTypeName);
        String jsonBody = intent.getStringExtra("jsonBody");
        boolean isArchived = intent.getBooleanExtra("fromArchive", false);

        Log.v(logTag2, "onSubscribe-" + payloadType);
			if (payloadType != null) {
                switch (payloadType) {
                    case PURCHASE:
                        Log.d(logTag2, "purchase json " + MessageCodec.parseProductId(jsonBody));
                        Log.d(logTag2, "purchase json " + MessageCodec.parsePurchaseType(jsonBody));
                        if ("0".equals(MessageCodec.parsePurchaseType(jsonBody))) {
                            handlePurchase(MessageCodec.parseProductId(jsonBody));
                        }
                        break;
                    case KISS:
                    case SMOOCH:
                        // The body is parsed with SENT status and handled by its kind, not by the
                        // payload type.
                        KissMessage km = MessageCodec.parseKissMessage(intent.getStringExtra("jsonBody"), MessageStatus.SENT);
                        Log.d("KISS", "onSubscribe " + km.getKind());
                        switch ((km.getKind())){
                            case TOUCH_DOWN:
                                // Archived kiss events, and live ones while the app is in the
                                // background, change nothing here.
                                if (!isArchived && ConnectionManagerService.inForeground) {
                                    handler.post(touchRunnable);
                                    showKissHint();
                                    partnerKissing = true;

                                    if ((waitingPlayer != null) && (!waitingPlayer.isPlaying()) && TwyxtPrefs.isInAppSoundsEnabled(app)) {
                                        waitingPlayer.start();
                                    }

                                    if (debugLog) showToast("Partner wants to KISS");
                                }
                                break;
                            case TOUCH_UP:
                                if (!isArchived && ConnectionManagerService.inForeground) {
                                    hideHovertip();
                                    partnerKissing = false;

                                    if (debugLog) showToast("Partner canceled KISS");
                                }
                                break;
                            case KISS:
                            case SMOOCH:
                                // A completed kiss vibrates 500 ms, plays the kiss sound if sounds
                                // are on, then clears both flags so either side can start anew.
                                if (!isArchived) {
                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null) vibrator.vibrate(500);

                                    // Play sound for smooch/kiss
                                    if ((kissPlayer != null) && (!kissPlayer.isPlaying()) && TwyxtPrefs.isInAppSoundsEnabled(app)) {
                                        kissPlayer.start();
                                    }

                                    kissSent = partnerKissing = false;

                                    if (debugLog) showToast("Kiss COMPLETE - receiver side");
                                }
                                break;
                            default:
                        }
                        break;
                    default:
                        // Any other payload is passed to the chat, calendar and list fragments in
                        // turn.
                        messengerFragment.onMessageEvent(intent);
                        calendarFragment.handleIntent(intent);
                        todoListFragment.handleIntent(intent);
                        break;
                }
            }
	}

	@Override
	protected void onPartnerStatusChanged(Intent intent) {
		messengerFragment.onCallbackSuccess(intent);
	}

	@Override
	protected void onPartnerEventReceived(Intent intent) {
		messengerFragment.onCallbackFailure(intent);
	}

	@Override
	protected void onSyncRequested(Intent intent) {
		// The tab switches unless is_close_calendar is "0"; a missing key reads as the empty
		// default and so switches.
		if (!"0".equals(intent.getExtras().getString("is_close_calendar", ""))) {
			showFragmentByTag(intent.getExtras().getString("fragment_number"));
		}
	}

	// Listens for Kiss related events
    @Override
    public boolean onTouch(View v, MotionEvent event) {

		// Touch down completes a kiss with KISS when the partner is already holding; otherwise it
		// starts one by setting the flags, playing the waiting sound and sending TOUCH_DOWN,
		// unless this side already has one going or the partner is offline, both returning false.
		// Other actions, such as moves, also return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
	            Log.d("KISS", "Action_down");
				Log.v(logTag2, "MotionEvent.ACTION_DOWN");
				if (partnerKissing) {
					new SendKissTask(this).execute(KissKind.KISS);
					if (debugLog) showToast("Kiss COMPLETE - sender side");
					return true;
				}

				if (kissSent || kissPending) return false;
				if (!isPartnerOnline()) {
					break;
				}
				kissSent = touchActive = kissPending = true;
				handler.post(touchRunnable);

                if ((waitingPlayer != null) && (!waitingPlayer.isPlaying()) && TwyxtPrefs.isInAppSoundsEnabled(app)) {
                    waitingPlayer.start();
                }

				// With a null view the flags and sound are still set but no TOUCH_DOWN is sent.
				if (v != null) {
					new SendKissTask(this).execute(KissKind.TOUCH_DOWN);
					if (debugLog) showToast("Kiss initiated");
					return true;
				}
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
	            Log.d("KISS", "Action_cancel");
				Log.v(logTag2, event.getAction() == MotionEvent.ACTION_UP ? "MotionEvent.ACTION_UP" : "MotionEvent.ACTION_CANCEL");
				// TOUCH_UP is sent only if this side had started a kiss. kissSent and kissPending
				// are cleared in every case.
				if (kissSent && v != null) {
					new SendKissTask(this).execute(KissKind.TOUCH_UP);
					if (debugLog) showToast("YOU canceled Kiss");
				}
				kissSent = kissPending = false;
				return true;
		}

		return false;
	}

    @Override
    public void onSuccess() {
		// Clears both kiss flags, as a completed incoming kiss does.
		kissSent = partnerKissing = false;
	}

	@Override
	public void onFailure() {
		// Flips the image unless the twyxtOff view is showing; from that view it flips only if the
		// partner is online, so an offline partner leaves twyxtOff in place.
		if (!imageSwitcher.getCurrentView().equals(findViewById(R.id.twyxtOff))) {
			imageSwitcher.showNext();
		} else if (isPartnerOnline() && (imageSwitcher.getCurrentView()).equals(findViewById(R.id.twyxtOff))) {
			imageSwitcher.showNext();
		}
	}

    // Shows the next kiss image
	private final Runnable touchRunnable = new Runnable() {
		// Returns early while kissSent is set, so a partner's TOUCH_DOWN flips the image only if
		// this side is not already kissing.
		public void run() {
			if (kissSent) return;

			imageSwitcher.showNext();
		}
	};

}
