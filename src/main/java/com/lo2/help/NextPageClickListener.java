/*
 * Click handler for the tutorial's button that steps the pager forward one page at a time.
 */
package com.lo2.help;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lo2.messenger.HomeActivity;

class NextPageClickListener implements View.OnClickListener {
    final HelpActivity activity;
    final ViewPager pager;
    final TutorialPagerAdapter adapter;
    
    NextPageClickListener(HelpActivity activity, ViewPager pager, TutorialPagerAdapter adapter) {
        this.activity = activity;
        this.pager = pager;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int index = pager.getCurrentItem();
        
        // With six pages, indices 0 to 4 advance; on index 5 it opens HomeActivity and rewinds the
        // pager to page 0 without animation, so a later visit starts from the beginning.
        if (index < adapter.getCount() - 1) {
            pager.setCurrentItem(index + 1, true);
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

            // reset tutorial to the first page
            pager.setCurrentItem(0, false);
        }
    }
}
