/*
 * Drives the real sign-in screens under Robolectric against an HTTP server, whose mail log the
 * tests read for verification codes. Static helpers register users on the server, open and fill
 * the login screen, and wait for background work. setUp clears the sync unit map and sets the
 * template app id before each test. Every wait goes through idleUntil, which advances the main
 * looper and lets the app's own threads run until a condition holds.
 */
package com.talvavo.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.AccountActivity;
import com.talvavo.apps.ui.HomeActivity;
import com.talvavo.apps.ui.ShareIntentActivity;
import com.talvavo.apps.ui.clinic.ClinicInfoHelperFragment;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AccountUtils.LoginMode;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in and registering against the replacement server. Its outbox stands in for the mail in
 * which a user reads their verification code.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    /**
     * This is the application of the current run, fetched anew in each setUp.
     */
    private Application mApp;
    private String mAppId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAppId = mApp.getString(R.string.app_id);
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(mAppId);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (30 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time for
        // background threads, so 1500 rounds make the 30 s. The condition is checked after each
        // idle, and any exception it throws fails the caller.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the encoded id can go
     * into a query string as it is.
     */
    private static String b64(String s) {
        return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> mailedCodes(String id) throws Exception {
        List<String> codes = new ArrayList<String>();
        // The path is relative to the working directory. Only lines starting with the id and a tab
        // count, so an id that begins a longer id does not pick up that id's codes. The code is
        // the text after the last space.
        for (String line : Files.readAllLines(new File("target/server/outbox.log").toPath())) {
            if (line.startsWith(id + "\tYour verification code is ")) {
                codes.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return codes;
    }

    /** The newest verification code the server mailed to the id. */
    public static String mailedCode(String id) throws Exception {
        List<String> codes = mailedCodes(id);
        // File order puts the newest code last. With no code for the id, get(-1) throws
        // IndexOutOfBoundsException and fails the test.
        return codes.get(codes.size() - 1);
    }

    private static void get(String url) throws Exception {
        // The body is read to the end and dropped, only so that the request completes. An HTTP
        // error status makes openStream throw, which fails the caller.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    /** Registers a fresh id on the server, as a user does on another device, and reads the mail. */
    public static String newUser(String nick, String password, boolean verify) throws Exception {
        // nanoTime gives each call an id the server has not seen in earlier runs.
        String id = "u" + System.nanoTime() + "@talvavo.example";
        get("https://auth.example/m3/user_auth.php?mode=3&p=" + password + "&u=" + nick + "&e=" + b64(id));
        // Verification sends back the newest mailed code with the base64 password. An unverified
        // id makes a sign-in lead into the code dialog, which the wrong-password and resend tests
        // rely on.
        if (verify) {
            get("https://auth.example/m3/user_auth.php?mode=2&code=" + mailedCode(id) + "&e=" + b64(id) + "&p=" + b64(password));
        }
        return id;
    }

    /** The login screen as the app opens it when a sign-in is needed. */
    public static AuthenticatorActivity openLogin() {
        // The flow starts an activity on the application. Its intent is taken from the started
        // list and built into the login screen with setup, which also resumes and shows it.
        AccountUtils.startAuthenticationFlow(RuntimeEnvironment.getApplication());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
    }

    private static void fill(Activity login, String id, String password) {
        // The id sign-in button is pressed before the fields are typed. Connect is left to the
        // caller, who may tick registration first.
        login.findViewById(R.id.btnTalvavo).performClick();
        ((EditText) login.findViewById(R.id.username)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /** Signs in with the Talvavo id from the login screen and waits until it closes. */
    public static void signIn(String id, String password) throws Exception {
        final AuthenticatorActivity login = openLogin();
        fill(login, id, password);
        // Only the closing of the screen is awaited; whether it closed with success is for the
        // caller to check.
        login.findViewById(R.id.connectbutton).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    private static void enterCode(String code) throws Exception {
        // The latest dialog is expected to be the code dialog. Its field shares the id
        // txt_your_name with the password retype dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_your_name)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Callable<Boolean> toastShown(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Compares against the newest toast only.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private Account appAccount() {
        // Exactly one account of the app's type must exist, so a sign-in that added a second one
        // fails here.
        Account[] accounts = AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type));
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    @Test
    public void registersVerifiesTheMailedCodeAndSignsIn() throws Exception {
        final String id = "u" + System.nanoTime() + "@talvavo.example";
        // The first-run setup comes before the home screen is built. The profile menu item then
        // starts the login screen.
        GCMIntentServiceTest.firstRun(mApp, mAppId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mApp, mAppId))
                .setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // The ampersands in the password and nick must come back unchanged, as checked below in
        // the account name and in the server's profile.
        fill(login, id, "salt&pepper42");
        ((CheckBox) login.findViewById(R.id.checkNewAccount)).setChecked(true);
        ((EditText) login.findViewById(R.id.nick)).setText("Bread&Butter");
        login.findViewById(R.id.connectbutton).performClick();
        // Connecting with registration ticked asks for the password again in a dialog, which is
        // confirmed with its positive button.
        AlertDialog retype = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) retype.findViewById(R.id.txt_your_name)).setText("salt&pepper42");
        retype.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends once the newest dialog has the resend link, that is, the code dialog.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvResendCode) != null;
            }
        });

        enterCode(mailedCode(id));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        // Success leaves one account named after the nick, the id login mode, an OK result and a
        // sync requested with the hard flag.
        Account account = appAccount();
        assertEquals("Bread&Butter", account.name);
        assertEquals(LoginMode.TALVAVO, AccountUtils.getLoginMode());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Bundle sync = ShadowContentResolver.getStatus(account, ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        assertEquals(SyncHelper.FLAG_SYNC_HARD, sync.getInt("bundle.key.sync.flags"));
        // The app now reads the server as the new user.
        assertEquals("Bread&Butter", new ClinicInfoHelperFragment.GeneralInfoLoader(mApp, null).loadInBackground().nickname);
    }

    @Test
    public void wrongPasswordAndWrongCodeShowTheServersComment() throws Exception {
        // The user is left unverified, so the right password later leads to the code dialog
        // instead of a sign-in.
        final String id = newUser("Waiting", "secret42", false);
        final AuthenticatorActivity login = openLogin();
        fill(login, id, "wrong");
        login.findViewById(R.id.connectbutton).performClick();
        // The toast shows the server's text, and the connect button is enabled again for another
        // try.
        idleUntil(toastShown("Wrong id or password"));
        assertTrue(login.findViewById(R.id.connectbutton).isEnabled());

        ((EditText) login.findViewById(R.id.password)).setText("secret42");
        login.findViewById(R.id.connectbutton).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        // A wrong code shows a toast and keeps the login screen open.
        enterCode("0000");
        idleUntil(toastShown("Wrong verification code"));
        assertFalse(login.isFinishing());

        // The lost-password link opens the vendor's page as the data of a view intent.
        login.findViewById(R.id.tvLostPassword).performClick();
        assertEquals("https://vendor.example/forgetpwd.php",
                shadowOf(login).getNextStartedActivity().getData().toString());
    }

    @Test
    public void resendingTheCodeMailsANewOne() throws Exception {
        final String id = newUser("Waiting", "secret42", false);
        final AuthenticatorActivity login = openLogin();
        fill(login, id, "secret42");
        login.findViewById(R.id.connectbutton).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvResendCode).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        // One code was mailed when newUser registered the id, and one more on the resend.
        assertEquals(2, mailedCodes(id).size());
    }

    @Test
    public void guestPostsUnderANicknameWithoutAnAccount() throws Exception {
        // A first-run sync fills the layout. The wall component row gives, in column 0, the id
        // used for the wall uri.
        new SyncHelper(mApp).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        Cursor wall = AppHelper.getLayoutComponent(mAppId, "WALLPOST");
        wall.moveToFirst();
        Intent tab = new Intent(Intent.ACTION_VIEW).setDataAndType(ScheduleContract.Apps.buildWallpostUri(mAppId,
                wall.getString(0)), "vnd.android.cursor.dir/vnd.talvavo.wallpost");
        SinglePaneActivity wallpost = Robolectric.buildActivity(SinglePaneActivity.class, tab).setup().get();
        shadowOf(wallpost).clickMenuItem(R.id.menu_compose);
        Intent compose = shadowOf(wallpost).getNextStartedActivity();
        // The share screen is only created. Without a signed-in user it starts the login screen at
        // once.
        ShareIntentActivity share = Robolectric.buildActivity(ShareIntentActivity.class, compose).create().get();
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();

        ((CheckBox) login.findViewById(R.id.cb_register_later)).setChecked(true);
        ((EditText) login.findViewById(R.id.nick)).setText("Visitor");
        // With register-later ticked and a nick, connect makes a guest, so the checks follow the
        // click without a wait.
        login.findViewById(R.id.connectbutton).performClick();

        assertTrue(AccountUtils.isGuest());
        assertEquals("Visitor", AccountUtils.getGuestNick());
        assertTrue(login.isFinishing());
        // The login screen hands control back by starting the share screen again.
        assertEquals(ShareIntentActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountUtils.isLoggedIn());
    }

    @Test
    public void facebookAnswerSignsIn() throws Exception {
        // A package-manager entry answering the authorize action lets the app's intent resolve.
        // Its result is then fed back by hand.
        ComponentName facebook = new ComponentName(mApp, "facebook.Authorize");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(facebook,
                new IntentFilter("com.facebook.android.AUTHORIZE"));
        final AuthenticatorActivity login = openLogin();

        login.findViewById(R.id.btnFacebook).performClick();
        Intent authorize = shadowOf(login).getNextStartedActivityForResult().intent;
        // The access token is made unique per run with nanoTime.
        shadowOf(login).receiveResult(authorize, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-" + System.nanoTime()));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        assertEquals(LoginMode.FACEBOOK, AccountUtils.getLoginMode());
        assertEquals("Facebook user", appAccount().name);
    }

    @Test
    public void googleAccountOfTheDeviceSignsIn() throws Exception {
        Account google = new Account("me@gmail.example", "com.google");
        // The device account carries the app's token beforehand, and the test checks that the app
        // kept that same token.
        shadowOf(AccountManager.get(mApp)).addAccount(google);
        String token = "g-" + System.nanoTime();
        AccountManager.get(mApp).setAuthToken(google, AccountUtils.AUTH_TALVAVO_TOKEN, token);
        final AuthenticatorActivity login = openLogin();

        login.findViewById(R.id.btnGoogle).performClick();
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        // The picker intent is run as AccountActivity, whose result is then handed to the login
        // screen by hand.
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class, pick).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return account.isFinishing();
            }
        });
        shadowOf(login).receiveResult(pick, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        assertEquals(LoginMode.GOOGLE, AccountUtils.getLoginMode());
        assertEquals(token, AccountUtils.getGoogleToken());
        assertEquals("Google user", appAccount().name);
        // The toast joins the account name with the signed-in message.
        assertEquals("Google user You are signed in.", ShadowToast.getTextOfLatestToast());
    }
}
