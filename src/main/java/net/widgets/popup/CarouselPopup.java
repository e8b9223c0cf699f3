package net.widgets.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A small popup that holds one content view and opens next to an anchor view, above or below it.
 * A touch outside it closes it.
 */
public class CarouselPopup {

    public static final int ABOVE = 1;
    public static final int BELOW = 2;

    private final PopupWindow window;
    private final int position;

    /**
     * @param position ABOVE or BELOW the anchor given to show
     */
    public CarouselPopup(Context context, int position) {
        this.position = position;
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setContentView(View content) {
        window.setContentView(content);
    }

    public void show(View anchor) {
        if (position == ABOVE) {
            View content = window.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.showAsDropDown(anchor, 0, -(anchor.getHeight() + content.getMeasuredHeight()));
        } else {
            window.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }
}
