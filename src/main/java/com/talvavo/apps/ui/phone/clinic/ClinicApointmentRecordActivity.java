/*
 * Lists appointment records and lets the user cancel one after confirming. A selection from the
 * fragment is stored in mApointment and a confirm dialog is shown. When the dialog listener
 * reports confirmation, a PostCommandTask sends that appointment's date, time, reason and item id.
 * The completion callback is received but does nothing here.
 */
package com.talvavo.apps.ui.phone.clinic;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.model.Apointment;
import com.talvavo.apps.ui.OkCancelDialog;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;
import com.talvavo.apps.ui.clinic.ClinicApointmentRecordFragment;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.Utils;

public class ClinicApointmentRecordActivity extends SimpleSinglePaneActivity
        implements
            ClinicApointmentRecordFragment.Callbacks,
            OkCancelDialog.ConfirmDialogListener,
            PostCommandTask.OnPostActionCompleteListener {

    private static final String tag = ClinicApointmentRecordActivity.class
        .getSimpleName();
    private String mItemId = null;
    /**
     * Set by onApointmentSelected and read by onConfirmDialog, so a selection must come before the
     * confirmation.
     */
    private Apointment mApointment;

    @Override
    protected Fragment onCreatePane() {
        return new ClinicApointmentRecordFragment();
    }

    @Override
    public boolean onApointmentSelected(Apointment item) {
        mApointment = item;
        // The dialog title is the doctor name for the item id, then a hyphen, then the appointment
        // date.
        String title = ItemHelper.getDoctorName(this, item.itemid) + "-" + item.date;
        HelpUtils.showConfirmDialog(this,
            title,
            getString(R.string.description_confirm_cancel_apointment),
            R.string.cancel_apointment,
            R.string.back);
        return false;
    }

    @Override
    public void onFinishInputDialog(String inputText) {

    }

    @Override
    public void onConfirmDialog(boolean isConfirmed) {
        if (isConfirmed) {
            // isConfirmed is always true at this point, so the flag sent with the appointment is
            // true.
            Utils.executeAsyncTask(new PostCommandTask(
                this,
                getSupportFragmentManager(),
                this)
                    .apointment(mApointment.date,
                            mApointment.time,
                            isConfirmed,
                            mApointment.reason,
                            mApointment.itemid),
                    (Void) null);
        }
    }

    @Override
    public void onPostActionComplete(boolean wasSuccessfull, Bundle mArgs) {

    }

}
