/*
 * Routes the four service actions BaseActivity registers to its hooks. Subscribe goes to
 * onChatMessage, callback success and refresh-messenger both go to onPartnerStatusChanged, and
 * callback failure goes to onPartnerEventReceived. Any other action is ignored.
 */
package com.lo2.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lo2.pubnub.PubnubService;

class PubnubEventReceiver extends BroadcastReceiver {

  final BaseActivity activity;

  PubnubEventReceiver(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(PubnubService.ACTION_SUBSCRIBE)) {
      activity.onChatMessage(intent);
    } else if (intent.getAction().equals(PubnubService.ACTION_CALLBACK_SUCCESS)) {
      activity.onPartnerStatusChanged(intent);
    } 
    else if (intent.getAction().equals(PubnubService.ACTION_REFRESH_MESSENGER)) {
      activity.onPartnerStatusChanged(intent);
    } else if (intent.getAction().equals(PubnubService.ACTION_CALLBACK_FAIL)) {
      activity.onPartnerEventReceived(intent);
    }
  }
}
