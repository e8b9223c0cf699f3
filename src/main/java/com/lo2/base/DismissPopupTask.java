/*
 * Posted three seconds after a hovertip appears. It closes the header popup only if that popup is
 * still showing.
 */
package com.lo2.base;

class DismissPopupTask implements Runnable {
  final HeaderController header;
  DismissPopupTask(HeaderController header) {
    this.header = header;
  }

  @Override
  public void run() {
    if (header.hovertipPopup != null && header.hovertipPopup.isShowing()) {
      header.hovertipPopup.dismiss();
    }
  }
}
