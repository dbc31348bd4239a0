/*
 * Hosts the appointment-booking screen, filling its single pane with a MakeApointmentFragment.
 */
package com.talvavo.apps.ui.phone.clinic;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class ClinicMakeApointmentActivity extends SimpleSinglePaneActivity {

    /**
     * Extra key for a service name; this class never reads it.
     */
    public static final String ARG_SERVICE_NAME = "com.talvavo.app.clinic.ARG_SERVICE_NAME";

    @Override
    protected Fragment onCreatePane() {
        return new MakeApointmentFragment();
    }

}
