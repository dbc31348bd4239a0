/*
 * Shows per-app notification settings: the app id comes from the host BaseActivity, and every
 * value is read from and written to AppHelper under that id. Six checkboxes are filled from the
 * stored flags, and each later tap is written back at once through onCheckedChanged. The sound row
 * shows the stored sound's title, or the silent text, and opens the system notification-sound
 * picker through the host activity. setSoundSummary only works after onCreateView, which assigns
 * the summary view.
 */
package com.talvavo.apps.ui;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.AppHelper;

/**
 * The app's notification switches and notification sound, kept in its preferences row.
 */
public class SettingsFragment extends SherlockFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Key for every AppHelper read and write; set in onCreateView, so the listeners depend on the
     * view having been created.
     */
    private String mAppId;
    private TextView mSoundSummary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The host must be a BaseActivity or this cast throws.
        mAppId = ((BaseActivity) getActivity()).getAppId();

        setUpCheckBox(rootView, R.id.cb_notify, AppHelper.getNotifyReceivePref(mAppId));
        setUpCheckBox(rootView, R.id.cb_notify_news, AppHelper.getNotifyNewsPref(mAppId));
        setUpCheckBox(rootView, R.id.cb_notify_items, AppHelper.getNotifyItemsPref(mAppId));
        setUpCheckBox(rootView, R.id.cb_notify_abouts, AppHelper.getNotifyAboutsPref(mAppId));
        setUpCheckBox(rootView, R.id.cb_notify_wallpost, AppHelper.getNotifyWallpostPref(mAppId));
        setUpCheckBox(rootView, R.id.cb_notify_chatroom, AppHelper.getNotifyChatroomPref(mAppId));

        mSoundSummary = (TextView) rootView.findViewById(R.id.tv_sound_summary);
        // The stored value is either the literal "SILENT" or a sound URI string.
        String sound = AppHelper.getSoundPref(mAppId);
        if ("SILENT".equals(sound)) {
            mSoundSummary.setText(R.string.description_silent);
        } else {
            // Any other value is parsed as a URI; when no ringtone resolves from it, the summary
            // is left empty rather than failing.
            Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(sound));
            mSoundSummary.setText(r == null ? "" : r.getTitle(getActivity()));
        }

        rootView.findViewById(R.id.layout_sound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the preference again on each tap, so the picker starts from the current
                // value.
                String current = AppHelper.getSoundPref(mAppId);
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                // The "SILENT" marker is passed as null instead of being parsed as a URI.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        "SILENT".equals(current) ? null : Uri.parse(current));
                // The activity receives the pick and stores it
                getActivity().startActivityForResult(intent, SettingsActivity.REQUEST_CODE_NOTIFY_SOUND);
            }
        });

        return rootView;
    }

    /**
     * setChecked runs before the listener is attached, so filling in the stored value does not
     * trigger a write back to the preferences.
     */
    private void setUpCheckBox(View rootView, int id, boolean checked) {
        CheckBox checkBox = (CheckBox) rootView.findViewById(id);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each checkbox id to its own setter; an id not listed here is ignored.
        switch (buttonView.getId()) {
            case R.id.cb_notify:
                // The main switch is stored through the toggle setter, while onCreateView reads it
                // through getNotifyReceivePref.
                AppHelper.setNotifyTogglePref(mAppId, isChecked);
                break;
            case R.id.cb_notify_news:
                AppHelper.setNotifyNewsPref(mAppId, isChecked);
                break;
            case R.id.cb_notify_items:
                AppHelper.setNotifyItemsPref(mAppId, isChecked);
                break;
            case R.id.cb_notify_abouts:
                AppHelper.setNotifyAboutsPref(mAppId, isChecked);
                break;
            case R.id.cb_notify_wallpost:
                AppHelper.setNotifyWallpostPref(mAppId, isChecked);
                break;
            case R.id.cb_notify_chatroom:
                AppHelper.setNotifyChatroomPref(mAppId, isChecked);
                break;
        }
    }

    /**
     * Overwrites the summary text as given; mSoundSummary is null until onCreateView has run.
     */
    public void setSoundSummary(String summary) {
        mSoundSummary.setText(summary);
    }
}
