/*
 * Shows the items of one app layout as a one-column card grid, a multi-column grid or a list, fed
 * by two cursor loaders: one for the items and one for the category spinner. The fragment's own
 * arguments bundle is the items loader's argument set, holding the current URI and search text.
 * The category spinner, the favourites toggle and the search box each rewrite one key in that
 * bundle and restart the loader, so settings made through the other controls carry over. A content
 * observer forces both loaders to reload on provider changes, and pull-to-refresh runs a sync
 * whose new data comes back through the same load path. Item clicks go to the host activity's
 * Callbacks, whose answer decides whether the row becomes the highlighted selection.
 */
package com.talvavo.apps.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleContract.Apps;
import com.talvavo.apps.provider.ScheduleContract.Items;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.ui.widget.SquaredImageView;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.GetCartCountTask;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Lifecycle order matters. onAttach takes the callbacks and registers the observer, and onCreate
 * parses the arguments. onCreateView finds the views, and onActivityCreated builds the adapters
 * before starting the loaders. onLoadFinished writes into mAdapter and mSpinner, so both must
 * exist before any load completes.
 */
public class ItemsFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        PullToRefreshAttacher.OnRefreshListener {
    private static final String TAG = "ItemsFragment";

    private static final String STATE_SELECTED_ID = "selectedId";
    /**
     * Bundle key for the URI the items loader queries: the base URI, a category URI or the starred
     * URI. onCreateOptionsMenu reads it back to set the favourites toggle.
     */
    private static final String LOADER_ARGS_KEY_URI = "loader.args.key.URI";
    /**
     * Bundle key for the search text; a missing or empty value means no name filter.
     */
    private static final String LOADER_ARGS_KEY_SEARCH = "loader.args.key.SEARCH";

    private GridView mGrid;
    private ListView mList;
    private Spinner mSpinner;

    private SimpleCursorAdapter mCategoryAdapter;
    private ItemsAdapter mAdapter;
    /**
     * Item id last accepted by the host's callbacks; bindView compares each row's item_id with it
     * to set the activated state, and it survives recreation through onSaveInstanceState.
     */
    private String mSelectedItemId;
    /**
     * Cart count as returned by GetCartCountTask; only non-empty results are stored, and empty or
     * "0" leaves the cart icon as inflated.
     */
    private String mCartCount;
    private String mLayoutId;

    /**
     * Base items URI from the arguments, set once in onCreate; it restores the unfiltered list and
     * is what pull-to-refresh syncs.
     */
    private Uri mUri;
    private String mAppId;
    /**
     * Current presentation, first parsed from the "type" extra and later replaced by the view-as
     * menu through initUi(Type).
     */
    private Type mType;
    private MenuItem mViewAsMenuItem;
    private MenuItem mFavoriteMenuItem;
    private MenuItem mCartMenuItem;
    private MenuItem mSearchMenuItem;

    private final Handler mHandler = new Handler();

    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Registered in onAttach with descendants included, so a change to any URI under
     * Items.CONTENT_URI lands here. The activity check skips a change that reaches the handler
     * after the fragment has left its activity.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            // forceLoad reloads without restarting, so each loader keeps its current arguments
            // (category or starred URI and search text).
            Loader<Cursor> loader = getLoaderManager().getLoader(ItemsQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
            loader = getLoaderManager().getLoader(CategoriesQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }

    };

    /**
     * Tells whichever view the current type shows (the grid for CARD and GRID, the list otherwise)
     * that it can take focus. The null checks cover a run after onDestroyView has dropped the
     * views.
     */
    private final Runnable mRequestFocus = new Runnable() {
        public void run() {
            switch (mType) {
                case CARD:
                case GRID:
                    if (mGrid != null) {
                        mGrid.focusableViewAvailable(mGrid);
                    }
                    break;
                default:
                    if (mList != null) {
                        mList.focusableViewAvailable(mList);
                    }
                    break;
            }
        }
    };

    /**
     * CARD and GRID both use the GridView with the grid row layout and differ only in column count
     * (one versus the grid_columns resource); LIST uses the ListView and the list row layout.
     */
    public static enum Type {
        CARD,
        GRID,
        LIST;
    }

