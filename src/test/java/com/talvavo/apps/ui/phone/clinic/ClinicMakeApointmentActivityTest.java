/*
 * Tests booking a doctor through the app's own screens. openPicker(doctor) goes from the Doctors
 * tab to the doctor's detail, then the reserve button and the first service, ending on
 * ClinicMakeApointmentActivity. freeSlot and slot read the availability loader synchronously to
 * find positions and read back a slot's state, and choose picks a date, then a time, from two list
 * dialogs and confirms. records counts the local appointment rows. Choosing the user's own booked
 * slot again cancels it; a doctor with no dates shows a dialog and exits; a slot booked by another
 * patient is refused.
 */
package com.talvavo.apps.ui.phone.clinic;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.CLINIC;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.open;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openClinic;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.post;
import static com.talvavo.apps.ui.phone.clinic.ClinicApointmentRecordActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.ValidTime;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;
import com.talvavo.apps.ui.clinic.ClinicMakeApointmentFragment;
import com.talvavo.apps.util.PostCommandTask;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Booking Dr. Lin (item 3001 of clinic app 1002) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicMakeApointmentActivityTest {
    /**
     * Item id of the doctor that most tests book.
     */
    private static final String DOCTOR = "3001";

    /** A screen of ClinicMakeApointmentFragment alone; its launching intent is the fragment's arguments. */
    public static class AvailableList extends SimpleSinglePaneActivity implements ClinicMakeApointmentFragment.Callbacks {
        @Override
        protected Fragment onCreatePane() {
            return new ClinicMakeApointmentFragment();
        }

        @Override
        public boolean onAvailableApointmentSelected(String itemId) {
            return true;
        }
    }

    /** Dr. Lin's picker, once its calendar shows the free dates. */
    private static Activity openPicker() throws Exception {
        // The calendar only turns visible once the free dates have loaded, so freeSlot and choose
        // act on a filled picker.
        final Activity picker = openPicker(DOCTOR);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return picker.findViewById(R.id.calendar_view).getVisibility() == View.VISIBLE;
            }
        });
        return picker;
    }

    /** The doctor's detail screen as the Doctors tab opens it, its reserve button, the first service. */
    private static Activity openPicker(String doctor) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The tab intent is resolved like any other, which gives the Doctors list activity.
        BaseActivity doctors = (BaseActivity) open(openTab(context, CLINIC, "Doctors"));
        // What a tap on the doctor's row does.
        doctors.onItemSelected(ScheduleContract.Apps.getLayoutId(doctors.getIntent().getData()), doctor, "8", "");
        final BaseActivity detail = (BaseActivity) open(shadowOf(doctors).getNextStartedActivity());
        // The reserve button appears only after the detail has loaded.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return detail.findViewById(R.id.btn_item_detail_reserve).getVisibility() == View.VISIBLE;
            }
        });
        detail.findViewById(R.id.btn_item_detail_reserve).performClick();
        // The service dialog's list starts empty, so the wait needs both the dialog and at least
        // one row before row 0 is tapped.
        final ListView[] services = new ListView[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager()
                        .findFragmentByTag("dialog_choose_apointment_service");
                services[0] = dialog == null ? null : (ListView) dialog.getView().findViewById(android.R.id.list);
                return services[0] != null && services[0].getCount() > 0;
            }
        });
        services[0].performItemClick(null, 0, 0);
        final Activity picker = open(shadowOf(detail).getNextStartedActivity());
        // Makes sure resolution landed on the picker and not on some other screen.
        assertEquals(ClinicMakeApointmentActivity.class, picker.getClass());
        return picker;
    }

    /** Date and time positions in the picker's lists of the first slot nobody has booked. */
    private static int[] freeSlot(Activity picker) {
        // Returns {day index, slot index} of the first available slot; days [[taken], [taken,
        // free]] give {1, 1}. Throws AssertionError when every slot is taken.
        List<ValidTime> days = new MakeApointmentFragment.AvailableReserveLoader(picker, DOCTOR).loadInBackground();
        for (int d = 0; d < days.size(); d++) {
            for (int t = 0; t < days.get(d).slot.size(); t++) {
                if (days.get(d).slot.get(t).available) {
                    return new int[] {d, t};
                }
            }
        }
        throw new AssertionError("no free slot");
    }

    private static ValidTime.TimeSlot slot(Activity picker, int[] at) {
        // Loads again on each call, so it reflects the server after a booking or cancellation.
        return new MakeApointmentFragment.AvailableReserveLoader(picker, DOCTOR).loadInBackground().get(at[0]).slot.get(at[1]);
    }

    /** Picks the date from the list, then the time, and confirms. */
    private static void choose(Activity picker, int[] at) {
        // The order matters: each step clicks in the latest alert dialog, first the date list the
        // menu opens, then the time list that date opens.
        shadowOf(picker).clickMenuItem(R.id.menu_add_reserve);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at[1]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Finishing is how the picker signals a completed request, so tests wait on it.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static int records() {
        Context context = RuntimeEnvironment.getApplication();
        // Null projection and selection count every appointment row of the clinic app.
        Cursor c = context.getContentResolver().query(ScheduleContract.Clinic.buildApointmentUri(CLINIC), null, null,
                null, null);
        return c.getCount();
    }

    @Test
    public void patientBooksAFreeSlotFromTheReserveButtonAndCancelsIt() throws Exception {
        openClinic();
        signIn(newUser("Booker", "secret42", true), "secret42");
        Activity picker = openPicker();
        int[] at = freeSlot(picker);

        choose(picker, at);
        // The picker closes only after the server answers.
        idleUntil(finishing(picker));
        assertEquals(picker.getString(R.string.apointment_add_success), ShadowToast.getTextOfLatestToast());
        // isMe marks the slot as this user's own booking.
        assertTrue(slot(picker, at).isMe);
        assertEquals(1, records());
        // Started without a data URI, the appointment list shows the current app's booking.
        rows((ListView) Robolectric.buildActivity(AvailableList.class).setup().get().findViewById(android.R.id.list), 1);

        Activity again = openPicker();
        // Choosing the same slot again cancels it instead of booking it twice.
        choose(again, at);
        idleUntil(finishing(again));
        assertEquals(again.getString(R.string.apointment_cancel_success), ShadowToast.getTextOfLatestToast());
        assertTrue(slot(again, at).available);
        assertEquals(0, records());
    }

    @Test
    public void doctorWithNoOpenDatesShowsTheDialogAndExits() throws Exception {
        openClinic();
        // This doctor has no open dates, so the picker shows an alert in place of the calendar.
        Activity picker = openPicker("3003");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.empty_apointment_date), shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.calendar_view).getVisibility());

        // The dialog's positive button closes the picker.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(finishing(picker));
    }

    @Test
    public void slotBookedByAnotherPatientIsRefused() throws Exception {
        openClinic();
        // The first id is kept so that user can sign in again at the end.
        String firstId = newUser("First", "secret42", true);
        signIn(firstId, "secret42");
        Activity first = openPicker();
        int[] at = freeSlot(first);
        List<ValidTime> days = new MakeApointmentFragment.AvailableReserveLoader(first, DOCTOR).loadInBackground();
        String date = days.get(at[0]).date;
        String time = days.get(at[0]).slot.get(at[1]).time;
        // The first patient books the slot by a direct command, without going through the screen.
        post(new PostCommandTask(first, null, null).apointment(date, time, false, "Vaccination", DOCTOR));

        signIn(newUser("Second", "secret42", true), "secret42");
        Activity second = openPicker();
        // The second patient already sees the slot taken, and the test still chooses it.
        assertFalse(slot(second, at).available);
        choose(second, at);
        // The sending dialog is taken right after choose; its closing marks the server's answer.
        final Dialog sending = ShadowDialog.getLatestDialog();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !sending.isShowing();
            }
        });
        // A refusal leaves the picker open and the slot not marked as the second patient's.
        assertFalse(second.isFinishing());
        assertFalse(slot(second, at).isMe);

        // Signs back in as the first patient before sending the same command with the flag true
        // for that slot.
        signIn(firstId, "secret42");
        post(new PostCommandTask(first, null, null).apointment(date, time, true, "Vaccination", DOCTOR));
    }
}
