/*
 * Hosts the profile screen and coordinates its fragments: it starts a manual account sync, adds a
 * clinic-info fragment by tag, and routes fragment callbacks to dialogs, pickers and URI
 * activities. A new avatar flows from onAvatarSelected through a chooser, onActivityResult and the
 * CropImage activity to onCapturePhoto. That method shows the image at once and records its path;
 * the upload, or a reset, starts only in onDestroy. pendingAvatarPath and isResetAvatar are saved
 * and restored across recreation so this deferred work is not lost. Nickname edits go through an
 * input dialog and a PostCommandTask whose result is matched by action code and handed back to
 * ProfileFragment.
 */
package com.talvavo.apps.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.ui.clinic.ClinicInfoHelperFragment;
import com.talvavo.apps.ui.clinic.ClinicProfileFragment;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.ColorDrawableUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.talvavo.gallery.app.CropImage;

import ly.network.entities.CommandAction;

public class ProfileActivity extends BaseActivity
        implements
        OkCancelDialog.ConfirmDialogListener,
        PostCommandTask.OnPostActionCompleteListener,
        ClinicInfoHelperFragment.Callbacks,
        ProfileFragment.Callbacks,
        ClinicProfileFragment.Callbacks {

    /**
     * Request code for the CropImage activity; SELECT_PICTURE is the code for the avatar chooser.
     */
    private static final int USED_PICTURE = 2;
    private static final String tag = ProfileActivity.class.getSimpleName();
    public static final int SELECT_PICTURE = 1;
    /**
     * Read once in onCreate and used for the sync options, the clinic URIs and sign-out.
     */
    private String mAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppId = TemplateUtils.getAppId();
        setContentView(R.layout.activity_profile);
        layoutClinicSystem = findViewById(R.id.layout_clinic_system);

        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are looked up by layout id right after setContentView, before any
        // callback can reach them.
        profileFragment = (ProfileFragment) fm.findFragmentById(R.id.fragment_profile);
        clinicProfileFragment = (ClinicProfileFragment) fm.findFragmentById(R.id.fragment_clinic_profile);

        // Only on first creation: after recreation the fragment manager restores the tagged
        // clinic-info fragment itself, so a second add would duplicate it; the sync is likewise
        // not repeated on rotation.
        if (savedInstanceState == null) {
            triggerRefresh();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(ClinicInfoHelperFragment.newsInstance(mAppId), "clinic_info")
                    .commit();

        }
    }

    /**
     * The chooser has three outcomes. The reset entry returns an Intent carrying the reset extra.
     * Null data is taken as a camera capture, already written to the temporary URI given as
     * EXTRA_OUTPUT. Otherwise data holds a gallery URI. Both photo cases go to cropping, whose
     * result returns here under USED_PICTURE. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (SELECT_PICTURE == requestCode) {
                if (data != null && data.hasExtra(ResetPhotoActivity.BUNDLE_RESET_AVATAR)) {
                    // The reset is only recorded here and sent in onDestroy; passing null makes
                    // the fragment show the empty placeholder right away.
                    isResetAvatar = true;

                    profileFragment.onAvatarChange(null);
                } else if (data == null) {
                    cropFirst(HelpUtils.getTemporaryAvatarUri(this));
                } else {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // cropping the image from gallery
                        cropFirst(uri);
                    }
                }
            } else if (USED_PICTURE == requestCode && data != null) {
                // The cropped image is read from the temporary avatar URI that cropFirst named as
                // its output, not from data; data is only checked for being non-null.
                Uri uri = HelpUtils.getTemporaryAvatarUri(this);
                String path = HelpUtils.getRealPathFromURI(this, uri);
                onCapturePhoto(path);
            }
        }
    }

    /**
     * Requests a square 1:1 crop scaled to 1024 by 1024 and written as JPEG to the temporary
     * avatar URI, the same URI a camera photo was taken to. A null URI starts nothing.
     */
    private void cropFirst(Uri photoUri) {
        if (photoUri != null) {
            Intent intent = new Intent();
            intent.setClass(this, CropImage.class);
            intent.setData(photoUri);
            intent.putExtra("crop", true);
            intent.putExtra("outputX", 1024);
            intent.putExtra("outputY", 1024);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("output", HelpUtils.getTemporaryAvatarUri(this));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
            startActivityForResult(intent, USED_PICTURE);
        }
    }

    /**
     * The path is recorded even without a fragment to show it, so onDestroy still passes it to
     * HelpUtils.compressAndUpdateAvatar.
     */
    public void onCapturePhoto(String path) {
        if (profileFragment != null) {
            profileFragment.onAvatarChange(path);
        }
        pendingAvatarPath = path;
    }

    /**
     * Both values must outlive recreation, because onDestroy skips the pending work during a
     * configuration change and leaves it to the next instance.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PHOTO_FROM_CAMERA_INTENT", pendingAvatarPath);
        outState.putBoolean("isResetAvatar", isResetAvatar);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives null and false, which means nothing pending.
        pendingAvatarPath = savedInstanceState.getString("PHOTO_FROM_CAMERA_INTENT");
        isResetAvatar = savedInstanceState.getBoolean("isResetAvatar");
    }

    private String pendingAvatarPath;
    private boolean isResetAvatar;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending avatar work starts here when the activity is destroyed, but not when it is only
        // recreated for a configuration change: the new instance restores the flags and runs it
        // once. A reset and a new photo can both be pending, and both then run.
        if (isChangingConfigurations()) {
            return;
        }
        if (isResetAvatar) {
            Utils.executeAsyncTask(
                    new PostCommandTask(this, getSupportFragmentManager(), null).resetAvatar(),
                    (Void) null);
        }
        if (pendingAvatarPath != null) {
            HelpUtils.compressAndUpdateAvatar(this, pendingAvatarPath);
        }

    }

    /**
     * The new nickname is shown at once with the progress bar on; the task result, through
     * onPostActionComplete, either keeps it or restores the saved one.
     */
    @Override
    public void onFinishInputDialog(String inputText) {
        profileFragment.onNicknameChange(inputText, true);
        Utils.executeAsyncTask(new PostCommandTask(this, getSupportFragmentManager(), this)
                .nickname(inputText), (Void) null);
    }

    /**
     * Only nickname tasks name this activity as listener, but the action code in args is still
     * checked before the result is passed on; the avatar-reset task has no listener.
     */
    @Override
    public void onPostActionComplete(boolean isSuccess, Bundle args) {
        if (CommandAction.NICKNAME.index == args.getInt("some.action.code.pass.to.command.task")) {
            profileFragment.onNicknameUpdate(isSuccess, args);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_profile, menu);
        ColorDrawableUtils.setActionBarHoloIcon(menu);
        return true;
    }

    /**
     * Returns true for the two items handled here; any other item goes to the base class, whose
     * return value is passed on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_logout:
                // The message is a TextView set as the dialog's view, padded 10 by 5 with 16 sp
                // text.
                TextView message = new TextView(this);
                message.setText(R.string.msg_logout);
                message.setPadding(10, 5, 10, 5);
                message.setTextSize(16f);

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.title_logout, getString(R.string.app_name)))
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button signs out; cancel, back and touching
                                // outside just dismiss.
                                logout();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setView(message)
                        .create()
                        .show();
                break;
            case R.id.menu_refresh:
                triggerRefresh();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * SYNC_EXTRAS_MANUAL asks the sync framework to run now regardless of auto-sync settings; the
     * extras also say which sync action to run and whether clinic data is included for this app's
     * template.
     */
    private void triggerRefresh() {
        Bundle options = new Bundle();
        options.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        options.putInt("com.talvavo.app.SYNC_ACTION", SyncAction.GENERAL_INFO.index);
        options.putBoolean("com.talvavo.app.SYNC_CLINIC",
                TemplateUtils.isClinicTemplate(this, mAppId));
        // On Google TV, or with no chosen account, no sync is requested and the refresh does
        // nothing.
        if (!UIUtils.isGoogleTV(this)) {
            String chosenAccount = AccountUtils.getTalvavoAccount(this);
            if (!TextUtils.isEmpty(chosenAccount)) {
                ContentResolver.requestSync(
                        new Account(chosenAccount, getString(R.string.account_type)),
                        ScheduleContract.CONTENT_AUTHORITY, options);
            }
        }
    }

    /**
     * RESULT_OK tells the caller the user signed out; the slide-right transition is set after
     * finish so it applies to this exit.
     */
    protected void logout() {
        AccountUtils.signOut(this, mAppId);
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
    }

    private ProfileFragment profileFragment;
    private ClinicProfileFragment clinicProfileFragment;

    private View layoutClinicSystem;

    /**
     * The saved nickname pre-fills the dialog; the edited text returns through
     * onFinishInputDialog.
     */
    @Override
    public void onNicknameSelected() {
        OkCancelDialog dialog = OkCancelDialog.newInputTextInstance(
                getString(R.string.hint_modify_nickname),
                getString(R.string.description_modify_nickname),
                SharedPrefUtils.getNickname());
        dialog.show(getSupportFragmentManager(), "edittext-dialog");
    }

    /**
     * The chooser's main target is the reset action, with camera capture and gallery pick as extra
     * initial choices; all three return to onActivityResult under SELECT_PICTURE, where
     * ResetPhotoActivity's extra marks the reset.
     */
    @Override
    public void onAvatarSelected() {
        Intent chooseIntent = new Intent();
        chooseIntent.setType("image/*");
        chooseIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the same temporary URI that onActivityResult reads when data is
        // null.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                HelpUtils.getTemporaryAvatarUri(ProfileActivity.this));

        Intent deleteIntent = new Intent(getPackageName() + ".RESET_PROFILE_PHOTO");

        Intent chooserIntent = Intent.createChooser(deleteIntent,
                ProfileActivity.this.getString(R.string.hint_avatar));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
                captureIntent, chooseIntent
        });
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    @Override
    public void onConfirmDialog(boolean ok) {
    }

    @Override
    public void onApointmentRecordSelected() {
        // Each clinic entry opens a URI built from mAppId, titled with the app's name.
        Uri uri = ScheduleContract.Clinic.buildApointmentUri(mAppId);
        HelpUtils.startUriActivity(this, uri, TemplateUtils.getAppName(this, mAppId));
    }

    @Override
    public boolean onChatroomSelected(String chatroomId) {
        Uri uri = ScheduleContract.Clinic.buildChatroomIdUri(mAppId, chatroomId);
        HelpUtils.startUriActivity(this, uri, TemplateUtils.getAppName(this, mAppId));

        return true;
    }

    @Override
    public void onGeneralInfoAvailable() {

    }

    /**
     * The clinic section is made visible here, once clinic info is known, and the clinic fragment
     * is told whether the user is a doctor and given the cid.
     */
    @Override
    public void onClinicInfoAvailable(boolean isDoctor, String cid) {
        layoutClinicSystem.setVisibility(View.VISIBLE);

        clinicProfileFragment.showClinicLayout(isDoctor, cid);

    }

    @Override
    public void onInformSelected() {
        Uri uri = ScheduleContract.Clinic.buildInformUri(mAppId);
        HelpUtils.startUriActivity(this, uri, TemplateUtils.getAppName(this, mAppId));

    }

    @Override
    public void onChatroomListSelected() {
        Uri uri = ScheduleContract.Clinic.buildChatroomUri(mAppId);
        HelpUtils.startUriActivity(this, uri, TemplateUtils.getAppName(this, mAppId));

    }

}
