/*
 * Shows an urgent-message overlay in one of three modes, chosen by the "type" intent extra:
 * composing and sending to a list of e-mail addresses, showing a received message with an
 * acknowledge button, or showing that a message was read. Saved addresses are loaded from shared
 * preferences into savedEmails and copied into selectedAddresses, and a confirmed partner address
 * is added to both. Rows the user unchecks go into excludedAddresses, which are subtracted when
 * the send button is pressed. Sending passes the recipients and access token to
 * TwyxtApi.bombMessage with a BombSendCallback, which dismisses the progress dialog and switches
 * this activity to the sent view. Acknowledging broadcasts a receipt to the publish service and
 * finishes.
 */
package com.lo2.urgentmessage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.fragments.MessengerFragment;
import com.lo2.helpers.ApiKeys;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.AppConfig;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.lo2.identity.TwyxtPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class BombActivity extends Activity {
    private static final String TAG                = BombActivity.class.getSimpleName();
    /**
     * Mode panels and buttons. Each show*State method hides the panels of the other modes before
     * making its own visible.
     */
    private LinearLayout addLayout, sendLayout;
    private RelativeLayout receiveLayout, sentLayout, partnerReceivedLayout;
    private LinearLayout acknowledgeControls, addControls, addContainer, sendContainer;
    private TextView cancelButton, gotItButton, boomButton, okayButton;

    /**
     * Package-private so BombSendCallback can hide the keyboard from this field after a successful
     * send.
     */
    EditText messageField;

    private EditText emailField;
    private TextView messageCount;
    private TextView messageMaxCount;

    /**
     * Addresses shown as rows in the send view. addEmailFromInput stores them under keys
     * savedBombEmailAddresses0, 1, 2 and so on, and onCreate reads them back from those keys.
     */
    private ArrayList<String> savedEmails;
    /**
     * Recipients for the next send. It is package-private because BombSendCallback puts it into
     * the published message. Excluded addresses are removed from it in place when the send button
     * is pressed.
     */
    ArrayList<String> selectedAddresses;
    /**
     * Addresses whose rows are currently unchecked. Each address appears at most once.
     */
    private ArrayList<String> excludedAddresses;
    private boolean hasPendingSend = false;
    /**
     * Set to false when a row is unchecked, and back to true only when a re-check leaves
     * excludedAddresses empty.
     */
    private boolean allIncluded    = true;
    /**
     * Decremented when a row is added or an editable row is removed, and never goes below zero.
     */
    private int pendingEmails      = 0;

    /**
     * Assigned just before the send request is issued. BombSendCallback.onFinish dismisses it, so
     * it must be set before the request starts.
     */
    ProgressDialog progressDialog;
    /**
     * Package-private so BombSendCallback can read preferences and pass the application object to
     * helpers.
     */
    LifeOfTwo app;
    SharedPreferences preferences;

    /*
     * ================================================================================ ACTIVITY LIFECYCLE
     * ================================================================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bomb_overlay);
        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Log.d(TAG, "onCreate called");

        // Initialize UI elements
        this.receiveLayout = (RelativeLayout) this.findViewById(R.id.bombOverLayContentReceive);
        this.partnerReceivedLayout = (RelativeLayout) this.findViewById(R.id.bomb_overlay_partner_received);
        this.addLayout = (LinearLayout) this.findViewById(R.id.bombOverLayContentAdd);
        this.sendLayout = (LinearLayout) this.findViewById(R.id.bombOverLayContentSend);
        this.sentLayout = (RelativeLayout) this.findViewById(R.id.bomb_overlay_sent);
        this.acknowledgeControls = (LinearLayout) this.findViewById(R.id.acknowledgeBombControlArea);
        this.addControls = (LinearLayout) this.findViewById(R.id.addToBombControlArea);
        this.boomButton = (TextView) this.findViewById(R.id.boomButton);
        this.okayButton = (TextView) this.findViewById(R.id.okayButton);
        this.cancelButton = (TextView) this.findViewById(R.id.cancelButton);
        this.gotItButton = (TextView) this.findViewById(R.id.gotItButton);
        this.addContainer = (LinearLayout) this.findViewById(R.id.addContainer);
        this.sendContainer = (LinearLayout) this.findViewById(R.id.sendContainer);

        // watch message field and make sure there is at least 1 character
        MessageWatcher textWatcher  = new MessageWatcher(this);
        this.messageField = (EditText) this.findViewById(R.id.bombMessageField);
        this.messageField.addTextChangedListener(textWatcher);

        this.messageCount = (TextView) this.findViewById(R.id.bombMessageCount);
        this.messageMaxCount    = (TextView) this.findViewById(R.id.bombMessageMaxCount);
        this.emailField = (EditText) this.findViewById(R.id.add_email);
        this.setupEmailKeyListener();

        this.savedEmails = new ArrayList<String>();
        this.app = (LifeOfTwo) this.getApplicationContext();
        this.preferences = app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        // Reads savedBombEmailAddresses0, 1, 2 and so on until the first missing key, skipping
        // duplicates. For example, if keys 0 and 1 exist and key 2 does not, two addresses load
        // and count ends at 3. This works because addEmailFromInput writes the keys contiguously
        // and removes the key after the last entry.
        String savedEmail = this.preferences.getString("savedBombEmailAddresses0", null);
        int count = 1;
        while (savedEmail != null) {
            if (!savedEmails.contains(savedEmail)) {
                savedEmails.add(savedEmail);
            }
            savedEmail = this.preferences.getString("savedBombEmailAddresses" + count, null);
            count++;
        }

        // Every saved address starts included, as its row shows; unchecking a row excludes it.
        this.selectedAddresses = new ArrayList<String>(this.savedEmails);
        this.excludedAddresses = new ArrayList<String>();
        UserProfile profile = this.app.getProfile();


        // The partner address is added only when it is set and confirmed. The contains checks keep
        // it from appearing twice if it was also saved.
        if (profile.getPartnerEmail() != null && profile.isPartnerConfirmed()) {
            String partnerEmail = profile.getPartnerEmail();
            if (!this.savedEmails.contains(partnerEmail)) {
                this.savedEmails.add(partnerEmail);
            }

            if (!this.selectedAddresses.contains(partnerEmail)) {
                this.selectedAddresses.add(partnerEmail);
            }

        }

        Intent intent = this.getIntent();
        // A missing "type" extra falls back to send mode. RECEIPT shows the read state, and
        // RECEIVE shows the incoming text and may play a sound.
        BombMode mode = (BombMode) intent.getSerializableExtra("type");
        if (mode == null) {
            mode = BombMode.SEND;
        }
        switch (mode) {
            case RECEIPT:
                showPartnerReadState();
                break;
            case RECEIVE:
                showReceivedState();
                // The player is created and started only when in-app sounds are enabled, and is
                // released when playback completes.
                if (TwyxtPrefs.isInAppSoundsEnabled(this.app)) {
                    MediaPlayer player = MediaPlayer.create(this.app, R.raw.urgent_message);
                    if (player != null) {
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();
                    }
                }
                break;
            default:
                showSendState();
                break;
        }
    }

    private void setupEmailKeyListener() {
        this.emailField.setOnKeyListener(new EmailKeyListener(this));
    }

    /*
     * ================================================================================ UI METHODS
     * ================================================================================
     */

    public void onClickButton(View view) {
        // One onClick handler serves all overlay buttons, and comparing the clicked view with the
        // stored button fields picks the action. Cancel returns to the send view, which rebuilds
        // its rows from savedEmails.
        if (view.equals(this.cancelButton)) {
            BombActivity.this.showSendState();
        } else if (view.equals(this.boomButton)) {
            String message = this.messageField.getText().toString();
            // Nothing happens while the send button is disabled or the message is empty.
            if (!this.boomButton.isEnabled() || message.length() <= 0 || message == "" || message == null) {
                return;
            }
            // BOOM!
            this.selectedAddresses.removeAll(this.excludedAddresses);
            // If every address was excluded, a toast asks for an address and no request or dialog
            // is started.
            if ((this.selectedAddresses.size() < 1)) {
                Toast.makeText(this, "Please enter at least one e-mail address.", Toast.LENGTH_SHORT).show();
            } else {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                String url = getString(AppConfig.getHostResId(ApiKeys.API)) + this.getString(R.string.c2dm_api) + "/userDevice/bombMail";

                // Not cancelable by the user. BombSendCallback.onFinish() dismisses it.
                this.progressDialog = ProgressDialog.show(this, this.getString(R.string.please_wait),
                        "Sending your Urgent Message...", true, false);

                String addresses = new JSONArray(this.selectedAddresses).toString();
                Log.d("Bomb", "addresses " + addresses);
                // The sender address comes from the stored "userLO2Email" preference, falling back
                // to the profile e-mail when it is absent.
                String email = this.preferences.getString("userLO2Email", this.app.getProfile().getEmail());
                String urgentMessage = this.messageField.getText().toString();
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("message", urgentMessage));
                params.add(new BasicNameValuePair("addresses", addresses));
                SharedPreferences prefs = this.app.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
                // The access token is read from preferences and is an empty string when none is
                // stored.
                this.sendBombMessage(email, urgentMessage, new JSONArray(this.selectedAddresses), prefs.getString("access_token", ""));
            }
        } else if (view.equals(this.gotItButton)) {
            // Acknowledge.

            String ack = MessageCodec
                    .buildBombReplyMessage("got it", this.preferences.getString("userUUID", ""));

            Log.i(TAG, "Sending bomb receipt..");

            this.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody", ack).putExtra("payloadType", FeedItemType.BOMB_RECEIPT.name())
                    .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName));

            this.finish();
        }
        else if (view.equals(this.okayButton)) {
            // The okay button appears in the read and sent views and closes with RESULT_OK.
            this.returnToMessenger();
        }
    }

    private void sendBombMessage(String email, String message, JSONArray addresses, String accessToken) {
        // The callback keeps the message text so that, on success, it can publish and store the
        // same text that was sent.
        BombSendCallback sendCallback = new BombSendCallback(this, message);
        TwyxtApi.bombMessage(email, message, addresses, accessToken, sendCallback);
    }


    public void onClickCancel(View view) {
        // Closes the overlay without setting a result.
        this.finish();
    }

    public void onClickOutsideKeyboard(View view) {
        // getCurrentFocus may return null, and hideKeyboard then does nothing.
        View current = this.getCurrentFocus();

        this.hideKeyboard(current);
    }

    /*
     * ================================================================================ CALLBACKS
     * ================================================================================
     */

    public void onClickRemoveFromAdd(View view) {
        // The clicked view sits inside a row, so its parent is the row. The address is taken from
        // the row's editable field, or from its fixed label when the editable field is empty.
        View parent = (View) view.getParent();
        EditText editableField = (EditText) parent.findViewById(R.id.bombOptionValueEditable);
        String email = editableField.getText().toString();
        if (email.equals(null) || email.equals("")) {
            email = ((TextView) parent.findViewById(R.id.bombOptionValue)).getText().toString();
        }

        // Removes the row and drops the address from savedEmails and selectedAddresses in memory
        // only; the stored keys stay as they are until addEmailFromInput rewrites them.
        this.sendContainer.removeView(parent);

        // Remove email
        this.savedEmails.remove(email.toString());
        this.selectedAddresses.remove(email.toString());
        // Only rows whose editable field is visible reduce pendingEmails, and it is clamped at
        // zero.
        if (editableField.getVisibility() == View.VISIBLE) {
            if (this.pendingEmails > 0) {
                this.pendingEmails--;
            }
        }
    }

    public void onClickToggleInclude(View view) {
        // Here the clicked view is the row itself. The "checked" or "unchecked" tag on its label
        // holds the include state.
        View parent = view;
        TextView valueView = (TextView) parent.findViewById(R.id.bombOptionValue);
        String email = valueView.getText().toString();
        // Unchecking hides the check mark and adds the address to excludedAddresses once.
        if (valueView.getTag().equals("checked")) {
            valueView.setTag("unchecked");
            parent.findViewById(R.id.check).setVisibility(View.INVISIBLE);
            // Exclude email
            if (!this.excludedAddresses.contains(email)) {
                this.excludedAddresses.add(email);
            }
            this.allIncluded = false;
        } else {
            valueView.setTag("checked");
            parent.findViewById(R.id.check).setVisibility(View.VISIBLE);
            // Re-checking puts back into selectedAddresses every saved address that is missing
            // from it, including any removed by an earlier send. It then clears this address's
            // exclusion.
            for (String address : this.savedEmails) {
                if (!this.selectedAddresses.contains(address)) {
                    this.selectedAddresses.add(address);
                }
            }

            if (this.excludedAddresses.contains(email)) {
                this.excludedAddresses.remove(email);
            }
            if (this.excludedAddresses.size() <= 0) {
                this.allIncluded = true;
            }
        }
    }

    void hideKeyboard(View theView) {
        // Only when a view is given
        if (theView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(theView.getWindowToken(), 0);
        }
    }

    final void addEmailFromInput() {
        // Rejects the input with a toast unless the whole text matches the platform e-mail
        // pattern. An empty field fails that match.
        String email = this.emailField.getText().toString();
        if (!BombActivity.isValidEmail(email) || email.equals("")) {
            Toast
                    .makeText(this, this.getString(R.string.signup_enter_valid_email), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        int index = this.savedEmails.indexOf(emailField.getText());
        // When no index is found, an address already in the list is refused and focus returns to
        // the field. Otherwise the address is appended to both lists, so its row starts included.
        if (index == -1) {
            if(this.savedEmails.contains(email)) {
                Toast.makeText(this, "Email is already in the list.", Toast.LENGTH_SHORT).show();
                this.emailField.requestFocus();
                return;
            }

            this.savedEmails.add(email);
            this.selectedAddresses.add(email);
        } else {
            // A match found at an index is overwritten in place.
            this.savedEmails.set(index, email);
        }
        // Rewrites every key from 0 to n-1. The putString with null at key n removes that key,
        // which ends the scan in onCreate. For example, with three addresses keys 0, 1 and 2 are
        // written and key 3 is removed. commit writes synchronously.
        SharedPreferences.Editor propertiesEditor = this.preferences.edit();
        int limit = this.savedEmails.size();
        for (int j = 0; j < limit; j++) {
            propertiesEditor.putString("savedBombEmailAddresses" + j, this.savedEmails.get(j));
        }
        // Set to null to signal end of list
        propertiesEditor.putString("savedBombEmailAddresses" + this.savedEmails.size(), null);
        propertiesEditor.commit();


        // Appends a row for the new address and clears the field. The keyboard is then hidden.
        View row = this.getLayoutInflater().inflate(R.layout.bomb_overlay_send_row, null);

        TextView value = (TextView) row.findViewById(R.id.bombOptionValue);
        value.setText(email);
        this.sendContainer.addView(row);
        this.emailField.setText("");
        if (this.pendingEmails > 0) {
            this.pendingEmails--;
        }
        this.hideKeyboard(emailField);

    }

    private void returnToMessenger() {
        // The result intent names MessengerFragment as its target class.
        this.setResult(Activity.RESULT_OK, new Intent(this, MessengerFragment.class));
        this.finish();
    }

    private void showPartnerReadState() {

        // Hide UI elements
        this.sendLayout.setVisibility(View.GONE);
        this.addLayout.setVisibility(View.GONE);
        this.boomButton.setVisibility(View.GONE);
        this.acknowledgeControls.setVisibility(View.GONE);
        this.addControls.setVisibility(View.GONE);
        this.sentLayout.setVisibility(View.GONE);
        this.receiveLayout.setVisibility(View.GONE);
        this.partnerReceivedLayout.setVisibility(View.VISIBLE);
        this.okayButton.setVisibility(View.VISIBLE);
        // The display name falls back from nickname to first name to display name, and then to
        // "Partner". Only the last check tests for blanks, so an empty nickname stops the chain
        // and ends up as "Partner".
        String partnerName = this.app.getProfile().getNickname();
        if(partnerName == null){
            partnerName = this.app.getProfile().getFirstName();
        }
        if(partnerName == null){
            partnerName = this.app.getProfile().getDisplayName();
        }
        if(partnerName == null || partnerName.trim().equals("")){
            partnerName = "Partner";
        }
        ((TextView) this.partnerReceivedLayout.findViewById(R.id.bomb_partner_read)).setText(partnerName
                + " " + this.getString(R.string.urgent_message_read));
    }


    private void showReceivedState() {

        // Hide UI elements
        this.sendLayout.setVisibility(View.GONE);
        this.addLayout.setVisibility(View.GONE);
        this.boomButton.setVisibility(View.GONE);

        this.addControls.setVisibility(View.GONE);
        this.okayButton.setVisibility(View.GONE);
        this.sentLayout.setVisibility(View.GONE);
        this.partnerReceivedLayout.setVisibility(View.GONE);
        this.receiveLayout.setVisibility(View.VISIBLE);
        this.acknowledgeControls.setVisibility(View.VISIBLE);
        Intent intent = this.getIntent();
        // The message text comes from the "bombText" intent extra.
        String message = intent.getStringExtra("bombText");
        TextView text = (TextView) this.receiveLayout.findViewById(R.id.bombText);
        text.setText(message);

    }

    private void showSendState() {
        // Hide UI elements
        this.receiveLayout.setVisibility(View.GONE);
        this.addLayout.setVisibility(View.GONE);
        this.acknowledgeControls.setVisibility(View.GONE);
        this.addControls.setVisibility(View.GONE);
        this.okayButton.setVisibility(View.GONE);
        this.sentLayout.setVisibility(View.GONE);
        this.partnerReceivedLayout.setVisibility(View.GONE);
        this.sendLayout.setVisibility(View.VISIBLE);
        this.boomButton.setVisibility(View.VISIBLE);
        // Clearing the container first stops repeated calls, such as after cancel, from adding
        // duplicate rows. A fresh row is then inflated for each saved address in list order.
        this.sendContainer.removeAllViews();
        if (this.savedEmails.size() > 0) {
            LayoutInflater inflater = this.getLayoutInflater();
            for (int x = 0; x < this.savedEmails.size(); x++) {
                View row = inflater.inflate(R.layout.bomb_overlay_send_row, null);
                TextView email = (TextView) row.findViewById(R.id.bombOptionValue);
                email.setVisibility(View.VISIBLE);
                email.setText(this.savedEmails.get(x));
                this.sendContainer.addView(row);
            }
        }

    }

    /**
     * Called by BombSendCallback.onSuccess. It leaves only the sent panel and the okay button
     * visible.
     */
    final void showSentState() {
        // Hide other buttons
        this.sendLayout.setVisibility(View.GONE);
        this.addLayout.setVisibility(View.GONE);
        this.boomButton.setVisibility(View.GONE);
        this.acknowledgeControls.setVisibility(View.GONE);
        this.addControls.setVisibility(View.GONE);
        this.receiveLayout.setVisibility(View.GONE);
        this.partnerReceivedLayout.setVisibility(View.GONE);
        //show sent layout and okay button only
        this.sentLayout.setVisibility(View.VISIBLE);
        this.okayButton.setVisibility(View.VISIBLE);
    }

    final void updateMessageCount() {
        // The send button is enabled only for non-empty text. The counter shows 140 minus the
        // length and turns red at 10 or fewer remaining. For example, 132 characters shows a red
        // "8", and 141 shows "-1".
        String message = this.messageField.getText().toString();
        boolean isEnabled = ((message != null) && !message.equals("") && message.length() > 0);
        this.boomButton.setEnabled(isEnabled);

        // Both counter views are hidden while the field is empty.
        if (message.length() > 0) {
            this.messageCount.setVisibility(View.VISIBLE);
            this.messageMaxCount.setVisibility(View.VISIBLE);
        } else {
            this.messageCount.setVisibility(View.GONE);
            this.messageMaxCount.setVisibility(View.GONE);
        }
        this.messageCount.setText("" + (140 - message.length()));
        if ((140 - message.length()) <= 10) {
            this.messageCount.setTextColor(Color.RED);
        } else {
            this.messageCount.setTextColor(Color.DKGRAY);
        }

    }

	/*
	 * ================================================================================ STATIC HELPER
	 * ================================================================================
	 */

    protected static boolean isValidEmail(String email) {
        // Requires the whole string to match the platform e-mail pattern, not just part of it.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

	/*
	 * ================================================================================ Life Cycle
	 * ================================================================================
	 */

    @Override
    protected void onResume() {
        super.onResume();
        ((LifeOfTwo) this.getApplicationContext()).setCurrentActivity(this);
        LifeOfTwo.enableDebugMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also clears BaseActivity.passcodeRequired when the overlay loses the foreground.
        LifeOfTwo.disableDebugMode();
        BaseActivity.passcodeRequired = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session, which onStop closes.
        com.flurry.android.FlurryAgent.onStartSession(this, this.getString(R.string.flurryAPIKey));
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(this);
    }

}
