package com.lo2.calendar;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.ViewUtils;
import com.lo2.messenger.R;

/**
 * Standard screen activity that can provide a popup window with a
 * list to select from
 */
public class SelectFromListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = SelectFromListActivity.class
			.getSimpleName();
	// Is it a repeat picker or reminder picker?
	private boolean isRepeatPicker = true;
	private SelectableListAdapter adapter;

	/**
	 * Activity switch to Repeat or Reminder
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The header type is set before super.onCreate, as in EventDetailsActivity.
		setHeaderType(HeaderType.BACK_WITH_TEXT_REPEAT_EVENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_select_from_list);

		getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ViewUtils.applyStatusBarTint(this, R.color.red, true);

		// Request code 123 opens the repeat list and 143 the reminder list. Any other code closes
		// the screen without setting a result.
		String[] items;
		// Find out what picker is this: Repeat / Reminder
		switch (getIntent().getIntExtra("requestCode", 0)) {
		case 123:
			items = getResources().getStringArray(R.array.calendar_repeat_options);
			isRepeatPicker = true;
			break;
		case 143:
			items = getResources().getStringArray(R.array.calendar_reminder_options);
			isRepeatPicker = false;
			break;
		default:
			Log.e(TAG, "Intent code not recognized.");
			finish();
			return;
		}

		// Without oldPosition the first row is checked.
		int selected = getIntent().getIntExtra("oldPosition", 0);
		// Grab and use the list view
		ListView listView = (ListView) findViewById(R.id.selectList);
		adapter = new SelectableListAdapter(this,
				R.layout.calendar_select_from_list_row, items, selected);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A click only moves the check; the result is sent from the Done button.
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Callback for when the Done button on the popup is clicked
	 * 
	 * @param view
	 *            the done button
	 */
	public void onClickDone(View view) {
		// If this is the repeat window and repetitions has been selected
		if (!isRepeatPicker || adapter.getSelectedPosition() == 0)
			finishWithResult(null);
		else
			showRepeatCountDialog();
	}

	/**
	 * Closes the activity
	 * 
	 * @param numbers
	 *            the number of repetitions
	 */
	void finishWithResult(String numbers) {
		// Result extras are the chosen label, its index and, only when given, the count as a
		// string.
		Intent data = new Intent(this, AddEventActivity.class);
		data.putExtra("result", adapter.getSelectedItem());
		data.putExtra("newPosition", adapter.getSelectedPosition());
		// "0" is the repeat-forever count, matching the "Repeat forever" label in
		// EventDetailsActivity.
		if (numbers != null)
			data.putExtra("count", numbers);

		// Set the result back to the AddEventActivity
		if (getParent() != null)
			getParent().setResult(RESULT_OK, data);
		else
			setResult(RESULT_OK, data);

		finish();
	}

	/**
	 * Asks the user how many times the event repeats
	 */
	private void showRepeatCountDialog() {

		// Reached only from the repeat list when a row other than the first is chosen.
		AlertDialog.Builder rBuilder = new AlertDialog.Builder(this);
		rBuilder.setTitle(R.string.calendar_repeat_how_many_times);
		final EditText input = new EditText(this);
		// The field takes digits only, but it can still be left empty.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine();
		rBuilder.setView(input);
		// Cancelling the dialog goes to RepeatCancelListener, which finishes with "0".
		rBuilder.setCancelable(true);
		rBuilder.setPositiveButton("Okay", new RepeatCountOkListener(this, input));
		rBuilder.setNeutralButton(R.string.calendar_repeat_forever, new RepeatForeverListener(this));
		rBuilder.setOnCancelListener(new RepeatCancelListener(this));
		rBuilder.show().setCanceledOnTouchOutside(true);

	}

	/**
	 * Close activity
	 * 
	 * @param view
	 *            the cancel button on popup
	 */
	public void onClickCancel(View view) {
		// No result is set, so the caller receives RESULT_CANCELED.
		finish();
	}

	/**
	 * Activity default handlers
	 */
	@Override
	protected void onResume() {
		super.onResume();

		((LifeOfTwo) getApplicationContext()).setCurrentActivity(this);
		// Paired with disableDebugMode in onPause.
		LifeOfTwo.enableDebugMode();
	}

	@Override
	protected void onPause() {
		super.onPause();

		LifeOfTwo.disableDebugMode();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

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
