/*
 * Shows the force_update layout, and on the download click opens the StringUtils.getPlayStoreLink
 * URI in whatever app handles ACTION_VIEW for it.
 */
package com.lo2.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lo2.helpers.StringUtils;
import com.lo2.messenger.R;

public class ForceUpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.force_update);

	}
	
	public void onClickDownload(View v) {
		
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.getPlayStoreLink(ForceUpdateActivity.this))));
		
	}
	
}
