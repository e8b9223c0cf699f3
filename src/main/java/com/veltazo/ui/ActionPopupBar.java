/*
 * Builds a horizontal strip of icon items and shows a toast-styled popup with the touched item's
 * icon and label. The constructor prepares the strip, the popup content, the touch listener and
 * the show runnable, and addItem then appends items that all share that one listener.
 * ItemTouchListener and ShowPopupRunnable read and write the package-private fields here directly.
 * On a press the listener sets iconView and anchorView and schedules showRunnable on handler,
 * which sizes and places popup relative to container. On release the item's id goes to
 * itemSelectedListener.
 */
package com.veltazo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lo2.helpers.WindowUtils;

public class ActionPopupBar extends SwipeSetup
{

  PopupContainer container;
  /**
   * Only the bottom gap is set, to 10 dp. ShowPopupRunnable subtracts left and right from the
   * popup width, and uses top and bottom to decide whether the popup fits above the strip.
   */
  Rect margins;
  ImageView iconView;
  TextView labelView;
  ItemSelectedListener itemSelectedListener;
  private View.OnTouchListener touchListener;
  PopupWindow popup;
  View anchorView;
  /**
   * Size of each item's icon view. It applies only to items added after a setter call, because
   * addItem reads these values when it builds the view.
   */
  private int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * Milliseconds from press to popup. A value of 0 shows the popup at once, a positive value posts
   * showRunnable after that delay, and a negative value never shows it.
   */
  int showDelay = 300;
  /**
   * Bound to the looper of the thread that constructs the bar, so the delayed show runs on that
   * thread.
   */
  Handler handler = new Handler();
  Runnable showRunnable;
  /**
   * When true, releasing an item calls close() before the listener is told.
   */
  boolean dismissOnRelease = true;

  public ActionPopupBar(Context context_)
  {
    container = new PopupContainer(this, context_);
    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    container.setOrientation(LinearLayout.HORIZONTAL);
    container.setGravity(Gravity.CENTER);
    container.setPadding(0, 0, 0, 0);
    margins = new Rect(0, 0, 0, WindowUtils.dpToPx(context_, 10.0F));
    // Must run before any addItem call, because addItem hands touchListener to each new item.
    createTouchListener();
    createShowRunnable();
    popup = new PopupWindow(context_);
    popup.setAnimationStyle(android.R.style.Animation_Toast);
    popup.setBackgroundDrawable(null);
    buildLayout();
  }

  public void setContainerBackground(Drawable background_)
  {
    container.setBackgroundDrawable(background_);
    container.invalidate();
  }

  public void setContainerPadding(int left, int top, int right, int bottom)
  {
    container.setPadding(left, top, right, bottom);
    container.invalidate();
  }

  /**
   * A labelResId of 0 gives a null label, and ItemTouchListener posts the delayed popup only for
   * items that have a label.
   */
  public boolean addItem(int id, int labelResId, int drawableResId)
  {
    return addItem(id, labelResId == 0 ? null : container.getContext().getResources().getString(labelResId), container.getContext()
        .getResources().getDrawable(drawableResId));
  }

  public boolean addItem(int id, final String label, Drawable icon)
  {
    View itemView;
    ImageView imageView;
    ItemTag tag;

    // A duplicate id returns false and nothing is added. The cast relies on every child carrying
    // an ItemTag, which holds because only addItem adds children.
    for (int i = 0, count = container.getChildCount(); i < count; i++)
      if (id == ((ItemTag) container.getChildAt(i).getTag()).id)
        return false;

    imageView = new ImageView(container.getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    imageView.setLayoutParams(params);
    imageView.setImageDrawable(icon);
    tag = new ItemTag(this);
    tag.id = id;
    tag.label = label;
    itemView = new RelativeLayout(container.getContext());
    // Zero width with weight 1 splits the strip equally, so four items each get a quarter of its
    // width.
    itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    ((ViewGroup) itemView).addView(imageView);
    itemView.setTag(tag);
    itemView.setOnTouchListener(touchListener);
    container.addView(itemView);
    return true;
  }

  public void setItemWidth(int width)
  {
    itemWidth = width;
  }

  public void setItemHeight(int height)
  {
    itemHeight = height;
  }

  public void setItemSelectedListener(ItemSelectedListener listener_)
  {
    itemSelectedListener = listener_;
  }

  /**
   * Hands the item strip to SwipeSetup as its foreground view.
   */
  @Override
  public View getForegroundView()
  {
    return container;
  }

  private void buildLayout()
  {
    LinearLayout layout;
    LinearLayout.LayoutParams params;
    View toastView;

    layout = new LinearLayout(container.getContext());
    // Borrows a default Toast view's background so the popup looks like a toast. A text toast has
    // no view for apps targeting API 30 or later; the framework's toast frame stands in then.
    toastView = Toast.makeText(container.getContext(), "", Toast.LENGTH_SHORT).getView();
    layout.setBackgroundDrawable(toastView != null ? toastView.getBackground()
        : container.getContext().getResources().getDrawable(android.R.drawable.toast_frame));
    // The popup's icon is a 25 dp square with a 15 dp gap before the label, and both are centred
    // vertically.
    params = new LinearLayout.LayoutParams(WindowUtils.dpToPx(container.getContext(), 25.0F),
        WindowUtils.dpToPx(container.getContext(), 25.0F));
    params.rightMargin = WindowUtils.dpToPx(container.getContext(), 15.0F);
    params.gravity = Gravity.CENTER_VERTICAL;

    LinearLayout.LayoutParams params2;

    params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params2.gravity = Gravity.CENTER_VERTICAL;
    iconView = new ImageView(container.getContext());
    labelView = new TextView(container.getContext());
    labelView.setTextColor(Color.WHITE);
    layout.addView(iconView, params);
    layout.addView(labelView, params2);
    // The popup keeps this layout for its whole life. ShowPopupRunnable only changes labelView's
    // text and measures the layout.
    popup.setContentView(layout);
  }

  private void createTouchListener()
  {
    touchListener = new ItemTouchListener(this);
  }

  private void createShowRunnable()
  {
    showRunnable = new ShowPopupRunnable(this);
  }
}
