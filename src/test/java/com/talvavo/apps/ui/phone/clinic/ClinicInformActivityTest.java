/*
 * Tests the clinic app's notices and whether a notice marked read stays read. hasRead reads the
 * notice's read flag straight from the clinic provider. The test syncs and expects the flag at 0,
 * then opens the notices from the profile button and finds the notice's row by its title. It
 * checks that a second instance started without data lists the same count, then taps the row and
 * confirms. The flag must become 1 and stay 1 after the next sync.
 */
package com.talvavo.apps.ui.phone.clinic;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.CLINIC;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.open;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openClinic;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openProfile;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.refresh;
import static com.talvavo.apps.ui.phone.clinic.ClinicApointmentRecordActivityTest.confirm;
import static com.talvavo.apps.ui.phone.clinic.ClinicApointmentRecordActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.ProfileActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notices of clinic app 1002 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicInformActivityTest {
    /**
     * The text matched both in the provider query and in the list's row titles.
     */
    private static final String NOTICE = "The clinic is closed on public holidays.";

    private static int hasRead() {
        Context context = RuntimeEnvironment.getApplication();
        // Needs at least one row with this message: with none, moveToFirst returns false and
        // getInt fails.
        Cursor c = context.getContentResolver().query(ScheduleContract.Clinic.buildInformUri(CLINIC),
                new String[] {"inform_has_read"}, "inform_message=?", new String[] {NOTICE}, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void noticeTappedAndConfirmedStaysReadAfterTheNextSync() throws Exception {
        openClinic();
        signIn(newUser("Reader", "secret42", true), "secret42");
        ProfileActivity profile = openProfile();
        refresh(profile);
        assertEquals(0, hasRead());

        profile.findViewById(R.id.btn_inform).performClick();
        FragmentActivity notices = (FragmentActivity) open(shadowOf(profile).getNextStartedActivity());
        final ListView list = (ListView) notices.findViewById(android.R.id.list);
        // A one-element array, because the anonymous Callable can only write through a final
        // reference; it stays -1 until a row matches, and if several match, the last one wins.
        final int[] position = {-1};
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    // Each row view is built from the adapter, so titles can be read without the
                    // list being laid out.
                    TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_notice_title);
                    position[0] = NOTICE.equals(title.getText().toString()) ? i : position[0];
                }
                return position[0] >= 0;
            }
        });
        // Started without a data URI, the notices are the current app's all the same.
        rows((ListView) Robolectric.buildActivity(ClinicInformActivity.class).setup().get()
                .findViewById(android.R.id.list), list.getCount());
        // A null view is accepted: performItemClick passes it on only to the click listener.
        list.performItemClick(null, position[0], list.getItemIdAtPosition(position[0]));
        confirm(notices);
        // The read mark is written asynchronously after the confirm, so the provider is polled
        // rather than read once.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return hasRead() == 1;
            }
        });

        // The flag must survive a full sync, not just the local write.
        refresh(profile);
        assertEquals(1, hasRead());
    }
}
