/*
 * Sizes the popup to the root view's width minus the side margins and fills in the anchor item's
 * label. It shows the popup above the strip when there is room, and otherwise at the top margin.
 */
package com.veltazo.ui;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import com.lo2.helpers.WindowUtils;

class ShowPopupRunnable implements Runnable
{
  private final ActionPopupBar owner;
  
  ShowPopupRunnable(ActionPopupBar bar)
  {
    owner = bar;
  }

  @Override
  public void run()
  {
    int width;
    int height;
    Point location;
    
    width = owner.container.getRootView().getWidth() - owner.margins.left - owner.margins.right;
    // ORing the width with AT_MOST makes a measure spec that caps the width. A height spec of 0 is
    // unspecified, so the content takes its natural height.
    owner.popup.getContentView().measure(width | View.MeasureSpec.AT_MOST, 0);
    height = owner.popup.getContentView().getMeasuredHeight();
    owner.popup.setWidth(width);
    owner.popup.setHeight(height);
    owner.labelView.setText(((ItemTag) owner.anchorView.getTag()).label);
    location = WindowUtils.getLocationInContent(owner.container);
    // Example: with height 120, top margin 0, bottom margin 30 and the strip at y 400, the 150
    // needed fits. The popup's top is then placed at 400 - 120 plus getContentTop's offset,
    // directly over the strip.
    if (owner.margins.top + height + owner.margins.bottom <= location.y)
      owner.popup.showAtLocation(owner.container, Gravity.TOP | Gravity.CENTER_HORIZONTAL, (owner.margins.left - owner.margins.right) / 2, location.y
          - height - owner.margins.top + WindowUtils.getContentTop(owner.container));
    else
      owner.popup.showAtLocation(owner.container, Gravity.TOP | Gravity.CENTER_HORIZONTAL, (owner.margins.left - owner.margins.right) / 2, owner.margins.top
          + WindowUtils.getContentTop(owner.container));
  }
}
