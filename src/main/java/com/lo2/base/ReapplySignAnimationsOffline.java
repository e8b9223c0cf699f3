/*
 * Posted one second after an unanimated switch to the offline sign, it puts the fade animations
 * back on the switcher.
 */
package com.lo2.base;

class ReapplySignAnimationsOffline implements Runnable {
  final HeaderController header;
  ReapplySignAnimationsOffline(HeaderController header) {
    this.header = header;
  }

  @Override
  public void run() {
    header.signSwitcher.setOutAnimation(header.fadeOutAnimation);
    header.signSwitcher.setInAnimation(header.fadeInAnimation);
  }
}
