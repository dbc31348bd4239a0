/*
 * Checks the profile screen's general sync for the clinic app. Helpers from the clinic and
 * authenticator tests open the clinic, create and sign in a user, and open the profile. Each test
 * then changes data on the server, through posts or the lost-password page, refreshes the profile,
 * and inspects the provider or the account manager. The has helper turns a provider query into a
 * yes-or-no check on one column's text.
 */
package com.talvavo.apps.sync;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.CLINIC;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openClinic;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openProfile;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.post;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.refresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.ValidTime;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.ProfileActivity;
import com.talvavo.apps.ui.phone.clinic.MakeApointmentFragment;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.PostCommandTask;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The profile's general sync (SyncAction GENERAL_INFO) for clinic app 1002 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSyncTest {

    /**
     * Queries one column and returns true if any row equals text exactly. Every row is read, even
     * after a match. A null value never matches, and the cursor is closed before returning.
     */
    private static boolean has(Uri uri, String column, String text) {
        Context context = RuntimeEnvironment.getApplication();
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
        boolean found = false;
        while (c.moveToNext()) {
            found |= text.equals(c.getString(0));
        }
        c.close();
        return found;
    }

    @Test
    public void refreshBringsThePatientsRecordsNoticesAndRoom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        openClinic();
        signIn(newUser("Synced", "secret42", true), "secret42");
        ProfileActivity profile = openProfile();
        String cid = AppHelper.getClinicCid(context, CLINIC);
        // nanoTime makes the question unique, so has() cannot match a message posted by an earlier
        // run.
        String question = "Do I need to fast before the check-up? " + System.nanoTime();
        post(new PostCommandTask(profile, null, null).clinicChatroom(CLINIC, cid, question));
        List<ValidTime> days = new MakeApointmentFragment.AvailableReserveLoader(profile, "3001").loadInBackground();
        // Books on the last day offered for id 3001.
        ValidTime day = days.get(days.size() - 1);
        String time = null;
        // Takes the first available slot; the later matches are ignored because time is no longer
        // null. time stays null if the day has no free slot.
        for (ValidTime.TimeSlot slot : day.slot) {
            time = time == null && slot.available ? slot.time : time;
        }
        post(new PostCommandTask(profile, null, null).apointment(day.date, time, false, "General check-up", "3001"));

        refresh(profile);

        Bundle requested = ShadowContentResolver.getStatus(new Account(AccountUtils.getTalvavoAccount(context),
                context.getString(R.string.account_type)), ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        // The refresh must request the general sync with the clinic flag set.
        assertEquals(SyncAction.GENERAL_INFO.index(), requested.getInt(SyncAction.BUNDLE_KEY_SYNC_ACTION));
        assertTrue(requested.getBoolean(SyncAction.BUNDLE_KEY_SYNC_CLINIC));
        // The booked time, the booking notice and the chat question must all be in the provider
        // after the sync.
        assertTrue(has(ScheduleContract.Clinic.buildApointmentUri(CLINIC), "apointment_time", time));
        assertTrue(has(ScheduleContract.Clinic.buildInformUri(CLINIC), "inform_message",
                "Your appointment with Dr. Lin at " + day.date + " " + time + " is booked."));
        assertTrue(has(ScheduleContract.Clinic.buildChatroomIdUri(CLINIC, cid), "msg_word", question));
        // The new user is not a doctor of the clinic.
        assertFalse(AppHelper.isClinicDoctor(context, CLINIC));

        post(new PostCommandTask(profile, null, null).apointment(day.date, time, true, "General check-up", "3001"));
    }

    @Test
    public void passwordChangedElsewhereDropsTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        openClinic();
        // The id is kept for the lost-password page below.
        String id = newUser("Forgetful", "secret42", true);
        signIn(id, "secret42");
        ProfileActivity profile = openProfile();
        assertEquals("Forgetful", AccountUtils.getTalvavoAccount(context));
        // The lost-password page sets a new password, so the one this device keeps is refused.
        try (InputStream in = new URL("https://vendor.example/forgetpwd.php?id=" + id).openStream()) {
            in.readAllBytes();
        }

        refresh(profile);

        // No account of the app's type may keep that user's name after the refused sync.
        for (Account account : AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type))) {
            assertFalse("Forgetful".equals(account.name));
        }
    }
}
