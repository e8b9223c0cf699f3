/*
 * Dialog button handler that opens the system location-source settings screen through the held
 * activity; LocationActivity attaches it to the "Open settings" button of its disabled-location
 * prompt.
 */
package com.lo2.location;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenLocationSettingsListener implements DialogInterface.OnClickListener
{

	final LocationActivity activity;

	OpenLocationSettingsListener(final LocationActivity activity)
	{
		this.activity = activity;
	};

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Build intent
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		// Launch activity
		activity.startActivity(intent);
	}

}
