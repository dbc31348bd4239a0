/*
 * Tests a patient's appointment records in the clinic app, and holds two waiting helpers that the
 * notice and booking tests reuse. rows polls a list until it has an exact row count, and confirm
 * waits for the screen's confirm dialog and presses OK. The test books the first free slot by a
 * direct command and syncs. It then opens the records from the profile button, checks the row's
 * text, and cancels by tapping the row and confirming. Another sync must leave the list empty.
 */
package com.talvavo.apps.ui.phone.clinic;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.open;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openClinic;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openProfile;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.post;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.refresh;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.ValidTime;
import com.talvavo.apps.ui.ProfileActivity;
import com.talvavo.apps.util.PostCommandTask;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A patient's appointment records of clinic app 1002 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicApointmentRecordActivityTest {

    /** Waits for the list to hold that many rows. */
    static void rows(final ListView list, final int count) throws Exception {
        // Waits for an exact count, so a list holding more rows than expected never satisfies it.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == count;
            }
        });
    }

    /** Presses OK in the confirm dialog the screen shows. */
    static void confirm(final FragmentActivity activity) throws Exception {
        // The dialog fragment is found by tag before its view exists, so both checks are needed;
        // clicking on a null view would throw.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_comfirm");
                return dialog != null && dialog.getView() != null;
            }
        });
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_comfirm")).getView()
                .findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void profileListsTheBookingAndCancellingItDropsIt() throws Exception {
        openClinic();
        signIn(newUser("Recorder", "secret42", true), "secret42");
        ProfileActivity profile = openProfile();
        // loadInBackground runs synchronously on the test thread and returns the doctor's days,
        // each with its slots.
        List<ValidTime> days = new MakeApointmentFragment.AvailableReserveLoader(profile, "3001").loadInBackground();
        ValidTime.TimeSlot slot = null;
        ValidTime day = null;
        // Takes the first available slot in day order, then slot order; days [[taken], [taken,
        // free, free]] give day 1, slot 1. There is no bound on d, so if no day has a free slot,
        // days.get throws and fails the test.
        for (int d = 0; slot == null; d++) {
            for (ValidTime.TimeSlot s : days.get(d).slot) {
                if (slot == null && s.available) {
                    slot = s;
                    day = days.get(d);
                }
            }
        }
        // Books through the app's own command sender with the flag false; the refused-slot test
        // sends the same command with true afterwards.
        post(new PostCommandTask(profile, null, null).apointment(day.date, slot.time, false, "Vaccination", "3001"));
        // The sync brings the new booking into the local provider that the record list reads.
        refresh(profile);

        profile.findViewById(R.id.btn_reserve_record).performClick();
        // open resolves the intent the button started, data type included.
        FragmentActivity records = (FragmentActivity) open(shadowOf(profile).getNextStartedActivity());
        ListView list = (ListView) records.findViewById(android.R.id.list);
        rows(list, 1);
        // Builds row 0 through the adapter: the title reads doctor then service in parentheses,
        // and the date reads the slot's date and time joined by a space.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dr. Lin (Vaccination)", ((TextView) row.findViewById(R.id.tv_notice_title)).getText().toString());
        assertEquals(day.date + " " + slot.time, ((TextView) row.findViewById(R.id.tv_notice_date)).getText().toString());
        // Started without a data URI, the records are the current app's all the same.
        rows((ListView) Robolectric.buildActivity(ClinicApointmentRecordActivity.class).setup().get()
                .findViewById(android.R.id.list), 1);

        // Tapping the row asks for confirmation; after OK the row must go.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        confirm(records);
        rows(list, 0);
        // After another sync the list stays empty, so the cancellation reached the server and not
        // just the local rows.
        refresh(profile);
        rows(list, 0);
    }
}
