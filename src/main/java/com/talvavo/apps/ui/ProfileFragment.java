/*
 * Shows the user's avatar and nickname and forwards taps on them to the hosting activity through
 * Callbacks. Values come from SharedPrefUtils when the view is built, and later from a preference
 * listener that repaints the avatar or nickname whenever their keys change. That listener is
 * registered in onActivityCreated and removed in onDestroy. The activity also pushes updates
 * directly: onGeneralInfoAvailable, onNicknameChange and onNicknameUpdate around a nickname
 * request, and onAvatarChange for a local photo. The shared progress bar shows while a nickname
 * request is pending and is hidden when general info or the request result arrives.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.ColorDrawableUtils;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.talvavo.gallery.photoeditor.BitmapUtils;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends SherlockFragment {

    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onAvatarSelected() {
        }

        @Override
        public void onNicknameSelected() {
        }

    };

    public interface Callbacks {
        public void onNicknameSelected();

        public void onAvatarSelected();
    }

    static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

    ListView mList;
    View mProgressContainer;
    View mListContainer;
    TextView mStandardEmptyView;
    View mEmptyView;
    CharSequence mEmptyText;

    boolean mListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        btnNickname = v.findViewById(R.id.btn_nickname);
        btnNickname.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNicknameSelected();
                }
            }
        });

        tvNickname = (TextView) v.findViewById(R.id.tv_nickname);
        UIUtils.setTextMaybeEmpty(tvNickname, SharedPrefUtils.getNickname());

        ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
        ivAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onAvatarSelected();
                }
            }
        });

        ColorDrawableUtils.setHoloIcon(v, R.id.iv_action_edit, R.drawable.ic_action_compose_light);

        progressBar = v.findViewById(R.id.pb_profile);

        return v;
    }

    /**
     * An empty or null URL, or either of the two fixed default-image URLs, shows the local
     * drawable with no network load; any other URL is loaded by Picasso with that drawable as
     * placeholder.
     */
    protected void showAvatarImageView(String urlAvatar) {
        // the default head shot images are shown as the local placeholder
        if (!TextUtils.isEmpty(urlAvatar)
                && !urlAvatar.equals("http://www.vendor-one.example/images/head_shot.png")
                && !urlAvatar.equals("http://www.vendor-two.example/images/head_shot.png")) {
            Picasso.with(getActivity())
                    .load(urlAvatar)
                    .placeholder(R.drawable.person_image_empty)
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.person_image_empty);

        }
    }

    private Callbacks mCallbacks = sDummyCallbacks;
    private static final String tag = ProfileFragment.class.getSimpleName();

    /**
     * A host that does not implement Callbacks fails at attach, with the activity named in the
     * message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    private final Handler mHandler = new Handler();
    private View btnNickname;
    private TextView tvNickname;
    private ImageView ivAvatar;
    private View progressBar;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * created inline at registration could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharePreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {
                    if ("com.miiroad.app.KEY_AVATAR".equals(key)) {
                        // Avatar changes are ignored until the view exists; nickname changes need
                        // no such test because onNicknameChange checks tvNickname itself, and
                        // false keeps the progress bar hidden.
                        if (ivAvatar != null) {
                            String urlAvatar = sharedPreferences.getString(key, "");
                            showAvatarImageView(urlAvatar);
                        }
                    } else if ("com.miiroad.app.KEY_NICKNAME".equals(key)) {
                        String nickname = sharedPreferences.getString(key, "");
                        onNicknameChange(nickname, false);
                    }
                }
            };

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPrefUtils.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                sharePreferenceListener);
    }

    /**
     * The avatar is drawn before the listener is registered, so any later change to the key
     * repaints it. When offline, a toast is shown and the activity finishes at once; the listener
     * is already registered and is removed in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        showAvatarImageView(SharedPrefUtils.getAvatar());
        SharedPrefUtils.getSharedPreferences().registerOnSharedPreferenceChangeListener(
                sharePreferenceListener);

        setHasOptionsMenu(true);

        if (!Utils.isNetworkConnected(getSherlockActivity())) {
            Toast.makeText(getActivity(), R.string.offline, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Called when general info arrives; it hides the progress bar and overwrites both the avatar
     * and the nickname with the given values.
     */
    public void onGeneralInfoAvailable(String urlAvatar, String nickname) {
        progressBar.setVisibility(View.GONE);
        showAvatarImageView(urlAvatar);
        UIUtils.setTextMaybeEmpty(tvNickname, nickname);
    }

    /**
     * waitForResult true means a nickname request is now pending, so the progress bar stays on
     * until onNicknameUpdate; changes from the preference listener pass false.
     */
    public void onNicknameChange(String inputText, boolean waitForResult) {
        if (tvNickname != null) {
            UIUtils.setTextMaybeEmpty(tvNickname, inputText);
            if (waitForResult) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On failure the view goes back to the stored nickname, undoing the text onNicknameChange
     * showed. On success the name returned in args is saved; if it differs from the stored one,
     * the preference listener also rewrites tvNickname.
     */
    public void onNicknameUpdate(boolean isSuccess, Bundle args) {
        progressBar.setVisibility(View.GONE);
        if (!isSuccess) {
            UIUtils.setTextMaybeEmpty(tvNickname, SharedPrefUtils.getNickname());
            Toast.makeText(getActivity(), R.string.err_modify_nickname, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.success_modify_nickname, Toast.LENGTH_SHORT)
                    .show();
            SharedPrefUtils.saveNickname(args.getString("com.talvavo.mapp.shop.BUNDLE_NICKNAME"));
        }

    }

    /**
     * An empty or null path shows the placeholder; otherwise the file is decoded sampled toward
     * the view's current width and height and shown directly, without going through preferences.
     */
    public void onAvatarChange(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            ivAvatar.setImageResource(R.drawable.person_image_empty);

        } else {
            Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(filepath, ivAvatar.getWidth(),
                    ivAvatar.getHeight());
            ivAvatar.setImageBitmap(bm);
        }
    }
}
