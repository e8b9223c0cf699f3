/*
 * Shows an indeterminate progress dialog whose message comes from the "message" argument. The
 * fragment and the dialog are made cancelable together, depending on whether cancelListener is
 * present.
 */
package com.veltazo.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

	public static final String TAG = ProgressDialogFragment.class.getName();
	private final String title = null;
	private String message = null;
	private final DialogInterface.OnCancelListener cancelListener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments the message is empty. With arguments that lack the key it is null, and
		// then no message is set.
		message = getArguments() != null ? getArguments().getString("message") : "";

		ProgressDialog progDialog = new ProgressDialog(getActivity());
		progDialog.setIndeterminate(true);
		// The fragment's flag and the dialog's flag are kept the same, so both agree on whether
		// the dialog can be cancelled.
		if (cancelListener != null) {
			setCancelable(true);
			progDialog.setCancelable(true);
		} else {
			setCancelable(false);
			progDialog.setCancelable(false);
		}
		if (title != null) {
			progDialog.setTitle(title);
		}
		if (message != null) {
			progDialog.setMessage(message);
		}
		return progDialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelListener.onCancel(dialog);
	}

}