    /**
     * Returning true marks the click as handled, which makes the clicked item the highlighted
     * selection.
     */
    public static interface Callbacks {
        public boolean onItemSelected(String layoutId, String itemId, String itemType, String itemUrl);
    }

    /**
     * Used whenever no activity is attached, so onItemClick never calls through a null reference;
     * it reports every click as handled.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onItemSelected(String layoutId, String itemId, String itemType, String itemUrl) {
            return true;
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Builds the items URI from appId and layoutId and stores the type by enum name. It sets
     * has_menu to false, so instances made here show no options menu, whereas onCreate defaults a
     * missing has_menu to true.
     */
    public static ItemsFragment newInstance(String appId, String layoutId, Type type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Apps.buildItemsUri(appId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.items");
        intent.putExtra("type", type.name());
        intent.putExtra("has_menu", false);

        Bundle args = BaseActivity.intentToFragmentArguments(intent);
        ItemsFragment f = new ItemsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are turned back into an intent to recover the data URI and extras.
        // Type.valueOf throws if the "type" extra is missing or names no constant.
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mUri = intent.getData();
        mAppId = Apps.getAppId(mUri);
        mLayoutId = Apps.getLayoutId(mUri);
        mType = Type.valueOf(intent.getStringExtra("type"));
        boolean hasMenu = intent.getBooleanExtra("has_menu", true);

        setHasOptionsMenu(hasMenu);

        // The selection is restored before any view is bound, so the first bind already highlights
        // it.
        if (savedInstanceState != null) {
            mSelectedItemId = savedInstanceState.getString(STATE_SELECTED_ID);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUi must run before initLoader. On recreation a loader can hand over an already
        // loaded cursor right away, and onLoadFinished needs mAdapter for that.
        initUi();

        Bundle args = getArguments();
        // The URI goes into the arguments bundle itself, and every later restart reuses that same
        // bundle, so for example a search survives a category change.
        args.putParcelable(LOADER_ARGS_KEY_URI, mUri);
        getLoaderManager().initLoader(ItemsQuery._TOKEN, args, this);
        // The categories loader needs no arguments; onCreateLoader builds its URI from mAppId and
        // mLayoutId alone.
        getLoaderManager().initLoader(CategoriesQuery._TOKEN, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_itemlist, container, false);
        mSpinner = (Spinner) v.findViewById(R.id.spinner);
        mGrid = (GridView) v.findViewById(R.id.grid);
        mList = (ListView) v.findViewById(R.id.list);
        mList.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    /**
     * Removes any pending focus request before the views it touches are dropped.
     */
    public void onDestroyView() {
        mHandler.removeCallbacks(mRequestFocus);
        mList = null;
        mGrid = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host lacks Callbacks. The observer registered here stays until
        // onDetach, which covers the whole attachment rather than just the view's lifetime.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
        activity.getContentResolver().registerContentObserver(
                Items.CONTENT_URI, true, mObserver);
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
        // Cart count is fetched again on every resume. A non-empty result invalidates the options
        // menu so onPrepareOptionsMenu redraws the cart badge; the activity check covers a task
        // finishing after detach.
        new GetCartCountTask(getActivity(), mAppId) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    mCartCount = result;
                    if (getSherlockActivity() != null) {
                        getSherlockActivity().supportInvalidateOptionsMenu();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedItemId != null) {
            outState.putString(STATE_SELECTED_ID, mSelectedItemId);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Collapsing the search action calls search(""), which removes the name filter; returning
        // true lets the action expand and collapse.
        inflater.inflate(R.menu.fragment_items, menu);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                search("");
                return true;
            }
        });
        // Live search exists only where SearchView is available. Every keystroke restarts the
        // items loader; on submit the field also drops focus. Returning false keeps SearchView's
        // own handling.
        if (UIUtils.hasHoneycomb()) {
            final SearchView searchView =
                    (SearchView) mSearchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    search(newText);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    searchView.clearFocus();
                    return false;
                }
            });
        }
        mFavoriteMenuItem = menu.findItem(R.id.menu_onlyfavorites);
        // The favourites toggle shows whether the items loader reads the starred list, so a menu
        // made again (view type, cart count) keeps it.
        boolean onlyFavorites = Apps.buildStarredUri(mAppId, mLayoutId).equals(
                getArguments().getParcelable(LOADER_ARGS_KEY_URI));
        mFavoriteMenuItem.setChecked(onlyFavorites);
        mFavoriteMenuItem.setIcon(onlyFavorites ? R.drawable.btn_fav_on : R.drawable.btn_fav_off);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The cart action is hidden for the wedding and clinic templates. Otherwise it gets a
        // badge icon only when the count is non-empty and not "0".
        mCartMenuItem = menu.findItem(R.id.menu_view_cart__itemlist);
        if (mCartMenuItem != null) {
            if (TemplateUtils.isWeddingTemplate(getActivity(), mAppId)
                    || TemplateUtils.isClinicTemplate(getActivity(), mAppId)) {
                mCartMenuItem.setVisible(false);
            } else if (!TextUtils.isEmpty(mCartCount) && !mCartCount.equals("0")) {
                mCartMenuItem.setIcon(UIUtils.generateMenuIconWithCount(
                        getLayoutInflater(getArguments()), mCartCount));
            }
        }

        // The view-as icon mirrors mType; view-as choices invalidate the menu so this runs again.
        mViewAsMenuItem = menu.findItem(R.id.menu_view_as);
        if (mViewAsMenuItem != null) {
            switch (mType) {
                case CARD:
                    mViewAsMenuItem.setIcon(R.drawable.ic_action_collections_view_as_card2);
                    break;
                case GRID:
                    mViewAsMenuItem.setIcon(R.drawable.ic_action_collections_view_as_grid2);
                    break;
                case LIST:
                    mViewAsMenuItem.setIcon(R.drawable.ic_action_collections_view_as_list2);
                    break;
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_view_cart__itemlist:
                final String params = "&sid=" + AppHelper.getSessionId(getActivity(), TemplateUtils.getAppId())
                        + "&clientKey=YOUR_CLIENT_KEY";
                String lnkStr = AppHelper.getCartLink(getActivity(), mAppId);
                if (AccountUtils.isLoggedInOrGuest()) {
                    lnkStr = lnkStr + AccountUtils.getUserLoginInfo(false) + params;
                } else {
                    lnkStr = lnkStr + params;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebActivity.class);
                intent.putExtra("items.id.from.items.fragment", lnkStr);
                intent.putExtra(Intent.EXTRA_TITLE, getActivity().getTitle());
                startActivity(intent);
                HelpUtils.trackActionItem(mAppId, "Shopping Cart");
                return true;
            case R.id.menu_view_as_card:
                // initUi swaps in a new adapter on the matching view and forces both loaders to
                // refill it; invalidating the menu updates the view-as icon.
                initUi(Type.CARD);
                getActivity().supportInvalidateOptionsMenu();
                HelpUtils.trackActionItem(mAppId, "View as Card");
                break;
            case R.id.menu_view_as_grid:
                initUi(Type.GRID);
                getActivity().supportInvalidateOptionsMenu();
                HelpUtils.trackActionItem(mAppId, "View as Grid");
                break;
            case R.id.menu_view_as_list:
                initUi(Type.LIST);
                getActivity().supportInvalidateOptionsMenu();
                HelpUtils.trackActionItem(mAppId, "View as List");
                break;
            case R.id.menu_onlyfavorites:
                // Toggles by hand and reads the new state back, so the icon and the loader URI
                // follow the same value.
                item.setChecked(!item.isChecked());
                boolean boolChecked = item.isChecked();
                mFavoriteMenuItem.setIcon(boolChecked ? R.drawable.btn_fav_on : R.drawable.btn_fav_off);
                // Forces the swapped icon to redraw at once.
                mFavoriteMenuItem.getIcon().invalidateSelf();
                Bundle args = getArguments();
                // The starred list hides the category spinner and replaces the URI. Unchecking
                // returns to the base URI, not to an earlier category, while any search text in
                // the bundle still applies.
                if (item.isChecked()) {
                    mSpinner.setVisibility(View.GONE);
                    args.putParcelable(LOADER_ARGS_KEY_URI, Apps.buildStarredUri(mAppId, mLayoutId));
                } else {
                    args.putParcelable(LOADER_ARGS_KEY_URI, mUri);
                    mSpinner.setVisibility(View.VISIBLE);
                }
                getLoaderManager().restartLoader(ItemsQuery._TOKEN, args, this);
                HelpUtils.trackActionItem(mAppId, "Favourite Only");
                return true;
        }

        return false;
    }

    private void initUi() {
        initUi(null);
    }

    /**
     * A null type keeps mType. A new adapter starts with no cursor, so the forced reload at the
     * end is what fills it. The pull-to-refresh attacher is fetched only once and reused.
     */
    private void initUi(Type type) {
        if (type != null) {
            mType = type;
        }
        if (mPullToRefreshAttacher == null) {
            mPullToRefreshAttacher = UIUtils.getPullToRefreshAttacher(getActivity());
        }
        switch (mType) {
            case CARD:
            case GRID:
                if (mType == Type.CARD) {
                    mGrid.setNumColumns(1);
                } else {
                    mGrid.setNumColumns(getResources().getInteger(R.integer.grid_columns));
                }
                mAdapter = new ItemsAdapter(getActivity(), R.layout.grid_item_itemlist);
                mGrid.setAdapter(mAdapter);
                mGrid.setOnItemClickListener(this);
                mGrid.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                mPullToRefreshAttacher.addRefreshableView(mGrid, this);
                break;
            default:
                mAdapter = new ItemsAdapter(getActivity(), R.layout.list_item_itemlist);
                mList.setAdapter(mAdapter);
                mList.setOnItemClickListener(this);
                mGrid.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                mPullToRefreshAttacher.addRefreshableView(mList, this);
                break;
        }

        // Build spinner adapter
        String[] from = new String[]{
                "item_category_id",
        };
        int[] to = new int[]{
                android.R.id.text1
        };
        // Both branches map the item_category_id column onto text1. The flags constructor needs
        // Honeycomb; the older constructor serves earlier versions.
        if (UIUtils.hasHoneycomb()) {
            mCategoryAdapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_spinner_item,
                    null,
                    from, to,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            mCategoryAdapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_spinner_item,
                    null,
                    from, to);
            mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        }
        mSpinner.setAdapter(mCategoryAdapter);
        mSpinner.setOnItemSelectedListener(this);
        // On the first call from onActivityCreated no loader exists yet and this is skipped. Later
        // calls force both loaders so the fresh adapters get new cursors.
        if (getLoaderManager().getLoader(ItemsQuery._TOKEN) != null
                && getLoaderManager().getLoader(CategoriesQuery._TOKEN) != null) {
            getLoaderManager().getLoader(ItemsQuery._TOKEN).forceLoad();
            getLoaderManager().getLoader(CategoriesQuery._TOKEN).forceLoad();
        }
    }

    /**
     * Search text is kept in the shared bundle, so later category or favourites restarts keep
     * filtering by it. Empty text clears the filter, and only non-empty searches are tracked.
     */
    private void search(String text) {
        Bundle arguments = getArguments();
        arguments.putString(LOADER_ARGS_KEY_SEARCH, text);
        getLoaderManager().restartLoader(ItemsQuery._TOKEN, arguments, this);
        if (!TextUtils.isEmpty(text)) {
            HelpUtils.trackEvent(mAppId, "Search", text);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shifts positions past the map row and returns null for it. A null cursor
        // leaves itemId as "all" and the type and URL as null.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String itemId = "all";
        String itemUrl = null;
        String itemType = null;
        if (cursor != null) {
            itemId = cursor.getString(ItemsQuery.ITEM_ID);
            itemUrl = cursor.getString(ItemsQuery.ITEM_EXTERNAL_LINK);
            itemType = cursor.getString(ItemsQuery.ITEM_TYPE);
        }
        // Only a handled click moves the selection; notifyDataSetChanged rebinds the rows so the
        // highlight moves with it.
        final boolean handled = mCallbacks.onItemSelected(mLayoutId, itemId, itemType, itemUrl);
        if (handled) {
            mSelectedItemId = itemId;
            mAdapter.notifyDataSetChanged();
        }
        HelpUtils.trackEvent(mAppId, "Click", "Item_" + itemId);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the "all" row that onLoadFinished adds. Its text matches the all_items string
        // case-insensitively and maps back to the base URI, as does a null category. Any other
        // value gets its own category URI.
        Cursor c = (Cursor) mCategoryAdapter.getItem(position);
        final String category = c.getString(CategoriesQuery.ITEM_CATEGORY_ID);
        Uri uri;
        if (category == null || category.equalsIgnoreCase(getResources().getString(R.string.all_items))) {
            uri = mUri;
        } else {
            uri = Apps.buildCategoryItemsUri(mAppId, mLayoutId, category);
            HelpUtils.trackEvent(mAppId, "Choose", category);
        }
        Bundle args = getArguments();
        // Only the URI key changes; the search text already in the bundle carries over into the
        // restarted load.
        args.putParcelable(LOADER_ARGS_KEY_URI, uri);
        getLoaderManager().restartLoader(ItemsQuery._TOKEN, args, this);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do Nothing
    }

    /**
     * Null arguments fall back to the base URI with no search. A search such as "tea" becomes the
     * selection "item_name LIKE ?" with the argument "%tea%", matching "Green tea". Results are
     * ordered by _ID ascending. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> loader = null;
        if (id == ItemsQuery._TOKEN) {
            Uri uri = data == null ? mUri : (Uri) data.getParcelable(LOADER_ARGS_KEY_URI);
            String search = data == null ? "" : data.getString(LOADER_ARGS_KEY_SEARCH);
            String selection = TextUtils.isEmpty(search) ? null : "item_name LIKE ?";
            String[] selectionArgs = TextUtils.isEmpty(search) ? null : new String[]{"%" + search + "%"};
            loader = new CursorLoader(getActivity(),
                    uri,
                    ItemsQuery.PROJECTION,
                    selection,
                    selectionArgs,
                    BaseColumns._ID + " ASC");
        } else if (id == CategoriesQuery._TOKEN) {
            loader = new CursorLoader(getActivity(),
                    Apps.buildCategoriesUri(mAppId, mLayoutId),
                    CategoriesQuery.PROJECTION,
                    null,
                    null,
                    null);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load that finishes after the fragment left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        int token = loader.getId();
        if (token == ItemsQuery._TOKEN) {
            // Ends a running pull-to-refresh indicator when the reloaded items arrive;
            // changeCursor also closes the adapter's previous cursor.
            if (isAdded() && mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing()) {
                mPullToRefreshAttacher.setRefreshComplete();
            }
            mAdapter.changeCursor(cursor);
        } else if (token == CategoriesQuery._TOKEN) {
            // With no categories the spinner is hidden. Otherwise an "all" row with id -1 is put
            // in front, so categories A and B give spinner rows all, A and B, and position 2 picks
            // B.
            if (cursor.getCount() <= 0) {
                mSpinner.setVisibility(View.GONE);
            } else {
                MatrixCursor extras = new MatrixCursor(CategoriesQuery.PROJECTION);
                extras.addRow(new String[]{"-1", getString(R.string.all_items)});
                Cursor extendedCursor = new MergeCursor(new Cursor[]{extras, cursor});
                mCategoryAdapter.changeCursor(extendedCursor);
                mSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each index constant must match its column's position in PROJECTION; adding or reordering a
     * column means updating both. _TOKEN is the loader id.
     */
    public interface ItemsQuery {
        int _TOKEN = 0x1;
        String[] PROJECTION = {
                BaseColumns._ID,
                "item_id",
                "item_name",
                "item_description",
                "item_starred",
                "item_thumb_url",
                "item_external_link",
                "item_country",
                "item_address",
                "item_type",
                "item_category",
                "item_price",
                "item_endtime"
        };

        int _ID = 0;
        int ITEM_ID = 1;
        int ITEM_NAME = 2;
        int ITEM_DESC = 3;
        int ITEM_STARRED = 4;
        int ITEM_THUMB_URL = 5;
        int ITEM_EXTERNAL_LINK = 6;
        int ITEM_COUNTRY = 7;
        int ITEM_ADDRESS = 8;
        int ITEM_TYPE = 9;
        int ITEM_CATEGORY = 10;
        int ITEM_PRICE = 11;
        int ITEM_END = 12;
    }

    /**
     * The extra "all" row is built with this same projection so that MergeCursor's columns line up
     * with the provider's.
     */
    public interface CategoriesQuery {
        int _TOKEN = 0x2;
        String[] PROJECTION = {
                BaseColumns._ID,
                "item_category_id",
        };
        int _ID = 0;
        int ITEM_CATEGORY_ID = 1;
    }

    /**
     * Cursor adapter that can place a map row in front of the cursor rows. mPositionDisplacement
     * (0 or 1) shifts every adapter position onto a cursor row: with the map row and 5 items,
     * getCount is 6 and position 3 reads cursor row 2.
     */
    public class ItemsAdapter extends CursorAdapter {

        private Activity mActivity;
        private int mResource;

        public ItemsAdapter(Activity activity, int resource) {
            super(activity, null, false);
            mActivity = activity;
            mResource = resource;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows whose item_id is null get no binding at all. Otherwise the activated state
            // follows mSelectedItemId, and the binder is picked by the layout this adapter
            // inflates.
            final String itemId = cursor.getString(ItemsQuery.ITEM_ID);
            if (itemId != null) {
                if (itemId.equals(mSelectedItemId)) {
                    UIUtils.setActivatedCompat(view, true);
                } else {
                    UIUtils.setActivatedCompat(view, false);
                }
                if (mResource == R.layout.grid_item_itemlist) {
                    ItemRowViewBinder.bindGridView(context, view, cursor);
                } else {
                    ItemRowViewBinder.bindActivityView(context, view, cursor);
                }
            }
        }

        private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
        private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
        private int mPositionDisplacement;
        private boolean mHasMapItem;

        @Override
        public int getCount() {
            return super.getCount() + mPositionDisplacement;
        }

        @Override
        public Object getItem(int position) {
            return isMapItem(position) ? null : super.getItem(position - mPositionDisplacement);
        }

        @Override
        public long getItemId(int position) {
            // The map row reports MAP_ITEM_ID instead of a cursor row id.
            return isMapItem(position) ? MAP_ITEM_ID : super.getItemId(position - mPositionDisplacement);
        }

        @Override
        public int getItemViewType(int position) {
            // The map row uses the extra view type added in getViewTypeCount, so a recycled map
            // view is never handed to a cursor row.
            return isMapItem(position)
                    ? getViewTypeCount() - 1 : super.getItemViewType(position - mPositionDisplacement);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The map layout is inflated only when no recycled view is supplied; it is returned as
            // is, with no binding.
            if (isMapItem(position)) {
                if (convertView == null) {
                    convertView =
                            mActivity.getLayoutInflater().inflate(
                                    R.layout.list_item_track_map, parent, false);
                }
                return convertView;
            }
            return super.getView(position - mPositionDisplacement, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return position == 0 || super.isEnabled(position - mPositionDisplacement);
        }

        public boolean isMapItem(int position) {
            return mHasMapItem && position == 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mActivity.getLayoutInflater().inflate(mResource, parent, false);
        }

        /**
         * Changing the flag recomputes the displacement right away, so getCount, getItem and
         * getView agree on positions.
         */
        public void setHasMapItem(boolean hasMapItem) {
            mHasMapItem = hasMapItem;
            updatePositionDisplacement();
        }

        private void updatePositionDisplacement() {
            mPositionDisplacement = mHasMapItem ? 1 : 0;
        }
    }

    /**
     * Static binders that fill row views from a cursor. Each caches its child views in a holder
     * stored as the row's tag, so findViewById and the font-colour setup run only when a view is
     * first bound.
     */
    public static class ItemRowViewBinder {
        /**
         * Overwritten on every bind with the application context of the latest bind, so this static
         * field keeps no activity. bindGridView reads it for the screen width.
         */
        private static Context mContext;

        /**
         * Reads the ItemsQuery column order. A price that is empty or "0" is made INVISIBLE, so
         * the row keeps its space. The thumbnail is requested at items_image_size on both sides
         * with a placeholder. The overlay shows only when item_type equals "5", and the star shows
         * on when item_starred equals "1".
         */
        public static void bindActivityView(Context context, View rootView, Cursor cursor) {
            mContext = context.getApplicationContext();
            String appId = TemplateUtils.getAppId(context);
            ViewHolder views;
            ViewHolder temp = (ViewHolder) rootView.getTag();
            if (temp != null) {
                views = temp;
            } else {
                views = new ViewHolder();
                rootView.setTag(views);
                views.name = (TextView) rootView.findViewById(R.id.tv_item_title);
                views.name.setTextColor(AppHelper.getFontColor(context, appId));
                views.desc = (TextView) rootView.findViewById(R.id.tv_item_desc);
                views.price = (TextView) rootView.findViewById(R.id.tv_item_price);
                views.fav = (ImageView) rootView.findViewById(R.id.btn_item_fav);
                views.avatar = (SquaredImageView) rootView.findViewById(R.id.iv_item_main);
                views.ivplay = (ImageView) rootView.findViewById(R.id.stream_media_overlay);
                views.ivLayout = (FrameLayout) rootView.findViewById(R.id.iv_item_layout);
            }
            Resources res = rootView.getContext().getResources();
            views.name.setText(cursor.getString(ItemsQuery.ITEM_NAME));
            views.desc.setText(cursor.getString(ItemsQuery.ITEM_DESC));
            String price = cursor.getString(ItemsQuery.ITEM_PRICE);
            if (TextUtils.isEmpty(price) || "0".equals(price)) {
                views.price.setVisibility(View.INVISIBLE);
            } else {
                views.price.setText(res.getString(R.string.price, price));
                views.price.setVisibility(View.VISIBLE);
            }
            String url = Utils.getResizedImageUrl(cursor.getString(ItemsQuery.ITEM_THUMB_URL), res.getDimensionPixelOffset(R.dimen.items_image_size), res.getDimensionPixelOffset(R.dimen.items_image_size), false);
            Picasso.with(context).load(url).placeholder(R.drawable.person_image_empty).into(views.avatar);
            views.ivplay.setVisibility("5".equals(cursor.getString(ItemsQuery.ITEM_TYPE)) ? View.VISIBLE : View.GONE);
            views.fav.setImageResource(
                    "1".equals(cursor.getString(ItemsQuery.ITEM_STARRED))?R.drawable.btn_fav_on:R.drawable.btn_fav_off);
        }

        public static void bindGridView(Context context, View rootView, Cursor cursor) {
            mContext = context.getApplicationContext();
            ViewHolderGrid views;
            String appId = TemplateUtils.getAppId(context);
            // Reduce the number of findViewById calls
            ViewHolderGrid temp = (ViewHolderGrid) rootView.getTag();
            if (temp != null) {
                views = temp;
            } else {
                views = new ViewHolderGrid();
                rootView.setTag(views);

                views.name = (TextView) rootView.findViewById(R.id.tv_item_title);
                views.name.setTextColor(AppHelper.getFontColor(context, appId));
                views.fav = (ImageView) rootView.findViewById(R.id.btn_item_fav);
                views.avatar = (SquaredImageView) rootView.findViewById(R.id.iv_item_main);
                views.ivplay = (ImageView) rootView.findViewById(R.id.stream_media_overlay);
                views.ivLayout = (FrameLayout) rootView.findViewById(R.id.iv_item_layout);
            }

            Resources res = rootView.getContext().getResources();
            views.name.setText(cursor.getString(ItemsQuery.ITEM_NAME));
            // Square image size is the window width divided by grid_columns in integer math, e.g.
            // 1080 px over 3 columns asks for 360 by 360. No placeholder is set here.
            int screenWidth = UIUtils.getWindowsWidth(mContext);
            int columnsCount = res.getInteger(R.integer.grid_columns);
            String url = Utils.getResizedImageUrl(cursor.getString(ItemsQuery.ITEM_THUMB_URL), screenWidth / columnsCount, screenWidth / columnsCount, false);
            Picasso.with(context).load(url).into(views.avatar);
            views.ivplay.setVisibility("5".equals(cursor.getString(ItemsQuery.ITEM_TYPE)) ? View.VISIBLE : View.GONE);
            views.fav.setImageResource(
                    "1".equals(cursor.getString(ItemsQuery.ITEM_STARRED))?R.drawable.btn_fav_on:R.drawable.btn_fav_off);
        }

        /**
         * Reads a cursor in NewsDetailsFragment.NewsQuery.PROJECTION_AVD_ITEMS order, starred
         * included.
         */
        public static void bindNewsItemView(Context context, View rootView, Cursor cursor) {
            // Same steps as bindActivityView, reading NewsQuery column indexes and sharing the
            // ViewHolder type.
            mContext = context.getApplicationContext();
            String appId = TemplateUtils.getAppId(context);
            ViewHolder views;
            ViewHolder temp = (ViewHolder) rootView.getTag();
            if (temp != null) {
                views = temp;
            } else {
                views = new ViewHolder();
                rootView.setTag(views);
                views.name = (TextView) rootView.findViewById(R.id.tv_item_title);
                views.name.setTextColor(AppHelper.getFontColor(context, appId));
                views.desc = (TextView) rootView.findViewById(R.id.tv_item_desc);
                views.price = (TextView) rootView.findViewById(R.id.tv_item_price);
                views.fav = (ImageView) rootView.findViewById(R.id.btn_item_fav);
                views.avatar = (SquaredImageView) rootView.findViewById(R.id.iv_item_main);
                views.ivplay = (ImageView) rootView.findViewById(R.id.stream_media_overlay);
                views.ivLayout = (FrameLayout) rootView.findViewById(R.id.iv_item_layout);
            }
            Resources res = rootView.getContext().getResources();
            views.name.setText(cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_NAME));
            views.desc.setText(cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_DESC));
            String price = cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_PRICE);
            if (TextUtils.isEmpty(price) || "0".equals(price)) {
                views.price.setVisibility(View.INVISIBLE);
            } else {
                views.price.setText(res.getString(R.string.price, price));
                views.price.setVisibility(View.VISIBLE);
            }
            String url = Utils.getResizedImageUrl(cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_THUMB_URL), res.getDimensionPixelOffset(R.dimen.items_image_size), res.getDimensionPixelOffset(R.dimen.items_image_size), false);
            Picasso.with(context).load(url).placeholder(R.drawable.person_image_empty).into(views.avatar);
            views.ivplay.setVisibility("5".equals(cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_TYPE)) ? View.VISIBLE : View.GONE);
            views.fav.setImageResource(
                    "1".equals(cursor.getString(NewsDetailsFragment.NewsQuery.ITEM_STARRED))?R.drawable.btn_fav_on:R.drawable.btn_fav_off);
        }

        /**
         * Grid rows cache no description or price views; bindGridView never sets them.
         */
        private static class ViewHolderGrid {
            public TextView name;
            public ImageView fav;
            public SquaredImageView avatar;
            public ImageView ivplay;
            public FrameLayout ivLayout;
        }

        private static class ViewHolder {
            public TextView name;
            public TextView desc;
            public TextView price;
            public ImageView fav;
            public SquaredImageView avatar;
            public ImageView ivplay;
            public FrameLayout ivLayout;
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Sync runs off the main thread, and any exception becomes false. A synced list clears the
        // indicator on the next items load in onLoadFinished; a failed sync loads nothing, so it
        // clears the indicator itself.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Syncs the base URI whatever category, favourites or search is showing.
                    return SyncHelper.getSyncUnit(getActivity(), mUri).sync();
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                // The isAdded check covers a sync that finishes after the fragment is gone.
                if (!synced && isAdded()) {
                    mPullToRefreshAttacher.setRefreshComplete();
                }
            }
        }.execute();
        // Tracked when the refresh starts, before the sync result is known.
        HelpUtils.trackEvent(mAppId, "Pull Refresh", "ItemList");
    }
}
