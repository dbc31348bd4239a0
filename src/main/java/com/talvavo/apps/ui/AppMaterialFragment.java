/*
 * Downloads everything an app detail screen needs before it is shown: the app's synced data plus
 * up to four images (splash, vendor logo, background, icon). A CursorLoader reads the app's single
 * row from the Uri in the arguments, and onLoadFinished starts one MaterialAsyncTask per material
 * that has work to do. Each task sets its flag on the main thread when it finishes, and the task
 * that finds all five flags true posts onAppMaterialAvailable to the host. Sync progress from the
 * app data task and a per-image completion signal are forwarded to the host activity, which must
 * implement Callbacks.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.store.ui.AppDetailFragment;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This fragment will download app's material. {@link Callbacks#onAppMaterialAvailable()} will
 * be indicated after downloading all app's material is complete.
 */
public class AppMaterialFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the app Uri: newsIntances writes it and onCreateLoader reads it back from
     * the same arguments bundle.
     */
    public static final String ARG_TRACK = "com.talvavo.apps.extra.APP";

    /**
     * Must equal the number of Material constants, because onLoadFinished throws a
     * RuntimeException otherwise; change both together.
     */
    public static final int TOTAL_MATERIAL = 5;

    /**
     * Created when the fragment is constructed, normally on the main thread, so the final callback
     * posted through it runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Set on the main thread in onPostExecute, or in onLoadFinished for a material whose URL is
     * empty, and never cleared. All five must be true before onAppMaterialAvailable fires.
     */
    public boolean isSplashOk;
    public boolean isBackgroundOk;
    public boolean isVendorOk;
    public boolean isIconOk;
    public boolean isAppDataOk;

    // Names worker threads the same way AsyncTask does
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Starts at 1, so pool threads are named "AsyncTask #1", "AsyncTask #2" and so on; the
        // atomic counter keeps names unique if threads are created concurrently.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    // Dual thread executor, used on Honeycomb and above
    public static final Executor DUAL_THREAD_EXECUTOR = Executors
            .newFixedThreadPool(2, sThreadFactory);

    /**
     * One constant per material; a MaterialAsyncTask's type picks both the work done in
     * doInBackground and the flag set in onPostExecute.
     */
    enum Material {
        MESSAGE_SPLASH(1), MESSAGE_VENDOR(2), MESSAGE_BACKGROUND(3), MESSAGE_ICON(
                4), MESSAGE_APP_DATA(5);
        public final int index;

        Material(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }
    }

    /**
     * Puts the Uri into the fragment arguments, which onCreate later hands to initLoader as the
     * loader's data bundle.
     */
    public static AppMaterialFragment newsIntances(Uri appUri) {
        AppMaterialFragment f = new AppMaterialFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TRACK, appUri);
        f.setArguments(args);

        return f;
    }

    /**
     * Extends the sync listener so the host also receives setProgressMax and progress, forwarded
     * from the app data task.
     */
    public interface Callbacks extends SyncHelper.OnSyncListener {
        /**
         * Callback for when all of data is ready to pass to layout
         */
        void onAppMaterialAvailable();

        /**
         * Callback for when each material has been downloaded
         */
        void onEachMaterialCompleted();

    }

    /**
     * No-op callbacks used while detached, so tasks that finish after onDetach have a non-null
     * target.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void setProgressMax(int max) {
        }

        @Override
        public void progress() {
        }

        @Override
        public void onAppMaterialAvailable() {
        }

        @Override
        public void onEachMaterialCompleted() {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its flags and running tasks across activity recreation, and
        // onCreate, with its initLoader call, is not run again.
        setRetainInstance(true); // do not create fragment again

        // init loader to get data from database, perform async downloading
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }

        // The callbacks are swapped on each attach, so tasks that finish later report to the
        // current activity.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        mCallbacks = sDummyCallbacks;
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // The bundle is the arguments from onCreate and must hold ARG_TRACK, or the loader gets a
        // null Uri.
        Uri appUri = data.getParcelable(ARG_TRACK);
        return new CursorLoader(getActivity(), appUri,
                AppDetailFragment.AppsQuery.PROJECTION_APP, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor and closes it when it delivers a newer one or is reset.
        if (data != null) {
            // Only the first row is read; an empty cursor starts no task, so
            // onAppMaterialAvailable never fires.
            if (data.moveToFirst()) {
                final String appCID = data.getString(AppDetailFragment.AppsQuery.APP_ID);
                final String splashUrl = data.getString(AppDetailFragment.AppsQuery.APP_SPLASH);
                final String vendorUrl = data.getString(AppDetailFragment.AppsQuery.APP_LAYOUT_VENDOR_LOGO);
                final String backgroundUrl = data
                        .getString(AppDetailFragment.AppsQuery.APP_BACKGROUND);
                final String iconUrl = data.getString(AppDetailFragment.AppsQuery.APP_ICON);

                if (TOTAL_MATERIAL != Material.values().length) {
                    throw new RuntimeException(
                            "total material is not equal, fix with the length of Material.values()");
                }

                // App data is always synced; each image below is downloaded only when its URL is
                // non-empty, and an empty one has nothing to wait for.
                isSplashOk |= TextUtils.isEmpty(splashUrl);
                isVendorOk |= TextUtils.isEmpty(vendorUrl);
                isBackgroundOk |= TextUtils.isEmpty(backgroundUrl);
                isIconOk |= TextUtils.isEmpty(iconUrl);
                // The |= lines above leave a flag that is already true unchanged if the loader
                // delivers again. App data is always queued first, but with two pool threads the
                // completion order is not fixed.
                downloadMaterial(Material.MESSAGE_APP_DATA, appCID);
                
                if (!TextUtils.isEmpty(splashUrl)) {
                    // Splash and vendor use the portrait screen variant, while the background
                    // below uses the panel variant with the flag false.
                    downloadMaterial(Material.MESSAGE_SPLASH,
                            Utils.getMatchPortraitScreenImageUrl(getActivity(), splashUrl, true));
                }

                if (!TextUtils.isEmpty(vendorUrl)) {
                    downloadMaterial(Material.MESSAGE_VENDOR,
                            Utils.getMatchPortraitScreenImageUrl(getActivity(), vendorUrl, true));
                }

                if (!TextUtils.isEmpty(backgroundUrl)) {
                    downloadMaterial(Material.MESSAGE_BACKGROUND,
                            Utils.getMatchPortraitPanelImageUrl(getActivity(), backgroundUrl, false));
                }

                if (!TextUtils.isEmpty(iconUrl)) {
                    // The icon is requested square at items_image_size; a 96-pixel dimension gives
                    // a 96x96 URL.
                    final int iconSize = getResources().getDimensionPixelSize(
                            R.dimen.items_image_size);
                    downloadMaterial(Material.MESSAGE_ICON,
                            Utils.getResizedImageUrl(iconUrl, iconSize, iconSize, true));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * From Honeycomb on, plain execute() runs tasks one at a time, so the two-thread executor lets
     * two downloads overlap; older versions fall back to execute().
     */
    private void downloadMaterial(Material type, String urlString) {
        MaterialAsyncTask task = new MaterialAsyncTask(type);
        if (UIUtils.hasHoneycomb()) {
            task.executeOnExecutor(DUAL_THREAD_EXECUTOR, urlString);
        } else {
            task.execute(urlString);
        }
    }

    protected class MaterialAsyncTask extends AsyncTask<String, Void, Boolean> implements
            SyncHelper.OnSyncListener {

        @SuppressWarnings("unused")
        private static final String tag = "MaterialAsyncTask";
        private Material mType;

        public MaterialAsyncTask(Material type) {
            mType = type;
        }


        @Override
        protected Boolean doInBackground(String... params) {

            switch (mType) {
                case MESSAGE_APP_DATA:
                    SyncHelper syncHelper = new SyncHelper(getActivity());
                    try {
                        // The task passes itself as the listener so sync progress reaches the
                        // host. An IOException is caught here, and onPostExecute still marks app
                        // data done.
                        syncHelper.performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN, this);
                    } catch (IOException e) {
                    }
                    break;

                default:
                    // Uses the application context, so the download does not need the fragment to
                    // stay attached; params[0] holds the URL.
                    Utils.downloadPicture(TalvavoApplication.getAppContext(), params[0]);
                    break;
            }
            // onPostExecute does not read this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so the flags are only written there and are only read here.
            switch (mType) {
            
                case MESSAGE_APP_DATA:
                    // No onEachMaterialCompleted here; the app data's share is signalled from
                    // setProgressMax instead.
                    isAppDataOk = true;
                    break;
                    
                case MESSAGE_SPLASH:
                    isSplashOk = true;
                    mCallbacks.onEachMaterialCompleted();
                    break;

                case MESSAGE_BACKGROUND:
                    isBackgroundOk = true;
                    mCallbacks.onEachMaterialCompleted();
                    break;

                case MESSAGE_VENDOR:
                    isVendorOk = true;
                    mCallbacks.onEachMaterialCompleted();
                    break;

                case MESSAGE_ICON:
                    isIconOk = true;
                    mCallbacks.onEachMaterialCompleted();
                    break;

                default:
                    break;
            }

            // Checked after every completion, so the last task to finish triggers the callback,
            // posted to run on a later pass of the main loop.
            if (isSplashOk && isBackgroundOk && isVendorOk && isIconOk && isAppDataOk) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mCallbacks.onAppMaterialAvailable();
                    }
                });
            }
        }

        // Sync Helper call back
        @Override
        public void setProgressMax(int max) {
            // The app data counts as one completed material before the sync's own progress range
            // is passed on.
            mCallbacks.onEachMaterialCompleted(); // save as one material
            mCallbacks.setProgressMax(max);
        }

        @Override
        public void progress() {
            mCallbacks.progress();
        }
    }
}
