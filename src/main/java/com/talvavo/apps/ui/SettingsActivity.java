/*
 * Shows SettingsFragment in a single pane and handles the result of the notification-sound picker
 * started with REQUEST_CODE_NOTIFY_SOUND.
 */
package com.talvavo.apps.ui;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;
import com.talvavo.apps.util.AppHelper;

public class SettingsActivity extends SimpleSinglePaneActivity {

    protected static final int REQUEST_CODE_NOTIFY_SOUND = 5;

    @Override
    protected Fragment onCreatePane() {
        return new SettingsFragment();
    }

    /**
     * A picked sound is stored for mAppId and its title becomes the summary. A null URI means
     * Silent was chosen, stored as a SILENT URI with the silent description. A ringtone that
     * cannot be loaded gives an empty summary. A cancelled pick changes nothing, and the summary
     * is only pushed while the pane fragment exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (REQUEST_CODE_NOTIFY_SOUND == requestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                String summary;
                if (uri != null) {
                    AppHelper.setSoundPref(mAppId, uri);
                    Ringtone r = RingtoneManager.getRingtone(this, uri);
                    if (r == null) {
                        summary = "";
                    } else {
                        summary = r.getTitle(this);
                    }
                } else {
                    summary = getString(R.string.description_silent);
                    AppHelper.setSoundPref(mAppId, Uri.parse("SILENT"));
                }

                if (getFragment() != null) {
                    ((SettingsFragment) getFragment()).setSoundSummary(summary);
                }
            }
        }
    }
}
