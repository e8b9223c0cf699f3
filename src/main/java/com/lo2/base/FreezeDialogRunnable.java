/*
 * Shows or removes the full-screen freeze overlay on the current activity, depending on the flag
 * given at construction. When freezing, it inflates the freeze layout into a non-cancelable
 * translucent dialog stored on LifeOfTwo. It wires the freeze image to FreezeCrackTouchListener
 * and then adds an alert naming the partner. When not freezing, it dismisses whatever overlay
 * dialog is stored.
 */
package com.lo2.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lo2.messenger.R;

import java.util.Random;

class FreezeDialogRunnable implements Runnable {

	final LifeOfTwo activity;
	final boolean freezeOn;

	FreezeDialogRunnable(LifeOfTwo lifeOfTwo, boolean freezeOn) {
		this.activity = lifeOfTwo;
		this.freezeOn = freezeOn;
	}

	@Override
	public void run() {
		
		// One Random is shared by all taps on this overlay, so the crack angles come from a single
		// sequence.
		final Random r = new Random();
		
		if (freezeOn) {
			activity.dialog = new Dialog(activity.currentActivity, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.freeze, null);
			
			ImageView iv = (ImageView) layout.findViewById(R.id.freezeIV); 

			iv.setOnTouchListener(new FreezeCrackTouchListener(this, r, layout));

			activity.dialog.setContentView(layout);
			// Non-cancelable, so back presses cannot close the overlay; only cracking it or a
			// later freeze-off run removes it.
			activity.dialog.setCancelable(false);
			
			try {
				activity.dialog.show();
				// The tap counter is reset only after a successful show, so a failed show leaves
				// the old count.
				activity.requestCode = 0;
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		    // Falls back to "your partner" when no partner display name has been saved.
		    String partnerName = activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).getString("partnerDisplayName", "your partner");
			
			if (activity.currentActivity != null) {
				new AlertDialog.Builder(activity.currentActivity).setTitle(R.string.freeze)
						.setMessage(activity.getString(R.string.freeze_received, partnerName))
						.setPositiveButton("Ok", new FreezeDismissListener(this))
						.show();
			}
		} else {
			// Guards against a freeze-off run that arrives before any overlay was ever created.
			if (activity.dialog != null) {
				try {
					activity.dialog.dismiss();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}
	}
}
