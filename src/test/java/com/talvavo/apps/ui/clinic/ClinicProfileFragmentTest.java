/*
 * Shared helpers for the clinic app's tests, plus one test of the profile screen. openClinic
 * launches the app through InitActivity with the clinic id. openProfile waits until the profile
 * shows its clinic section, and open starts whatever activity an intent resolves to. refresh runs
 * the sync that the refresh menu requests, and post runs one command task to its end. The clinic
 * tests call them in the order openClinic, sign-in, openProfile or open, then post and refresh as
 * needed. The test here checks which buttons a doctor and a patient see and what the app stores
 * about their role.
 */
package com.talvavo.apps.ui.clinic;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.InitActivityTest.nextStartedActivity;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.InitActivity;
import com.talvavo.apps.ui.ProfileActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.talvavo.launch.ShadowSyncContentResolver;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile screen of clinic app 1002 (doctor lin@clinic.example) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicProfileFragmentTest {
    /**
     * Clinic app id, used for the launch extras and for every clinic provider URI in these tests.
     */
    public static final String CLINIC = "1002";

    /** The clinic app, entered by its shortcut: its first run downloads it. */
    public static void openClinic() throws Exception {
        // Empties SyncUnit's unit map before the launch, so units from earlier launches in the
        // same run don't carry into the clinic app.
        SyncUnit.cleanUnitMap();
        // The id goes in as extras built by TemplateUtils.putAppId; the activity returned is
        // dropped, since only the first run's effects matter.
        nextStartedActivity(Robolectric.buildActivity(InitActivity.class,
                new Intent().putExtras(TemplateUtils.putAppId(CLINIC))).setup().get());
    }

    /** The profile screen, once it has learnt whether the user is a doctor. */
    public static ProfileActivity openProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class)).setup().get();
        // The profile learns the user's role asynchronously; the clinic layout only becomes
        // visible once it has, so the buttons checked later are final.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return profile.findViewById(R.id.layout_clinic_system).getVisibility() == View.VISIBLE;
            }
        });
        return profile;
    }

    /** Starts the activity the intent resolves to, as the system does (with the provider's type for its data). */
    public static Activity open(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // resolveType asks the content provider for the data URI's MIME type, and intent filters
        // match on type, so resolving without it could miss the activity.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(context));
        // An explicit component wins; otherwise the package manager picks the activity, and a null
        // resolution would throw a NullPointerException here.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
        // asSubclass throws ClassCastException if the resolved class is not an Activity; the
        // original intent, not the typed copy, is what the activity receives.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The profile's refresh, and the sync it requests run as the system does. */
    public static void refresh(ProfileActivity profile) throws Exception {
        // The refresh menu only requests a sync, which Robolectric does not run by itself.
        shadowOf(profile).clickMenuItem(R.id.menu_refresh);
        Context context = RuntimeEnvironment.getApplication();
        // The sync is run for the app's signed-in account and the provider authority, and runSync
        // must return non-null for the test to go on.
        Account account = new Account(AccountUtils.getTalvavoAccount(context), context.getString(R.string.account_type));
        assertNotNull(ShadowSyncContentResolver.runSync(context, account, ScheduleContract.CONTENT_AUTHORITY));
        // Runs main-thread work the sync posted, so screens show the synced data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one command with the app's own sender and waits for the server's answer. */
    public static void post(final PostCommandTask task) throws Exception {
        // Starts the task with one null Void argument through the app's executor helper.
        Utils.executeAsyncTask(task, (Void) null);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // Once FINISHED, get() returns at once and must be true, meaning the server accepted the
        // command.
        assertTrue(task.get());
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void doctorGetsTheQnaListAndPatientTheirRecordsQnaAndNotices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        openClinic();
        signIn("lin@clinic.example", "doctor123");
        ProfileActivity doctor = openProfile();
        // A doctor gets only the question list; the patient's three buttons stay hidden.
        assertTrue(shown(doctor, R.id.btn_qna_list));
        assertFalse(shown(doctor, R.id.btn_reserve_record) || shown(doctor, R.id.btn_qna) || shown(doctor, R.id.btn_inform));
        assertTrue(AppHelper.isClinicDoctor(context, CLINIC));

        // A fresh patient account replaces the doctor on the same device.
        signIn(newUser("Patient", "secret42", true), "secret42");
        ProfileActivity patient = openProfile();
        assertFalse(shown(patient, R.id.btn_qna_list));
        assertTrue(shown(patient, R.id.btn_reserve_record) && shown(patient, R.id.btn_qna) && shown(patient, R.id.btn_inform));
        assertFalse(AppHelper.isClinicDoctor(context, CLINIC));
        // A patient ends up with a stored clinic cid and no doctor flag.
        assertFalse(AppHelper.getClinicCid(context, CLINIC).isEmpty());
    }
}
