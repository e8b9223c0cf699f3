/*
 * Links action-bar tabs to BaseActivity's tab handlers by comparing each tab's TextView text with
 * the four title strings. The selected tab is shown bold and the previous one normal. Leaving a
 * tab hides the soft keyboard, and leaving the calendar tab also clears the stored fragment
 * number. Reselecting a tab does nothing.
 */
package com.lo2.base;

import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.widget.TextView;

import com.lo2.helpers.WindowUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;

class TabSelectionListener implements TabListener {

  final BaseActivity activity;

  TabSelectionListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    ((TextView) tab.getCustomView()).setTypeface(null, Typeface.NORMAL);
    WindowUtils.toggleKeyboard(activity, false, activity.getWindow().getDecorView());
    String tabName = ((TextView) tab.getCustomView()).getText().toString();
    // Matches the calendar tab by its title text and stores an empty fragment number.
    if (activity.getString(R.string.calendar).equals(tabName)) {
      TwyxtPrefs.setFragmentNumber(activity.getApplicationContext(), "");
    }
  }

  @Override
  public void onTabSelected(Tab tab, FragmentTransaction ft) {
    String tabName = ((TextView) tab.getCustomView()).getText().toString();
    ((TextView) tab.getCustomView()).setTypeface(null, Typeface.BOLD);
    // A title matching none of the four strings only changes the typeface. Each handler receives a
    // null view.
    if (activity.getString(R.string.chat).equals(tabName)) {
      activity.onClickTabMessenger(null);
    } else if (activity.getString(R.string.calendar).equals(tabName)) {
      activity.onClickTabCalendar(null);
    } else if (activity.getString(R.string.lists).equals(tabName)) {
      activity.onClickTabLists(null);
    } else if (activity.getString(R.string.photos).equals(tabName)) {
      activity.onClickTabPhoto(null);
    }
  }

  @Override
  public void onTabReselected(Tab tab, FragmentTransaction ft) {
  }
}
