/*
 * Shows a pull-to-refresh list of news rows for one app layout, read from a content URI through a
 * cursor loader. The URI and a menu flag travel as fragment arguments: the factory packs them into
 * an Intent, and onCreate unpacks it. A content observer on the news table forces that loader to
 * reload whenever news data changes. Clicks on a row go to the host activity through Callbacks. A
 * click on the optional banner row at position 0 opens the map activity instead. NewsAdapter
 * shifts list positions by one when that banner is shown, and StreamRowViewBinder fills each news
 * row from the cursor columns listed in NewsQuery.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * A list fragment showing the news items of a layout.
 */
public class NewsFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	@SuppressWarnings("unused")
	private static final String TAG = "NewsFragment";

	/**
	 * Created in onCreate; it is read by the click handler, the loader callbacks and the list.
	 */
	private NewsAdapter mAdapter;
	private String mLayoutId;
	/**
	 * The news list URI from the arguments; it holds the app and layout ids and is also the
	 * loader's query URI.
	 */
	private Uri mUri;
	/**
	 * Points at the no-op callbacks whenever no activity is attached, so a click never meets a
	 * null reference.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Wraps the news URI, the news directory MIME type and has_menu=false in an ACTION_VIEW
	 * Intent, then turns it into arguments, so onCreate can read them back the same way.
	 */
	public static NewsFragment newInstance(String appId, String layoutId) {

		Intent newsIntent = new Intent();
		newsIntent.setAction(Intent.ACTION_VIEW);
		final Uri newsUri = ScheduleContract.Apps.buildNewsListUri(appId,
				layoutId);
		newsIntent.setDataAndType(newsUri,
				"vnd.android.cursor.dir/vnd.talvavo.news");
		newsIntent.putExtra("has_menu", false);
		final Bundle data = BaseActivity.intentToFragmentArguments(newsIntent);
		final NewsFragment fragment = new NewsFragment();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilds the Intent from the arguments so the URI and extras set in newInstance can be
		// read back.
		final Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		mUri = intent.getData();
		mLayoutId = ScheduleContract.Apps.getLayoutId(mUri);
		// Fragments built without the factory's extra default to having an options menu.
		boolean hasMenu = intent.getBooleanExtra("has_menu",
				true);
		setHasOptionsMenu(hasMenu);

		mAdapter = new NewsAdapter(getActivity());
		setListAdapter(mAdapter);

		setEnablePullToRresh(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 must match the id the content observer looks up to force a reload.
		getLoaderManager().initLoader(0, null, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_newslist, container, false);
		root.setBackgroundColor(Color.TRANSPARENT);
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or attaching fails at once.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;

		// Watches the whole news table and its descendant URIs, not just this layout's URI. Any
		// news change therefore triggers a reload; the registration is undone in onDetach.
		activity.getContentResolver().registerContentObserver(
				ScheduleContract.News.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Goes back to the dummy callbacks so a late click cannot reach a detached activity.
		mCallbacks = sDummyCallbacks;
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, long id) {
		// The banner row has no cursor behind it, so it is handled before any cursor access.
		if (mAdapter.isPromotionItem(position)) {
			startActivity(new Intent(getActivity(), UIUtils
					.getMapActivityClass(getActivity())));
		} else {
			final Cursor cursor = (Cursor) mAdapter.getItem(position);
			// getItem yields null only for the banner row, so in that case the id falls back to
			// "all".
			final String nId = (cursor != null) ? cursor
					.getString(NewsQuery.NEWS_ID) : "all";
			// When the host reports that it handled the selection, the list is redrawn so rows can
			// reflect the new state.
			if (mCallbacks.onNewsSelected(mLayoutId, nId)) {
				mAdapter.notifyDataSetChanged();
			}
			// Logs the click under the app id taken from the list URI, labelled with the news id,
			// e.g. "News_42".
			HelpUtils.trackEvent(ScheduleContract.Apps.getAppId(mUri), "Click",
					"News_" + nId);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {

		// Queries the list URI with the NewsQuery projection, sorted by the news_order column,
		// with no selection.
		return new CursorLoader(getActivity(), mUri, NewsQuery.PROJECTION,
				null, null, "news_order ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results arriving after the fragment has left its activity are ignored. changeCursor
		// closes the cursor it replaces.
		if (getActivity() != null) {
			mAdapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Do nothing.
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public boolean onNewsSelected(final String layoutId, final String nId);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public boolean onNewsSelected(final String layoutId, final String nId) {
			return true;
		}
	};

	@Override
	public boolean onPullToRefresh() {
		// The refresh result is whatever the sync unit for this URI reports.
		return SyncHelper.getSyncUnit(getActivity(), mUri).sync();
	}

	/**
	 * Adds an optional banner row at position 0 in front of the cursor rows. Each position-based
	 * method checks for the banner first, then subtracts mPositionDisplacement to reach the cursor
	 * row. For example, with the banner on, list position 3 reads cursor row 2 and getCount is the
	 * row count plus one.
	 */
	public class NewsAdapter extends CursorAdapter {
		// Special item ID to indicate that this is the map item.
		private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
		private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
		private Activity mActivity;

		public NewsAdapter(Activity activity) {
			// Starts with no cursor and without auto-requery; rows arrive through changeCursor
			// from onLoadFinished.
			super(activity, null, false);
			mActivity = activity;
		}

		private boolean mHasMapItem;
		private int mPositionDisplacement;

		/**
		 * Changing the flag also recomputes the offset, so the count and the position mapping stay
		 * in step.
		 */
		public void setHasMapItem(boolean hasBannerItem) {
			mHasMapItem = hasBannerItem;
			updatePositionDisplacement();
		}

		private void updatePositionDisplacement() {
			mPositionDisplacement = mHasMapItem ? 1 : 0;
		}

		/**
		 * True only for position 0, and only while the banner is on.
		 */
		public boolean isPromotionItem(int position) {
			return mHasMapItem && position == 0;
		}

		@Override
		public int getCount() {
			// Counts one extra row for the banner when it is shown.
			return super.getCount() + mPositionDisplacement;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isPromotionItem(position)) {
				return convertView == null ? mActivity.getLayoutInflater()
						.inflate(R.layout.list_item_news_banner, parent, false)
						: convertView;
			} else {
				// Cursor rows go through CursorAdapter's normal newView/bindView path using the
				// shifted position.
				return super.getView(position - mPositionDisplacement,
						convertView, parent);
			}
		}

		@Override
		public Object getItem(int position) {
			if (isPromotionItem(position)) {
				return null;
			} else {
				return super.getItem(position - mPositionDisplacement);
			}
		}

		@Override
		public long getItemId(int position) {
			if (isPromotionItem(position)) {
				return MAP_ITEM_ID;
			} else {
				return super.getItemId(position - mPositionDisplacement);
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// Banner on: position 0 is checked as -1.
			return super.isEnabled(position - mPositionDisplacement);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			if (isPromotionItem(position)) {
				return getViewTypeCount();
			} else {
				return super.getItemViewType(position - mPositionDisplacement);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mActivity.getLayoutInflater().inflate(R.layout.list_item_news, parent,
					false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// All field filling is left to the static binder, so the adapter only inflates rows.
			StreamRowViewBinder.bindActivityView(view, cursor,
					context);
		}

	}

	/**
	 * The Handler is created with the fragment, so onChange runs on that thread's looper.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() == null) {
				return;
			}
			// Uses the same loader id 0 given to initLoader; if the loader does not exist yet,
			// there is nothing to reload.
			Loader<Cursor> loader = getLoaderManager().getLoader(0);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

	private static class StreamRowViewBinder {

		private static void bindActivityView(View rootView, Cursor cursor,
				Context context) {
			// The holder is stored in the row's tag, so findViewById runs only once per inflated
			// row; recycled rows reuse it.
			ViewHolder views = (ViewHolder) rootView.getTag();
			if (views == null) {
				views = new ViewHolder();
				rootView.setTag(views);
				views.banner = (ImageView) rootView.findViewById(R.id.iv_banner);
				views.tvEventDate = (TextView) rootView
						.findViewById(R.id.tv_event_date);
				views.tvTitle = (TextView) rootView
						.findViewById(R.id.tv_title);
				// The title colour is applied only when the holder is created, not on every bind.
				views.tvTitle.setTextColor(AppHelper.getFontColor());
				views.tvAddr = (TextView) rootView
						.findViewById(R.id.tv_addr);
				views.tvDate = (TextView) rootView
						.findViewById(R.id.tv_date);
				
				views.layoutEventDate = (LinearLayout) rootView.findViewById(R.id.layout_event_date);
				
				View layoutEventDate = views.layoutEventDate;
				
				views.tvEndDate = (TextView) layoutEventDate.findViewById(R.id.tv_edate);
				views.tvEndYear = (TextView) layoutEventDate.findViewById(R.id.tv_eyear);
				
				views.tvStartDate = (TextView) layoutEventDate.findViewById(R.id.tv_sdate);
				views.tvStartYear = (TextView) layoutEventDate.findViewById(R.id.tv_syear);
			}
			
			Resources res = rootView.getContext().getResources();
			
			UIUtils.setTextMaybeEmpty(views.tvTitle, cursor
					.getString(NewsQuery.NEWS_TITLE));
			UIUtils.setTextMaybeEmpty(res,views.tvDate,R.string.address_date,cursor.getString(NewsQuery.NEWS_TIMES));
			UIUtils.setTextMaybeEmpty(res,views.tvAddr,R.string.address_from,cursor.getString(NewsQuery.NEWS_ADDRESS));
			
			final String typeNews = cursor
					.getString(NewsQuery.NEWS_TYPE);
			// SALES rows show the start and end date block and hide the single event date.
			if("SALES".equalsIgnoreCase(typeNews))
			{
				views.tvEventDate.setVisibility(View.GONE);
				views.layoutEventDate.setVisibility(View.VISIBLE);
				// The end time is split on "-". A value "a-bb-cc" shows "bbcc" as the date and "a"
				// as the year.
				String[] strDate = cursor.getString(NewsQuery.NEWS_END).split("-");
				if(strDate.length == 3)
				{
					views.tvEndDate.setText(strDate[1]+""+strDate[2]);
					views.tvEndYear.setText(strDate[0]);
				}
				else
				{
					// An end value that does not split into exactly three parts hides the whole
					// date block.
					views.layoutEventDate.setVisibility(View.GONE);
				}
				
				strDate = cursor.getString(NewsQuery.NEWS_START).split("-");
				if(strDate.length == 3)
				{
					views.tvStartDate.setText(strDate[1]+""+strDate[2]);
					views.tvStartYear.setText(strDate[0]);
				}
				else
				{
					// A malformed start also hides the block, even when the end date was filled.
					views.layoutEventDate.setVisibility(View.GONE);
				}
				
				views.layoutEventDate.setBackgroundColor(res.getColor(R.color.bg_font));
			}
			else  if("EVENT".equalsIgnoreCase(typeNews))
			{
				// EVENT rows show the raw start time in the single date view and hide the block.
				views.tvEventDate.setVisibility(View.VISIBLE);
				views.layoutEventDate.setVisibility(View.GONE);
				UIUtils.setTextMaybeEmpty(views.tvEventDate, cursor
						.getString(NewsQuery.NEWS_START));
				views.tvEventDate.setBackgroundColor(res.getColor(R.color.bg_font));
			}else if ("MAP".equalsIgnoreCase(typeNews))
			{
				// MAP rows hide both date views. Any other type leaves both as the recycled row
				// last set them.
				views.layoutEventDate.setVisibility(View.GONE);
				views.tvEventDate.setVisibility(View.GONE);
			}
			
			final String newsImg = cursor.getString(NewsQuery.NEWS_IMG);
			if (!TextUtils.isEmpty(newsImg)) {
				views.banner.setVisibility(View.VISIBLE);
				// The image URL is resized to the window's shortest width, with 0 passed for the
				// height, before Picasso loads it into the banner.
				final String url = Utils.getResizedImageUrl(newsImg,
						UIUtils.getWindowsShortestWidth(), 0, true);
				Picasso.with(context).load(url).into(views.banner);
			} else {
				// Rows with no image collapse the banner view.
				views.banner.setVisibility(View.GONE);
			}			
		}

		private static class ViewHolder {

			private ImageView banner;

			TextView tvEventDate, tvTitle, tvAddr, tvDate,tvEndDate,tvEndYear,
					tvStartDate,tvStartYear;
			LinearLayout layoutEventDate;
		}
	}

	/**
	 * Each index is that column's position in PROJECTION, so reordering one requires reordering
	 * the other; for example, NEWS_TYPE 4 reads "news_type".
	 */
	public interface NewsQuery {
		int _ID = 0;
		int NEWS_ID = 1;
		int NEWS_TITLE = 2;
		int NEWS_DESC = 3;
		int NEWS_TYPE = 4;
		int NEWS_START = 5;
		int NEWS_END = 6;
		int NEWS_IMG = 7;
		int NEWS_TIMES = 8;
		int NEWS_ADDRESS = 9;
		int NEWS_LINK = 10;

		String[] PROJECTION = { "_id",
				"news_id", "news_title",
				"news_description",
				"news_type",
				"news_start_time",
				"news_end_time", "news_img",
				"news_times",
				"news_address",
				"news_link" };
	}
}
