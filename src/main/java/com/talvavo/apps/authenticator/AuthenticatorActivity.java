/*
 * Runs the login screen that adds an account to Android's AccountManager or updates it, by
 * Facebook, Google, a username and password form with optional registration, or guest use. Button
 * handlers check the form fields and start AuthServiceTask jobs. Each job reports back through
 * onGetActionComplete, which either starts the next job or calls finishLogin. finishLogin stores
 * the account, requests a sync, sets the authenticator result and starts the optional finish
 * intent, then closes the screen. The fields mUsername, passwordRaw and nick are filled on the
 * connect click and read later by the dialogs and callbacks, so they must be set before those
 * steps run.
 */
package com.talvavo.apps.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.ui.AccountActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.AuthServiceTask;
import com.talvavo.apps.util.FBUtils;
import com.talvavo.apps.util.GoogleAccount;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ShareUtils;
import com.talvavo.apps.util.Utils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import ly.network.entities.CommandAction;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
        implements AuthServiceTask.OnGetActionCompleteListener {

    private final static String TAG = "AuthenticatorActivity";

    /**
     * cbRegister shows the nickname fields for a new registration; cbRegisterLater switches to
     * guest use, and the connect click checks it before any other field.
     */
    private CheckBox cbRegisterLater, cbRegister;
    /**
     * The three optional form sections below start hidden in set_layout. toggleVisibleAnonymous
     * and showTalvavoLayout switch them afterwards.
     */
    private View layoutTalvavoLogin;
    private View layoutNickname;
    private View layoutCommand;

    /**
     * Boolean extra; when true, set_layout shows the register-later checkbox and showTalvavoLayout
     * may toggle it.
     */
    public static final String EXTRA_REGISTER_LATER = "com.talvavo.apps.extra.REGISTER_LATER";
    /**
     * Parcelable Intent extra, read once in onCreate and started by startFinishIntent after guest
     * use or a finished login.
     */
    public static final String EXTRA_FINISH_INTENT = "com.talvavo.apps.extra.FINISH_INTENT";
    /**
     * Extras read in onCreate; a missing PARAM_USERNAME marks the request as one for a new
     * account.
     */
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_USERNAME = "username";

    /**
     * Intent started after the login has finished.
     */
    private Intent mFinishIntent;

    /**
     * Copy of EXTRA_REGISTER_LATER, kept so that showTalvavoLayout can decide whether the
     * register-later box may appear.
     */
    private boolean mHasRegisterLater;
    private EditText mUsernameEdit;

    /**
     * The account manager for this app, used to interact with accounts in the
     * Account Manager.
     */
    private AccountManager mAccountManager;

    /**
     * The Facebook and Google progress dialogs cancel this task when the user dismisses them, if
     * it is non-null; in this class it is only assigned in the Facebook branch for an already
     * valid session.
     */
    private AuthServiceTask mAuthService;

    /**
     * The password for the account
     */
    private String mPassword;

    /**
     * The username for the account
     */
    private String mUsername;

    /**
     * True if prompting for new credentials on the device.
     */
    private Boolean mConfirmCredentials = false;

    /**
     * True if this is a request for new credentials on the device.
     */
    protected boolean mRequestNewAccount = false;

    /**
     * Text to display on this activity.
     */
    private TextView tvStatus;

    /**
     * Disabled together while a request runs and enabled again by enableUserInput.
     */
    private Button disconnectbtn;
    private Button connectbtn;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    protected static final int DIALOG_TEXT_RETYPE_PASSWORD = 1;
    protected static final int DIALOG_TEXT_VERIFY_CODE = 2;
    protected static final int DIALOG_FACEBOOK_PROGRESS = 3;
    private static final int DIALOG_GOOGLE_PROGRESS = 4;
    /**
     * progress and progressbar are always shown and hidden together, and tvStatus holds the text
     * beside them.
     */
    private View progress;
    private View progressbar;
    /**
     * Captured on each connect click. The retype, resend and verify dialogs and the sandpassword
     * step read passwordRaw again later.
     */
    protected boolean isNewAccount;
    protected String passwordRaw;
    protected String nick;
    /**
     * Only the value "com.talvavo.AUTHTOKEN_TYPE" makes finishLogin put an auth token into the
     * result.
     */
    private String mAuthtokenType;
    private String mAuthtoken;
    private EditText tvPassword;
    /**
     * Loaded once in set_layout and reused to shake any field that fails a check.
     */
    private Animation shake;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountManager = AccountManager.get(this);
        Intent intent = getIntent();
        mUsername = intent.getStringExtra(PARAM_USERNAME);
        mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
        // The null check drives two later choices: set_layout prefills a Google account name, and
        // finishLogin adds a new account instead of only updating the password.
        mRequestNewAccount = mUsername == null;
        mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);

        if (intent.hasExtra(EXTRA_FINISH_INTENT)) {
            mFinishIntent = intent.getParcelableExtra(EXTRA_FINISH_INTENT);
        }

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //login always show Dialog.
        setContentView(R.layout.mapp_credentials_dialog);
        // set_layout assigns mUsernameEdit and tvStatus, so it must run before the two lines below
        // use them.
        set_layout();

        // mUsername may have been replaced by a device Google account inside set_layout.
        mUsernameEdit.setText(mUsername);
        // mPassword is not assigned in this class. So with a username present the status shows the
        // password prompt, and with none it shows the sign-in prompt.
        tvStatus.setText(getMessage());
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled; any other result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            // Results with request code 32665 go to the Facebook SDK's authorizeCallback, which
            // completes the authorize call started in login_with_facebook.
            if (32665 == requestCode) {
                // FBUtils.facebook is a static set in login_with_facebook; if it is null the
                // result is dropped.
                if (FBUtils.facebook != null) {
                    FBUtils.facebook.authorizeCallback(requestCode, resultCode, data);
                }
            } else if (ShareUtils.RequestCode.ACCOUNT_UTILS_GOOGLE_LOGIN == requestCode) {
                String token = data.getStringExtra(AccountActivity.TOKEN);
                // The token from AccountActivity.TOKEN starts a Google login task. Its success
                // arrives in onGetActionComplete as LOGIN_GOOGLE.
                Utils.executeAsyncTask(new AuthServiceTask(this, this).loginWithGoogle(token), (Void) null);
            }

        } else if (resultCode == RESULT_CANCELED) {

            if (ShareUtils.RequestCode.ACCOUNT_UTILS_GOOGLE_LOGIN == requestCode) {
                // Closes the progress dialog opened by login_with_google and gives the form back
                // to the user.
                dismissDialog(DIALOG_GOOGLE_PROGRESS);
                enableUserInput();
            } else if (32665 == requestCode) {
                // Same cleanup for the dialog opened by login_with_facebook when Facebook
                // authorization is cancelled.
                dismissDialog(DIALOG_FACEBOOK_PROGRESS);
                enableUserInput();
            }

        }
    }

    /**
     * Finds the views, hides the optional sections and wires every listener. onCreate calls it
     * once, right after setContentView.
     */
    private void set_layout() {
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        layoutTalvavoLogin = findViewById(R.id.layout_talvavo_login);
        layoutNickname = findViewById(R.id.nickname_views);
        layoutCommand = findViewById(R.id.command_views);

        // All three sections start hidden and appear only through the vendor button or the
        // checkbox listeners.
        layoutTalvavoLogin.setVisibility(View.GONE);
        layoutNickname.setVisibility(View.GONE);
        layoutCommand.setVisibility(View.GONE);

        //override Google account
        String[] gid = GoogleAccount.get(this);

        // For a new-account request with at least one Google account on the device, the first
        // account name replaces the missing username. With no accounts, mUsername stays null.
        if (mRequestNewAccount && gid.length > 0) {
            mUsername = gid[0];
        }

        ((EditText) findViewById(R.id.username)).setText(mUsername);

        cbRegister = (CheckBox) findViewById(R.id.checkNewAccount);
        cbRegister.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ticking the register box reveals the nickname field and unticking hides it; the
                // command section is not touched here.
                if (isChecked) {
                    layoutNickname.setVisibility(View.VISIBLE);
                } else {
                    layoutNickname.setVisibility(View.GONE);
                }

            }
        });

        // Declared final so the register-later listener below can read and fill it.
        final EditText edtNick = (EditText) findViewById(R.id.nick);
        edtNick.setSelectAllOnFocus(true);
        cbRegisterLater = (CheckBox) findViewById(R.id.cb_register_later);
        cbRegisterLater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Fills the nick only when guest mode is switched on and the field is blank after
                // trimming. It uses the last guest nick stored by AccountUtils and then focuses
                // the field.
                if (isChecked && edtNick.getText().toString().trim().length() == 0) {
                    edtNick.setText(AccountUtils.getLastGuestNick());
                    edtNick.requestFocus();
                }

                // Runs on both check and uncheck. It flips the nickname and command sections from
                // their current state, so it relies on them being in step with the checkbox.
                toggleVisibleAnonymous();
            }
        });

        mHasRegisterLater = getIntent().getBooleanExtra(EXTRA_REGISTER_LATER, false);

        // The checkbox is only made visible here; otherwise its starting visibility comes from the
        // layout.
        if (null != getIntent() && mHasRegisterLater) {
            cbRegisterLater.setVisibility(View.VISIBLE);
        }

        // When anonymous comments are not allowed, the box gets the disallow text and is disabled,
        // so guest use cannot be chosen.
        if (!AppHelper.allowAnonymousComment(this)) {
            cbRegisterLater.setText(R.string.description_register_later_disallow);
            cbRegisterLater.setEnabled(false);
        }

        tvStatus = (TextView) findViewById(R.id.status);

        progressbar = findViewById(R.id.progressbar);
        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        connectbtn = (Button) findViewById(R.id.connectbutton);
        disconnectbtn = (Button) findViewById(R.id.disconnectbutton);
        tvPassword = (EditText) findViewById(R.id.password);
        // mUsernameEdit is the same R.id.username view that was prefilled just above.
        mUsernameEdit = (EditText) findViewById(R.id.username);

        View btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each provider button clears leftover progress from an earlier attempt before
                // starting its own flow.
                hideProgress();
                login_with_facebook();
                HelpUtils.trackEvent(null, "Click", "Login Facebook");
            }
        });

        View btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideProgress();
                login_with_google();
                HelpUtils.trackEvent(null, "Click", "Login Google");
            }
        });

        // The checks run in order and the first one that fails stops the rest: guest mode, empty
        // username, empty password, a username that is neither an email nor a phone number, and
        // for new accounts a nick of 3 to 16 trimmed characters. Each failing branch calls
        // enableUserInput to undo the disable made at the start.
        connectbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input is disabled before the checks. Every early exit has to re-enable it, or
                // the buttons stay dead.
                disableUserInput(R.string.waitplease);
                EditText tvNick = (EditText) findViewById(R.id.nick);
                mUsername = mUsernameEdit.getText().toString();
                passwordRaw = tvPassword.getText().toString();
                nick = ((EditText) findViewById(R.id.nick)).getText().toString();
                isNewAccount = ((CheckBox) findViewById(R.id.checkNewAccount)).isChecked();

                // Guest mode skips all username and password checks and uses whatever nick was
                // typed.
                if (cbRegisterLater.isChecked()) {
                    useAsGuest(nick);
                    HelpUtils.trackEvent(null, "Click", "Login Guest");
                } else if (mUsername.trim().length() == 0) {
                    mUsernameEdit.requestFocus();
                    mUsernameEdit.startAnimation(shake);
                    Toast.makeText(getApplicationContext(), R.string.hint_empty_username, Toast.LENGTH_SHORT)
                            .show();
                    enableUserInput();
                } else if (passwordRaw.trim().length() == 0) {
                    tvPassword.requestFocus();
                    tvPassword.startAnimation(shake);
                    Toast.makeText(getApplicationContext(), R.string.hint_empty_password, Toast.LENGTH_SHORT)
                            .show();
                    enableUserInput();
                } else if (!Utils.isValidEmail(mUsername) && !Utils.isValidPhone(mUsername)) {
                    mUsernameEdit.requestFocus();
                    mUsernameEdit.startAnimation(shake);
                    Toast.makeText(getApplicationContext(), R.string.err_username_format, Toast.LENGTH_SHORT).show();
                    enableUserInput();
                } else if (isNewAccount) {

                    // The nick is trimmed before its length is checked. For example, "ab" has 2
                    // characters and is rejected, while " abc " trims to 3 and passes.
                    if (nick.trim().length() < 3 || nick.trim().length() > 16) {
                        ((EditText) findViewById(R.id.nick)).requestFocus();
                        Toast.makeText(getApplicationContext(), R.string.hint_nick, Toast.LENGTH_SHORT).show();
                        tvNick.startAnimation(shake);
                        enableUserInput();
                    } else {
                        Bundle bundle = new Bundle();
                        // Registration itself starts from the retype dialog, and only when the
                        // second entry matches passwordRaw.
                        showDialog(DIALOG_TEXT_RETYPE_PASSWORD);
                        bundle.putInt("intent.key.length", passwordRaw.trim().length());
                        HelpUtils.trackEvent(null, "Click", "Register");
                    } // end if validation nick

                } else {
                    // For an existing account the sandpassword task runs first. Its SAND_PASSWORD
                    // completion then starts the Talvavo login.
                    login_first_time();
                }
            }
        });

        // Closes the screen without setting any result.
        disconnectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvLostPassword = (TextView) findViewById(R.id.tvLostPassword);
        tvLostPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password-reset page in whichever app handles ACTION_VIEW for that URI.
                Intent intentGen = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.parse("https://vendor.example/forgetpwd.php");
                intentGen.setData(uri);
                startActivity(intentGen);
            }
        });

        
        View btnTalvavo = findViewById(R.id.btnTalvavo);
        btnTalvavo.setOnClickListener(OnClickVendorLoginListener);
    }

    /**
     * Shows or hides the username and password form. It hides any progress first so a stale status
     * does not stay on screen.
     */
    private View.OnClickListener OnClickVendorLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpUtils.trackEvent(null, "Click", "Login Vendor");
            AuthenticatorActivity.this.hideProgress();
            AuthenticatorActivity.this.toggleVisibleTalvavo();
        }
    };

    /**
     * Marks the user as a guest with the given nick and notifies in-process receivers through a
     * local broadcast. It then starts the finish intent and closes without setting an account
     * authenticator result.
     */
    protected void useAsGuest(String nick) {
        AccountUtils.setAsGuest(true, nick);
        Intent broadcastIntent = new Intent("com.talvavo.mapp.shop.ACTION_ANONYMOUS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                broadcastIntent);
        startFinishIntent();
        finish();
    }

    /**
     * Starts the intent passed in EXTRA_FINISH_INTENT, limited to activities
     * of this application and without URI permission grants.
     */
    private void startFinishIntent() {
        // The finish intent is optional; without it nothing is started.
        if (mFinishIntent == null) {
            return;
        }
        // Clearing both grant flags with a bitwise AND of their complement leaves every other flag
        // set. The started activity then gets no URI access through this intent.
        mFinishIntent.setFlags(mFinishIntent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The intent starts only if it resolves to an activity in this app's own package. If it
        // resolves to nothing or to another package, it is skipped without notice.
        ComponentName target = mFinishIntent.resolveActivity(getPackageManager());
        if (target != null && getPackageName().equals(target.getPackageName())) {
            startActivity(mFinishIntent);
        }
    }

    /**
     * turn visibility of form related to option register later.
     */
    protected void toggleVisibleAnonymous() {
        // Both sections take the opposite of the nickname section's previous state. For example,
        // nickname GONE makes both VISIBLE, and nickname VISIBLE or INVISIBLE makes both GONE.
        final int lastState = layoutNickname.getVisibility();
        layoutNickname.setVisibility(lastState == View.GONE ? View.VISIBLE : View.GONE);
        layoutCommand.setVisibility(lastState != View.GONE ? View.GONE : View.VISIBLE);
    }

    /**
     * toggle visibility form widgets for login with Talvavo.
     */
    protected void toggleVisibleTalvavo() {
        // Shows the form when it is currently GONE and hides it in every other state.
        final int lastState = layoutTalvavoLogin.getVisibility();
        showTalvavoLayout(View.GONE == lastState);
    }


    protected void showTalvavoLayout(boolean isVisible) {
        // Unchecking fires each box's listener only if its state changes. The explicit
        // visibilities set below then override whatever those listeners changed.
        cbRegister.setChecked(false);
        cbRegisterLater.setChecked(false);
        layoutTalvavoLogin.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        layoutCommand.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // cbRegister was unchecked two lines above, so this always resolves to GONE.
        layoutNickname.setVisibility(isVisible && cbRegister.isChecked() ? View.VISIBLE : View.GONE);
        // Without the register-later extra the box is always hidden. With it, the box flips: GONE
        // becomes VISIBLE and any other state becomes GONE.
        cbRegisterLater.setVisibility(mHasRegisterLater && cbRegisterLater.getVisibility() == View.GONE ? View.VISIBLE
                : View.GONE);
    }


    /**
     * Blocks both buttons and shows the progress views with the given status text.
     */
    protected void disableUserInput(int status) {
        connectbtn.setEnabled(false);
        disconnectbtn.setEnabled(false);
        showProgress(status);
    }

    /**
     * Re-enables both buttons and hides progress. The status text is left as it was, so error
     * messages stay visible.
     */
    protected void enableUserInput() {
        connectbtn.setEnabled(true);
        disconnectbtn.setEnabled(true);
        progress.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
    }

    /**
     * Activity's managed dialogs are built once per id and reused on later showDialog calls.
     * Values read while building, such as the password length in the retype hint, therefore keep
     * their first values. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TEXT_VERIFY_CODE: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.dialog_edit_text_verify, null);
                final EditText inputCode = (EditText) textEntryView.findViewById(R.id.txt_your_name);
                // Resending uses the stored mUsername and passwordRaw. Its result also comes back
                // through onGetActionComplete.
                textEntryView.findViewById(R.id.tvResendCode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progress.setVisibility(View.VISIBLE);
                        AuthenticatorActivity.this.progressbar.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.resend_code);
                        Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this, AuthenticatorActivity.this).resendCode(mUsername, passwordRaw), (Void) null);

                    }
                });
                inputCode.requestFocus();
                AlertDialog dialog = new AlertDialog.Builder(this).setView(textEntryView).setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // A blank code only shakes the field and sends no request.
                                        if (inputCode.getText().toString().trim().length() == 0) {
                                            inputCode.requestFocus();
                                            Animation shake = AnimationUtils.loadAnimation(AuthenticatorActivity.this,
                                                    R.anim.shake);
                                            inputCode.startAnimation(shake);

                                        } else {
                                            progress.setVisibility(View.VISIBLE);
                                            AuthenticatorActivity.this.progressbar.setVisibility(View.VISIBLE);
                                            tvStatus.setText(R.string.wait_verify);
                                            // The verification result comes back as VERIFY_CODE,
                                            // which signs in again like REGISTER.
                                            Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this,
                                                    AuthenticatorActivity.this).verifyCode(inputCode.getText()
                                                    .toString(), mUsername, passwordRaw), (Void) null);
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // The cancel button and the back key both give control back to the
                            // form.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                enableUserInput();
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        enableUserInput();
                                    }
                                }).create();

                return dialog;
            }


            case DIALOG_TEXT_RETYPE_PASSWORD: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.dialog_edit_text, null);
                TextView tvHint = (TextView) textEntryView.findViewById(R.id.tv_input_password);
                final EditText input = (EditText) textEntryView.findViewById(R.id.txt_your_name);
                input.requestFocus();
                // The hint shows the trimmed password length. For example, "secret " is counted as
                // 6 characters.
                tvHint.setText(getString(R.string.input_confirm_password, passwordRaw.trim().length()));
                AlertDialog dialog = new AlertDialog.Builder(this).setView(textEntryView).setPositiveButton(
                         android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // The comparison is exact and untrimmed. For example,
                                        // "secret" does not match "secret ".
                                        if (input.getText().toString().equals(passwordRaw)) {
                                            progress.setVisibility(View.VISIBLE);
                                            AuthenticatorActivity.this.progressbar.setVisibility(View.VISIBLE);
                                            tvStatus.setText(R.string.waitplease);
                                            Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this,
                                                    AuthenticatorActivity.this).register(mUsername, passwordRaw, nick), (Void) null);

                                        } else {
                                            // On a mismatch only the buttons are re-enabled, and
                                            // the user goes back to the password field to try
                                            // again.
                                            tvPassword.startAnimation(shake);
                                            tvPassword.requestFocus();
                                            Toast.makeText(AuthenticatorActivity.this, R.string.err_confirm_password,
                                                    Toast.LENGTH_LONG).show();
                                            connectbtn.setEnabled(true);
                                            disconnectbtn.setEnabled(true);
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                enableUserInput();
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        enableUserInput();
                                    }
                                }).create();

                return dialog;
            }


            // Cancelling this dialog stops mAuthService if it was set and hides the inline
            // progress; input stays disabled.
            case DIALOG_FACEBOOK_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.login_with_facebook));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mAuthService != null) {
                            mAuthService.cancel(true);
                        }

                        hideProgress();
                    }
                });
                return dialog;
            }

            // Same behaviour as the Facebook progress dialog, for the Google flow.
            case DIALOG_GOOGLE_PROGRESS: {
                ProgressDialog googleDialog = new ProgressDialog(this);
                googleDialog.setMessage(getString(R.string.login_with_google));
                googleDialog.setIndeterminate(true);
                googleDialog.setCancelable(true);
                googleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mAuthService != null) {
                            mAuthService.cancel(true);
                        }

                        hideProgress();
                    }
                });
                return googleDialog;
            }
        }

        return null;
    }

    /**
     * Called when response is received from the server for confirm credentials
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param result the confirmCredentials result.
     */
    protected void finishConfirmCredentials(boolean result) {
        // The account is built from mUsername, and the stored password, as finishLogin stores it, is
        // set as its password before the boolean result is returned.
        final Account account = new Account(mUsername, getString(R.string.account_type));
        // AccountUtils.getTalvavoPassword supplies the stored password, not the text typed into
        // the form.
        mAccountManager.setPassword(account, AccountUtils.getTalvavoPassword());
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        // The bundle set here is sent back to the AccountManager caller when the activity
        // finishes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when response is received from the server for authentication
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller. Also adds
     * the account or updates its password in AccountManager.
     *
     */
    protected void finishLogin(String redirect) {
        // The account name prefers the stored username. When that is empty it falls back to the
        // name of the current login mode enum constant.
        String name = AccountUtils.getUsername();
        if (TextUtils.isEmpty(AccountUtils.getUsername())) {
            name = AccountUtils.getLoginMode().name();
        }

        final Account account = new Account(name, getString(R.string.account_type));
        // A new-account request adds the account, turns on automatic contacts sync and removes any
        // temporary account. An exception in these steps is caught, and the sync request and
        // result below still happen.
        if (mRequestNewAccount) {
            try {
                mAccountManager.addAccountExplicitly(account, AccountUtils.getTalvavoPassword(), null);
                ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
                AccountUtils.removeMaybeTempAccount(this, mAccountManager);
            } catch (Exception msg) {
            }
        } else {
            // For an existing account only the password is replaced.
            mAccountManager.setPassword(account, AccountUtils.getTalvavoPassword());
        }

        //perform a sync after created new account
        Bundle bundle = new Bundle();
        // Requests a manual sync with the hard-sync flag and the APP_DETAIL action on the schedule
        // authority, so data loads right after login.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putInt("bundle.key.sync.flags", SyncHelper.FLAG_SYNC_HARD);
        bundle.putInt("com.talvavo.app.SYNC_ACTION", SyncAction.APP_DETAIL.index());
        ContentResolver.requestSync(account, ScheduleContract.CONTENT_AUTHORITY, bundle);

        final Intent intent = new Intent();
        // The token handed to the caller is the same stored password that the account was saved
        // with.
        mAuthtoken = AccountUtils.getTalvavoPassword();
        // The result names the account by mUsername, which can differ from the account name chosen
        // above.
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));

        // The redirect extra is added only when it is non-empty; null or "" leaves it out.
        if (!TextUtils.isEmpty(redirect)) {
            intent.putExtra("intent.key.redirect", redirect);
        }

        // The token goes into the result only for that exact token type; a null type never gets
        // one.
        if (mAuthtokenType != null && mAuthtokenType.equals("com.talvavo.AUTHTOKEN_TYPE")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
        }

        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        // The finish intent is started before finish, so it opens on top of the closing screen.
        startFinishIntent();

        finish();
    }

    protected void hideProgress() {
        progress.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
    }

    /**
     * A true result ends with finishLogin, or with finishConfirmCredentials(true) when credentials
     * are being confirmed. A false result only shows a message, chosen by whether a new account
     * was requested.
     */
    public void onAuthenticationResult(boolean result) {
        // Hide the progress dialog
        hideProgress();

        if (result) {
            if (!mConfirmCredentials) {
                finishLogin(null);
            } else {
                finishConfirmCredentials(true);
            }
        } else {
            if (mRequestNewAccount) {
                // "Please enter a valid username/password.
                tvStatus.setText(R.string.s1354693469_56);
            } else {
                // "The username and/or password you entered are not correct."
                tvStatus.setText(R.string.s1354693502_56);
            }
        }
    }

    /**
     * Returns the message to be displayed at the top of the login dialog box.
     */
    private CharSequence getMessage() {

        // A null or empty username gives the sign-in prompt. A username with an empty password
        // gives the password prompt, and otherwise the result is null.
        if (TextUtils.isEmpty(mUsername)) {
            // If no username, then we ask the user to log in using an
            // appropriate service.
            final CharSequence msg = "Sign in to your Sample SyncAdapter account.";
            return msg;
        }

        if (TextUtils.isEmpty(mPassword)) {
            // We have an account but no password
            return "Type the password for this account.";
        }

        return null;
    }

    /**
     * Takes a string resource id, not text, for the status line.
     */
    protected void showProgress(int status) {
        progress.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.VISIBLE);
        tvStatus.setText(status);
    }

    /**
     * Facebook Login.
     *
     */
    private void login_with_facebook() {
        // Hides the username and password form and shows both the progress dialog and the inline
        // progress. It then creates a new Facebook object in the static FBUtils.facebook, which
        // onActivityResult and the LOGIN_FACEBOOK case read later, and restores any saved session
        // into it.
        showTalvavoLayout(false);
        showDialog(DIALOG_FACEBOOK_PROGRESS);
        showProgress(R.string.login_with_facebook);
        FBUtils.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        FBUtils.restore(FBUtils.facebook, this);

        // Without a valid session, the SDK asks for the listed permissions before the token can be
        // read. With a valid session, the stored token is used at once.
        if (!FBUtils.facebook.isSessionValid()) {

            FBUtils.facebook.authorize(this, new String[]{"email", "user_birthday", "publish_stream"},

                                       new Facebook.DialogListener() {

                                           @Override
                                           public void onComplete(Bundle values) {
                                               //facebook login success, get access Token
                                               String token = FBUtils.facebook.getAccessToken();
                                               // The token is recorded in AccountUtils before the
                                               // server login task runs. The LOGIN_FACEBOOK case
                                               // records it again when the task succeeds.
                                               AccountUtils.loginWithFacebook(token);
                                               Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this,
                                                       AuthenticatorActivity.this).loginWithFacebook(token),
                                                       (Void) null);

                                           }

                                           @Override
                                           public void onFacebookError(FacebookError e) {
                                           }

                                           @Override
                                           public void onError(DialogError e) {
                                           }

                                           @Override
                                           public void onCancel() {
                                               // Cancelling Facebook authorization re-enables the
                                               // buttons.
                                               enableUserInput();
                                           }

                                       });
        } else {
            // The session is already valid, so the token is used directly without opening the
            // authorize flow.
            String token = FBUtils.facebook.getAccessToken();
            AccountUtils.loginWithFacebook(token);
            mAuthService = new AuthServiceTask(AuthenticatorActivity.this,
                        AuthenticatorActivity.this).loginWithFacebook(token);
            Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this, AuthenticatorActivity.this).loginWithFacebook(token),
                        (Void) null);
        }
    }

    /**
     * Google Login.
     *
     */
    protected void login_with_google() {
        // Same start as the Facebook flow. The Google result returns through onActivityResult
        // under the Google login request code.
        showTalvavoLayout(false);
        showDialog(DIALOG_GOOGLE_PROGRESS);
        showProgress(R.string.login_with_google);
        AccountUtils.startLoginWithGoogleFlow(this, getIntent());
    }

    private void login_first_time() {
        // Sends the username and typed password; the processed password comes back in the bundle
        // under "intent.key.password".
        Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this, AuthenticatorActivity.this).sandpassword(mUsername, passwordRaw), (Void) null);
    }

    @Override
    public void onGetActionComplete(CommandAction action, boolean wasSuccessfull,
                                    Bundle bundle) {

        // Any failed action re-enables input and stops, whatever the action was.
        if (!wasSuccessfull) {
            enableUserInput();
            return;
        }

        switch (action) {
            // The server login chain runs REGISTER, then sandpassword, then SAND_PASSWORD, then
            // loginWithTalvavo, and finally LOGIN_TALVAVO, which calls finishLogin.
            case REGISTER:
            case VERIFY_CODE:
                //first time sign up success ->> get access Token
                login_first_time();
                break;

            case SAND_PASSWORD:
                login_now(wasSuccessfull, bundle);
                break;

            case LOGIN_FACEBOOK:
                // Reads the token again from the static FBUtils.facebook set in
                // login_with_facebook.
                AccountUtils.loginWithFacebook(FBUtils.facebook.getAccessToken());
                //use the username returned by the server
                if (bundle.getString("intent.key.username") != null) {
                    AccountUtils.setAsGuest(false);
                    AccountUtils.setUsername(bundle.getString("intent.key.username"));
                }

                finishLogin(bundle.getString("intent.key.redirect"));

                break;

            case LOGIN_GOOGLE:
                // The Google token is read back from the task's bundle, not from the activity
                // result.
                AccountUtils.loginWithGoogle(bundle.getString("async.task.login.token.google"));

                //use the username returned by the server
                if (bundle.getString("intent.key.username") != null) {
                    AccountUtils.setAsGuest(false);
                    String userName = bundle.getString("intent.key.username");
                    AccountUtils.setUsername(userName);
                    Toast.makeText(getApplicationContext(), userName + getString(R.string.description_login_success), Toast.LENGTH_LONG).show();
                }

                finishLogin(bundle.getString("intent.key.redirect"));
                break;


            case LOGIN_TALVAVO:

                // An unverified registration opens the code dialog. A verified one stores the
                // processed password and finishes. If neither flag is set, nothing happens and the
                // screen stays as it is.
                if (bundle.getBoolean("registered.but.no.verify")) {
                    verify_id();
                } else if (bundle.getBoolean("registered.verified")) {
                    String sandedPassword = bundle.getString("intent.key.password");
                    //login with talvavo success ->> get access Token
                    AccountUtils.loginWithTalvavo(mUsername, sandedPassword);

                    //use the username returned by the server
                    if (bundle.getString("intent.key.username") != null) {
                        AccountUtils.setAsGuest(false);
                        AccountUtils.setUsername(bundle.getString("intent.key.username"));
                    }

                    finishLogin(bundle.getString("intent.key.redirect"));
                }

                break;


            // Any other action closes the screen without setting a result.
            default:
                finish();
                break;

        }
    }


    private void verify_id() {
        showDialog(DIALOG_TEXT_VERIFY_CODE);
    }

    private void login_now(boolean wasSuccessfull, Bundle bundle) {
        // Reads the processed password returned by the sandpassword step. wasSuccessfull is always
        // true here, because onGetActionComplete returns earlier on failure.
        String sandedPassword = bundle.getString("intent.key.password");

        if (wasSuccessfull) {
            Utils.executeAsyncTask(new AuthServiceTask(AuthenticatorActivity.this, AuthenticatorActivity.this).loginWithTalvavo(mUsername, sandedPassword), (Void) null);
        }
    }
}
