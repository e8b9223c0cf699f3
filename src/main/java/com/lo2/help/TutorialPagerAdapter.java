/*
 * Supplies the six tutorial pages to the ViewPager, one HelpFragment per layout in layouts.
 */
package com.lo2.help;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lo2.messenger.R;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    protected final static int[] layouts = new int[] { R.layout.tutorial1, R.layout.tutorial2,
            R.layout.tutorial3, R.layout.tutorial4, R.layout.tutorial5, R.layout.tutorial6 };
    
    private int pageCount = layouts.length;
    
    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The count equals layouts.length, so for positions 0 to 5 the modulo leaves the index
        // unchanged; it passes the layout resource id, not the index.
        return HelpFragment.newInstance(layouts[position%layouts.length]);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
