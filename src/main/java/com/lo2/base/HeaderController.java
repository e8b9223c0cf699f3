/*
 * Manages the custom action-bar header. The constructor configures the bar and installs the
 * inflated view. initialize loads the sounds, fade animations, sign switcher and hovertip popup,
 * and adds four text tabs. setPartnerOnline and setPartnerOffline then flip the sign between its
 * two images, optionally with a hovertip and a sound. How often each hovertip appears is capped by
 * countdowns stored in the "Twyxt" preferences. Two Handlers do delayed work: one closes the popup
 * after three seconds, the other restores the fade animations one second after an unanimated
 * switch. These fields stay null when the bar was null or initialize was skipped, and the methods
 * that use them guard against that.
 */
package com.lo2.base;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;

public class HeaderController {

  private static final String TAG = HeaderController.class.getSimpleName();

  private SharedPreferences preferences;

  /**
   * Null when the constructor got no bar. In that case activity is also unset and headerTop stays
   * 0.
   */
  public ActionBar actionBar;
  private TextView hovertipView;
  /**
   * Package-visible so DismissPopupTask can close it, and so the Reapply tasks can read the
   * animations and switcher.
   */
  PopupWindow hovertipPopup;
  Animation fadeInAnimation;
  Animation fadeOutAnimation;

  private Handler animationHandler;

  private MediaPlayer onlineSound;
  private MediaPlayer offlineSound;

  ImageSwitcher signSwitcher;

  private Activity activity;
  private View customView;
  /**
   * glowView is the image for an online partner and offView the one for offline. The status
   * methods compare them with the switcher's next view to decide whether to flip.
   */
  private ImageView offView, glowView;

  private Handler dismissHandler;

  /**
   * Layout/HeaderType to display in header
   */
  private HeaderType headerType = HeaderType.STANDARD;

  /**
   * The top position of the activity's content view
   */
  private int headerTop;

  /**
   * Used in the online and offline hovertip texts and never changed here. showWaitingForKissHint
   * builds its text from a local name instead.
   */
  private String partnerName = "Your partner";
  /**
   * Indicator if the partner is shown as online or not
   */
  private boolean partnerOnline = false;

  /**
   * With a null bar the constructor only logs. activity then stays null, which makes
   * ensurePreferences and initialize do nothing.
   */
  public HeaderController(ActionBar bar, View customView, Activity activity) {
    if(bar != null) {
      this.actionBar = bar;
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setHomeButtonEnabled(true);

      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setIcon(null);

      actionBar.setCustomView(customView);

      this.activity = activity;

      // Added to the popup's vertical offset in showHovertip.
      headerTop = activity.getWindow().findViewById(android.R.id.content).getTop();
    }
    else {
      Log.e(TAG, "actionBar is null");
    }
  }

  /**
   * Should be called first, before any call is made
   */
  public void initialize(ActionBar.TabListener tabListener, int navigationMode) {

    if (actionBar != null) {

      // The custom view is read back from the bar, because the constructor does not store its
      // argument.
      customView = actionBar.getCustomView();

      Context context = customView.getContext();

      // MediaPlayer.create returns null when it fails, which is why the playback code null-checks
      // both players.
      onlineSound = MediaPlayer.create(context.getApplicationContext(), R.raw.online);
      offlineSound = MediaPlayer.create(context.getApplicationContext(), R.raw.offline);

      fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.header_twyxt_sign_fade_in);
      fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.header_twyxt_sign_fade_out);

      signSwitcher = (ImageSwitcher) customView.findViewById(R.id.twyxtSignSwitcher);

      glowView = (ImageView) customView.findViewById(R.id.twyxtGlow);
      offView = (ImageView) customView.findViewById(R.id.twyxtOff);

