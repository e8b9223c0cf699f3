/*
 * Button listener for the freeze notice alert; it dismisses only that alert and leaves the freeze
 * overlay showing.
 */
package com.lo2.base;

import android.content.DialogInterface;

class FreezeDismissListener implements DialogInterface.OnClickListener {

	final FreezeDialogRunnable owner;

	FreezeDismissListener(FreezeDialogRunnable freezeDialogRunnable) {
		this.owner = freezeDialogRunnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

  }
