/*
 * Hosts PrivatePasswordFragment for a password-protected app and acts on its result. Back asks for
 * confirmation and, on OK, ends the whole application. When the fragment reports a verified
 * password, the encrypted form is stored for the current app id. If the launching intent carried a
 * finish intent, InitActivity is then started as the root of a fresh task with a success flag, and
 * this activity finishes either way.
 */
package com.talvavo.apps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvavo.app.R;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

public class PrivateActivity extends SherlockFragmentActivity implements PrivatePasswordFragment.Callbacks {
    private static final String tag = "PrivateActivity";

    private PrivatePasswordFragment mFragment;

    public static final String EXTRA_PASSWORD_TOKEN = "EXTRA_PASSWORD_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty_wobg);
        // On first creation the fragment is added; after recreation the fragment manager has
        // restored it, so it is found by the same tag.
        if (savedInstanceState == null) {
            mFragment = PrivatePasswordFragment.newInstance(Bundle.EMPTY);
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, mFragment, "single_pane").commit();
        } else {
            mFragment = (PrivatePasswordFragment) getSupportFragmentManager().findFragmentByTag("single_pane");
        }

        // Home and up are hidden so the action bar offers no way past the password screen.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back never reaches super.onKeyDown; OK in the dialog ends the application and Cancel
        // only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.title_private_app)
                    .setMessage(R.string.description_confirm_before_leave)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.endApplication(PrivateActivity.this);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onPasswordVerified(String password) {
        // Only the encrypted token is stored, not the password itself.
        String encryptedToken = Utils.encryptPassword(password);

        // PrivatePasswordFragment verified the code for the current app.
        String appId = TemplateUtils.getAppId();
        AppHelper.updatePassword(this, appId, encryptedToken);

        // The success relaunch needs both the extra and a non-null value.
        if (getIntent().hasExtra("com.talvavo.apps.extra.FINISH_INTENT")) {
            Intent mFinishIntent = getIntent().getParcelableExtra("com.talvavo.apps.extra.FINISH_INTENT");

            if (mFinishIntent != null) {
                Intent mIntent = new Intent();
                mIntent.setClass(this, InitActivity.class);
                mIntent.putExtras(TemplateUtils.putAppId(appId));
                mIntent.putExtra("com.talvavo.apps.RESULT_OK", true);
                // NEW_TASK with CLEAR_TASK removes the existing task so InitActivity becomes its
                // root.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mIntent);
            }
        }

        // Finishes in every case, whether or not InitActivity was started.
        finish();

        return false;
    }
}
