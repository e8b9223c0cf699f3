/*
 * Runs the sign-up screen, which offers three ways to finish: a form, Facebook and Google. The
 * form is validated field by field, confirmed in a dialog and registered over the network.
 * Facebook login is driven by FacebookSessionCallback, which is attached to the active session
 * only between onStart and onStop. Google sign-in goes through a GoogleApiClient whose connection
 * failures are stored and resolved before the next attempt. A completed registration, Facebook
 * login or Google sign-in sets RESULT_OK with its credentials on this activity, or on its parent
 * when nested, and finishes.
 */
package com.lo2.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.StringUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.helpers.WindowUtils;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;

import java.util.Arrays;
import java.util.regex.Pattern;

public class SignUpActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = SignUpActivity.class.getSimpleName();

    private EditText firstNameField;
    /**
     * Package-visible so ChangeEmailClickListener can return focus to it.
     */
    EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    /**
     * Set by RegisterResponseHandler.onStart and cancelled by its onFinish.
     */
    ProgressDialog progressDialog;
    /**
     * Starts true. FacebookSessionCallback ignores its first call and sets this to false, so only
     * later calls with a token end the activity.
     */
    Boolean isFirstSessionCallback = true;

    private GoogleApiClient googleApiClient;
    /**
     * Last connection failure stored by onConnectionFailed. startGoogleSignIn resolves it instead
     * of launching sign-in, and a GOOGLE_SIGN_IN result clears it.
     */
    private ConnectionResult connectionResult;

    private GoogleSignInOptions googleSignInOptions;
    private SignInButton googleSignInButton;

    /**
     * Created with the activity, so it already exists when onCreate passes it to
     * initFacebookSession.
     */
    private Session.StatusCallback facebookCallback =
            new FacebookSessionCallback(this);
    /**
     * True while a resolution started by resolveConnectionFailure is pending; it keeps
     * onConnectionFailed from replacing connectionResult.
     */
    private boolean resolvingConnectionFailure = false;
    private boolean signInRequested = false;

    /**
     * Request code for the Google sign-in intent launched by startGoogleSignIn; onActivityResult
     * reads the signed-in account from results with this code.
     */
    private static final int GOOGLE_SIGN_OUT = 1200;
    /**
     * Request code used when starting a connection-failure resolution.
     */
    private static final int GOOGLE_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_fragment);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ViewUtils.enableTranslucentBars(this);
        googleSignInButton = (SignInButton) findViewById(R.id.googleSignInBtn);
        googleSignInButton.setSize(2);
        initViews();
        // Leaves an active Facebook session in place, which onStart, onStop, onSaveInstanceState
        // and onActivityResult read without a null check.
        initFacebookSession(savedInstanceState);
        ViewUtils.watchKeyboard(this, getWindow().getDecorView(), R.id.signup_root);
    }

    private void initViews() {
        firstNameField = (EditText) findViewById(R.id.signUp_firstName);
        emailField = (EditText) findViewById(R.id.signUp_email);
        passwordField = (EditText) findViewById(R.id.signUp_password);
        confirmPasswordField = (EditText) findViewById(R.id.signUp_confirmPassword);
        maleRadio = (RadioButton) findViewById(R.id.signUp_user_male);
        femaleRadio = (RadioButton) findViewById(R.id.signUp_user_female);

        WindowUtils.restrictToLetters(firstNameField);
        setupEditor(confirmPasswordField);
        // Runs after the fields are found because it may write into emailField.
        prefillEmailFromAccounts();
        // Must run before the click listener below is set, since a click calls into
        // googleApiClient.
        initGoogleApi();

        googleSignInButton = (SignInButton) findViewById(R.id.googleSignInBtn);
        googleSignInButton.setSize(2);
        googleSignInButton.setOnClickListener(new SignInClickListener(this));

    }

    /**
     * Sign-out is asynchronous and its result goes to SignOutResultCallback; SignInClickListener
     * starts sign-in right after this call without waiting for that result.
     */
    final void signOutGoogle() {
        Auth.GoogleSignInApi.signOut(googleApiClient)
                .setResultCallback(new SignOutResultCallback(this));
    }

    /**
     * Acts only when googleApiClient.isConnecting() is false. A stored connection failure with a resolution is resolved first.
     * Otherwise the sign-in intent is launched and its result is handled in onActivityResult.
     */
    public void startGoogleSignIn() {

        Log.i("Event", "Sign In");

        if (!googleApiClient.isConnecting()) {
            signInRequested = true;
            if (connectionResult != null && connectionResult.hasResolution()) {
                resolveConnectionFailure();
            }
            else {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                // The result comes back to onActivityResult under GOOGLE_SIGN_OUT, where the
                // signed-in account and its ID token are read.
                startActivityForResult(signInIntent, GOOGLE_SIGN_OUT);
            }
        }
    }

    private void initGoogleApi() {

        googleSignInOptions =
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .build();

        // enableAutoManage lets the library connect and disconnect the client with this activity's
        // lifecycle and report failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();
    }

    /**
     * Example: with no active session and no saved state, a new Session is created and made
     * active; if it loaded a cached token (CREATED_TOKEN_LOADED), it is opened for read with
     * facebookCallback. Whichever session is active at the end then has its token information
     * closed and cleared.
     */
    private void initFacebookSession(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, facebookCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(facebookCallback));
            }
        }
        session.closeAndClearTokenInformation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback is attached only while the activity is started, so session changes after
        // onStop do not reach it.
        Session.getActiveSession().addCallback(facebookCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(facebookCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so initFacebookSession can restore the session when the activity is recreated.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    private void setupEditor(EditText confirmPassword) {
        ((EditText) findViewById(R.id.signUp_password)).setTypeface(Typeface.DEFAULT_BOLD);
        confirmPassword.setTypeface(Typeface.DEFAULT_BOLD);
        // The Go action on the confirm field submits the form.
        confirmPassword.setOnEditorActionListener(new SubmitEditorActionListener(this));
    }

    /**
     * Puts the first Google account name that matches Android's e-mail pattern into emailField and
     * focuses it; with no such account the field is left as it is.
     */
    private void prefillEmailFromAccounts() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emailField.setText(account.name);
                emailField.requestFocus();
                break;
            }
        }
    }

    /**
     * Reads and normalises the form: the first name is trimmed and the e-mail is lowercased.
     * Gender becomes "m" or "f" from the radio buttons, or null when neither is checked; it is not
     * validated.
     */
    public void onClickSubmit(View sender) {
        String firstName = firstNameField.getText().toString().trim();
        String email = emailField.getText().toString().toLowerCase();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        String gender = maleRadio.isChecked() ? "m" : femaleRadio.isChecked() ? "f" : null;

        // Nothing is sent yet; registration starts only when the user confirms the e-mail in the
        // dialog.
        if (validateInput(firstName, email, password, confirmPassword)) {
            showConfirmEmailDialog(email, password, firstName, gender);
        }
    }

    /**
     * Checks run in order and only the first failure is reported, by shaking and focusing its
     * field and showing a toast. Example: an empty confirm field is reported before a
     * two-character password; "ab"/"ab" fails the length check (2 < 3); "abc"/"abd" reaches the
     * mismatch check.
     */
    private boolean validateInput(String firstName, String email, String password, String confirmPassword) {
        if ("".equals(firstName)) {
            showError(getString(R.string.signup_enter_first_name), firstNameField);
        } else if ("".equals(email)) {
            showError(getString(R.string.signup_enter_email), emailField);
        } else if (!StringUtils.isValidEmail(email)) {
            showError(getString(R.string.signup_enter_valid_email), emailField);
        } else if ("".equals(password)) {
            showError(getString(R.string.signup_enter_password), passwordField);
        } else if ("".equals(confirmPassword)) {
            showError(getString(R.string.signup_confirm_password), confirmPasswordField);
        } else if (password.length() < 3) {
            showError(getString(R.string.signup_password_too_short), passwordField);
        } else if (!password.equals(confirmPassword)) {
            // Both fields shake; the confirm field is shaken last, so it ends up with the focus.
            showError(getString(R.string.signup_password_mismatch), passwordField);
            shakeField(confirmPasswordField);
        } else {
            return true;
        }
        return false;
    }

    private void showError(String error, EditText focusedField) {
        shakeField(focusedField);
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Works on any field passed in, whatever the parameter is called; the field also takes focus
     * so the user can correct it at once.
     */
    private void shakeField(EditText emailField) {
        final Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailField.startAnimation(animShake);
        emailField.requestFocus();
    }

    /**
     * The negative button returns focus to the e-mail field. The positive button registers the
     * values captured here, so later edits to the form are not sent unless the user submits again.
     */
    private void showConfirmEmailDialog(String email, String password, String firstName, String gender) {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_confirm_email, null);
        ((TextView) view.findViewById(R.id.email)).setText(emailField.getText().toString().trim());

        AlertDialog confirmEmailDialog = new AlertDialog.Builder(SignUpActivity.this)
                .setView(view)
                .create();
        // Called before show(), since window features must be requested before the dialog's
        // content is set up.
        confirmEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmEmailDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.change_email), new ChangeEmailClickListener(this));
        confirmEmailDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_email), new ConfirmEmailClickListener(this, email, password, firstName, gender));
        confirmEmailDialog.show();
    }

    /**
     * The handler keeps the e-mail and password so a successful reply can return them to the login
     * screen.
     */
    final void registerUser(String email, String password, String firstName, String gender) {
        TwyxtApi.registerUser(this, email, password, firstName, gender,
                new RegisterResponseHandler(this, email, password));
    }

    /**
     * Sets RESULT_OK with the credentials on this activity, or on its parent when nested, so the
     * launcher gets them; then finishes and calls addTutorialList on the application object.
     */
    void returnResultToLogin(String email, String password) {
        Intent returnIntent = new Intent(this, LoginActivity.class);
        returnIntent.putExtra("userLO2Email", email);
        returnIntent.putExtra("userLO2Password", password);
        if (getParent() == null) {
            setResult(RESULT_OK, returnIntent);
        } else {
            getParent().setResult(RESULT_OK, returnIntent);
        }
        finish();

        ((LifeOfTwo) getApplicationContext()).addTutorialList();
    }

    public void onClickCancel(View sender) {
        finish();
    }

    public void onClickOutsideKeyboard(View view) {
        WindowUtils.toggleKeyboard(this, false, view);
    }

    /**
     * An opened or closed session is replaced with a new active one, so the check below then holds
     * and the new session is opened for read with the basic_info and email permissions. Its
     * results go to facebookCallback.
     */
    public void onClickFbSignUp(View sender) {
        Session session = Session.getActiveSession();

        if (session.isOpened() || session.isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
        }
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("basic_info", "email"))
                    .setCallback(facebookCallback));
        }
    }

    public void onClickGoogleSignUp(View sender) {
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        googleApiClient.connect();
    }

    /**
     * Runs only when a failure is stored and connectionResult.hasResolution() is true. While the flag is set,
     * onConnectionFailed keeps the stored result. The flag is cleared when the send fails or a
     * Google result arrives.
     */
    private void resolveConnectionFailure() {
        if (connectionResult != null) {
            if (connectionResult.hasResolution()) {
                try {
                    resolvingConnectionFailure = true;
                    connectionResult.startResolutionForResult(this, GOOGLE_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    // The resolution could not be started; reset the resolving state.
                    resolvingConnectionFailure = false;
                    googleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is first passed to the Facebook session so its login flow can complete; the
        // Google branches below use their own request codes.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        // Result of a connection-failure resolution. Either way the resolving flag and the stored
        // failure are cleared, so the next startGoogleSignIn launches the sign-in intent instead
        // of resolving again.
        if (requestCode == GOOGLE_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                signInRequested = false;
                // The error toast appears only when there is no network; other cancellations are
                // silent.
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Google Sign up Successful!", Toast.LENGTH_SHORT).show();
            }
            resolvingConnectionFailure = false;
            connectionResult = null;
        }
        else if (requestCode == GOOGLE_SIGN_OUT) {
            if (resultCode != RESULT_OK) {
                signInRequested = false;
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // When no account is returned, getIdToken throws a NullPointerException, which is
                // caught below so the token stays an empty string.
                GoogleSignInAccount googleSignInAccount = Auth.GoogleSignInApi.getSignInResultFromIntent(intent).getSignInAccount();
                String gpAccessToken = "";
                try {
                    gpAccessToken = googleSignInAccount.getIdToken();
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The extras are added to the returned sign-in intent itself, which then becomes
                // this activity's result with RESULT_OK.
                intent.putExtra("userLoginViaGoogle",true);
                intent.putExtra("gpAccessToken", gpAccessToken);
                if (getParent() == null) {
                    setResult(resultCode, intent);
                } else {
                    getParent().setResult(resultCode, intent);
                }
                finish();
            }
            resolvingConnectionFailure = false;
        }
    }

    public boolean isNetworkAvailable() {
        // A network that is connected or still connecting counts as available; with no active
        // network the result is false.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Ignored while a resolution is pending, so the failure being resolved is not replaced.
        if (!resolvingConnectionFailure) {
            // store the ConnectionResult so that the next time the user attempts to
            // sign-in, the user can be prompted.
            connectionResult = result;
            Log.v("GLSUser",result==null?"result is null":result.toString());
            if (signInRequested) {
            }
        }
    }
}
