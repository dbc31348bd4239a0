package com.talvavo.apps.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.UIUtils;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashSet;

/**
 * A {@link android.support.v4.app.ListFragment} showing a list of items.
 */
public class ItemsFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ItemsFragment";

    private static final String STATE_SELECTED_ID = "selectedId";

    private int mItemQueryToken;

    private MenuItem mSocialStreamMenuItem;
    private MenuItem mMapMenuItem;
    private MenuItem mStarredMenuItem;
    private MenuItem mShareMenuItem;

    private CursorAdapter mAdapter;

    private String mSelectedItemId;
    private Uri mItemsUri;
    private boolean mHasSetEmptyText = false;
    private boolean mHasActualLoadFromInternet;

    private LinkedHashSet<Integer> mSelectedSessionPositions = new LinkedHashSet<Integer>();

    private Handler mHandler = new Handler();

    /**
     * Starts as the no-op callbacks so calls made before onAttach or after onDetach do nothing
     * instead of throwing a NullPointerException.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {
        /**
         * An item with the given ID was selected.
         * @return whether the selection should be kept
         */
        public boolean onItemSelected(String itemId);
        /**
         * Callback for when an item query has completed.
         */
        public void onItemQueryResult(int size);
    }

    /**
     * Returns true from onItemSelected, so a click while detached still records the selection
     * locally.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onItemSelected(String itemId) {return true;}
        @Override
        public void onItemQueryResult(int size) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mSelectedItemId = savedInstanceState.getString(STATE_SELECTED_ID);
        }

        // Start background query to load items
        reloadFromArguments(getArguments());
    }

    /**
     * A missing data URI falls back to the starred items. Both branches use ItemsAdapter; only the
     * loader token differs, and that token picks the sort order in onCreateLoader.
     */
    protected void reloadFromArguments(Bundle arguments) {
        // Teardown from previous arguments
        setListAdapter(null);

        // Load new arguments
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
        mItemsUri = intent.getData();

        if (mItemsUri == null) {
            mItemsUri = ScheduleContract.Items.CONTENT_STARRED_URI;
        }

        if ( !ScheduleContract.Items.isSearchUri(mItemsUri) ) {
            mAdapter = new ItemsAdapter(getActivity());
            mItemQueryToken = ItemsQuery._TOKEN;

        } else {
            // Search results
            mAdapter = new ItemsAdapter(getActivity());
            mItemQueryToken = SearchQuery._TOKEN;
        }

        // restartLoader drops any earlier loader with this id, so results from the previous
        // arguments are never delivered.
        getLoaderManager().restartLoader(mItemQueryToken, arguments, this);
    }

    public void setSelectedItemId(String id) {
        mSelectedItemId = id;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // A new view (e.g. back from the back stack) has a new empty view still without its text.
        mHasSetEmptyText = false;
        view.setBackgroundColor(android.graphics.Color.WHITE);
        ListView list = getListView();
        list.setSelector(android.R.color.transparent);
        list.setCacheColorHint(android.graphics.Color.WHITE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag, cleared in onViewCreated, sets the empty text once for each new view.
        if(!mHasSetEmptyText) {
            setEmptyText(getString(R.string.empty_items));
            mHasSetEmptyText = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callbacks; attaching to any other activity fails here.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
        // Start background query items on underlying data changes
        activity.getContentResolver().registerContentObserver(
                ScheduleContract.Items.CONTENT_STARRED_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(
                ScheduleContract.Items.CONTENT_SEARCH_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one refresh right away; the runnable then reschedules itself until onPause removes
        // it.
        mHandler.post(mRefreshSessionsRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefreshSessionsRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id only when there is one, so a restore without it leaves the field null.
        if (mSelectedItemId != null) {
            outState.putString(STATE_SELECTED_ID, mSelectedItemId);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Hand the selected item ID to the activity; keep it selected if the activity asks so.
        Cursor cursor = ((Cursor) mAdapter.getItem(position));
        // Reads item_id by column name rather than by the ItemsQuery index.
        String itemId = cursor.getString(cursor.getColumnIndex("item_id"));

        // The selection changes only when the activity asks to keep it; notifyDataSetChanged
        // rebinds the rows so the highlight moves.
        if (mCallbacks.onItemSelected(itemId)) {
            mSelectedItemId = itemId;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        CursorLoader loader = null;
        // Both tokens use ItemsQuery.PROJECTION. Items are sorted by items.updated and search
        // results by _id. Any other id returns null.
        if (id == ItemsQuery._TOKEN) {
            loader = new CursorLoader(getActivity(), mItemsUri, ItemsQuery.PROJECTION, null, null,
            		"items.updated ASC");
        } else if ( id == SearchQuery._TOKEN ) {
            loader = new CursorLoader(getActivity(), mItemsUri, ItemsQuery.PROJECTION, null, null,
                    "_id ASC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Ignores results that arrive after the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        int token = loader.getId();
        if (token == ItemsQuery._TOKEN || token == SearchQuery._TOKEN) {
            // changeCursor closes the previous cursor. The adapter is set only after the first
            // load, so the empty view shows until then.
            mAdapter.changeCursor(cursor);
            setListAdapter(mAdapter);
            mCallbacks.onItemQueryResult(cursor.getCount());
        } else {
            LogUtils.LOGD(TAG, "Query complete, Not Actionable: " + token);
            // Cursors for tokens this fragment does not handle are closed here, because no adapter
            // takes them.
            cursor.close();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Handle {@link ScheduleContract} items {@link android.database.Cursor}.
     */
    private class ItemsAdapter extends CursorAdapter {
        public ItemsAdapter(Context context) {
            // Starts without a cursor and with auto-requery off; data arrives only through
            // onLoadFinished.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater()
                    .inflate(R.layout.list_item_track_items, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	String itemId = cursor.getString(ItemsQuery.ITEM_ID);
        	// A row whose item_id is null skips all the binding below.
        	if ( itemId == null ) {
        		return;
        	}
        	
            // Highlight the selected item
            if(itemId.equals(mSelectedItemId)) {
                // Set in both directions because row views are recycled and may still carry an
                // earlier activated state.
                UIUtils.setActivatedCompat(view, true);
            } else {
                UIUtils.setActivatedCompat(view, false);
            }
            
            final TextView itemName = (TextView) view.findViewById(R.id.tv_item_name); 
            final TextView itemDesc = (TextView) view.findViewById(R.id.tv_item_desc);
            final TextView itemPrice = (TextView) view.findViewById(R.id.tv_item_price);
            final TextView itemActor = (TextView) view.findViewById(R.id.tv_item_actor);
            final String title =  cursor.getString(ItemsQuery.ITEM_NAME);
            itemName.setText(title);
            // The image loads only for a non-empty URL; otherwise the recycled row's pending load is
            // cancelled and the placeholder replaces its earlier image.
            if ( !TextUtils.isEmpty(cursor.getString(ItemsQuery.ITEM_THUMB_URL)) ) {
	            Picasso.with(context).load(cursor.getString(ItemsQuery.ITEM_THUMB_URL))
	            	.placeholder(R.drawable.person_image_empty)
	            	.into((ImageView) view.findViewById(R.id.iv_item));
            } else {
	            Picasso.with(context).cancelRequest((ImageView) view.findViewById(R.id.iv_item));
	            ((ImageView) view.findViewById(R.id.iv_item)).setImageResource(R.drawable.person_image_empty);
            }
            
            UIUtils.setTextMaybeEmpty(itemDesc, cursor.getString(ItemsQuery.ITEM_DESC));
            // The raw price string is inserted into the R.string.price format before display.
            UIUtils.setTextMaybeEmpty(itemPrice, getString(R.string.price, cursor.getString(ItemsQuery.ITEM_PRICE)));
            UIUtils.setTextMaybeEmpty(itemActor, cursor.getString(ItemsQuery.APP_NAME));
        }
    }
    
    /**
     * Handle {@link ScheduleContract} search database Cursor.
     */
    private class SearchAdapter extends CursorAdapter {
        public SearchAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getActivity().getLayoutInflater()
                    .inflate(R.layout.list_item_track_items, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	// Highlight the selected item
            if(cursor.getString(SearchQuery.ITEM_ID).equals(mSelectedItemId)) {
                UIUtils.setActivatedCompat(view, true);
            } else {
                UIUtils.setActivatedCompat(view, false);
            }

        }
    }
    
    private interface ItemsQuery {
        int _TOKEN = 0x1;

        /**
         * The index constants below must follow this column order.
         */
        String[] PROJECTION = {
                "_id",        					//0
                "item_id",        		//1	
                "item_name",        	//2
                "item_description",        	//3
                "item_thumb_url",        //4
                "item_type",			//5
                "item_price",			//6
                "app_name",        		//7
        };

        int _ID = 0;
        int ITEM_ID = 1;
        int ITEM_NAME = 2;
        int ITEM_DESC = 3;
        int ITEM_THUMB_URL = 4;
        int ITEM_TYPE = 5;
        int ITEM_PRICE = 6;
        int APP_NAME = 7;
    }
    
    private interface SearchQuery {
        /**
         * Must differ from ItemsQuery._TOKEN, because the loader id alone chooses the query's sort
         * order.
         */
        int _TOKEN = 0x3;

        String[] PROJECTION = {
                "_id",                			//0
                "item_id",		//1
                "item_name",	//2
                "item_description",	//3
                "item_thumb_url",//4
                "item_type",	//5
                "item_price",	//6
                "app_name",    //7
        };

        int _ID = 0;
        int ITEM_ID = 1;
        int ITEM_NAME = 2;
        int ITEM_DESC = 3;
        int ITEM_THUMB_URL = 4;
        int ITEM_TYPE = 5;
        int ITEM_PRICE = 6;
        int APP_NAME = 7;
    }

    /**
     * The bundle becomes the arguments that onCreate passes to reloadFromArguments, which reads
     * its data URI.
     */
    public static ItemsFragment newInstance(Bundle bundle) {
        ItemsFragment f = new ItemsFragment();
        f.setArguments(bundle);
        return f;
    }
    
    /**
     * Refreshes the visible list rows every quarter hour.
     */
    private final Runnable mRefreshSessionsRunnable = new Runnable() {
            @Override
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // Check again on the next quarter hour, with some padding.
            long nextQuarterHour = (SystemClock.uptimeMillis() / 900000 + 1) * 900000 + 5000;
            mHandler.postAtTime(mRefreshSessionsRunnable, nextQuarterHour);
        }
    };
    
    /**
     * {@link ContentObserver} to watch for Uri changes. 注册变动触发的Observer
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            // Reloads only the loader for the query currently shown.
            Loader<Cursor> loader = getLoaderManager().getLoader(mItemQueryToken);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };
}
