package com.lo2.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.helpers.StringUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitePartnerActivity extends BaseActivity {

    /**
     * Log tag, also used by the completePartnership callbacks.
     */
    static final String tag = InvitePartnerActivity.class.getSimpleName();
    SharedPreferences prefs;
    String userId;
    private String authToken;
    ProgressDialog progressDialog;
    private String userDisplayName;
    private String partnerName;
    /**
     * Holds either the code the user typed (set in submitCode) or the pin the server returned (set
     * in showInvitationCodeReceived); acceptInvitation and the SMS and email builders read
     * whichever was stored last.
     */
    private String invitationCode;
    /**
     * Read from the "showSignUpComplete" intent extra; it chooses the starting panel and, in
     * onClickDone, sends Done to completePartnership.
     */
    private boolean signUpComplete;
    /**
     * Latch for completePartnership: it is set once and never cleared, so the user-details request
     * and the partnering broadcast run at most once per activity instance, however often Done or
     * back is pressed.
     */
    boolean celebrationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header type is chosen before the base onCreate runs, the same order the other
        // screens in this package use.
        setHeaderType(HeaderType.BACK);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_or_accept);

        // The hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        prefs = getSharedPreferences("Twyxt", Activity.MODE_PRIVATE);
        userId = TwyxtPrefs.getUserEmail(this);
        authToken = TwyxtPrefs.getAccessToken(this);
        // Falls back to "You" when no display name is stored; this name goes into the couple line
        // and every invitation text.
        userDisplayName = prefs.getString("userDisplayName", "You");

        if(userId == null) {
            //this state should be impossible.
            finish();
        }

        Intent intent = getIntent();
        // When the extra is true, the screen opens straight on the sign-up-complete panel and the
        // code-field listeners are not attached.
        signUpComplete = intent.getBooleanExtra("showSignUpComplete", false);

        if(signUpComplete) {
            this.showPartneredView();

        }
        else {
            showInviteOrAcceptView();
            // Records that the invite panel has been shown at least once.
            prefs.edit().putBoolean("hasShownInviteScreen", true).commit();

            ((EditText)findViewById(R.id.invitationCodeField)).setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action submits just like the submit button; returning
                    // true consumes the event so the keyboard does not also handle it.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitCode();
                        return true;
                    }
                    return false;
                }
            });

            ((EditText)findViewById(R.id.invitationCodeField)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int i, int i2, int i3) {}

                @Override
                public void onTextChanged(CharSequence text, int i, int i2, int i3) {}

                @Override
                public void afterTextChanged(Editable text) {
                    ((Button)findViewById(R.id.submitButton)).setEnabled(text.length() > 0);
                }
            });

            /**  Show the partner tutorial after sign-up. */
            final boolean showTutorial = intent.getBooleanExtra("extra_boolean_is_sign_up", false);
            // The tutorial is started with request code 1001, the code onActivityResult checks
            // before it makes the layout visible again.
            if(showTutorial) {
                Intent tutorialIntent = new Intent(this, PartnerTutorialActivity.class);
                startActivityForResult(tutorialIntent, 1001);
                // Both tutorial flags are stored as shown here, as soon as the tutorial starts
                // rather than when it is dismissed.
                TwyxtPrefs.setTutorialShown(this, true);
                TwyxtPrefs.setListTutorialShown(this, true);

                //Stops the user from interacting with the screen while the tutorial is showing
                LinearLayout inviteOrAccept = (LinearLayout)findViewById(R.id.invite_or_accept_layout);
                // The layout stays invisible until the tutorial returns, so nothing behind it can
                // be tapped.
                inviteOrAccept.setVisibility(View.INVISIBLE);

            }
        }

        ((LifeOfTwo)getApplicationContext()).setCurrentActivity(this);

    }

    final void submitCode() {
        // Stored untrimmed: the blank check below uses a trimmed copy, but the value sent to the
        // server is the text exactly as typed.
        invitationCode = ((EditText)findViewById(R.id.invitationCodeField)).getText().toString();

        // Example: "   " trims to "", so only the toast is shown and no request is made.
        if (invitationCode.trim().equals("")) {
            Toast.makeText(this, getString(R.string.enter_invitation_code_toast), Toast.LENGTH_SHORT).show();
        }
        else {
            // The keyboard is hidden before the request starts, so the result panel or alert is
            // not covered.
            toggleKeyboard(false);

            verifyInvitationCode();
        }
    }

    /**
     * The submit button next to the code field; the keyboard's Done key does the same.
     */
    public void onClickSubmit(View v) {
        submitCode();
    }

    /**
     * Validates the code without accepting it. Any failure status shows the invalid-code alert. A
     * success reads "displayName" (optString gives "" when it is absent) and moves to the confirm
     * panel; if the JSON cannot be parsed, the exception is printed and the panel does not change.
     */
    private void verifyInvitationCode(){
        /**
         * Sends the entered invitation code to the server for validation.
         */
        TwyxtApi.validatePartnerCode(authToken, userId, invitationCode,
                new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String displayName = null;
                        try {
                            JSONObject json = new JSONObject(new String(response));
                            displayName = json.optString("displayName");
                            showConfirmAccept(displayName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        showAlert(getString(R.string.invalid_code_title), getString(R.string.invalid_code_message));
                    }
                }
        );
    }

    /**
     * Confirms the partner shown on the confirm panel; the analytics event is logged as soon as
     * the accept request has been queued, before its result arrives.
     */
    public void onClickConfirmAccept(View v) {
        acceptInvitation();

        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("ACTION", "THATS_THE_ONE");
        FlurryAgent.logEvent("AUTH_INVITE_CONFIRM", logParams);
    }

    /**
     * Accepts the partner invitation on the server, referencing userID and invitationCode
     */
    private void acceptInvitation() {
        // Sends the same invitationCode that verifyInvitationCode checked. Only on success does
        // the screen move to the partnered panel, which also stores the partnered flag.
        TwyxtApi.acceptPartner(userId, authToken, invitationCode, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                showToast(getString(R.string.error_generic));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                showPartneredView();
            }
        });
    }

    /**
     * Each show method makes exactly one of the five panels visible and hides the other four;
     * onBackPressed and the analytics checks rely on that to tell which panel is current.
     */
    public void showInviteOrAcceptView() {
        findViewById(R.id.inviteOrAccept).setVisibility(View.VISIBLE);
        findViewById(R.id.invited).setVisibility(View.GONE);
        findViewById(R.id.confirmAccept).setVisibility(View.GONE);
        findViewById(R.id.invitationCodeReceived).setVisibility(View.GONE);
        findViewById(R.id.signupComplete).setVisibility(View.GONE);
    }

    public void showInvitedView() {
        findViewById(R.id.inviteOrAccept).setVisibility(View.GONE);
        findViewById(R.id.invited).setVisibility(View.VISIBLE);
        findViewById(R.id.confirmAccept).setVisibility(View.GONE);
        findViewById(R.id.invitationCodeReceived).setVisibility(View.GONE);
        findViewById(R.id.signupComplete).setVisibility(View.GONE);
    }

    public void showConfirmAccept(String partnerName) {
        // Kept so that showPartneredView shows the server-supplied name instead of the stored
        // fallback.
        this.partnerName = partnerName;
        ((TextView)findViewById(R.id.confirmAcceptText)).setText(partnerName);
        findViewById(R.id.invited).setVisibility(View.GONE);
        findViewById(R.id.inviteOrAccept).setVisibility(View.GONE);
        findViewById(R.id.confirmAccept).setVisibility(View.VISIBLE);
        findViewById(R.id.invitationCodeReceived).setVisibility(View.GONE);
        findViewById(R.id.signupComplete).setVisibility(View.GONE);
    }

    public void showPartneredView() {
        // Example: after sign-up with no name from the confirm step and no stored
        // "partnerDisplayName", the line reads "You & Partner" when the user's display name is
        // also missing.
        if(partnerName == null) {
            partnerName = prefs.getString("partnerDisplayName", "Partner");
        }
        ((TextView)findViewById(R.id.coupleNames)).setText(userDisplayName + " & " + partnerName);
        findViewById(R.id.invited).setVisibility(View.GONE);
        findViewById(R.id.inviteOrAccept).setVisibility(View.GONE);
        findViewById(R.id.confirmAccept).setVisibility(View.GONE);
        findViewById(R.id.invitationCodeReceived).setVisibility(View.GONE);
        findViewById(R.id.signupComplete).setVisibility(View.VISIBLE);
        LifeOfTwo application = (LifeOfTwo)getApplicationContext();
        // Persists the partnered state before any listener is told, so code that reads the
        // preference in response sees true.
        getSharedPreferences("Twyxt", Activity.MODE_PRIVATE).edit().putBoolean("partnered", true).commit();

        // The application may have no partner listener registered, so it is only notified when one
        // is present.
        if(application.getPartnerListener() != null) {
            application.getPartnerListener().setPartnered(true);
        }
    }

    /**
     * Shows the view with the invitation code that was created for the partner.
     */
    public void showInvitationCodeReceived(String pinCode) {
        // Overwrites any typed code, so the SMS and email builders send the server's pin.
        invitationCode = pinCode;
        ((TextView)findViewById(R.id.invitationCodeText)).setText(pinCode);

        //hide and display required views
        View iR = findViewById(R.id.inviteOrAccept);
        iR.setVisibility(View.GONE);

        View iC = findViewById(R.id.invited);
        iC.setVisibility(View.GONE);

        View cA = findViewById(R.id.confirmAccept);
        cA.setVisibility(View.GONE);

        View iCR = findViewById(R.id.invitationCodeReceived);
        iCR.setVisibility(View.VISIBLE);

        View sC = findViewById(R.id.signupComplete);
        sC.setVisibility(View.GONE);

    }

    public void onClickInvite(View v) {
        toggleKeyboard(false);
        // The request only asks the server to create a pin. The panel switches to code-received in
        // onSuccess; a failure shows the generic error toast; if the JSON cannot be parsed, the
        // exception is printed and the panel stays.
        TwyxtApi.invitePartner(userId, authToken, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                showToast(getString(R.string.error_generic));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response));
                    showInvitationCodeReceived(json.optString("pinCode"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // This check runs right after the request is queued, while the panel the button was
        // pressed on is still showing: the first panel logs "INVITING_THEM", any other logs
        // "INVITE_SOMEONE".
        if(findViewById(R.id.inviteOrAccept).getVisibility() == View.VISIBLE) {
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("ACTION", "INVITING_THEM");
            FlurryAgent.logEvent("AUTH_INVITE_START", logParams);
        }
        else {
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("ACTION", "INVITE_SOMEONE");
            FlurryAgent.logEvent("AUTH_INVITED_ME", logParams);
        }
    }

    /**
     * Selecting this goes back to Initial View of Invite/Invite Me.
     */
    public void onClickDeclineAccept(View v) {
        showInviteOrAcceptView();
        ((EditText)findViewById(R.id.invitationCodeField)).setText("");

        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("ACTION", "OOPS_WRONG_PERSON");
        FlurryAgent.logEvent("AUTH_INVITE_CONFIRM", logParams);
    }

    public void onClickSMS(View v) {
        // ACTION_VIEW with the mms-sms type opens a messaging app with the invitation text
        // prefilled through "sms_body"; devices without one raise ActivityNotFoundException, which
        // shows an alert instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra( "sms_body", buildSmsBody());
        intent.setType( "vnd.android-dir/mms-sms" );

        try
        {
            startActivity(intent);
        }catch (ActivityNotFoundException ex)
        {
            showAlert("Sorry!", "This device does not support sending of SMS.");
        }

        // This event is logged whether or not a messaging app was found.
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("ACTION", "SMS_SEND_SUCCESS");
        FlurryAgent.logEvent("AUTH_INVITE_CODE", logParams);
    }

    public void onClickEmail(View v) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The body is built as HTML and converted with Html.fromHtml into styled text, so mail
        // apps that honour text/html keep the formatting.
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, buildEmailSubject());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(buildEmailBody()));
        startActivity(Intent.createChooser(emailIntent, "Send invitation code"));

        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("ACTION", "EMAIL_SEND_SUCCESS");
        FlurryAgent.logEvent("AUTH_INVITE_CODE", logParams);
    }

    //Private methods-To create the message for the users inviting their partner.
    private String buildSmsBody() {
        // The format arguments are, in order, display name, invitation code and download link;
        // they must match the placeholders in the string resources, and buildEmailBody passes the
        // same three in the same order.
        return getString(R.string.sms_invitation, userDisplayName, invitationCode, StringUtils.getDownloadLink(this));
    }

    private String buildEmailSubject() {
        return getString(R.string.email_invitation_subj, userDisplayName);
    }

    private String buildEmailBody() {
        return getString(R.string.email_invitation_body, userDisplayName, invitationCode, StringUtils.getDownloadLink(this));
    }

    /**
     * Overall back route for Invite screen.
     */
    @Override
    public void onBackPressed() {
        // The confirm, code-received and invited panels go back to the first panel. From the first
        // panel or the sign-up-complete panel, back acts as Done, which either opens home or
        // finishes.
        if( findViewById(R.id.confirmAccept).getVisibility() == View.VISIBLE ||
                findViewById(R.id.invitationCodeReceived).getVisibility() == View.VISIBLE ||
                findViewById(R.id.invited).getVisibility() == View.VISIBLE
                ){
            showInviteOrAcceptView();
        } else {
            // A null view is passed because onClickDone never reads its argument.
            onClickDone(null);
        }
    }

    /**
     * Custom back button for Invite screen.
     */
    public void onClickBack(View v) {
        onBackPressed();

        if (findViewById(R.id.invitationCodeReceived).getVisibility() == View.VISIBLE) {
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("ACTION", "GO_BACK");
            FlurryAgent.logEvent("AUTH_INVITE_CODE", logParams);
        }
    }

    /**
     * Opens the home screen after sign-up, otherwise completes the partnership.
     */
    public void onClickDone(View v) {
        LifeOfTwo app = (LifeOfTwo)getApplicationContext();

        // Goes to completePartnership when the screen was opened after sign-up or when the
        // application already holds a home activity. Otherwise it starts HomeActivity with
        // "fromSignup" set and closes this screen.
        if(signUpComplete || app.getHomeActivity() != null) {
            completePartnership();
        } else {
            Intent i = new Intent(this, HomeActivity.class).putExtra("fromSignup", true);
            startActivity(i);
            finish();
        }

        // Neither branch above changes panel visibility, so this check still sees the panel Done
        // was pressed from.
        if (findViewById(R.id.invitationCodeReceived).getVisibility() == View.VISIBLE) {
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("ACTION", "DONE_SHOWED_IT");
            FlurryAgent.logEvent("AUTH_INVITE_CODE", logParams);
        }
        else if(findViewById(R.id.signupComplete).getVisibility() == View.VISIBLE) {
            Map<String, String> logParams = new HashMap<String, String>();
            logParams.put("ACTION", "START_USING_TWYXT");
            FlurryAgent.logEvent("AUTH_INVITE_FINISH", logParams);
        }
    }

    private void completePartnership() {
        if (!celebrationStarted) {
            celebrationStarted = true;

            // A local copy of the same preferences file is made final so the callback below can
            // write to it.
            final SharedPreferences prefs = getSharedPreferences("Twyxt", Activity.MODE_PRIVATE);

            // The access token is read again here instead of using the field set in onCreate.
            String authToken = TwyxtPrefs.getAccessToken(this);

            TwyxtApi.fetchUserDetails(userId, authToken, LifeOfTwo.versionName,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            // On failure the screen closes without storing a partner id or
                            // broadcasting.
                            Log.w(tag, "fetchUserDetails failed");
                            finish();

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String resp = new String(responseBody);
                                JSONObject obj = new JSONObject(resp);

                                // The partner id is stored and broadcast only when the response
                                // holds a "partner" object. In both cases the screen then closes;
                                // a response that is not valid JSON is only logged, and the screen
                                // stays open.
                                if (obj.has("partner")) {
                                    JSONObject partnerDetails = obj.getJSONObject("partner");
                                    prefs.edit().putString("partnerUUID", partnerDetails.optString("uuid")).commit();
                                    broadcastPartnering(partnerDetails.optString("uuid"));

                                } else {
                                    Log.w(tag, "didn't get partner data from /user");
                                }

                                finish();
                            } catch (JSONException je) {
                                Log.e(tag, "Invalid user details response", je);
                            }

                        }
                    }
            );
        }
    }

    //Private method to broadcast the system message upon successful partnering.
    private void broadcastPartnering(String to) {
        // Builds the partnering message from the partner's uuid and this user's stored "userUUID",
        // which defaults to "" when it is not stored.
        String messageJson = MessageCodec.buildPartneringMessage(to, prefs.getString("userUUID", ""));

        // Hands the message to the publishing service through a broadcast, with the PARTNERING
        // payload type and both the system and archive-insert channels as targets.
        this.sendBroadcast(new Intent(PubnubService.ACTION_PUBLISH)
                        .putExtra("jsonBody", messageJson)
                        .putExtra("payloadType", FeedItemType.PARTNERING.name())
                        .putExtra("publishChannel", new String[]{PubnubChannel.SYSTEM_CHANNEL.channelName, PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName})
        );

        // The same message is also parsed and written to the local chat database, so it appears in
        // the feed without waiting for the network.
        ChatDatabase.newInstance(this).addMessage(MessageCodec.parsePartneredSystem(messageJson));
        // Records that the partnering message was sent.
        prefs.edit().putBoolean("hasSentPartnershipCelebration", true).commit();
    }

    public void onClickInvited(View v) {
        showInvitedView();

        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("ACTION", "INVITED_ME");
        FlurryAgent.logEvent("AUTH_INVITE_START", logParams);
    }

    public void onClickOutsideKeyboard(View v) {
        toggleKeyboard(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the tutorial, including a back press, makes the layout visible again.
        if(requestCode == 1001){
            LinearLayout inviteOrAccept = (LinearLayout)findViewById(R.id.invite_or_accept_layout);
            inviteOrAccept.setVisibility(View.VISIBLE);
        }

    }

    // ----------------------------------------------------------------------------------
    // LIFECYCLE
    // ----------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the keyboard on every resume, so it is not left open over the panels.
        toggleKeyboard(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session here; onStop ends it, so each visible span of the screen is
        // one session.
        FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * The chat, partner-status, partner-event and sync hooks are left empty, so this screen
     * ignores those events.
     */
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
