package com.viewpager.transforms.effects;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animation of the image pager: a page fades out as it slides off screen.
 */
public class PageTransition implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is -1..1 while the page is partly visible, 0 when centred
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1f - Math.abs(position));
        }
    }
}
