/*
 * Tutorial screen: a ViewPager of six tutorial pages from TutorialPagerAdapter, with a circle
 * indicator and one button that advances the pages or, on the last page, goes to HomeActivity. The
 * button's click handler and its label updater share the pager adapter, so both use the same
 * last-page test.
 */
package com.lo2.help;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.ViewUtils;
import com.lo2.messenger.R;
import com.viewpagerindicator.CirclePageIndicator;

public class HelpActivity extends BaseActivity {
    
    private final static String TAG = HelpActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHeaderType(HeaderType.NO_PLUS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewUtils.applyStatusBarTint(this, R.color.red, true);

        LifeOfTwo app = (LifeOfTwo) getApplicationContext();

        View v = findViewById(android.R.id.content).getRootView();
        v.setDrawingCacheEnabled(false);

        // Instantiate a ViewPager and a PagerAdapter.
        TutorialPagerAdapter pagerAdapter =
                new TutorialPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // circle page indicator
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setViewPager(pager);

        TextView nextButton = (TextView) findViewById(R.id.helpTutorialButton);
        nextButton.setOnClickListener(new NextPageClickListener(this, pager, pagerAdapter));

        // The indicator takes over the pager's page-change listener, so further listeners are
        // registered on the indicator, which forwards events to them.
        circlePageIndicator.setOnPageChangeListener(new PageChangeListener(this, nextButton, pagerAdapter));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LifeOfTwo) getApplicationContext()).setCurrentActivity(this);
        // Zero animations make returning to this screen switch without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Chat, partner and sync events from BaseActivity are ignored while the tutorial is showing.
     */
    @Override
    protected void onChatMessage(Intent intent) {

    }

    @Override
    protected void onPartnerStatusChanged(Intent intent) {
    }

    @Override
    protected void onPartnerEventReceived(Intent intent) {

    }

    @Override
    protected void onSyncRequested(Intent intent) {

    }
}
