/*
 * Closes the dialog built by BaseActivity.showAlert when OK is pressed. The stored activity is
 * never read.
 */
package com.lo2.base;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
  final BaseActivity activity;

  DismissDialogListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
