/*
 * Shows an alert with one neutral button, taking its text from fragment arguments read in
 * onCreate. newInstance supplies only the strings; the "titleID", "messageID" and "finishing" keys
 * are also read, but other callers must put them. onCreateDialog runs after onCreate, so the
 * fields are filled before the dialog is built.
 */
package com.veltazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public static final String TAG = MessageDialogFragment.class.getName();
	private String title;
	private String message;
	private int titleId;
	private int messageId;
	private boolean finishing;

	public static MessageDialogFragment newInstance(String title, String message) {
		MessageDialogFragment f = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// A missing title becomes an empty string. A missing message stays null, which
			// switches the dialog to the resource ids.
			title = args.getString("title", "");
			message = args.getString("message");
			titleId = args.getInt("titleID");
			messageId = args.getInt("messageID");
			finishing = args.getBoolean("finishing");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (message == null) {
			// Used when no message string was given. Ids missing from the arguments read as 0.
			builder.setTitle(titleId).setMessage(messageId).setNeutralButton("Ok", this);
		} else {
			builder.setTitle(title).setMessage(message).setNeutralButton("Ok", this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		// The host activity is closed on the button press only when the "finishing" argument is
		// true.
		if (finishing) {
			getActivity().finish();
		}
	}

}
