/*
 * Posted one second after onPostCreate for screens opened from the sliding menu, it turns on the
 * tab navigation that onCreate skipped.
 */
package com.lo2.base;

import android.app.ActionBar;

class ShowListNavigationTask implements Runnable {
  final BaseActivity activity;

  ShowListNavigationTask(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
  }

}
