/*
 * Turns a drawer row tap into an action chosen by its position, so positions must match the order
 * of MenuAdapter's items. Depending on the position, a row navigates through the drawer host,
 * switches home tabs, or toggles load monitoring. Other rows build send intents whose choosers a
 * Handler opens 500 ms later. The drawer then closes, except when the recommend action exits
 * early.
 */
package com.lo2.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.lo2.helpers.StringUtils;
import com.lo2.loadmonitor.LoadAverageService;
import com.lo2.messenger.R;
import com.lo2.network.PartnerNameTask;
import com.lo2.profile.UserProfile;

public class MenuItemClickListener implements AdapterView.OnItemClickListener {

	final DrawerController host;
	
    public MenuItemClickListener(DrawerController host) {
		this.host = host;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	// replace this if order of items is changed
    	switch (position) {
    	
    	// Position 2 is the row MenuAdapter can hide, so taps here only happen while it is shown.
    	case 2:
    		host.navigateTo(10);
    		break;
    	
    	case 3:
    		// Each home tab is dispatched with its index and the fragment tag to show, for example
    		// index 1 with "fragment_calendar".
    		host.dispatchToHome(0, "fragment_messenger");
    		break;
    	case 4:
    		host.dispatchToHome(1, "fragment_calendar");
    		break;
    	case 5:
    		host.dispatchToHome(2, "fragment_lists");
    		break;
    	case 6:
    		host.dispatchToHome(3, "fragment_photos");
    		break;
    		
    	case 7:
    		host.navigateTo(9);
    		break;

    	case 9:
    	{
			Handler handler = new Handler();
			// The Handler uses this thread's looper, so the navigation runs 500 ms later, after
			// the drawer-closing call at the end.
			handler.postDelayed(new DelayedMenuAction(this), 500L);
			break;
    	}
    	case 10:
    		host.navigateTo(11);
    		break;
    	case 11: // recommend
    	{

    		final UserProfile userProfile = ((LifeOfTwo) host.activity.getApplicationContext()).getProfile();
    		
    		// A profile with an unconfirmed partner returns at once, which also skips closing the
    		// drawer.
    		if (userProfile !=null && !userProfile.isPartnerConfirmed()) {
    			((LifeOfTwo) host.activity.getApplicationContext()).showFeatureUnavailableDialog(host.activity, false);
				return;
			}
    		
    		Intent email = new Intent(Intent.ACTION_SEND);
    		email.setType("plain/text");
    		
    		String partnerFirstName = null;
    		
    		// The profile's first name is used only when both name fields are set; otherwise the
    		// text says "My partner" and a PartnerNameTask is started to fetch the name for later.
    		if (userProfile!=null && userProfile.getSettingsFirstName()!=null && userProfile.getFirstName()!=null) {
    			partnerFirstName = userProfile.getFirstName();
    		} else {
    			partnerFirstName = "My partner";
    			// launch partner name task
				new PartnerNameTask().configure(host.activity, false).execute();
    		}
        
    		email.putExtra(Intent.EXTRA_SUBJECT, host.activity.getString(R.string.email_recommend_subj,partnerFirstName));
    		
    		// The body is the recommend text, the download link, and a signature appended unless
    		// the name is exactly "We".
    		email.putExtra(Intent.EXTRA_TEXT,
    			host.activity.getString(R.string.email_recommend_body, partnerFirstName)
    			+ StringUtils.getDownloadLink(host.activity)
    			+ (partnerFirstName.equals("We")?"":host.activity.getString(R.string.email_recommend_signature)));
    		
    		Handler handler = new Handler();
			// The chooser opens 500 ms later, after this method has closed the drawer.
			handler.postDelayed(new RecommendChooserRunnable(this, email), 500L);
				
			break;
    	}
    	case 12: // feedback
    	{
			Intent feedback = new Intent(Intent.ACTION_SEND);
			feedback.setType("plain/text");
			feedback.putExtra(Intent.EXTRA_EMAIL, new String[] {"listen@feedback.example"});
			feedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + ((LifeOfTwo) host.activity.getApplicationContext()).getProfile().getFullName());
			
			// Stays "?" when the package lookup fails, so the body still has a version line.
			String versionName = "?";
			try {
				versionName = String.valueOf(host.activity.getPackageManager().getPackageInfo("com.lo2.messenger", 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// The body starts with blank lines for the user's text, followed by app version,
			// device model and API level.
			feedback.putExtra(Intent.EXTRA_TEXT, "\n\n" + "_____\nTwyxt version info:\n" +
				"Twxyt Android v." + versionName + 
				"\n" + android.os.Build.MODEL + " API " + android.os.Build.VERSION.SDK_INT + 
				"\n_____\n\n");

			Handler handler = new Handler();
			handler.postDelayed(new FeedbackChooserRunnable(this, feedback), 500L);
			break; 
    	}
    	
    	case 13:
    		host.navigateTo(6);
    		break;
    	case 14:
    		host.showSignOutDialog();
    		break;

    	case 16: // loadmonitor
			LoadAverageService appState = ((LifeOfTwo) host.activity.getApplicationContext()).getAppState();
    		if (appState != null) {
    			// An existing monitor is toggled; without one, the service is started instead.
    			if (appState.isRunning()) {
    				appState.stopMonitoring();
    			} else {
    				appState.startMonitoring();
    			}
    		} else {
    			host.activity.startService(new Intent(host.activity, LoadAverageService.class));
    		}
    		break;
		default: // section header, for example
			break;
    	}
        // close the drawer
    	if (host.drawerLayout!=null && host.drawerList!=null) {
    		// Closing is skipped if either drawer view is missing.
    		host.drawerLayout.closeDrawer(host.drawerList);
    	}
    }
}
