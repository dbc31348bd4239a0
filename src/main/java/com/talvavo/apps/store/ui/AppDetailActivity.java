/*
 * Shows one app's details by hosting AppDetailFragment as its single pane, and adds an
 * AppInfoHelperFragment the first time it is created, keyed by the app id taken from the intent's
 * data URI. The helper calls back onAppInfoAvailable with the App, which hides the progress
 * indicator, records the app name for sharing and queues the star display. The star display waits
 * until the options menu exists. The menu handles sharing, following, settings, toggling the
 * favourite, exporting a shortcut and search.
 */
package com.talvavo.apps.store.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.ui.SettingsActivity;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity representing a single App detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link AppDetailFragment}.
 */
public class AppDetailActivity extends SimpleSinglePaneActivity 
	implements AppInfoHelperFragment.Callbacks {
	private static final String tag = "AppDetailActivity";

    /**
     * Stays null until onCreateOptionsMenu runs, and showStarred dereferences it, so star updates
     * from loaded data go through the deferred queue.
     */
    private MenuItem menuFavourite;
    /**
     * UI updates waiting for the menu, run in order and cleared by tryExecuteDeferredUiOperations
     * once menuFavourite is set.
     */
    private List<Runnable> mDeferredUiOperations = new ArrayList<Runnable>();
    /**
     * Stays null until app info arrives, and while it is null sharing only shows a "wait" toast.
     */
    private String mAppName;
    /**
     * The star state currently shown, which the favourite item reads to decide the new state on
     * each tap.
     */
    private boolean mStarred;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets up the content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

        // Only on first creation: after a recreation the fragment manager restores the "app_info"
        // fragment, and adding it again would start a second load.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(AppInfoHelperFragment.newInstance(
                    ScheduleContract.Apps.getAppId(getIntent().getData())), "app_info").commit();
        }
	}

	/** {@inheritDoc} */
	@Override
	protected Fragment onCreatePane() {
		return new AppDetailFragment();
	}

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.app_detail, menu);

        // Configure the search info
        UIUtils.setupSearchMenuItem(this, menu);

        // Kept so showStarred can change this item's title and icon later.
        menuFavourite = menu.findItem(R.id.menu_add_fav);

        return true;
    }

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final AppHelper helper = new AppHelper(this);
		Uri appUri = getIntent().getData();
		final String appId = ScheduleContract.Apps.getAppId(appUri);
		boolean starred = false;
		switch (item.getItemId()) {
		case R.id.menu_share:
			if (mAppName != null) {
				String recommend_url = "http://appstore.example/?a=" + appId;
				helper.shareApp(this, R.string.share_template, mAppName, recommend_url);
			} else
				Toast.makeText(this, R.string.waitplease, Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.menu_follow:
			// A user who is neither logged in nor a guest is sent to authentication instead of the
			// tracking screen.
			if (!AccountUtils.isLoggedInOrGuest()) {
			    AccountUtils.startAuthenticationFlow(this);
			} else {
				final Intent intent = new Intent();
				intent.setClass(this, AppTrackActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.menu_settings:
			final Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.menu_add_fav:
			// starred ends up holding the new state: true when the app was not starred.
			// Each tap therefore flips the star, and the helper stores "1" or "0".
			if (!mStarred) starred = true;
            showStarred(starred);
            helper.setAppStarred(appUri, starred ? "1" : "0");
            break;
        case R.id.menu_export_app:
        	// The shortcut is built from the launcher activity's class name and this app id.
        	Utils.addAppShortcut(this, getSupportFragmentManager(), "com.talvavo.apps.ui.InitActivity", appId);
        	break;
        case R.id.menu_search:
	        // On Honeycomb and later there is no break, so control falls through to default and
	        // the superclass handles the item.
	        if (!UIUtils.hasHoneycomb()) {
	            // Call search on older platforms, since it opens a new activity
	            startSearch(null, false, Bundle.EMPTY, false);
	            break;
	        }
	    default:
	    	result = super.onOptionsItemSelected(item);
	    	break;
		}
		return result;
	}

    @Override
    public void onAppInfoAvailable(App app) {
        setSupportProgressBarIndeterminateVisibility(false);
        // An isfav of "1" shows the app as starred and any other value as not starred; the helper
        // only delivers when isfav is non-null.
        showStarredDeferred(app.isfav.equals("1"));
        mAppName = app.appname;
	}

    /**
     * The update is queued and then tried at once, so it runs now if the menu exists and otherwise
     * stays queued.
     */
    private void showStarredDeferred(final boolean starred) {
        mDeferredUiOperations.add(new Runnable() {
            @Override
            public void run() {
                showStarred(starred);
            }
        });
        tryExecuteDeferredUiOperations();
    }

    private void showStarred(boolean starred) {
        menuFavourite.setTitle(starred ? R.string.app_remove : R.string.app_add);
        menuFavourite.setIcon(starred ? R.drawable.btn_fav_on : R.drawable.btn_fav_off);
        // Keeps mStarred in step with the display, so the next tap flips from what the user sees.
        mStarred = starred;
    }

    private void tryExecuteDeferredUiOperations() {
        // Without the menu the queue is left intact for a later attempt.
        if (menuFavourite != null) {
            for (Runnable r : mDeferredUiOperations) {
                r.run();
            }
            mDeferredUiOperations.clear();
        }
    }
}
