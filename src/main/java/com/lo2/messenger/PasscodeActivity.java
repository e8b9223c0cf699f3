package com.lo2.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;

import java.util.Stack;

/**
 * Prompt for and verifying a four digit PIN to access app. It is also used to verify or edit the PIN.
 */
public class PasscodeActivity extends Activity {

    /**
     * The PIN the entry is checked against. Null means no PIN is set, or, after resetEntry, that
     * the user has passed the current PIN and is now choosing a new one.
     */
    private String pin;
    /**
     * Holds the first entry of a new PIN until a second, matching entry confirms it. It goes back
     * to null on a mismatch, so the user starts over.
     */
    private String newPin;

    TextView statusText;
    Stack<Integer> pinStack;
    ImageView asterisk1, asterisk2, asterisk3, asterisk4;
    boolean editMode;
    boolean toggleMode;
    /**
     * Not read or changed anywhere in this class.
     */
    int attempts = 0;

    /**
     * Sets up the view, reads the mode extras and the current PIN.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("passcode", "onCreate");

        // Sets the layout of the view
        setContentView(R.layout.passcode);

        // Digits entered so far
        // Initially, the stack size is zero
        pinStack = new Stack<Integer>();

        // Asterisks
        asterisk1 = (ImageView) findViewById(R.id.passcode_asterisk1);
        asterisk2 = (ImageView) findViewById(R.id.passcode_asterisk2);
        asterisk3 = (ImageView) findViewById(R.id.passcode_asterisk3);
        asterisk4 = (ImageView) findViewById(R.id.passcode_asterisk4);

        statusText = (TextView) findViewById(R.id.passcode_text);

        // Boolean extras from parent activity
        editMode = getIntent().getBooleanExtra("editPasscode", false);
        toggleMode = getIntent().getBooleanExtra("togglePasscode", false);

        // A PIN passed in by the caller takes precedence over the one stored in the profile.
        pin = getIntent().getStringExtra("pin");

        // Fall back to the stored PIN.
        if (pin == null)
            pin = ((LifeOfTwo) getApplicationContext()).getProfile().getPassCode();


        if (editMode || toggleMode) {
            if (pin != null)
                statusText.setText(R.string.passcode_enter_current_pin);
            else {
                statusText.setText(R.string.passcode_enter_secret_pin);
                // Without a PIN there is nothing to check the toggle against, so the user is sent
                // into setting a new one.
                editMode = true; // user does not have PIN; override toggle mode
            }
        } else {
            // In unlock mode with no PIN set there is nothing to check. finish() only requests the
            // close, so the rest of onCreate, including updateAsterisks, still runs.
            statusText.setText(R.string.passcode_unlock_app);
            // Also, if user is accessing app and no PIN is set, end activity.
            if (pin == null)
                finish();
        }

        updateAsterisks();
    }

    /**
     * If user presses the back key while verifying or editing the PIN, the activity finishes with a cancelled result.
     * Otherwise the key is ignored.
     */
    @Override
    public void onBackPressed() {

        // Only the edit and toggle flows can be left. On the unlock screen, back does nothing, so
        // the app stays locked.
        if (editMode || toggleMode) {
            Intent backIntent = new Intent();

            // Send result cancelled to parent activity
            setResult(Activity.RESULT_CANCELED, backIntent);
            finish();
        }
        // else, do nothing

    }

