package com.talvavo.apps.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

/**
 * Starts the app its intent names under "this.app.id" (a shortcut, the store, the password screen),
 * else the app of R.string.app_id: shows the splash, on the first run downloads the app's
 * material with AppMaterialFragment, sends a private app to PrivateActivity and then opens home.
 */
public class InitActivity extends SherlockFragmentActivity implements AppMaterialFragment.Callbacks,
        DialogInterface.OnDismissListener {
    private static final String TAG = "InitActivity";

    private String mAppId;
    private ProgressBar mProgress;
    private boolean mSplashShowing;
    private boolean mMaterialReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppId = TemplateUtils.getAppIdFromIntent(this, getIntent());
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = getString(R.string.app_id);
        }
        TemplateUtils.setAppId(mAppId);
        setContentView(R.layout.activity_init);
        mProgress = (ProgressBar) findViewById(R.id.pb_init);

        // PrivateActivity comes back with RESULT_OK after the splash was seen.
        if (!getIntent().getBooleanExtra("com.talvavo.apps.RESULT_OK", false)
                && TemplateUtils.getAppSplashBackgroundPref(this, mAppId)[0]) {
            SplashDialog splash = new SplashDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen, mAppId);
            splash.setOnDismissListener(this);
            mSplashShowing = true;
            splash.show();
        }

        if (isDownloaded(this, mAppId)) {
            mMaterialReady = true;
        } else if (savedInstanceState == null) {
            // The first-run sync stamps this row when it is done.
            AppHelper.initAppPreferences(this, mAppId);
            // The material fragment reads the app's row, so a new app is fetched first.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Uri appUri = ScheduleContract.Apps.buildAppUri(mAppId);
                    return AppHelper.hasAppInfo(mAppId) || SyncHelper.getSyncUnit(InitActivity.this, appUri).sync(false);
                }

                @Override
                protected void onPostExecute(Boolean hasApp) {
                    if (!hasApp) {
                        Toast.makeText(InitActivity.this, R.string.offline, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        getSupportFragmentManager().beginTransaction()
                            .add(AppMaterialFragment.newsIntances(ScheduleContract.Apps.buildAppUri(mAppId)), "app_material")
                            .commitAllowingStateLoss();
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openAppIfReady();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mSplashShowing = false;
        openAppIfReady();
    }

    @Override
    public void onAppMaterialAvailable() {
        mMaterialReady = true;
        openAppIfReady();
    }

    @Override
    public void onEachMaterialCompleted() {
        mProgress.incrementProgressBy(1);
    }

    @Override
    public void setProgressMax(int max) {
        mProgress.setMax(AppMaterialFragment.TOTAL_MATERIAL + max);
    }

    @Override
    public void progress() {
        mProgress.incrementProgressBy(1);
    }

    /**
     * Once the splash is gone and the material is there, a public app or one whose password was
     * verified opens home. A private app goes to PrivateActivity, which starts this activity again
     * after the password is verified. Offline the first-run sync stamps nothing, and home would
     * send the app back here, so it closes.
     */
    private void openAppIfReady() {
        if (mSplashShowing || !mMaterialReady || isFinishing()) {
            return;
        }
        Intent home = AppHelper.getHomeIntent(this, mAppId);
        if (!isDownloaded(this, mAppId)) {
            Toast.makeText(this, R.string.offline, Toast.LENGTH_LONG).show();
        } else if (mayOpen(this, mAppId)) {
            startActivity(home);
        } else {
            Intent intent = new Intent(this, PrivateActivity.class);
            intent.putExtra(AuthenticatorActivity.EXTRA_FINISH_INTENT, home);
            startActivity(intent);
        }
        finish();
    }

    /** A public app, or a private one whose password was verified, may open its home. */
    static boolean mayOpen(Context context, String appId) {
        return AppHelper.isPublicApp(context, appId) || Utils.isPasswordCorrect(AppHelper.getPassword(appId));
    }

    /** The app has had its first-run download: the sync stamps it, and every update unsets it. */
    static boolean isDownloaded(Context context, String appId) {
        return AppHelper.getInitProcessTimestamp(context, appId) != -1;
    }
}
