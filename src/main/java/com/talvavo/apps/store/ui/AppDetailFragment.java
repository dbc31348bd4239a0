/*
 * Shows one app's details, loaded from the activity's content URI through a CursorLoader, and
 * reloads the screen when a content observer reports a change under that URI. Each load fills the
 * views, marks a material error when the splash or background path is empty, and starts a
 * background thread that downloads those images. The download button launches the app in one of
 * three ways. It starts the app directly when both checkboxes are unchecked. Otherwise it refuses
 * when material is missing, or shows progress and polls every two seconds until the images are
 * prepared. A handler message of 1 or 0 switches the button and progress bar, and the checkbox
 * states are restored in onResume and saved in onPause.
 */
package com.talvavo.apps.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.appwidget.MyCoverFlow;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * A fragment representing a single App detail screen.
 */
public class AppDetailFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "AppDetailsFragment";

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onTrackIdAvailable(String trackId) {
		}
	};

	private TextView tvActor;
	private TextView tvAddress;
	private TextView tvAppname;
	private TextView tvDownloads;
	private TextView tvItemCount;
	private TextView tvPostdate;
	private TextView tvDescription;

	private ImageView ivLauncher;
	private Button btnDownload;

	private MyCoverFlow gallery;

	private View viewAddress;

	/**
	 * Read from the fragment arguments, and a null value finishes the activity in onCreate.
	 */
	private Uri mAppUri;
	private String mAppId;
	
	/**
	 * Set on each load when the splash or background path is empty, and it blocks launching unless
	 * the material check is being ignored.
	 */
	private boolean mHasMaterialError;
	private ProgressBar progressEnter;
	/**
	 * One runnable, built on the first poll with that call's id and paths, and reposted by itself
	 * until the material is ready; onPause removes it.
	 */
	private Runnable materialPoll;

	private CheckBox cboxBackground;
	private CheckBox cboxSplash;
	/**
	 * True only while both checkboxes are unchecked, which makes the button launch without
	 * checking material.
	 */
	private boolean isIgnoreBgAndSplash;
	/**
	 * The app type from the latest load; an empty or null value keeps the download button
	 * disabled.
	 */
	private String mAppType;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mAppUri = intent.getData();
		mAppId = ScheduleContract.Apps.getAppId(mAppUri);
		if (mAppUri == null) {
			// Without an app URI there is nothing to show
			getActivity().finish();
		} else
			setHasOptionsMenu(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mAppUri != null) {
			// Watches the activity's data URI and its descendants from before any loader starts,
			// so app info stored before onResume still reloads the screen. It must be paired
			// with the unregister in onDestroy.
			getActivity().getContentResolver().registerContentObserver(
					getActivity().getIntent().getData(), true, mObserver_apps);
			// Restarting discards any earlier loader with this id, so a fresh CursorLoader is
			// built for mAppUri.
			getLoaderManager().restartLoader(APPS_QUERY_TOKEN, null, this);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
        // Message 1 enables the download button, if the loaded app type is non-empty, and hides
        // the progress bar. Any other value disables it and shows progress.
        handler.sendEmptyMessage(1);
		// Restores this app's saved checkbox states, and the following onCheckedChanged call
		// recomputes the flag and button label from both boxes.
		UIUtils.setSplashBackgroundView(getActivity(), mAppId,
				cboxSplash, cboxBackground);
		onCheckedChanged(cboxSplash, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getContentResolver().unregisterContentObserver(
				mObserver_apps);
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pending polls are removed, so the app is not launched while the fragment is paused; the
        // checkbox states are then saved for this app id.
        if (handler != null)
            handler.removeCallbacks(materialPoll);
		UIUtils.setEnableBackgroundSplash(getActivity(), mAppId,
				cboxBackground.isChecked(), cboxSplash.isChecked());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_apps_detail, null);

		ivLauncher = (ImageView) rootView.findViewById(R.id.iv_launcher);
		tvActor = (TextView) rootView.findViewById(R.id.tv_actor);
		tvAppname = (TextView) rootView.findViewById(R.id.tv_app_name);
		tvAddress = (TextView) rootView.findViewById(R.id.tv_address);
		tvDownloads = (TextView) rootView.findViewById(R.id.tv_download);
		tvItemCount = (TextView) rootView.findViewById(R.id.tv_item_count);
		tvPostdate = (TextView) rootView.findViewById(R.id.tv_post_date);
		tvDescription = (TextView) rootView.findViewById(R.id.apps_description);
		btnDownload = (Button) rootView.findViewById(R.id.btn_download);
		progressEnter = (ProgressBar) rootView.findViewById(R.id.btn_progress);
		viewAddress = rootView.findViewById(R.id.parent_tv_address);

		cboxBackground = (CheckBox) rootView.findViewById(R.id.cb_background);
		cboxSplash = (CheckBox) rootView.findViewById(R.id.cb_splash);
		cboxSplash.setOnCheckedChangeListener(this);
		cboxBackground.setOnCheckedChangeListener(this);
		
		return rootView;
	}

    public void buildUiFromCursor(final Cursor cursor) {
		// Works only on the first row, and does nothing when the cursor is empty or the fragment
		// is detached, since getString and Picasso need the activity.
		if (!cursor.moveToFirst() || getActivity()==null)
			return;
		final String app_id = cursor.getString(AppsQuery.APP_ID);
		final String app_type = cursor.getString(AppsQuery.APP_TYPE);
		final String app_splash = cursor.getString(AppsQuery.APP_SPLASH);
		final String app_background = cursor.getString(AppsQuery.APP_BACKGROUND);
		final String app_address = cursor.getString(AppsQuery.APP_ADDRESS);
        Picasso.with(getActivity()).load(cursor.getString(AppsQuery.APP_ICON))
                .placeholder(R.drawable.person_image_empty).into(ivLauncher);

		tvActor.setText(cursor.getString(AppsQuery.APP_ACTOR));
		tvAppname.setText(cursor.getString(AppsQuery.APP_NAME));
		tvDownloads
				.setText(getString(R.string.downloads_count, cursor
						.getString(AppsQuery.APP_DOWNLOAD)));
		tvItemCount.setText(getString(R.string.items_count,
				cursor.getInt(AppsQuery.APP_ITEM_COUNT)));
		tvPostdate.setText(cursor.getString(AppsQuery.APP_POSTDATE));

		UIUtils.setTextMaybeEmpty(tvAddress, viewAddress,
				app_address);
		tvAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is the one read when the row was shown, since the loader closes this
				// cursor on its next load. Example: address "Main St" gives "geo:0,0?q=Main St".
				final String uri = "geo:0,0?q="
						+ app_address;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(uri)));
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.none_map_app_install, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes: missing material with checks on shows an error, unchecked boxes
				// launch at once, and otherwise message 0 shows progress while checkAppMaterial
				// starts or polls.
				if (mHasMaterialError && !isIgnoreBgAndSplash) {
					Toast.makeText(getActivity(), R.string.err_material, Toast.LENGTH_SHORT).show();
					return;
				} else if (isIgnoreBgAndSplash)
					HelpUtils.startAppWithAid(getActivity(), app_id);
				else {
					// Disables the button and shows progress; only a later message 1, such as the
					// one from onResume, reverses this.
					handler.sendEmptyMessage(0);
					checkAppMaterial(app_id, app_splash, app_background);
				}
			}
		});
		// A null description leaves the previous text in place.
		if (cursor.getString(AppsQuery.APP_DESCRIPTION) != null) {
			tvDescription.setText(
					cursor.getString(AppsQuery.APP_DESCRIPTION));
		}
		
		// Reset on every load, so a later row with both paths present clears an earlier error.
		mHasMaterialError = false;
		if (TextUtils.isEmpty(app_splash))
			mHasMaterialError = true; 
		if (TextUtils.isEmpty(app_background))
			mHasMaterialError = true;
		TemplateUtils.setAppType(getActivity(), app_type);
		TemplateUtils.setAppName(getActivity(), cursor.getString(AppsQuery.APP_NAME));
		mAppType = app_type;
		btnDownload.setEnabled(TextUtils.isEmpty(app_type) ? false:true);
	}

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 means clickable; 0 and any other value disable the button and show
            // progress.
            boolean clickable = msg.what == 1 ? true : false;
            setDownloadButtonClickable(clickable);
        }
    };
    private final ContentObserver mObserver_apps = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                // Disabled until the forced reload finishes and buildUiFromCursor sets it again
                // from the app type.
                btnDownload.setEnabled(false);
                Loader<Cursor> queryAppsLoader = getLoaderManager()
                        .getLoader(APPS_QUERY_TOKEN);
                if (queryAppsLoader != null) {
                    // Reloads the existing loader in place, and onLoadFinished rebuilds the views
                    // from the new cursor.
                    queryAppsLoader.forceLoad();
                }
            }
        }
    };

    protected void setDownloadButtonClickable(boolean clickable) {
        // Even when asked to be clickable, the button stays disabled while mAppType is empty; the
        // progress bar is hidden exactly when clickable is true.
        btnDownload.setEnabled(clickable && !TextUtils.isEmpty(mAppType));
        progressEnter.setVisibility(clickable ? View.INVISIBLE : View.VISIBLE);
    }

    public interface AppsQuery {
		int _TOKEN_APPS = 0x01;

		/**
		 * The column order must match the index constants below, since the cursor is read by
		 * position.
		 */
		String[] PROJECTION_APP = { "app_id",
				"app_icon", "app_actor",
				"app_name",
				"app_address",
				"app_postdate",
				"app_download",
				"app_layout_splash",
				"app_layout_background",
				"app_description",
				"app_is_fav",
				"app_item_count",
				"app_type",
				"app_layout_vendor_logo" };

		/**
		 * Each index is its column's position in PROJECTION_APP; for example, APP_TYPE 12 is
		 * "app_type".
		 */
		int APP_ID = 0;
		int APP_ICON = 1;
		int APP_ACTOR = 2;
		int APP_NAME = 3;
		int APP_ADDRESS = 4;
		int APP_POSTDATE = 5;
		int APP_DOWNLOAD = 6;
		int APP_SPLASH = 7;
		int APP_BACKGROUND = 8;
		int APP_DESCRIPTION = 9;
		int APP_IS_FAV = 10;
		int APP_ITEM_COUNT = 11;
		int APP_TYPE = 12;
		int APP_LAYOUT_VENDOR_LOGO = 13;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
		// Home and share return true here without doing anything.
		case R.id.menu_share:
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private static final int APPS_QUERY_TOKEN = 0x1;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		final Loader<Cursor> loader;
		switch (id) {
		case APPS_QUERY_TOKEN:
			// Queries the single row at mAppUri with the fixed projection, with no selection or
			// sort order.
			loader = new CursorLoader(getActivity(), mAppUri,
					AppsQuery.PROJECTION_APP, null, null, null);
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor leaves whatever is already shown.
		if (cursor == null || cursor.getCount() == 0)
			return;
		int token = loader.getId();
		switch (token) {
		case APPS_QUERY_TOKEN:
			buildUiFromCursor(cursor);
			preloadAppResources(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void preloadAppResources(Cursor cursor) {
		if (cursor.getCount() == 0) return;
		final String appSplash = cursor
				.getString(AppsQuery.APP_SPLASH);
		final String logoVendor = cursor.getString(AppsQuery.APP_LAYOUT_VENDOR_LOGO);
		final String appBackground = cursor
				.getString(AppsQuery.APP_BACKGROUND);
		// The application context keeps the download thread from holding the activity.
		final Context context = getActivity().getApplicationContext();
		// Downloads block, so they run off the main thread while checkAppMaterial polls.
		new Thread() {
			public void run() {
				// Each of the three images is downloaded in turn, only when its path is non-empty.
				if (!TextUtils.isEmpty(appSplash))
					Utils.downloadPicture(context, appSplash);
				if (!TextUtils.isEmpty(logoVendor))
					Utils.downloadPicture(context, logoVendor);
				if (!TextUtils.isEmpty(appBackground))
					Utils.downloadPicture(context, appBackground);
			}
		}.start();
	}
	
	private void checkAppMaterial(final String aid, final String strSplash, final String strBackground) {
		// When the material check is ignored or both images are already prepared, the app starts
		// without polling.
		if (isIgnoreBgAndSplash ||
				AppHelper.isAppMaterialPrepared(getActivity(), strSplash, strBackground)) {
			HelpUtils.startAppWithAid(getActivity(), aid);
		} else {
			// Poll until the splash and background are ready, then start the app
			if (materialPoll==null) {
				materialPoll = new Runnable() {
					@Override
					public void run() {
						// Skips the check once the fragment is detached, when getActivity would
						// return null.
						if (isAdded()) {
	 						if (AppHelper.isAppMaterialPrepared(getActivity(), strSplash, strBackground)) {
								HelpUtils.startAppWithAid(getActivity(), aid);
	 						} else {
	 							// Not ready yet: checking again reposts the same runnable, so
	 							// polling repeats every two seconds.
	 							checkAppMaterial(aid, strSplash, strBackground);
	 						}
						}
					}
				};
			}
			// Example: if the images become ready 5 seconds after the tap, the checks at 2 and 4
			// seconds fail, and the check at 6 seconds launches the app.
			handler.postDelayed(materialPoll, 2000);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkbox ids fall through to default, so a change on either box recomputes the flag
		// and label from both.
		switch (buttonView.getId()) {
		case R.id.cb_splash:
		case R.id.cb_background:
			
		default:
			// For example, background checked and splash unchecked means material is still checked
			// and the label reads "enter app".
			if (!cboxBackground.isChecked() && !cboxSplash.isChecked()) {
				isIgnoreBgAndSplash = true;
				btnDownload.setText(R.string.enter_app_direct);
			} else {
				isIgnoreBgAndSplash = false;
				btnDownload.setText(R.string.enter_app);
			}
			break;
		}
		
	}

	public interface Callbacks {
		void onTrackIdAvailable(String trackId);
	}
}