    /**
     * This method updates asterisks in response to user input.
     */
    final void updateAsterisks() {

        int visibility1 = View.INVISIBLE;
        int visibility2 = View.INVISIBLE;
        int visibility3 = View.INVISIBLE;
        int visibility4 = View.INVISIBLE;

        ImageView keypadBackspace = ((ImageView) findViewById(R.id.keypadBackspace));
        keypadBackspace.setImageResource(R.drawable.passcode_backspace);

        // onClickKeypad keeps the stack between 0 and 4 digits. Any other size is a broken
        // invariant and throws.
        switch (pinStack.size()) {
            case 0:
                // With no digits entered, the backspace key shows a cancel icon, and pressing it
                // acts as back in onClickKeypad.
                if (editMode || toggleMode)
                    keypadBackspace.setImageResource(R.drawable.passcode_cancel);
                break;
            case 1:
                visibility1 = View.VISIBLE;
                break;
            case 2:
                visibility1 = View.VISIBLE;
                visibility2 = View.VISIBLE;
                break;

            case 3:
                visibility1 = View.VISIBLE;
                visibility2 = View.VISIBLE;
                visibility3 = View.VISIBLE;
                break;
            case 4:
                visibility1 = View.VISIBLE;
                visibility2 = View.VISIBLE;
                visibility3 = View.VISIBLE;
                visibility4 = View.VISIBLE;
                // Posts PinCheckDelayed 200 ms later on this thread, so the fourth asterisk is
                // drawn before anything else happens.
                Handler myHandler = new Handler();
                myHandler.postDelayed(new PinCheckDelayed(this), 200);
                break;
            default:
                throw new IllegalArgumentException("Illegal size of PIN Integer stack: " + pinStack.size());
        }
        asterisk1.setVisibility(visibility1);
        asterisk2.setVisibility(visibility2);
        asterisk3.setVisibility(visibility3);
        asterisk4.setVisibility(visibility4);
    }

    /**
     * Helper function that makes changes to the pinStack attribute in response to clicking the number or backspace key on the screen.
     *
     * @param change The value of the key clicked. Values of -1 correspond to the backspace key; nonnegative integer values correspond to the number key whose value matches the parameter.
     */
    private void onClickKeypad(int change) {
        // -1 is the backspace code. On an empty stack it cancels like the back key; otherwise it
        // removes the last digit.
        int defaultKey = -1;
        if (change == defaultKey) {
            if (!pinStack.isEmpty()) {
                pinStack.pop();
                updateAsterisks();
            } else
                onBackPressed();
        } else if (change != defaultKey && pinStack.size() < 4) {
            pinStack.push(change);
            updateAsterisks();
        }
    }


    /**
     * This method is called whenever a key on the virtual numeric keypad in the Passcode Activity is clicked.
     *
     * @param v The clicked key.
     */
    public void onClickKeypad(View v) {

        // Maps each keypad view id to its digit. Ids not listed are ignored.
        switch (v.getId()) {
            case R.id.keypad0:
                onClickKeypad(0);
                break;
            case R.id.keypad1:
                onClickKeypad(1);
                break;
            case R.id.keypad2:
                onClickKeypad(2);
                break;
            case R.id.keypad3:
                onClickKeypad(3);
                break;
            case R.id.keypad4:
                onClickKeypad(4);
                break;
            case R.id.keypad5:
                onClickKeypad(5);
                break;
            case R.id.keypad6:
                onClickKeypad(6);
                break;
            case R.id.keypad7:
                onClickKeypad(7);
                break;
            case R.id.keypad8:
                onClickKeypad(8);
                break;
            case R.id.keypad9:
                onClickKeypad(9);
                break;
            case R.id.keypadBackspace:
                onClickKeypad(-1);
                break;
            default:
                break;
        }
    }

    /**
     * Verifies that the entered PIN is correct and corresponds to pin string/or previously entered PIN, which is now in the newPin string.
     * The method must take into account that editMode can be true to verify the current PIN OR to set a new one.
     * If PIN number is verified, user finishes the current activity with result code OK. Otherwise, the appropriate pop-ups are displayed.
     */
    final void verifyPin() {

        // Only a full four-digit entry is checked.
        if (pinStack.size() >= 4) {

            // Appends all values in the pinStack to the enteredPIN
            String enteredPIN = pinStack.get(0).toString() + pinStack.get(1).toString() + pinStack.get(2).toString() + pinStack.get(3).toString();

            if (editMode) {
                // If user is setting a new PIN.
                if (pin == null) {
                    // Setting a PIN takes two entries: the first is stored in newPin and the
                    // second must match it.
                    if (newPin == null) {
                        newPin = enteredPIN;
                        statusText.setText(R.string.passcode_reenter);
                        pinStack.clear();
                        updateAsterisks();
                    } else {
                        if (enteredPIN.equals(newPin)) {
                            Toast.makeText(this, "PIN successfully set.", Toast.LENGTH_SHORT).show();
                            // Put extra for PIN to send back to parent activity
                            Intent editDoneIntent = new Intent();
                            Bundle extras = new Bundle();
                            extras.putString("editPassCodeNewPin", newPin);
                            editDoneIntent.putExtras(extras);
                            // Send result ok to parent activity
                            setResult(Activity.RESULT_OK, editDoneIntent);
                            finish();

                        } else {
                            // Reset stuff
                            newPin = null;
                            statusText.setText(R.string.passcode_enter_secret_pin);
                            Toast.makeText(this, "PIN did not match.", Toast.LENGTH_SHORT).show();
                            pinStack.clear();
                            updateAsterisks();
                        }
                    }
                }                // User is verifying current PIN.
                else {
                    // A correct current PIN in edit mode sets pin to null via resetEntry, so the
                    // next full entry takes the new-PIN branch above.
                    if (enteredPIN.equals(pin)) {
                        // reset everything so a new PIN can be entered
                        resetEntry();
                    } else
                        showWrongPin();

                }
            }

            // user accessing app
            else {
                // Finish activity with result ok
                if (enteredPIN.equals(pin)) finishWithSuccess();
                else showWrongPin();
            }

        }
    }

