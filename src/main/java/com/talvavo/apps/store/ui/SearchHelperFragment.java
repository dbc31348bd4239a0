/*
 * Runs a store search for one keyword and tells the host activity how many apps were found.
 * onCreate requests an expedited, manual sync that carries the keyword. A content observer on the
 * apps search uri restarts a CursorLoader whenever that table changes. The loader's row count is
 * then posted to the host through Callbacks. The fragment is retained, so a configuration change
 * neither repeats the request nor loses the keyword.
 */
package com.talvavo.apps.store.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.ShareUtils;

/**
 * A retained fragment that requests the store search for a keyword and reports the number of apps
 * found back to the containing {@link Activity} through a callback interface.
 */
public class SearchHelperFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * While detached, the no-op callbacks stand in, so a posted result never calls a missing host.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private String mKeyword;

    public static SearchHelperFragment newInstance(String keyword) {
        SearchHelperFragment f = new SearchHelperFragment();
        Bundle args = new Bundle();
        args.putString(ShareUtils.ShareItems.BUNDLE_KEY_SEARCH_KEYWORDS, keyword);
        f.setArguments(args);
        return f;
    }

    public interface Callbacks {
        /**
         * Callback for when the search for keyword has results; count is the number of apps found.
         */
        void onQueryResultAvailable(String count, String keyword);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onQueryResultAvailable(String count, String keyword) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and its sync request run once per fragment,
        // not once per rotation.
        setRetainInstance(true);
        mKeyword = getArguments().getString(ShareUtils.ShareItems.BUNDLE_KEY_SEARCH_KEYWORDS);

        Bundle extras = new Bundle();
        // Expedited asks the sync manager to run this sync ahead of queued ones.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putInt(SyncAction.BUNDLE_KEY_SYNC_ACTION, SyncAction.ITEM_APP_SEARCH.index());
        extras.putString(ShareUtils.ShareItems.BUNDLE_KEY_SEARCH_KEYWORDS, mKeyword);
        ContentResolver.requestSync(new Account(AccountUtils.getTalvavoAccount(getActivity()),
                getString(R.string.account_type)), ScheduleContract.CONTENT_AUTHORITY, extras);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        // onAttach and onDetach run again for each new activity, even for a retained fragment, so
        // register and unregister stay paired.
        activity.getContentResolver().registerContentObserver(
                ScheduleContract.Apps.CONTENT_SEARCH_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Only the row count is used, so one column is enough.
        return new CursorLoader(getActivity(), ScheduleContract.Apps.CONTENT_SEARCH_URI,
                new String[] {"_id"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final String count = String.valueOf(cursor.getCount());
        // Posting runs the host callback after onLoadFinished returns, where the host is free to
        // change its fragments. mCallbacks is read only when the runnable runs, so a detached host
        // gets the no-op callbacks.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onQueryResultAvailable(count, mKeyword);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The results of an earlier search stay in the table until this search writes its own, so
     * the count is reported only once the table changes.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                // No loader is started earlier, so the first table change creates it. Each later
                // change restarts it, and the count is reported again.
                getLoaderManager().restartLoader(0, null, SearchHelperFragment.this);
            }
        }
    };
}
