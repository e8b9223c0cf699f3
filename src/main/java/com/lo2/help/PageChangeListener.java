/*
 * Keeps the tutorial button's label in step with the page shown, using the same last-page test as
 * NextPageClickListener.
 */
package com.lo2.help;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lo2.messenger.R;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final HelpActivity activity;
    final TextView textView;
    final TutorialPagerAdapter adapter;
    
    PageChangeListener(HelpActivity activity, TextView nextButton, TutorialPagerAdapter adapter) {
        this.activity = activity;
        this.textView = nextButton;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrollStateChanged(int state) {           
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // With six pages, indices 0 to 4 read next and index 5 reads done, which is where a click
        // leaves the tutorial.
        if (index < adapter.getCount() - 1) {
            textView.setText(R.string.next);
        } else {
            textView.setText(R.string.done);
        }
    }
}
