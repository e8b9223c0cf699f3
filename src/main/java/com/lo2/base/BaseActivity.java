/*
 * Base class for the app's screens. It builds the custom action-bar header through
 * HeaderController and registers three broadcast receivers that pass messaging, partner-status and
 * terminate broadcasts back into the activity's hooks. It also drives a passcode lock from one
 * idle timer shared by all screens. onCreate reads headerType and navigationMode, so subclasses
 * must call setHeaderType and setNavigationMode before calling super.onCreate. onPause starts the
 * idle timer, whose task raises passcodeRequired; onResume opens the passcode screen when that
 * flag is set and the profile has a passcode on, then stops the timer.
 */
package com.lo2.base;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.PasscodeActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.SettingsScope;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubService;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends FragmentActivity {

  /**
   * Package-visible so TerminateReceiver can log under the same tag.
   */
  static final String logTag = BaseActivity.class.getSimpleName();

  /**
   * String.valueOf on a Class gives "class com.lo2.base.BaseActivity", so this action reads "class
   * com.lo2.base.BaseActivity.TERMINATE". The three partner actions below are built the same way.
   */
  public static final String terminateAction = String.valueOf(BaseActivity.class) + ".TERMINATE";
  public static final String setPartnerOnlineAction = String.valueOf(BaseActivity.class)
      + ".SET_PARTNER_ONLINE";
  public static final String setPartnerOfflineAction = String.valueOf(BaseActivity.class)
      + ".SET_PARTNER_OFFLINE";
  public static final String setPartnerTypingAction = String.valueOf(BaseActivity.class)
      + ".SET_PARTNER_TYPING";

  /**
   * Package-visible because PartnerStatusReceiver calls setPartnerOnline and setPartnerOffline on
   * it directly.
   */
  HeaderController headerController;

  /**
   * Static, so it holds across all screens. PartnerStatusReceiver writes it after each status
   * broadcast, and onCreate reads it to give a new header the right sign.
   */
  static boolean partnerOnline = false;

  private TerminateReceiver terminateReceiver;
  private PubnubEventReceiver pubnubReceiver;
  private PartnerStatusReceiver partnerStatusReceiver;
  public SharedPreferences preferences;

  private DrawerController menuController;

  /**
   * The timer fields are static, so one screen's onResume cancels the timer that another screen's
   * onPause started.
   */
  private static TimerTask idleTask;
  private static Timer idleTimer;
  /**
   * Set to true on the Timer thread by PasscodeLockTimerTask. onResume and stopIdleTimer set it
   * back to false.
   */
  public static boolean passcodeRequired = false;

  /**
   * Layout/HeaderType to display in header
   */
  private HeaderType headerType = HeaderType.STANDARD;
  /**
   * onPause picks 120 s when the app reports sending enabled and 5 s otherwise.
   */
  private final long shortIdleDelay = 5 * 1000;
  private final long longIdleDelay = 120 * 1000;

  /**
   * Built at field initialisation, so it already exists when onCreate hands it to the header.
   */
  ActionBar.TabListener tabListener = new TabSelectionListener(this);

  /**
   * Read in onCreate, onPostCreate and restoreNavigationMode. Any change must happen before
   * super.onCreate to affect the first two.
   */
  public int navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without READ_PHONE_STATE the user agent stays unset until onRequestPermissionsResult sees
    // request code 1 granted. With the permission it is built from the device id at once.
    if (ContextCompat.checkSelfPermission(BaseActivity.this,
        android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat
          .requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 1);
    } else {
      TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      LifeOfTwo.userAgent = "Android-" + tManager.getDeviceId();
    }

    // The hardware volume keys then change the media volume while this screen is shown.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

    // The header layout comes from headerType, so a subclass that calls setHeaderType after
    // super.onCreate still gets the STANDARD layout.
    View customView = inflater.inflate(headerType.layoutRes, null);
    headerController = new HeaderController(getActionBar(), customView, this);

    initPreferences();
    // The receivers are registered once per activity here and unregistered in onDestroy.
    registerReceivers();

    // The three BACK_WITH_TEXT types skip initialize. Their header has no tabs, sounds, sign
    // switcher or hovertip, and HeaderController's null checks turn those calls into no-ops.
    boolean shouldHideDefaultActionBar = headerType != HeaderType.BACK_WITH_TEXT
        && headerType != HeaderType.BACK_WITH_TEXT_REPEAT_EVENT
        && headerType != HeaderType.BACK_WITH_TEXT_REMINDER;

    if (shouldHideDefaultActionBar) {
      // HIDE USELESS ICON AND TITLE
      View iconView = findViewById(android.R.id.home);
      // Hiding the parent of the home view removes the default icon-and-title area. The null
      // checks cover layouts where that view is absent.
      if (iconView != null && iconView.getParent() != null) {
        ((View) iconView.getParent()).setVisibility(View.GONE);
      }
      headerController.initialize(tabListener, navigationMode);
    }

    // A fresh controller starts with partnerOnline false, so this call goes through. Passing false
    // switches to the online sign with no animation, hovertip or sound.
    if (partnerOnline) {
      headerController.setPartnerOnline(false);
    }
    if (navigationMode == ActionBar.NAVIGATION_MODE_TABS) {
      // Screens opened from the sliding menu leave tab mode off here. onPostCreate turns it on one
      // second later.
      if (!getIntent().getBooleanExtra("fromSlidingMenu", false)) {
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      }
    }
    FlurryAgent.init(this, getString(R.string.flurryAPIKey));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    android.util.Log.i("rootOnRequestPermission", "rootOnRequestPermission");
    switch (requestCode) {
    // case 1: call getDeviceId()
      case 1: {
        android.util.Log.i("rootOnRequestPermission", "READ_PHONE_STATE");
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
          LifeOfTwo.userAgent = "Android-" + tManager.getDeviceId();
        }
      }
    }
  }

  /**
   * PubnubEventReceiver maps the four service actions to the abstract hooks, and
   * PartnerStatusReceiver handles the three partner actions. Both, plus the terminate receiver,
   * live from onCreate to onDestroy, so they also fire while the screen is paused.
   */
  private void registerReceivers() {
    pubnubReceiver = new PubnubEventReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(PubnubService.ACTION_SUBSCRIBE);
    filter.addAction(PubnubService.ACTION_CALLBACK_SUCCESS);
    filter.addAction(PubnubService.ACTION_CALLBACK_FAIL);
    filter.addAction(PubnubService.ACTION_REFRESH_MESSENGER);
    registerReceiver(pubnubReceiver, filter);

    partnerStatusReceiver = new PartnerStatusReceiver(this);
    IntentFilter partnerStatusFilter = new IntentFilter();
    partnerStatusFilter.addAction(setPartnerOnlineAction);
    partnerStatusFilter.addAction(setPartnerOfflineAction);
    partnerStatusFilter.addAction(setPartnerTypingAction);
    registerReceiver(partnerStatusReceiver, partnerStatusFilter);

    terminateReceiver = new TerminateReceiver(this);
    registerReceiver(terminateReceiver, new IntentFilter(terminateAction));
  }

  /**
   * This is the same "Twyxt" preferences file from which HeaderController reads its hovertip
   * countdowns.
   */
  private void initPreferences() {
    if (preferences == null) {
      preferences = getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
    }
  }

  @Override
  protected void onPause() {
    // For example, with sending off, leaving the screen for 10 s lets the 5 s timer raise
    // passcodeRequired. The next onResume then asks for the passcode. Each pause creates a new
    // Timer and overwrites the static fields.
    LifeOfTwo.disableDebugMode();
    super.onPause();

    LifeOfTwo twyxtApp = (LifeOfTwo) getApplicationContext();
    if (twyxtApp.isSendingEnabled()) {
      startIdleTimer(longIdleDelay);
    } else {
      startIdleTimer(shortIdleDelay);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    cancelNotification();
    LifeOfTwo.enableDebugMode();
    UserProfile profile = ((LifeOfTwo) getApplicationContext()).getProfile();
    // The flag is cleared before launching, so returning from the passcode screen, which resumes
    // this activity again, does not open it a second time.
    if (passcodeRequired && profile.isPasscodeOn()) {
      passcodeRequired = false;
      Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
      // REORDER_TO_FRONT brings an already running passcode screen forward instead of stacking
      // another one.
      startActivityForResult(passcodeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
          703);
    }

    // This also clears passcodeRequired, so the flag lasts only from the timer firing until the
    // next resume.
    stopIdleTimer();
  }

  /**
   * A PIN chosen anew at the lock (forgot PIN, request 703) is saved as the settings screen saves
   * it, so that the next lock asks for it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled results, results without data, and results lacking the new-pin extra send nothing.
    if (requestCode == 703 && resultCode == RESULT_OK && data != null
        && data.getStringExtra("editPassCodeNewPin") != null) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("passCode", data.getStringExtra("editPassCodeNewPin"));
      TwyxtApi.updateSettingsSection(TwyxtPrefs.getUserEmail(this), TwyxtPrefs.getAccessToken(this), params,
          SettingsScope.PROFILE, new PasscodeSaveHandler((LifeOfTwo) getApplicationContext()));
    }
  }

  public void refreshMenu() {
    // menuController is created in onPostCreate, so this must not be called before then.
    menuController.refreshMenu();
  }

  private void cancelNotification() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
    // Removes the notification with id 1 on every resume.
    notificationManager.cancel(1);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The drawer controller is created here rather than in onCreate, after the subclass's onCreate
    // has set its content. Until then menuController is null, which is why the menu and back
    // handlers check it.
    new TabBadgeManager().addTabs(getActionBar());
    menuController = new DrawerController(BaseActivity.this);

    if (navigationMode == ActionBar.NAVIGATION_MODE_TABS) {
      if (getIntent().getBooleanExtra("fromSlidingMenu", false)) {
        // Turns on the tab mode that onCreate skipped for sliding-menu launches, 1000 ms after
        // creation.
        new Handler().postDelayed(new ShowListNavigationTask(this), 1000);
      }
    }
  }

  /**
   * onBackPressed uses this to hide the tab bar before toggling the drawer. restoreNavigationMode
   * brings tabs back only for screens whose navigationMode is tabs.
   */
  public void clearNavigationMode() {
    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
  }

  public void restoreNavigationMode() {
    if (navigationMode == ActionBar.NAVIGATION_MODE_TABS) {
      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }
  }

  public final void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  public final void showAlert(String title, String message) {
    // The OK button only dismisses the dialog.
    new AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).create().show();
  }

  /**
   * Takes effect only if called before super.onCreate, which inflates the header.
   */
  public void setHeaderType(HeaderType headerType) {
    this.headerType = headerType;
  }

  /**
   * HeaderController limits how many times this hint appears through a countdown kept in
   * preferences.
   */
  public void showKissHint() {
    headerController.showWaitingForKissHint();
  }

  public void hideHovertip() {
    headerController.hideHovertip();
  }

  /**
   * Each tab handler logs a SELECT_TAB event, stores a fragment name, and passes the activity's
   * own intent to onSyncRequested. putExtra changes that intent in place, so the extras stay on
   * getIntent() afterwards. TabSelectionListener calls these handlers with a null view, which they
   * ignore.
   */
  public final void onClickTabMessenger(View view) {
    Map<String, String> articleParams = new HashMap<String, String>();
    articleParams.put("TAB_NAME", "MESSENGER");
    FlurryAgent.logEvent("SELECT_TAB", articleParams);
    TwyxtPrefs.setFragmentNumber(getApplicationContext(), "fragment_messenger");
    onSyncRequested(getIntent().putExtra("fragment_number", "fragment_messenger").putExtra(
        "is_close_calendar", "1"));
  }

  public final void onClickTabCalendar(View view) {
    Map<String, String> articleParams = new HashMap<String, String>();
    articleParams.put("TAB_NAME", "CALENDAR");
    FlurryAgent.logEvent("SELECT_TAB", articleParams);
    TwyxtPrefs.setFragmentNumber(getApplicationContext(), "fragment_messenger");
    // Unlike the other three tab handlers, this one adds no is_close_calendar extra.
    onSyncRequested(getIntent().putExtra("fragment_number", "fragment_calendar"));
  }

  public final void onClickTabLists(View view) {
    Map<String, String> articleParams = new HashMap<String, String>();
    articleParams.put("TAB_NAME", "TODO_LIST");
    FlurryAgent.logEvent("SELECT_TAB", articleParams);
    TwyxtPrefs.setFragmentNumber(getApplicationContext(), "fragment_lists");
    onSyncRequested(getIntent().putExtra("fragment_number", "fragment_lists").putExtra(
        "is_close_calendar", "1"));
  }

  public final void onClickTabPhoto(View view) {
    Map<String, String> articleParams = new HashMap<String, String>();
    articleParams.put("TAB_NAME", "PHOTOS");
    FlurryAgent.logEvent("SELECT_TAB", articleParams);
    TwyxtPrefs.setFragmentNumber(getApplicationContext(), "fragment_photos");
    onSyncRequested(getIntent().putExtra("fragment_number", "fragment_photos").putExtra(
        "is_close_calendar", "1"));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The analytics session runs from onStart to onStop.
    FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
  }

  @Override
  protected void onStop() {
    FlurryAgent.onEndSession(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // All three calls share one try, so an IllegalArgumentException from one skips the ones after
    // it.
    try {
      unregisterReceiver(pubnubReceiver);
      unregisterReceiver(partnerStatusReceiver);
      unregisterReceiver(terminateReceiver);
    } catch (IllegalArgumentException ignore) {
    }
    // Frees the header's two MediaPlayers.
    headerController.releaseSounds();

    super.onDestroy();
  }

  public final void onClickMenuButton(View v) {
    if (menuController != null) {

      getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      // Passes false here, while onBackPressed passes true.
      menuController.toggleDrawer(false);
    }
  }

  @Override
  public void onBackPressed() {
    // While a drawer layout exists, back toggles the drawer instead of finishing the screen.
    // Default back handling runs only without one.
    if (menuController != null && menuController.drawerLayout != null) {
      clearNavigationMode();
      menuController.toggleDrawer(true);
    } else {
      super.onBackPressed();
    }
  }

  public void setMenuOpen(boolean status) {
    if (menuController != null) {
      menuController.toggleDrawer(status);
    }
  }

  /**
   * PubnubEventReceiver calls these hooks. onChatMessage handles subscribe. onPartnerStatusChanged
   * handles both callback success and refresh-messenger. onPartnerEventReceived handles callback
   * failure.
   */
  protected abstract void onChatMessage(Intent intent);

  protected abstract void onPartnerStatusChanged(Intent intent);

  protected abstract void onSyncRequested(Intent intent);

  protected abstract void onPartnerEventReceived(Intent intent);

  /**
   * PartnerStatusReceiver calls this on a typing broadcast. The default does nothing, so
   * subclasses override it to react.
   */
  public void onTypingSignal() {
  }

  /**
   * Reports the state from the last online or offline broadcast any screen received.
   */
  public static final boolean isPartnerOnline() {
    return partnerOnline;
  }

  public final void toggleKeyboard(boolean showKeyboard) {
    // Does nothing when no view has focus, because showKeyboard needs a non-null view.
    View v = this.getCurrentFocus();
    showKeyboard(showKeyboard, v);
  }

  public final void showKeyboard(boolean showKeyboard, View v) {

    InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

    if (v != null && imm != null) {
      if (showKeyboard) {
        imm.showSoftInput(v, 0);
        // When showing, focus is requested after the soft-input call. Hiding needs only the view's
        // window token.
        v.requestFocus();
      } else {
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    }
  }

  /***
   * Stores the given fragment name as the current view and selects the tab
   * at the given position
   */
  public void openFragment(int tabNum, String fragmentName) {
    TwyxtPrefs.setCurrentView(this, fragmentName);
    // Tab indices follow HeaderController.addTabs: 0 chat, 1 calendar, 2 lists, 3 photos.
    // Selecting a tab fires TabSelectionListener.onTabSelected, which calls the matching
    // onClickTab handler.
    headerController.selectTab(tabNum);
  }

  public void setNavigationMode(int navigationMode) {
    // Must be set before super.onCreate to affect the first tab setup.
    this.navigationMode = navigationMode;
  }

  public int getNavigationMode() {
    return this.navigationMode;
  }

  public void startIdleTimer(long delay) {
    // Each call starts a new Timer thread. After the delay in milliseconds, the task only sets
    // passcodeRequired.
    idleTimer = new Timer();
    idleTask = new PasscodeLockTimerTask(this);
    idleTimer.schedule(idleTask, delay);
  }

  public void stopIdleTimer() {
    // Both fields are null-checked, so this also runs before any timer has been started.
    if (idleTask != null) {
      idleTask.cancel();
    }

    if (idleTimer != null) {
      idleTimer.cancel();
    }

    passcodeRequired = false;
  }

  /***
   * Opens the login screen and tells all open activities to finish
   */
  public final void logout() {
    // Starts the login screen first, then broadcasts terminateAction. Every BaseActivity whose
    // TerminateReceiver is still registered, this one included, then finishes.
    Intent loginIntent = new Intent(this, LoginActivity.class);
    startActivity(loginIntent);

    Intent termIntent = new Intent(terminateAction);
    sendBroadcast(termIntent);
  }
}
