/*
 * Hosts the photo booth chooser and shows an indeterminate progress spinner while a chosen booth
 * loads. The fragment calls onBoothSelected to open the dialog and onLoadFinished to remove it,
 * and onCreateDialog builds the dialog when it is first shown.
 */
package com.talvavo.apps.ui.phone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;
import com.talvavo.apps.ui.PhotoBoothChooseFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class PhotoBoothChooseActivity extends SimpleSinglePaneActivity
        implements
            PhotoBoothChooseFragment.Callbacks {

    private static final int DIALOG_LOAD_BOOTH = 101;

    @Override
    protected Fragment onCreatePane() {
        return new PhotoBoothChooseFragment();
    }

    @Override
    public boolean onBoothSelected() {
        showDialog(DIALOG_LOAD_BOOTH);
        return false;
    }

    @Override
    public void onLoadFinished() {
        // removeDialog drops the cached instance as well as hiding it, so the next selection
        // rebuilds the dialog through onCreateDialog.
        removeDialog(DIALOG_LOAD_BOOTH);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case DIALOG_LOAD_BOOTH :
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.description_wait_booth));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                break;
        }
        // Any id other than DIALOG_LOAD_BOOTH yields null.
        return dialog;
    }

}
