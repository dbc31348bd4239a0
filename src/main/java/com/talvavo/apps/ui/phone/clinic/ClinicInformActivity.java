/*
 * Shows clinic notices and posts a readnotice command for the chosen one. onInformSelected stores
 * the id and a confirmed dialog sends the command through PostCommandTask. Only a successful post
 * triggers the local clinicInform state update for the same id.
 */
package com.talvavo.apps.ui.phone.clinic;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.OkCancelDialog;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;
import com.talvavo.apps.ui.clinic.ClinicInformFragment;
import com.talvavo.apps.util.ItemStateHelper;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

public class ClinicInformActivity extends SimpleSinglePaneActivity
        implements
            ClinicInformFragment.Callbacks,
            OkCancelDialog.ConfirmDialogListener,
            PostCommandTask.OnPostActionCompleteListener {

    private static final String tag = ClinicInformActivity.class
        .getSimpleName();
    /**
     * Null until onInformSelected runs; both the post and the state update read it.
     */
    private String mItemId = null;

    @Override
    protected Fragment onCreatePane() {
        return new ClinicInformFragment();
    }

    @Override
    public boolean onInformSelected(String id) {
        mItemId = id;
        return false;
    }

    @Override
    public void onPostActionComplete(boolean wasSuccessfull, Bundle mArgs) {
        if (wasSuccessfull) {
            // Fires the state change for the notice the command was sent for, using the current
            // app id.
            new ItemStateHelper(this, TemplateUtils.getAppId())
                .clinicInform(mItemId)
                .fire(true);
        }
    }

    @Override
    public void onFinishInputDialog(String inputText) {

    }

    @Override
    public void onConfirmDialog(boolean isConfirmed) {
        // Declining sends nothing.
        if (isConfirmed) {
            Utils.executeAsyncTask(new PostCommandTask(
                this,
                getSupportFragmentManager(),
                this)
                    .readnotice(mItemId),
                    (Void) null);
        }
    }

}
