package com.veltazo.ui;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The item row of an ActionPopupBar. Items set their own pressed state in ItemTouchListener.
 */
class PopupContainer extends LinearLayout
{
  final ActionPopupBar owner;
  
  public PopupContainer(ActionPopupBar bar, Context context)
  {
    super(context);
    owner = bar;
  }

  // Disable pressed state propagation
  @Override
  public void dispatchSetPressed(boolean pressed)
  {
  }
}
