/*
 * Shows the apps under the uri passed in the arguments and reports to the host activity through
 * Callbacks. onAttach reads the uri and registers a content observer on it. onCreate then starts a
 * CursorLoader for that uri. Each finished load swaps the adapter's cursor and reports the row
 * count. Any change under the uri forces the loader to query again. A clicked app is highlighted
 * when the host asks to keep the selection, and that id survives recreation through the saved
 * state.
 */
package com.talvavo.apps.store.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.app.R;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.UIUtils;
import com.squareup.picasso.Picasso;

/**
 * A list of the apps under the "_uri" argument (apps/lastest, apps/hotest, apps/starred or
 * apps/search).
 */
public class AppListFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String STATE_SELECTED_ID = "selectedId";

    /**
     * The adapter is created in onCreate, but it becomes the list's adapter only when the first
     * load finishes.
     */
    private CursorAdapter mAdapter;
    private String mSelectedAppId;
    private Uri mAppsUri;

    /**
     * While detached, the no-op callbacks stand in, so callback calls never hit null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {
        /**
         * An app with the given ID was selected.
         * @return whether the selection should be kept
         */
        public boolean onAppSelected(String appId);
        /**
         * Callback for when an app query has completed.
         */
        public void onAppQueryResult(int size);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onAppSelected(String appId) {return true;}
        @Override
        public void onAppQueryResult(int size) {}
    };

    public static AppListFragment newInstance(Bundle bundle) {
        AppListFragment f = new AppListFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mSelectedAppId = savedInstanceState.getString(STATE_SELECTED_ID);
        }

        mAdapter = new AppsAdapter(getActivity());
        // onAttach runs before onCreate, so mAppsUri is already set when the loader is built. The
        // arguments passed here are not read by onCreateLoader.
        getLoaderManager().restartLoader(AppsQuery._TOKEN, getArguments(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(android.graphics.Color.WHITE);
        ListView list = getListView();
        // With a transparent selector, the only row highlight is the activated state set in
        // bindView.
        list.setSelector(android.R.color.transparent);
        // The cache hint matches the white background, so rows are not drawn darker while
        // scrolling.
        list.setCacheColorHint(android.graphics.Color.WHITE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.empty_apps));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        mAppsUri = BaseActivity.fragmentArgumentsToIntent(getArguments()).getData();
        // The provider sets no notification uri on its cursors, so list changes are watched here
        activity.getContentResolver().registerContentObserver(mAppsUri, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
        // This removes the observer registered in onAttach; every attach needs this matching call.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedAppId != null) {
            outState.putString(STATE_SELECTED_ID, mSelectedAppId);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = ((Cursor) mAdapter.getItem(position));
        // Column 1 of AppsQuery.PROJECTION holds app_id.
        String appId = cursor.getString(AppsQuery.APP_ID);

        if (mCallbacks.onAppSelected(appId)) {
            mSelectedAppId = appId;
            // Rebinding the visible rows moves the activated highlight to the new selection.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Rows keep the order the server listed them in
        return new CursorLoader(getActivity(), mAppsUri, AppsQuery.PROJECTION, null, null,
                "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load can finish after the fragment has left its activity; it is then dropped.
        if (getActivity() == null) {
            return;
        }
        // changeCursor closes the previous cursor.
        mAdapter.changeCursor(cursor);
        // Setting the adapter only here keeps the list hidden until the first results arrive.
        setListAdapter(mAdapter);
        mCallbacks.onAppQueryResult(cursor.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private class AppsAdapter extends CursorAdapter {
        public AppsAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater()
                    .inflate(R.layout.list_item_track_items, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            UIUtils.setActivatedCompat(view, cursor.getString(AppsQuery.APP_ID).equals(mSelectedAppId));

            ((TextView) view.findViewById(R.id.tv_item_name)).setText(cursor.getString(AppsQuery.APP_NAME));
            // An empty or null icon url skips the image load entirely.
            if (!TextUtils.isEmpty(cursor.getString(AppsQuery.APP_ICON))) {
                Picasso.with(context).load(cursor.getString(AppsQuery.APP_ICON))
                    .placeholder(R.drawable.person_image_empty)
                    .into((ImageView) view.findViewById(R.id.iv_item));
            }
            UIUtils.setTextMaybeEmpty((TextView) view.findViewById(R.id.tv_item_desc),
                    cursor.getString(AppsQuery.APP_ADDRESS));
            UIUtils.setTextMaybeEmpty((TextView) view.findViewById(R.id.tv_item_price),
                    getString(R.string.downloads_count, cursor.getString(AppsQuery.APP_DOWNLOAD)));
            UIUtils.setTextMaybeEmpty((TextView) view.findViewById(R.id.tv_item_actor),
                    cursor.getString(AppsQuery.APP_ACTOR));
        }
    }

    private interface AppsQuery {
        /**
         * The same id lets the observer find this loader again.
         */
        int _TOKEN = 0x2;

        String[] PROJECTION = {
                "_id",
                "app_id",
                "app_name",
                "app_icon",
                "app_actor",
                "app_download",
                "app_address",
        };

        /**
         * These indexes must follow the order of PROJECTION.
         */
        int _ID = 0;
        int APP_ID = 1;
        int APP_NAME = 2;
        int APP_ICON = 3;
        int APP_ACTOR = 4;
        int APP_DOWNLOAD = 5;
        int APP_ADDRESS = 6;
    }

    /**
     * The Handler is made while the fragment is built, which happens on the main thread, so
     * onChange runs there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(AppsQuery._TOKEN);
            if (loader != null) {
                // forceLoad runs the query again on the existing loader. It is skipped when no
                // loader exists yet.
                loader.forceLoad();
            }
        }
    };
}
