/*
 * Robolectric tests of the profile screen for an account made and signed in with
 * AuthenticatorActivityTest's helpers. setUp only clears the SyncUnit cache and sets the template
 * app id, so tests that need synced data call firstRun or performSync themselves. button searches
 * a view tree, logout confirms the sign-out dialog, and runUpload finds and runs the queued
 * UploadIntentService start and waits until the stored avatar changes. The tests cover changing
 * the nickname and avatar and keeping them on the server, resetting to the default avatar, signing
 * out, and opening the screen with no network.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UploadIntentService;
import com.talvavo.gallery.app.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screen of a signed-in user against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The Application, rather than a Context, so shadowOf(mApp) gives the queue of started
     * services that runUpload reads.
     */
    private Application mApp;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mAppId = mApp.getString(R.string.app_id);
        // Clears cached sync units so none hold a context from an earlier test.
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(mAppId);
    }

    /**
     * The callable is true once the tv_nickname text equals the given nickname exactly.
     */
    private static Callable<Boolean> nicknameShown(final Activity profile, final String nick) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return nick.equals(((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString());
            }
        };
    }

    /**
     * Depth-first search in child order that returns the first Button whose text matches exactly,
     * or null if none does.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void logout(ProfileActivity profile) {
        shadowOf(profile).clickMenuItem(R.id.menu_logout);
        // Confirms the sign-out dialog, then idles the main looper so the work posted by the
        // confirm runs before the caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the upload the closing profile screen started, as the system would. */
    private void runUpload() throws Exception {
        // Skips started services that are not the upload; if the queue runs dry, the next call
        // gives null and getComponent() throws NullPointerException.
        Intent upload = shadowOf(mApp).getNextStartedService();
        while (!UploadIntentService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(mApp).getNextStartedService();
        }
        // The avatar before the upload is kept so the wait needs a new, non-null value.
        final String before = SharedPrefUtils.getAvatar();
        // Runs the upload as the system would, with start flags 0 and start id 1.
        Robolectric.buildService(UploadIntentService.class, upload).create().startCommand(0, 1);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SharedPrefUtils.getAvatar() != null && !SharedPrefUtils.getAvatar().equals(before);
            }
        });
    }

    @Test
    public void homeMenuOpensTheProfileWhereNicknameAndAvatarChangeOnTheServer() throws Exception {
        String id = newUser("Sam", "secret42", true);
        signIn(id, "secret42");
        // firstRun comes after signIn, so the sync happens as the signed-in user.
        GCMIntentServiceTest.firstRun(mApp, mAppId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mApp, mAppId))
                .setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        // The profile is opened for a result with REQUEST_CODE_PROFILE, and its intent is reused
        // later to reopen the screen.
        IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BaseActivity.REQUEST_CODE_PROFILE, opened.requestCode);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, opened.intent)
                .setup();
        final ProfileActivity profile = controller.get();
        idleUntil(nicknameShown(profile, "Sam"));

        profile.findViewById(R.id.btn_nickname).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return profile.getSupportFragmentManager().findFragmentByTag("edittext-dialog") != null;
            }
        });
        // Takes the dialog's root view so the text field and OK button are found in that same
        // dialog.
        View input = ((OkCancelDialog) profile.getSupportFragmentManager().findFragmentByTag("edittext-dialog"))
                .getDialog().findViewById(R.id.txt_your_name).getRootView();
        ((EditText) input.findViewById(R.id.txt_your_name)).setText("Sammy");
        input.findViewById(R.id.btnOk).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Sammy".equals(SharedPrefUtils.getNickname());
            }
        });
        // The saved nickname must be followed by the success toast.
        assertEquals(profile.getString(R.string.success_modify_nickname), ShadowToast.getTextOfLatestToast());

        // A 300 by 200 PNG in the cache directory plays the picture the user picks.
        File picture = new File(mApp.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.iv_avatar).performClick();
        IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's answer is a file URI, as if a gallery app had picked the picture.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Receiving the pick makes the profile start the crop screen for a result; its save button
        // is found by label and its result is fed back.
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        button(cropImage.getWindow().getDecorView(), cropImage.getString(R.string.crop_save)).performClick();
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(),
                shadowOf(cropImage).getResultIntent());
        // Turning the device recreates the screen; the picture is uploaded once, when the screen closes.
        Configuration turned = new Configuration(profile.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape recreates the activity through the controller.
        controller.configurationChange(turned);
        // Drains every service started so far and checks none is the upload, so neither the crop
        // result nor the rotation uploaded.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
                started = shadowOf(mApp).getNextStartedService()) {
            assertNotEquals(UploadIntentService.class.getName(), started.getComponent().getClassName());
        }
        // Closing the screen starts the upload, which runUpload then runs.
        controller.pause().stop().destroy();
        runUpload();
        String avatar = SharedPrefUtils.getAvatar();
        assertTrue(avatar, avatar.startsWith("http://www.app-host.example/images/upload/"));

        // Signed out and in again, both come from the server (the kept local avatar is dropped to see it).
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, opened.intent).setup().get();
        logout(again);
        // The local avatar is deleted so the final equality can only come from the server.
        SharedPrefUtils.deleteAvatar();
        signIn(id, "secret42");
        // After signing in again the account takes the changed nickname as its name.
        assertEquals("Sammy", AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type))[0].name);
        ProfileActivity back = Robolectric.buildActivity(ProfileActivity.class, opened.intent).setup().get();
        idleUntil(nicknameShown(back, "Sammy"));
        assertEquals(avatar, SharedPrefUtils.getAvatar());
    }

    @Test
    public void resetEntryPutsBackTheDefaultAvatar() throws Exception {
        String id = newUser("Pat", "secret42", true);
        signIn(id, "secret42");
        File picture = new File(mApp.getCacheDir(), "pat.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Starts an avatar upload directly, with the picture path and the GENERAL_AVATAR action
        // code, so the account has a custom avatar before the reset.
        mApp.startService(new Intent(mApp, UploadIntentService.class)
                .putExtra("wallpost.picture.path.string", picture.getPath())
                .putExtra("some.action.code.pass.to.command.task", ly.network.entities.UploadAction.GENERAL_AVATAR.index));
        runUpload();

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(mApp, ProfileActivity.class)).setup();
        ProfileActivity profile = controller.get();
        profile.findViewById(R.id.iv_avatar).performClick();
        IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The reset entry is the intent inside the chooser's EXTRA_INTENT, and it must resolve to
        // ResetPhotoActivity.
        Intent reset = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ResetPhotoActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(reset, 0).activityInfo.name);
        ResetPhotoActivity resetPhoto = Robolectric.buildActivity(ResetPhotoActivity.class, reset).setup().get();
        // ResetPhotoActivity's result code and intent are handed back to the profile as the
        // chooser's answer.
        shadowOf(profile).receiveResult(chooser.intent, shadowOf(resetPhoto).getResultCode(),
                shadowOf(resetPhoto).getResultIntent());
        // Closing the screen commits the reset; the reopened profile then waits for the default
        // avatar URL to be stored.
        controller.pause().stop().destroy();

        final ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(mApp, ProfileActivity.class)).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "http://www.vendor-one.example/images/head_shot.png".equals(SharedPrefUtils.getAvatar());
            }
        });
    }

    @Test
    public void signingOutRemovesTheAccountAndWipesTheDevice() throws Exception {
        String id = newUser("Leaving", "secret42", true);
        signIn(id, "secret42");
        // A first-run sync fills the provider, so the later count of 0 shows the sign-out wiped
        // it.
        new SyncHelper(mApp).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(mApp, ProfileActivity.class)).setup().get();

        logout(profile);

        // Any account left must be the one named "Talvavo"; the loop passes if none is left.
        for (Account account : AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type))) {
            assertEquals("Talvavo", account.name);
        }
        assertEquals(AccountUtils.LoginMode.ANONYMOUS, AccountUtils.getLoginMode());
        assertEquals("", AccountUtils.getTalvavoPassword());
        Cursor apps = mApp.getContentResolver().query(ScheduleContract.Apps.buildAppUri(mAppId), null, null, null, null);
        assertEquals(0, apps.getCount());
        // After sign-out the profile starts HomeActivity with intent.key.QUIT_APP set to true,
        // returns RESULT_OK and finishes.
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("intent.key.QUIT_APP", false));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void offlineProfileCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(mApp, ProfileActivity.class)).setup().get();

        // The screen finishes during setup and shows the offline toast.
        assertTrue(profile.isFinishing());
        assertEquals(mApp.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
    }
}
