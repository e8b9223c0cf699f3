/*
 * Finishes its activity when the terminate broadcast from BaseActivity.logout arrives. The action
 * check repeats the filter the receiver was registered with.
 */
package com.lo2.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class TerminateReceiver extends BroadcastReceiver {

  final BaseActivity activity;

  TerminateReceiver(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(BaseActivity.terminateAction)) {
      Log.i(BaseActivity.logTag, "Self-desctruct sequence initiated");
      activity.finish();
    }
  }
}
