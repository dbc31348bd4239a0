/*
 * Fetches the signed-in user's profile and, for clinic templates, whether that user is a doctor in
 * the given app, then passes the results to the host activity. onCreate always starts the profile
 * loader, and starts the clinic loader only when TemplateUtils reports a clinic template. Each
 * loader requests a JSON object over HTTP in loadInBackground and builds a GeneralInfo from it.
 * onLoadFinished saves the avatar and nickname to shared preferences, or records the doctor flag
 * and cid through SyncHelper, then posts the matching callback.
 */
package com.talvavo.apps.ui.clinic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.apps.clinic.io.model.GeneralInfo;
import com.talvavo.apps.clinic.io.model.GeneralInfoResponse;
import com.talvavo.apps.store.sync.SyncHelper;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.google.gson.Gson;

import java.util.Locale;

import ly.network.Ly_Http;

import org.json.JSONObject;

public class ClinicInfoHelperFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<GeneralInfo> {

    public final static String tag = ClinicInfoHelperFragment.class.getSimpleName();
    
    /**
     * Implemented by the host activity: onClinicInfoAvailable receives the doctor flag and cid,
     * and onGeneralInfoAvailable signals that the avatar and nickname have been saved.
     */
    public interface Callbacks{
        void onClinicInfoAvailable(boolean isDoctor, String cid);
        void onGeneralInfoAvailable();
    }
    /**
     * No-op callbacks held while the fragment is detached, so a callback posted before onDetach
     * and run after it does nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onClinicInfoAvailable(boolean isDoctor, String cid) {
        }

        @Override
        public void onGeneralInfoAvailable() {
        }
    };
    /**
     * Argument key for the app id; newsInstance writes it and onCreate reads it back, so create
     * the fragment through that factory.
     */
    public static final String ARG_APPID = "com.miiroad.apps.extra.APPID";
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on to tell the profile request from
     * the clinic request.
     */
    private static final int LOADER_NICKNAME = 101;
    private static final int LOADER_CLINIC = 102;

    private String mAppId;

    private Callbacks mCallbacks = sDummyCallbacks;
    private Handler mHandler = new Handler();
    public static ClinicInfoHelperFragment newsInstance(String appId){
        ClinicInfoHelperFragment f = new ClinicInfoHelperFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APPID, appId);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As a retained fragment, onCreate and its loader starts run once per fragment rather than
        // on every rotation; onAttach rebinds mCallbacks to each new activity.
        setRetainInstance(true);
        