    private void finishWithSuccess() {

        // The result intent carries no extras. passcodeRequired is cleared after finish(), which
        // only requests the close.
        setResult(RESULT_OK, new Intent());
        finish();
        // Reset static variable immediately
        BaseActivity.passcodeRequired = false;
    }

    /**
     * Displays the incorrect PIN message after entering the wrong PIN. A combination of handler and runnables take care of the asterisk animation.
     */
    private void showWrongPin() {
        // Make the asterisks invisible the first time.
        asterisk1.setVisibility(View.INVISIBLE);
        asterisk2.setVisibility(View.INVISIBLE);
        asterisk3.setVisibility(View.INVISIBLE);
        asterisk4.setVisibility(View.INVISIBLE);

        // Display error message.
        statusText.setText(R.string.passcode_incorrect_pin);
        statusText.setTextColor(Color.RED);

        // Schedule the asterisk animation.

        Handler myHandler1 = new Handler();
        myHandler1.postDelayed(new IncorrectPinReset1(this), 300);
        Handler myHandler2 = new Handler();
        myHandler2.postDelayed(new IncorrectPinReset2(this), 600);
        Handler myHandler3 = new Handler();
        myHandler3.postDelayed(new IncorrectPinReset3(this), 900);
        Handler myHandler4 = new Handler();
        myHandler4.postDelayed(new IncorrectPinReset4(this), 1200);

    }


    /**
     * Asks for the account password, showing the stored email as the message, or an empty message
     * if none is stored. The stored password, which is null when absent, and the input field are
     * handed to ForgotPinSubmitListener for the check.
     */
    final void showForgotPinDialog() {

        // Display new Dialog.
        AlertDialog.Builder verifyBuilder = new AlertDialog.Builder(this);

        final EditText password = new EditText(this);
        password.setHint(R.string.login_fld_password_hint);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        verifyBuilder.setView(password);
        verifyBuilder.setTitle(R.string.passcode_forgot_pin);

        SharedPreferences unverified_prefs = getSharedPreferences("Twyxt", MODE_PRIVATE);

        verifyBuilder.setMessage(unverified_prefs.getString("userLO2Email", ""));

        final String PASSWORD = unverified_prefs.getString("userLO2Password", null);

        verifyBuilder.setPositiveButton(R.string.submit, new ForgotPinSubmitListener(this, password, PASSWORD));

        verifyBuilder.setNegativeButton("Cancel", new ForgotPinCancelListener(this));

        verifyBuilder.show();

    }

    /**
     * The "forgot PIN" link of the keypad screen.
     */
    public void onClickForgotPin(View v) {
        showForgotPinDialog();
    }

    /**
     * This method resets the entire PIN entry and returns to the state where the user is expected to enter a new PIN.
     */
    final void resetEntry() {
        statusText.setText(R.string.passcode_enter_secret_pin);
        pinStack.clear();
        updateAsterisks();
        pin = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving this screen also clears passcodeRequired, not just a successful unlock.
        BaseActivity.passcodeRequired = false;
        LifeOfTwo.disableDebugMode();
    }

    @Override
    protected void onResume() {
        // Pairs with disableDebugMode in onPause, so debug mode is on only while this screen is in
        // the foreground.
        LifeOfTwo.enableDebugMode();
        super.onResume();
    }


}
