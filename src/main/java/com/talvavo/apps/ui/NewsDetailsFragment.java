/*
 * Shows one news entry whose content Uri comes from the fragment arguments. Two cursor loaders
 * run: one reads the news row and one reads the items linked to that news. Each finished cursor is
 * sent, by loader id, to a method that fills the views cached in onCreateView. The hosting
 * activity must implement Callbacks, and clicks on linked items and on the main image are passed
 * to it. The news row also drives the date line, the map and contact block (bound through
 * ContactRowViewBinder) and a share menu entry. Views exist before any load finishes because
 * loaders start only in onActivityCreated.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * A fragment representing a single News detail screen.
 */
public class NewsDetailsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

	private static final String tag = NewsDetailsFragment.class
			.getSimpleName();

	private Uri mNewsUri;
	private TextView tvDate;
	private TextView tvTitleDate;
	private TextView tvDescription;
	private ImageView ivMain;
	private View descriptionBlock;
	private View contactBlock;
	private View dateBlock;
	private ViewGroup avdItemsBlock;
	private ViewGroup mRootView;

	private final Handler mHandler = new Handler();

	/**
	 * Asks the list to take focus. It is removed from mHandler in onDestroyView, so a pending post
	 * cannot run after mList is cleared.
	 */
	final private Runnable mRequestFocus = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	ListView mList;
	View mEmptyView;
	TextView mStandardEmptyView;
	View mProgressContainer;
	View mListContainer;
	CharSequence mEmptyText;
	boolean mListShown;

	/**
	 * Stands in for the activity while none is attached, so a click listener that fires late
	 * reaches a no-op. Its onItemSelected simply returns true.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public boolean onItemSelected(String layoutId, String itemId,
				String itemType, String itemUrl) {
			return true;
		}
		@Override
		public void onRequestBannerImage(String htmlContent, String url) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NewsDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view
		// itself. The lookups below are cached because onLoadFinished fills these views later. An
		// id missing from the layout would leave a null field that fails on first use.
		mRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_news_detail, container, false);

		tvDate = (TextView) mRootView.findViewById(R.id.news_date);
		tvTitleDate = (TextView) mRootView.findViewById(R.id.title_news_date);
		tvDescription = (TextView) mRootView
				.findViewById(R.id.news_description);
		ivMain = (ImageView) mRootView.findViewById(R.id.iv_news_item_main);
		contactBlock = mRootView.findViewById(R.id.block_news_contact);
		descriptionBlock = mRootView.findViewById(R.id.block_news_description);
		dateBlock = mRootView.findViewById(R.id.block_news_date);
		avdItemsBlock = (ViewGroup) mRootView
				.findViewById(R.id.block_news_avd_items);

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing at attach time makes a host without Callbacks fail at once rather than on the
		// first click.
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If the arguments carry no data Uri, no loader starts and no options menu appears, so the
		// layout stays as inflated.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mNewsUri = intent.getData();

		if (mNewsUri != null) {
			LoaderManager lm = getLoaderManager();
			// restartLoader drops any existing loader with the same id and queries again, so each
			// activity creation loads fresh data for the current Uri.
			lm.restartLoader(NewsQuery._TOKEN, null, this);
			lm.restartLoader(NewsQuery._TOKEN_AVD_ITEMS, null, this);
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		mHandler.removeCallbacks(mRequestFocus);
		mList = null;
		mListShown = false;
		mListContainer = null;
		mProgressContainer = null;
		mEmptyView = null;
		mStandardEmptyView = null;
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_news_detail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_share:
			final String appId;
			final String newsAppNewsId;
			// The shared link and both tracking events are built from the app id and the news id
			// that are derived from mNewsUri.
			appId = ItemHelper.getAppId(getActivity(), mNewsUri);
			newsAppNewsId = ScheduleContract.News.getNewsId(mNewsUri);

			
				ItemHelper itemHelper = new ItemHelper(getActivity());
				itemHelper.shareSession(
						getActivity(),
						R.string.share_template,
						ItemHelper.getNewsTitle(getActivity(), mNewsUri),
						"http://service.example/app_v4.php?id=" + appId
								+ "&nid=" + newsAppNewsId);
				
				HelpUtils.trackEvent(ItemHelper.getAppId(getActivity(), mNewsUri), "Click", "Share");
				HelpUtils.trackEvent(ItemHelper.getAppId(getActivity(), mNewsUri), "Share",
						ItemHelper.getNewsTitle(getActivity(), mNewsUri));

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The loader id picks the query. _TOKEN reads the row at mNewsUri with PROJECTION.
	 * _TOKEN_AVD_ITEMS takes the news id from the same Uri and queries its linked items with
	 * PROJECTION_AVD_ITEMS.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		if (id == NewsQuery._TOKEN) {
			cursorLoader = new CursorLoader(getActivity(), mNewsUri,
					NewsQuery.PROJECTION, null, null, null);
		} else if (id == NewsQuery._TOKEN_AVD_ITEMS) {
			String newsId = ScheduleContract.News.getNewsId(mNewsUri);
			Uri itemsUri = ScheduleContract.News.buildItemsUri(newsId);
			cursorLoader = new CursorLoader(getActivity(), itemsUri,
					NewsQuery.PROJECTION_AVD_ITEMS, null, null, null);
		}

		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can finish after the fragment has lost its activity. In that case nothing is
		// bound.
		if (getActivity() == null) {
			return;
		}

		int token = loader.getId();
		if (token == NewsQuery._TOKEN) {
			onNewsDesciptionQueryComplete(cursor);
		} else if (NewsQuery._TOKEN_AVD_ITEMS == token) {
			onAvdItemsQueryComplete(cursor);
		} else {
			cursor.close();
		}

		// Runs after every delivery from either loader. ImageView.setAlpha(int) takes 0 to 255, so
		// 50 leaves the background mostly transparent.
		ImageView iv = (ImageView) mRootView.findViewById(R.id.ivbg);
		iv.setAlpha(50);
	}

	private void onAvdItemsQueryComplete(Cursor cursor) {
		// Values are copied to finals because the cursor moves on before a click. The block becomes
		// visible only when at least one row exists. Rows of an earlier delivery are removed first.
		avdItemsBlock.removeAllViews();
		if (cursor.moveToFirst()) {
			do {
				final String itemId = cursor.getString(NewsQuery.ITEM_ID);
				final String itemType = cursor.getString(NewsQuery.ITEM_TYPE);
				final String itemUrl = cursor.getString(NewsQuery.ITEM_EXTERNAL_LINK);
				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_itemlist, null);
				// The binder reads the cursor's current row, so it must run before moveToNext. The
				// click passes a null layoutId together with the values copied above.
				ItemsFragment.ItemRowViewBinder.bindNewsItemView(getActivity(), v, cursor);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallbacks.onItemSelected(null, itemId, itemType,
								itemUrl);
						HelpUtils.trackEvent(ItemHelper.getAppId(getActivity(), mNewsUri), "Click", 
								"Item_" + itemId);
					}
				});
				avdItemsBlock.addView(v);
				avdItemsBlock.setVisibility(View.VISIBLE);
			} while (cursor.moveToNext());
		}
	}

	private void onNewsDesciptionQueryComplete(Cursor cursor) {
		// With no row, the contact, description and date blocks are hidden. The image and its
		// click stay as inflated.
		if (!cursor.moveToFirst()) {
			contactBlock.setVisibility(View.GONE);
			descriptionBlock.setVisibility(View.GONE);
			dateBlock.setVisibility(View.GONE);
		} else {
			final String title = cursor.getString(NewsQuery.NEWS_TITLE);
			String description = cursor.getString(NewsQuery.NEWS_DESC);
			if (!TextUtils.isEmpty(description)) {
				UIUtils.setTextMaybeHtml(tvDescription, description);
			} else {
				descriptionBlock.setVisibility(View.GONE);
			}
			
			// The dates are combined as follows. Start S with an empty end gives "S" and the
			// created-date label. Both set gives "S ~ E" and the period label. Only an end gives "
			// ~ E". A value of "0000-00-00" counts as absent. With neither date, fullTime stays
			// null and the label keeps its layout text.
			String startTime = cursor.getString(NewsQuery.NEWS_START);
			String endTime =  cursor.getString(NewsQuery.NEWS_END);
			String fullTime = null;
			if(!TextUtils.isEmpty(startTime) && !startTime.equals("0000-00-00")){
				fullTime = startTime;
				tvTitleDate.setText(R.string.description_created_date);
			}
			if(!TextUtils.isEmpty(endTime) && !endTime.equals("0000-00-00")){
				fullTime = (fullTime == null ? "" : fullTime) + " ~ "+ endTime;
				tvTitleDate.setText(R.string.description_period_date);
			}
			// Only the shop template shows the date block; every other template hides it.
			if (TemplateUtils.isShopTemplate(getActivity(),
					TemplateUtils.getAppId())) {

				UIUtils.setTextMaybeEmpty(tvDate, dateBlock, fullTime);
			} else {

				dateBlock.setVisibility(View.GONE);
			}
			// Picasso loads a copy resized to the window's shortest width. The click handler,
			// however, hands the original thumb URL and the title to the activity.
			final String thumb = cursor.getString(NewsQuery.NEWS_THUMB_URL);
			if (!TextUtils.isEmpty(thumb)) {
				String url = Utils.getResizedImageUrl(thumb, UIUtils.getWindowsShortestWidth(), 0,
						true);
				Picasso.with(getActivity()).load(url)
						.placeholder(R.drawable.person_image_empty)
						.into(ivMain);
				ivMain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallbacks.onRequestBannerImage(title, thumb);
					}
				});
			}

			// The contact block is bound only when the type equals "MAP", ignoring case. Passing
			// type_info 0 hides the contact icon.
			String types = cursor.getString(NewsQuery.NEWS_TYPE);
			if ("MAP".equalsIgnoreCase(types)) {
				ContactRowViewBinder.bindNewsView(getActivity(), contactBlock,
						cursor, 0);
			} else {
				contactBlock.setVisibility(View.GONE);
			}

			// Recorded only when a news row exists, with a path of the form
			// Appnews/<appId>/<newsId>.
			HelpUtils.trackView("Appnews/"+ItemHelper.getAppId(getActivity(), mNewsUri)+"/"+ScheduleContract.News.getNewsId(mNewsUri));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		public boolean onItemSelected(String layoutId, String itemId,
				String itemType, String itemUrl);

		public void onRequestBannerImage(String htmlContent, String url);
	}
	/**
	 * News Query.
	 */
	public interface NewsQuery {
		/**
		 * These are the loader ids. They are checked against loader.getId() in onCreateLoader and
		 * onLoadFinished.
		 */
		int _TOKEN = 0x1;
		int _TOKEN_AVD_ITEMS = 0x2;

		/**
		 * Each index must match its position in PROJECTION. NEWS_END is 4 and NEWS_THUMB_URL is 5,
		 * which line up with news_end_time and news_img even though they are declared out of
		 * order.
		 */
		int _ID = 0;
		int NEWS_DESC = 2;
		int NEWS_START = 3;
		int NEWS_THUMB_URL = 5;
		int NEWS_END = 4;
		int NEWS_TITLE = 6;

		int NEWS_TYPE = 7;
		int NEWS_ID = 1;
		int NEWS_ADDRESS = 8;
		int NEWS_TIMES = 9;
		int NEWS_PLACE_NAME = 10;
		int NEWS_TELEPHONE = 11;
		int NEWS_MAP = 12;

		String[] PROJECTION = { "_id",
				"news_id",
				"news_description",
				"news_start_time",
				"news_end_time",
				"news_img",
				"news_title",
				"news_type",
				"news_address",
				"news_times",
				"news_place_name",
				"news_telephone",
				"news_map" };

		/**
		 * Indexes into PROJECTION_AVD_ITEMS.
		 */
		int ITEM_ID = 0;
		/**
		 * Each value must match its position in PROJECTION_AVD_ITEMS. The cursor is built from
		 * that array and read with these indexes.
		 */
		int ITEM_NAME = 1;
		int ITEM_DESC = 2;
		int ITEM_THUMB_URL = 3;
		int ITEM_EXTERNAL_LINK = 4;
		int ITEM_TYPE = 5;
		int ITEM_PRICE = 6;
		int ITEM_END = 7;
		int ITEM_STARRED = 8;

		String[] PROJECTION_AVD_ITEMS = { "item_id",
				"item_name",
				"item_description",
				"item_thumb_url",
				"item_external_link",
				"item_type",
				"item_price",
				"item_endtime",
				"item_starred", };
	}

	/**
	 * Expects a cursor in NewsQuery.PROJECTION order.
	 */
	private static class ContactRowViewBinder {
		/**
		 * The ViewHolder is cached in the root view's tag, so binding the same contact block again
		 * after a reload skips the findViewById calls. A type_info of 0 hides the icon; any other
		 * value is used as a drawable resource id.
		 */
		public static void bindNewsView(final Activity activity,
				View rootView, final Cursor contact, int type_info) {
			ViewHolder views;
			ViewHolder temp = (ViewHolder) rootView.getTag();
			if (temp != null) {
				views = temp;
			} else {
				views = new ViewHolder();
				rootView.setTag(views);
				initView(views, rootView);
			}

			Resources res = rootView.getContext().getResources();
			if (type_info == 0) {
				views.ivContact.setVisibility(View.GONE);
			} else {
				views.ivContact.setImageResource(type_info);
			}
			// The address is read once and captured by both map click handlers, so their intents
			// use the value from the bound row.
			final String address = contact.getString(NewsQuery.NEWS_ADDRESS);
			UIUtils.setTextMaybeEmpty(res, views.tvTel,
					R.string.telephone, contact.getString(NewsQuery.NEWS_TELEPHONE));
			UIUtils.setTextMaybeEmpty(res, views.tvOfficeHour,
					R.string.business_hour, contact.getString(NewsQuery.NEWS_TIMES));
			UIUtils.setTextMaybeEmpty(res, views.tvAddress,
					R.string.address_from, address);
			UIUtils.setTextMaybeEmpty(res, views.tvAddressName,
					R.string.address_name, contact.getString(NewsQuery.NEWS_PLACE_NAME));
			UIUtils.setTextMaybeEmpty(views.tvTitleContact, views.layoutTitle,
					contact.getString(NewsQuery.NEWS_TITLE));

			 
			// With an empty map URL, the map image, its container and both buttons are hidden.
			// Otherwise the image and buttons are wired up.
			final String urlMap = contact.getString(NewsQuery.NEWS_MAP);
			if (!TextUtils.isEmpty(urlMap)) {
				views.ivMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uri.encode keeps characters such as spaces and & inside the q parameter.
						// For example, "A & B" becomes "A%20%26%20B". The image click opens a maps
						// search for the address.
						Uri uri = Uri
								.parse("http://maps.google.com/maps?f=d&saddr=&q="
										+ Uri.encode(address) + "&hl=tw&dirflg=w");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(it);
					}
				});
				Picasso.with(activity).load(urlMap)
						.placeholder(R.drawable.person_image_empty)
						.into(views.ivMap);

				views.btnGo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Go builds a maps directions request with the address as daddr, using the
						// same encoding as the search link.
						Uri uri = Uri
								.parse("http://maps.google.com/maps?f=d&saddr=&daddr="
										+ Uri.encode(address) + "&hl=tw&dirflg=w");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(it);
					}
				});
				views.btnCheckIn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Check-in opens CheckInListActivity and passes the current app id as the
						// "this.app.id" extra.
						Intent intent = new Intent();
						intent.putExtra("this.app.id",TemplateUtils.getAppId() );
						intent.setClass(activity, CheckInListActivity.class);
						activity.startActivity(intent);

					}
				});
			} else {
				views.ivMap.setVisibility(View.GONE);
				views.btnGo.setVisibility(View.GONE);
				views.btnCheckIn.setVisibility(View.GONE);
				views.layoutMap.setVisibility(View.GONE);
			}
			// Both buttons are enabled on every bind, whichever branch ran.
			views.btnGo.setEnabled(true);
			views.btnCheckIn.setEnabled(true);
		}


		/**
		 * Runs only on the first bind of a root view, when its tag holds no ViewHolder yet.
		 */
		private static void initView(ViewHolder views, View rootView) {

			views.ivContact = (ImageView) rootView
					.findViewById(R.id.iv_contact_title);
			views.tvTitleContact = (TextView) rootView.findViewById(R.id.tv_title);
			views.tvAddress = (TextView) rootView
					.findViewById(R.id.tv_about_address);
			views.tvAddress = (TextView) rootView
					.findViewById(R.id.tv_about_address);
			views.tvAddressName = (TextView) rootView
					.findViewById(R.id.tv_address_name);
			views.tvOfficeHour = (TextView) rootView
					.findViewById(R.id.tv_about_office_hour);
			views.tvTel = (TextView) rootView
					.findViewById(R.id.tv_about_telephone);
			views.ivMap = (ImageView) rootView.findViewById(R.id.iv_about_map);
			views.btnGo = (Button) rootView
					.findViewById(R.id.btn_about_take_me);

			views.btnCheckIn = (Button) rootView
					.findViewById(R.id.btn_about_check_in);

			views.layoutMap = rootView.findViewById(R.id.view_contact_map);
			views.layoutTitle = rootView.findViewById(R.id.layout_contact_title);
		}

		/**
		 * Holds the view references found by initView, so later binds can reuse them.
		 */
		private static class ViewHolder {
			ImageView ivContact;
			TextView tvTitleContact;
			TextView tvAddressName;
			Button btnGo;
			Button btnCheckIn;
			TextView tvAddress;
			TextView tvTel;
			TextView tvOfficeHour;
			ImageView ivMap;
			View layoutMap;
			View layoutTitle;
		}
	}
}
