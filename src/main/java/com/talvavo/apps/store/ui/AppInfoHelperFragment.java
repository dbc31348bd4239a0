package com.talvavo.apps.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppResponse;
import com.talvavo.apps.store.sync.SyncHelper;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.AccountUtils;
import com.google.gson.Gson;

import java.util.Locale;

import ly.network.Ly_Http;

import org.json.JSONObject;

/**
 * A retained fragment that loads app information in the background and
 * reports the result back to the containing {@link Activity} through a
 * callback interface.
 */
public class AppInfoHelperFragment extends SherlockFragment
		implements LoaderManager.LoaderCallbacks<App> {
	private static final String tag = "AppInfoHelperFragment";

	/**
	 * Starts as the no-op implementation, so results arriving before attach are dropped.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private Handler mHandler = new Handler();
	private String mAppId;

	/**
	 * Create a new instance of this app info fragment, using the provided bundle as
	 * arguments.
	 */
	public static AppInfoHelperFragment newInstance(Bundle bundle) {
		AppInfoHelperFragment f = new AppInfoHelperFragment();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Create a new instance of this app info fragment, using the provided app id as
	 * argument.
	 */
	public static AppInfoHelperFragment newInstance(String appId) {
		AppInfoHelperFragment f = new AppInfoHelperFragment();

		Bundle args = new Bundle();
		args.putString("appId", appId);
		f.setArguments(args);

		return f;
	}

    /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the loader and its cached App survive activity
		// recreation.
		setRetainInstance(true);
		final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		// Reads the "appId" extra. If it is absent, mAppId is null.
		mAppId = intent.getStringExtra("appId");
    	// initLoader reuses an existing loader with id 0 instead of starting a new one.
    	getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained loader drops its callbacks on a configuration change, and onCreate does not run
		// again; this reconnects them, so the new activity receives the App the loader holds.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * A callback interface that all activities containing this fragment must implement.
	 */
	public interface Callbacks {
		/**
		 * Callback for when the info for an app is avaiable
		 */
		void onAppInfoAvailable(App app);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onAppInfoAvailable(App app) {
		}
	};

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public Loader<App> onCreateLoader(int id, Bundle data) {
		// This is the only loader in this fragment so it doesn't need to switch on the id.
		return new AppLoader(getActivity(), mAppId);
	}

	@Override
	public void onLoadFinished(Loader<App> loader, final App app) {
		// Only an App with a non-null isfav is reported, so receivers can compare isfav directly.
		// The callback is posted to run after onLoadFinished returns.
		if (app != null && app.isfav != null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.onAppInfoAvailable(app);
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<App> loader) {
		// ignored
	}

	private static class AppLoader extends AsyncTaskLoader<App> {
		private Context mContext;
		private String mAppId;
		private boolean mIsLoading;
		private boolean mHasError;
		private JSONObject json;

		App mApp;

		public AppLoader(Context context, String app_id) {
			super(context);
			mContext = context;
			init(app_id);
		}

    	private void init(String app_id) {
			mHasError = false;
			mIsLoading = true;
			mApp = null;
			mAppId = app_id;
		}
 
		@Override
		public App loadInBackground() {
			App app = null;
			mIsLoading = true;
			final String authParam = AccountUtils.getUserLoginInfo();
			final String appId = "&id=" + mAppId;
			// For example, an English US default locale gives "&lang=en_US".
			final String lang = "&lang=" + Locale.getDefault().toString();
			json = Ly_Http.GetJSONObject_Compat("https://appstore.example/m3/app.php" + authParam
					+ "&clientKey=YOUR_CLIENT_KEY" + appId + lang, mContext);
			try {
				// Only status "OK", in any case, yields an App. A missing status key throws
				// JSONException, which is caught, flags the error and returns null.
				if (json.getString("status")
						.equalsIgnoreCase("OK")) {
					AppResponse resp = new Gson().fromJson(json.toString(), AppResponse.class);
					SyncHelper sh = new SyncHelper(mContext);
					// mHasError records a failed local database update. The parsed App is still
					// returned.
					mHasError = !sh.updateAppDetail(json.toString());
					app = resp.result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHasError = true;
			}
			return app;
		}

		/* Runs on the UI thread. Delivers the result from loadInBackground(). */
		@Override
		public void deliverResult(App app) {
			mIsLoading = false;
			// Keeps the last non-null result as a cache and delivers only while started.
			if (app != null) {
				mApp = app;
			}
			if (isStarted()) {
				super.deliverResult(app);
			}
		}

		/* Runs on the UI thread. */
		@Override
		protected void onStartLoading() {
			// With a cached App, it is delivered again, so the loader keeps it as its data and an
			// activity created after a restart or configuration change is still called back.
			if (mApp != null) {
				// If we already have the APP Json response, no need to reload it.
				deliverResult(mApp);
			} else {
				forceLoad();
			}
		}

		/* Runs on the UI thread. */
		@Override protected void onStopLoading() { 
			// Attempt to cancel the current load task if possible.
			mIsLoading = false;
			cancelLoad();
		}
		
		/* Runs on the UI thread. */
		@Override protected void onReset() {
			super.onReset();
			onStopLoading();
			// Clearing the cache makes the next start fetch again.
			mApp = null;
		}
	}
}
