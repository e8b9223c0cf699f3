/*
 * Handles each item's press. A down shows the popup now or after showDelay, an up reports the
 * selection, and either an up or a cancel removes any pending show and hides the popup.
 */
package com.veltazo.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class ItemTouchListener implements View.OnTouchListener
{
  private final ActionPopupBar owner;
  
  ItemTouchListener(ActionPopupBar bar)
  {
    owner = bar;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    ImageView imageView;
    Drawable image;
    
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      // Returning false while the owner is closed means this item receives no further events of
      // this gesture.
      if (owner.isClosed())
        return false;
      imageView = (ImageView) ((ViewGroup) v).getChildAt(0);
      image = imageView.getDrawable();
      // For a state list, only the drawable for its current state is copied, so the popup shows a
      // fixed image.
      image = image instanceof StateListDrawable ? ((StateListDrawable) image).getCurrent() : image;
      owner.iconView.setImageDrawable(image);
      owner.anchorView = v;
      if (owner.showDelay == 0)
        owner.showRunnable.run();
      else if (owner.showDelay > 0 && ((ItemTag) v.getTag()).label != null)
        owner.handler.postDelayed(owner.showRunnable, owner.showDelay);
      v.setPressed(true);
      v.invalidate();
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // Only a release selects an item; a cancel goes straight to the shared cleanup below.
      if (event.getAction() == MotionEvent.ACTION_UP)
      {
        if (owner.dismissOnRelease)
          owner.close();
        if (owner.itemSelectedListener != null)
          owner.itemSelectedListener.onItemSelected(owner.getListView(), owner.getHiddenView(), owner.getPosition(), ((ItemTag) v.getTag()).id);
      }
      // Removing the callback stops a show that is still waiting on its delay, such as a release
      // after 100 ms of a 300 ms delay.
      owner.handler.removeCallbacks(owner.showRunnable);
      owner.popup.dismiss();
      v.setPressed(false);
      v.invalidate();
    }
    // Consumes every event, including moves, so the item keeps receiving the gesture until it
    // ends.
    return true;
  }
}