        mAppId = getArguments().getString(ARG_APPID);
        // restartLoader discards any loader already holding this id, so each onCreate fetches the
        // profile fresh.
        getLoaderManager().restartLoader(LOADER_NICKNAME, getArguments(), this);
        // Apps without a clinic template never get onClinicInfoAvailable.
        if(TemplateUtils.isClinicTemplate(getActivity(), mAppId))
            getLoaderManager().restartLoader(LOADER_CLINIC, getArguments(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public Loader<GeneralInfo> onCreateLoader(int id, Bundle args) {
        Loader<GeneralInfo> result = null;
        if(LOADER_CLINIC == id){
            result = new ClinicInfoLoader(getActivity(), mAppId);
        }else if(LOADER_NICKNAME == id){
            result = new GeneralInfoLoader(getSherlockActivity(), args);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<GeneralInfo> loader, final GeneralInfo response) {
        
        // A null result from either loader is dropped: nothing is saved and no callback fires.
        if(response!=null){
            if(LOADER_NICKNAME == loader.getId()){
                SharedPrefUtils.saveAvatar(response.avatar);
                SharedPrefUtils.saveNickname(response.nickname);
                // Posting defers the callback until onLoadFinished has returned; mCallbacks is
                // read only when the runnable runs, so after a detach it reaches the no-op
                // callbacks.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onGeneralInfoAvailable();
                    }
                });
            }else if(LOADER_CLINIC == loader.getId()){
                SyncHelper.UpdateWhetherDoctor(getActivity(), mAppId, response.isDoctor, response.cid);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onClinicInfoAvailable(response.isDoctor, response.cid);
                    }
                });
            }
                   
        }
    }

    @Override
    public void onLoaderReset(Loader<GeneralInfo> loader) {
        
    }

    /**
     * Asks the server whether the user is a doctor for mAppId and caches the answer in mInfo;
     * later starts deliver the cache without a request until onReset clears it.
     */
    private static class ClinicInfoLoader extends AsyncTaskLoader<GeneralInfo> {
        private Context mContext;

        private String mAppId;

        GeneralInfo mInfo;
        private boolean mHasError;
        private boolean mIsLoading;

        private JSONObject json;

        public ClinicInfoLoader(Context context, String appId) {
            super(context);
            mContext = context;
            init(appId);
        }

        private void init(String appId) {
            mHasError = false;
            mIsLoading = true;
            mInfo = null;
            mAppId = appId;
        }

        @Override
        public GeneralInfo loadInBackground() {
            mIsLoading = true;

            // The query carries the login info, the app id and the default locale, for example
            // en_US.
            String url = "https://app.example/m3/isms_isdoctor.php?clientKey=YOUR_CLIENT_KEY"
                    + AccountUtils.getUserLoginInfo(false) + "&aid=" + mAppId
                    + "&lang=" + Locale.getDefault().toString();
            json = Ly_Http.GetJSONObject_Compat(url, mContext);
            GeneralInfo result = null;
            if (json != null) {
                try {
                	// Status OK maps result "1" to isDoctor true and any other value to false, and
                	// takes cid from comment; ERROR shows result as a toast; every other case
                	// returns null.
                	String status = json.optString("status");
                	 if("OK".equalsIgnoreCase(status)){
                         String isDoctor = json.optString("result");
                         String cid = json.optString("comment");
                         result = new GeneralInfo();
                         result.cid = cid;
                         result.isDoctor = isDoctor.equals("1");
                	 }else if("ERROR".equalsIgnoreCase(status)){
                		 Toast.makeText(mContext, json.optString("result"), Toast.LENGTH_SHORT).show();
                	 }
                }catch(Exception e){
                	// Only an exception sets mHasError; an ERROR status leaves it false.
                	mHasError = true;
                }
            }
            return result;
        }

        @Override
        public void deliverResult(GeneralInfo info) {
            mIsLoading = false;
            // A null result is still delivered but does not erase an earlier cached answer.
            if (info != null) {
                mInfo = info;
            }
            // A result that arrives while stopped is cached but not delivered; onStartLoading
            // sends it on the next start.
            if (isStarted()) {
                super.deliverResult(info);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mInfo != null) {
                deliverResult(mInfo);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            mIsLoading = false;
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cancels any running load before dropping the cache, so the next start issues a new
            // request.
            onStopLoading();
            mInfo = null;
        }

        public boolean isLoading() {
            return mIsLoading;
        }

        public boolean hasError() {
            return mHasError;
        }

        /**
         * reset() clears mInfo, so the startLoading that follows always goes through forceLoad.
         */
        public void refresh() {
            reset();
            startLoading();
        }
    }

    /**
     * Fetches the user's profile and returns the result field of the reply when the status is OK,
     * otherwise null.
     */
    public static class GeneralInfoLoader extends AsyncTaskLoader<GeneralInfo> {

        private static final String tag = "GeneralInfoLoader";

        private Context ctx;

        private Bundle mArgs;

        JSONObject json;
        private String JSON_URL = "https://app.example/m3/user_center.php?clientKey=YOUR_CLIENT_KEY";

        private GeneralInfo mResults;

        public GeneralInfoLoader(Context context, Bundle args) {
            super(context);
            ctx = context;
            mArgs = args;
        }

        @Override
        public GeneralInfo loadInBackground() {
            json = Ly_Http.GetJSONObject_Compat(JSON_URL
                    + AccountUtils.getUserLoginInfo(false), ctx);
            GeneralInfo result = null;
            if (json != null) {
                try {
                    String status = json.optString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        // parse
                        Gson gson = new Gson();
                        // Gson parses the whole reply text, so the field names of
                        // GeneralInfoResponse decide which JSON keys fill the returned
                        // GeneralInfo; a parse exception is swallowed and yields null.
                        GeneralInfoResponse response = gson.fromJson(
                                json.toString(), GeneralInfoResponse.class);
                        result = response.result;
                    }

                } catch (Exception e) {

                }
            }
            return result;
        }

        /**
         * Called when there is new data to deliver to the client. The super
         * class will take care of delivering it; the implementation here just
         * adds a little more logic.
         */
        @Override
        public void deliverResult(GeneralInfo results) {
            if (isReset()) {
                // An async query came in while the loader is reset. We
                // don't need the result.
                if (results != null) {
                    onReleaseResources(results);
                }
            }

            if (isStarted()) {
                super.deliverResult(results);
            }

        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (mResults != null) {
                deliverResult(mResults);
            } else {
                forceLoad();
            }
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(GeneralInfo data) {
            super.onCanceled(data);

            // Release all resources associated with the Loader.
            onReleaseResources(data);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();
        }

        /**
         * Helper function to take care of releasing resources associated with
         * an actively loaded data set.
         */
        protected void onReleaseResources(GeneralInfo results) {
            // nothing to do.
        }
    }
}