      hovertipView = (TextView) View.inflate(customView.getContext(), R.layout.header_popup, null);
      hovertipPopup = new PopupWindow(hovertipView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      hovertipPopup.setAnimationStyle(R.style.animation_header_popup);
      dismissHandler = new Handler();
      animationHandler = new Handler();

      // required for OnTouch event on views to appear
      hovertipPopup.setBackgroundDrawable(new BitmapDrawable());
      // Together with the background drawable set above, this lets a tap outside the popup close
      // it.
      hovertipPopup.setOutsideTouchable(true);

      // When BaseActivity.onCreate calls initialize, this flag is still false, so child 0 is shown
      // first. A known-online partner is then applied by a separate setPartnerOnline(false).
      if (partnerOnline) {
        signSwitcher.setDisplayedChild(1);
      } else {
        signSwitcher.setDisplayedChild(0);
      }

      addTabs(tabListener, navigationMode);
    }
  }

  /**
   * Lets go of the two sounds; called when the activity is destroyed.
   */
  public void releaseSounds() {
    // Nulling both players afterwards turns a second call into a no-op, and later status changes
    // play no sound.
    for (MediaPlayer sound : new MediaPlayer[] { onlineSound, offlineSound }) {
      if (sound != null) {
        sound.release();
      }
    }
    onlineSound = offlineSound = null;
  }

  private void addTabs(ActionBar.TabListener tabListener, int navigationMode) {
    // This order fixes the indices that selectTab and openFragment use, for example 2 for lists.
    addTab(activity.getString(R.string.chat), tabListener);
    addTab(activity.getString(R.string.calendar), tabListener);
    addTab(activity.getString(R.string.lists), tabListener);
    addTab(activity.getString(R.string.photos), tabListener);
  }

  private void addTab(String title, ActionBar.TabListener tabListener) {
    // The tab's custom view is the TextView that TabSelectionListener casts and matches by its
    // text.
    Tab tab = actionBar.newTab().setCustomView(createTabView(title));
    tab.setTabListener(tabListener);
    actionBar.addTab(tab);
  }

  private TextView createTabView(String text) {
    TextView tab = new TextView(activity);
    tab.setText(text);
    tab.setTextColor(activity.getResources().getColor(R.color.red));
    tab.setGravity(Gravity.CENTER);
    tab.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    tab.setMaxLines(1);
    tab.setMinLines(2);
    
    return tab;
  }

  public void selectTab(int tabId) {
    if (actionBar != null) {
      // Selecting fires the tab listener, which calls BaseActivity's matching click handler.
      actionBar.selectTab(actionBar.getTabAt(tabId));
    }
  }

  /**
   * Displays a hovertip in the {@code signSwitcher} aligned in the specified
   * {@code alignment}
   * 
   * @param text The text to show in the view
   * @param alignment Signifies the alignment the hovertip will have in it's
   *            parent signSwitcher
   */
  private void showHovertip(String text, HovertipAlignment alignment) {
    // BACK_WITH_TEXT headers are never initialized and have no hovertip.
    if (hovertipView == null) {
      return;
    }
    // Any popup already showing is closed first, so only one hovertip is visible at a time.
    try {
      if (hovertipPopup.isShowing()) {
        hovertipPopup.dismiss();
      }
    } catch (Exception e) {
    }

    int xGravity = Gravity.CENTER_HORIZONTAL;
    
    
    // The padding is saved and put back because setting a background resource can replace the
    // view's padding with the drawable's own padding.
    int bottom = hovertipView.getPaddingBottom();
    int top = hovertipView.getPaddingTop();
    int right = hovertipView.getPaddingRight();
    int left = hovertipView.getPaddingLeft();
    // LEFT and RIGHT pin the popup to that edge with a matching background. CENTER keeps the
    // default horizontal centering. Every caller in this class passes CENTER.
    switch (alignment) {
      case LEFT:
        xGravity = Gravity.LEFT;
        hovertipView.setBackgroundResource(R.drawable.bg_header_popup_left);
        break;

      case RIGHT:
        xGravity = Gravity.RIGHT;
        hovertipView.setBackgroundResource(R.drawable.bg_header_popup_right);
        break;

      case CENTER:
        hovertipView.setBackgroundResource(R.drawable.bg_header_popup);
        break;

      default:
        break;
    }
    
    hovertipView.setPadding(left, top, right, bottom);
    
    try {
      hovertipView.setText(text);
      // For example, a sign bottom of 50 px with headerTop 0 gives round(60.0) = 60 px below the
      // top of the window.
      int top1 = Math.round(signSwitcher.getBottom() * 1.2f) + headerTop;
      hovertipPopup.showAtLocation(signSwitcher, Gravity.TOP | xGravity, 0, top1);
      dismissHandler.removeMessages(0);
      // The popup closes after 3000 ms unless another hovertip replaces it first.
      dismissHandler.postDelayed(new DismissPopupTask(this), 3000);
    } catch (Exception e) {
      // possibility of the WINDOW_MANAGER throwing errors if the windows have changed
    }
  }

  public void setPartnerOffline(boolean animate) {
    // Runs only on an actual change to offline, so repeated offline calls neither animate nor play
    // a sound.
    if (partnerOnline) {
      partnerOnline = false;
      if (animate) {
        String displayText = partnerName + " is offline";
        ensurePreferences();
        if (preferences != null) {
          // The countdown defaults to 0, so this hovertip shows only after a positive value has
          // been stored. A stored 2 shows it twice, leaving 1 and then 0.
          int counter = preferences.getInt("showHovertipOffline", 0);
          if (counter > 0) {
            Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("showHovertipOffline", --counter).commit();
            showHovertip(displayText, HovertipAlignment.CENTER);
          }
        }
        if (signSwitcher != null) {
          ImageView nextView = (ImageView) signSwitcher.getNextView();
          // Flips only when the next view is the offline image, so the switcher never steps past
          // it.
          if (nextView.equals(offView)) {
            signSwitcher.showNext();
          }
        }
        // The sound plays only when not already playing and in-app sounds are enabled.
        if (offlineSound != null && !offlineSound.isPlaying()) {
          if (TwyxtPrefs.isInAppSoundsEnabled(activity)) {
            offlineSound.start();
          }
        }
      } else {
        // Switch without animation, then restore the animations a second later
        if (signSwitcher != null) {
          signSwitcher.setOutAnimation(null);
          signSwitcher.setInAnimation(null);
          ImageView nextView = (ImageView) signSwitcher.getNextView();
          if (nextView.equals(offView)) {
            signSwitcher.showNext();
          }
          // Restores the fades after 1000 ms.
          animationHandler.postDelayed(new ReapplySignAnimationsOffline(this), 1*1000);
        }
      }
    }
  }

  public void setPartnerOnline(boolean animate) {
    if (!partnerOnline) {
      partnerOnline = true;
      if (animate) {
        String displayText = partnerName + " is online\nPress & hold here to kiss!";
        ensurePreferences();
        if (preferences != null) {
          // Defaults to 3, so the online hint appears on the first three animated changes to
          // online (3→2, 2→1, 1→0) and never after that.
          int counter = preferences.getInt("showHovertipOnlineWithKissTutorial", 3);
          if (counter > 0) {
            Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("showHovertipOnlineWithKissTutorial", --counter).commit();
            showHovertip(displayText, HovertipAlignment.CENTER);
          }
        }
        if (signSwitcher != null) {
          ImageView nextView = (ImageView) signSwitcher.getNextView();
          if (nextView.equals(glowView)) {
            signSwitcher.showNext();
          }
        }
        // The sound plays only when not already playing and in-app sounds are enabled.
        if (onlineSound != null && !onlineSound.isPlaying()) {
          if (TwyxtPrefs.isInAppSoundsEnabled(activity)) {
            onlineSound.start();
          }
        }
      } else {
        // Switch without animation, then restore the animations a second later
        if (signSwitcher != null) {
          signSwitcher.setOutAnimation(null);
          signSwitcher.setInAnimation(null);
          ImageView nextView = (ImageView) signSwitcher.getNextView();
          if (nextView.equals(glowView)) {
            signSwitcher.showNext();
          }
          animationHandler.postDelayed(new ReapplySignAnimationsOnline(this), 1*1000);
        }
      }
    }
  }

  private void ensurePreferences() {
    // Opens the same "Twyxt" file as BaseActivity.preferences on first use. It stays null when no
    // activity was stored.
    if (preferences == null && activity != null) {
      preferences = activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
    }
  }

  public void showWaitingForKissHint() {
    ensurePreferences();
    if (preferences != null) {
      // Uses its own countdown starting at 3, decremented and committed each time the hint shows.
      int p = preferences.getInt("showHovertipWaitingForKiss", 3);
      if (p > 0) {
        Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("showHovertipWaitingForKiss", --p).commit();
        LifeOfTwo lifeOf2App = (LifeOfTwo) activity.getApplicationContext();

        String partnerName = lifeOf2App.getProfile().getFirstName();
        // Falls back to "Partner" when the profile has no first name.
        if (partnerName == null) {
          partnerName = "Partner";
        }

        String name = partnerName + " " + activity.getString(R.string.kiss_wants_to);
        Log.d(TAG, name);
        showHovertip(name, HovertipAlignment.CENTER);
      }
    }
  }

  public void hideHovertip() {
    // The delayed DismissPopupTask still runs later, but it finds the popup closed and does
    // nothing.
    if (hovertipPopup != null) {
      hovertipPopup.dismiss();
    }
  }
}
