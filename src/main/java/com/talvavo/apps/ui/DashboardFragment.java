/*
 * Dashboard list that merges the current app's news and items into one cursor, newest post date
 * first, and shows each row in a layout chosen by its type. DashboardLoader runs a UNION query
 * directly on the provider's database. Because that cursor carries no notification URI, a
 * ContentObserver registered on the news and items URIs in onAttach forces loader 0 to reload.
 * Each load builds a new DashboardAdapter, which picks the row layout from the type column and
 * delegates binding to DashboardRowViewBinder. Clicks reach the host activity through Callbacks,
 * with news rows and item rows passing different arguments.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleProvider;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * A {@link SherlockListFragment} representing the dashboard.
 */
public class DashboardFragment extends SherlockListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "DashboardFragment";

  private DashboardAdapter mAdapter;
  private LayoutInflater mLayoutInflater;

  /**
   * A callback interface that all activities containing this fragment must
   * implement. This mechanism allows activities to be notified of item
   * selections.
   */
  public interface Callbacks {

    /**
     * Callback for when an item has been selected.
     */
    public abstract void onDashboardItemSelected(ItemType itemType, 
        String layoutId,String ... args);
  }

  public enum ItemType {
    NEWS, ITEM
  }

  /**
   * A dummy implementation of the {@link Callbacks} interface that does nothing.
   * Used only when this fragment is not attached to an activity.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override
    public void onDashboardItemSelected(ItemType itemType, String layoutId,
        String... args) {
    }
  };

  private Callbacks mCallbacks = sDummyCallbacks;

  /**
   * The position is stored as a decimal string argument, e.g. 3 becomes "3".
   */
  public static DashboardFragment newsInstance(int position) {
    DashboardFragment f = new DashboardFragment();

    Bundle args = new Bundle();
    args.putString("com.talvavo.mapp.LAYOUT_ID", String.valueOf(position));
    f.setArguments(args);
    return f;
  }

  /**
   * Both projections list their columns in the same order so one set of indices serves both row
   * kinds; the union cursor takes its column names from NEWS_PROJECTION, so rows are read by
   * index, not by name.
   */
  public interface DashboardQuery {
    String[] NEWS_PROJECTION = { "_id", "news_id",
        "news_title", "news_description",
        "news_img", "news_postdate", "news_type",
        "updated", "news_link", "layout_id" };
    String[] ITEMS_PROJECTION = { "_id", "item_id",
        "item_name", "item_description",
        "item_thumb_url", "item_postdate",
        "item_type", "updated",
        "item_external_link", "layout_id"};

    int _ID = 0;
    int ID = 1;
    int TITLE = 2;
    int DESC = 3;
    int PIC_URL = 4;
    int POST_DATE = 5;
    int TYPE = 6;
    int UPDATED = 7;
    int EXTERNAL_LINK = 8;
    int LAYOUT_ID = 9;

  }

  /**
   * onChange runs on the Handler's thread; once the fragment has no activity the reload is
   * skipped.
   */
  private final ContentObserver mObserver = new ContentObserver(new Handler()) {
    public void onChange(boolean selfChange) {
      if (getActivity() == null)
        return;
      Loader<Cursor> loader = getLoaderManager().getLoader(0);
      if (loader != null) {
        loader.forceLoad();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setListAdapter(mAdapter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Saved before the loader starts because onLoadFinished hands it to each new adapter.
    mLayoutInflater = getLayoutInflater(savedInstanceState);
    getLoaderManager().initLoader(0, null, this);

    // AsyncTaskLoader does not load by itself when started, and DashboardLoader adds no
    // onStartLoading, so the first load is forced here.
    Loader<Cursor> loader = getLoaderManager().getLoader(0);
    if (loader != null) {
      loader.forceLoad();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_newslist,
        container, false);
    root.setBackgroundColor(Color.TRANSPARENT);

    return root;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException(
          "Activity must implement fragment's callbacks.");
    }

    mCallbacks = (Callbacks) activity;

    // Passing true also matches descendant URIs, so a change to a single news or item row triggers
    // a reload.
    activity.getContentResolver().registerContentObserver(ScheduleContract.News.CONTENT_URI,
        true, mObserver);
    activity.getContentResolver().registerContentObserver(ScheduleContract.Items.CONTENT_URI,
        true, mObserver);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Reset the active callbacks interface to the dummy implementation.
    mCallbacks = sDummyCallbacks;

    getActivity().getContentResolver().unregisterContentObserver(mObserver);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // getItem returns the adapter's cursor moved to the clicked row.
    final Cursor c = (Cursor) l.getAdapter().getItem(position);

    String layoutId = c.getString(DashboardQuery.LAYOUT_ID);

    LogUtils.LOGD(TAG, "onListItemClick, layoutId: " + layoutId);
    
    // News rows pass only their id; item rows pass id, type and the link chosen below.
    if (DashboardAdapter.getItemViewType(c) == DashboardAdapter.VIEW_TYPE_NEWS) {
      mCallbacks.onDashboardItemSelected(ItemType.NEWS, layoutId, c
          .getString(DashboardQuery.ID));
    } else {
      String arg2 = null;
      // Website items pass their external link, other items their image URL
      if ("5".equals(c
          .getString(DashboardQuery.TYPE))) {

        arg2 = c.getString(DashboardQuery.EXTERNAL_LINK);
        
        
      } else {
        arg2 = c.getString(DashboardQuery.PIC_URL);
      }
      mCallbacks.onDashboardItemSelected(ItemType.ITEM, layoutId, c
          .getString(DashboardQuery.ID), c.getString(DashboardQuery.TYPE), arg2);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle data) {
    // The app id is read once per loader and bound into both subqueries.
    return new DashboardLoader(getActivity(), TemplateUtils.getAppId());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    if (getActivity() == null)
      return;
    // A new adapter is built per load around the fresh cursor; the cursor it replaces is closed.
    Cursor old = (mAdapter != null) ? mAdapter.getCursor() : null;
    mAdapter = new DashboardAdapter(getActivity(), data, 0, mLayoutInflater);
    setListAdapter(mAdapter);
    if (old != null && old != data) {
      old.close();
    }
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    // The loader is going away, and the last cursor it delivered with it.
    if (mAdapter != null) {
      mAdapter.changeCursor(null);
    }
  }

  private static class DashboardLoader extends AsyncTaskLoader<Cursor> {
    private Context mContext;
    private String mAppId;

    public DashboardLoader(Context context, String appId) {
      super(context);
      this.mContext = context;
      this.mAppId = appId;
    }

    @Override
    public Cursor loadInBackground() {
      // Each subquery filters on app_id through a placeholder; rawQuery fills the two placeholders
      // in order with the two copies of mAppId.
      SQLiteQueryBuilder news_statement = new SQLiteQueryBuilder();
      news_statement.setTables("news");

      String news = news_statement.buildQuery(
          DashboardQuery.NEWS_PROJECTION,
          "app_id=?", null,
          null, null, null, null);

      SQLiteQueryBuilder items_statement = new SQLiteQueryBuilder();
      items_statement.setTables("items");

      String items = items_statement.buildQuery(
          DashboardQuery.ITEMS_PROJECTION,
          "app_id=?", null,
          null, null, null, null);

      // The ORDER BY names news_postdate, which in a compound SELECT refers to the first
      // subquery's column, so item rows sort by their item_postdate as well; COLLATE NOCASE
      // compares the dates as text.
      String sqlUnion = items_statement.buildUnionQuery(new String[] { news,
          items }, "news_postdate COLLATE NOCASE DESC", null);
      // Reads through the provider's open helper instead of a content URI, which is why the
      // ContentObserver drives reloads.
      SQLiteDatabase db = ScheduleProvider.mOpenHelper.getWritableDatabase();
      return db.rawQuery(sqlUnion, new String[] { mAppId, mAppId });
    }

    @Override
    public void deliverResult(Cursor cursor) {
      // A stopped or reset loader has no listener, so a cursor loaded then is closed, not lost.
      if (isStarted()) {
        super.deliverResult(cursor);
      } else if (cursor != null) {
        cursor.close();
      }
    }

    @Override
    public void onCanceled(Cursor cursor) {
      // A load superseded by a forced reload is dropped, and its cursor with it.
      if (cursor != null) {
        cursor.close();
      }
    }

  }

  public static class DashboardAdapter extends CursorAdapter {
    /** The Constant VIEW_TYPE_NEWS. */
    private final static int VIEW_TYPE_NEWS = 0;

    /** The Constant VIEW_TYPE_ITEM. */
    private final static int VIEW_TYPE_ITEM = 1;

    private LayoutInflater mLayoutInflater;

    public DashboardAdapter(Context context, Cursor c, int flags,
        LayoutInflater layoutInflater) {
      super(context, c, flags);
      mLayoutInflater = layoutInflater;
    }

    /**
     * Rows are told apart by the length of their type text: at most one character, such as "5",
     * means an item, anything longer a news row.
     */
    public static int getItemViewType(Cursor cursor) {
      String type = cursor.getString(DashboardQuery.TYPE);

      return (type.length() > 1) ? VIEW_TYPE_NEWS : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemViewType(int position) {
      // getItem moves the cursor to position before the type is read.
      Cursor cursor = (Cursor) getItem(position);
      return getItemViewType(cursor);
    }

    @Override
    public int getViewTypeCount() {
      // Matches the two VIEW_TYPE constants so the ListView keeps separate recycling pools and
      // bindView always receives a layout that newView made for the same type.
      return 2;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      DashboardRowViewBinder.bindView(context, view, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // News rows use list_item_dashboard1 and item rows list_item_dashboard2.
      if (getItemViewType(cursor) == VIEW_TYPE_NEWS)
        return mLayoutInflater.inflate(R.layout.list_item_dashboard1, null);

      return mLayoutInflater.inflate(R.layout.list_item_dashboard2, null);
    }
  }

  private static class DashboardRowViewBinder {
    private static void bindView(Context context, View rootView, Cursor cursor) {

      // A ViewHolder kept in the view's tag saves findViewById calls on
      // every bindView.
      ViewHolder temp = (ViewHolder) rootView.getTag();
      final ViewHolder views = (temp != null) ? temp : new ViewHolder();

      // Views are looked up and the title colour applied only the first time a row view is bound;
      // recycled rows reuse the holder.
      if (temp == null) {
        rootView.setTag(views);
        views.banner = (ImageView) rootView.findViewById(R.id.iv_banner);
        views.tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        views.tvTitle.setTextColor(AppHelper.getFontColor());
        views.tvDesc = (TextView) rootView.findViewById(R.id.tv_desc);
        views.tvDate = (TextView) rootView.findViewById(R.id.tv_date);

      }

      Resources res = rootView.getContext().getResources();

      UIUtils.setTextMaybeEmpty(views.tvTitle,
          cursor.getString(DashboardQuery.TITLE));

      final String postDate = cursor.getString(DashboardQuery.POST_DATE);
      // Formats the post time relative to now at minute resolution with abbreviated units; the
      // date view is hidden when the post date is empty.
      final String timeString = (String) DateUtils.getRelativeTimeSpanString(
          Utils.parseDateToMilliseconds(postDate),
          System.currentTimeMillis(),
          DateUtils.MINUTE_IN_MILLIS,
          DateUtils.FORMAT_ABBREV_ALL);
      views.tvDate.setText(timeString);
      views.tvDate.setVisibility(TextUtils.isEmpty(postDate) ? View.GONE
          : View.VISIBLE);

      // A row layout without tv_desc leaves this null, and the description is then skipped.
      if (views.tvDesc != null) {
        String desc = cursor.getString(DashboardQuery.DESC);
        UIUtils.setTextMaybeEmpty(views.tvDesc, desc);
      }

      
      
      // Without an image URL the banner is hidden, so a recycled row does not keep showing a
      // banner.
      if (TextUtils.isEmpty(cursor.getString(DashboardQuery.PIC_URL))) {
        views.banner.setVisibility(View.GONE);
      } else {

        views.banner.setVisibility(View.VISIBLE);

        String imageUrl = null;
        // Item rows request a square image sized by items_image_size; news rows request one fitted
        // to the window's longest width.
        if (DashboardAdapter.VIEW_TYPE_ITEM == DashboardAdapter
            .getItemViewType(cursor)) {
          imageUrl = Utils.getResizedImageUrl(
              cursor.getString(DashboardQuery.PIC_URL),
              res.getDimensionPixelOffset(R.dimen.items_image_size),
              res.getDimensionPixelOffset(R.dimen.items_image_size));
        } else {
          imageUrl = Utils.getResizedImageUrl(
              cursor.getString(DashboardQuery.PIC_URL),
              UIUtils.getWindowsLongestWidth(), 0, true);
        }
        // Picasso fetches the image off the main thread and sets it on the banner when it arrives.
        Picasso.with(context).load(imageUrl).into(views.banner);
      }

    }

    /**
     * Holds one row's views, filled once and kept in the row's tag.
     */
    private static class ViewHolder {
      TextView tvDate;
      TextView tvTitle;
      TextView tvDesc;
      private ImageView banner;
    }
  }
}
