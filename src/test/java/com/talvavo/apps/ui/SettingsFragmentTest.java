/*
 * Drives the settings screen through Robolectric. It resolves the preferences intent to
 * SettingsActivity, unticks the news switch, and answers the ringtone picker with an empty result.
 * It then polls AppHelper until the background write shows a silent sound, and checks the stored
 * switch and the sound summary text.
 */
package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The SETTINGS tab of app 1001: notification switches and sound, kept where the push service reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void switchesAndSilentSoundAreKeptForTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.app_id);
        // Called first, so the settings screen opens after the shared first-run step for the same
        // app id that the preferences URI is built from.
        GCMIntentServiceTest.firstRun(context, appId);
        // What the SETTINGS tab of the sliding menu sends.
        Intent tab = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName()).setDataAndType(
                ScheduleContract.Apps.buildAppPreferencesUri(appId), "vnd.android.cursor.item/vnd.talvavo.preferences");
        // resolveActivity returns what the package manager would start for this intent, so
        // matching the name proves the intent filter accepts this URI and MIME type.
        assertEquals(SettingsActivity.class.getName(),
                context.getPackageManager().resolveActivity(tab, 0).activityInfo.name);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, tab).setup().get();

        ((CheckBox) settings.findViewById(R.id.cb_notify_news)).setChecked(false);
        // Tapping the sound row must start the ringtone picker for a result; its request code is
        // what routes the answer back to the sound handling.
        settings.findViewById(R.id.layout_sound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(SettingsActivity.REQUEST_CODE_NOTIFY_SOUND, picker.requestCode);
        // The picker's "Silent" answers with no uri.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        // The preferences row is written in the background.
        for (int i = 0; i < 100 && !"SILENT".equals(AppHelper.getSoundPref(appId)); i++) {
            // Idling the main looper runs posted callbacks, and the sleep gives the background
            // write time; at most 100 passes of 50 ms, about five seconds, before the assertions
            // run regardless.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Read only after the loop, so the news switch has had the same time as the sound to be
        // stored.
        assertFalse(AppHelper.getNotifyNewsPref(appId));
        assertEquals(settings.getString(R.string.description_silent),
                ((TextView) settings.findViewById(R.id.tv_sound_summary)).getText().toString());
    }
}
