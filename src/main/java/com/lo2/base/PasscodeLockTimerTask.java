/*
 * Runs once on the idle Timer's thread and only raises the static passcodeRequired flag that
 * onResume checks.
 */
package com.lo2.base;

import java.util.TimerTask;

class PasscodeLockTimerTask extends TimerTask {

  final BaseActivity activity;

  PasscodeLockTimerTask(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.passcodeRequired = true;
  }
}
