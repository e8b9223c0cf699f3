/*
 * Turns the three partner broadcasts into header changes and a typing callback. Broadcasts that
 * arrive while the activity is finishing are ignored.
 */
package com.lo2.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PartnerStatusReceiver extends BroadcastReceiver {

  final BaseActivity activity;

  public PartnerStatusReceiver(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
    public void onReceive(Context context, Intent intent) {
      if (!activity.isFinishing()) {
        if (intent.getAction().equals(BaseActivity.setPartnerOnlineAction)) {
          // Animation happens only on a real change of the shared flag. If that flag is already
          // true, an online broadcast passes false and only refreshes the sign. The shared flag is
          // updated after the header call, so the check sees the previous state.
          activity.headerController.setPartnerOnline(BaseActivity.partnerOnline ? false : true);
          BaseActivity.partnerOnline = true;
        } else if (intent.getAction().equals(BaseActivity.setPartnerOfflineAction)) {
          activity.headerController.setPartnerOffline(BaseActivity.partnerOnline ? true : false);
          BaseActivity.partnerOnline = false;
        } else if (intent.getAction().equals(BaseActivity.setPartnerTypingAction)) {
          activity.onTypingSignal();
        }
      }

  }

}
