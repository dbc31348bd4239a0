/*
 * Shows an about screen for one layout of an app. Four cursor loaders, keyed by the tokens in
 * AboutsQuery, query the shop name and description, external links, pictures and contact rows from
 * content URIs built from the app id and the layout id in the fragment arguments. onLoadFinished
 * routes each cursor by loader id to its section and hides a section whose cursor is empty.
 * ContactRowViewBinder fills one inflated row per contact record with text, a map image and map,
 * directions and check-in actions. A content observer reloads only the main shop query when its
 * URI changes.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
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

import com.talvavo.app.R;
import com.talvavo.apps.io.model.ExternalUrl;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.widget.ExpandablePanel;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * The fragment is its own loader callback, so every loader started here reports to onLoadFinished,
 * and the loader id is the token.
 */
public class AboutFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String tag = "AboutFragment";
	/**
	 * Read from the arguments in onCreateLoader; it stays null until the first loader is created.
	 */
	private String mLayoutId;

	private String mAppId;

	private ExpandablePanel panelExpandDescription;

	private ViewGroup layoutGallery;
	private TextView tvDesc;

	/**
	 * Set when the main query delivers, and passed as the title when a picture is clicked.
	 */
	private String shopName;

	/**
	 * False until the first wedding contact row is bound, then true for the rest of this
	 * instance's life; it picks the icon for each row.
	 */
	private boolean isWeddingDinner;

	private TextView tvName;

	private View layoutAbout;

	private TextView tvContact;

	private ViewGroup contactGroup;

	private ViewGroup mRootView;
	/**
	 * Main query URI: the data URI of the arguments intent, or the built abouts URI when there is
	 * none. It is also handed to each external link view.
	 */
	private Uri mUri;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the framework adds the returned view to container.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_about_shop,
				container, false);
		tvName = (TextView) mRootView.findViewById(R.id.tv_about_name);
		tvDesc = (TextView) mRootView.findViewById(R.id.tv_about_desc);
		tvContact = (TextView) mRootView.findViewById(R.id.tv_contact);
		layoutAbout = mRootView.findViewById(R.id.layout_about);
		// The main block stays hidden until the main query delivers a row.
		layoutAbout.setVisibility(View.INVISIBLE);
		layoutGallery = (ViewGroup) mRootView.findViewById(R.id.layout_gallery);
		panelExpandDescription = (ExpandablePanel) mRootView
				.findViewById(R.id.panel_description);
		contactGroup = (ViewGroup) mRootView
				.findViewById(R.id.block_about_contact);

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// restartLoader drops any earlier loader with the same id, so each activity creation
		// queries all four sections anew.
		getLoaderManager().restartLoader(AboutsQuery._TOKEN, null, this);
		getLoaderManager().restartLoader(AboutsQuery._TOKEN_IMG, null, this);
		getLoaderManager().restartLoader(AboutsQuery._TOKEN_URL, null, this);
		getLoaderManager().restartLoader(AboutsQuery._TOKEN_CONTACT, null, this);

		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// mLayoutId is assigned in onCreateLoader, so the observer is registered only when that
		// has already run on this instance.
		if (mLayoutId != null)
			activity.getContentResolver().registerContentObserver(
					ScheduleContract.Apps.buildAboutsUri(TemplateUtils.getAppId(activity),
							mLayoutId), true, mObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

	final private Handler mHandler = new Handler();

	/**
	 * Gives mList focus when posted; it dereferences mList, which onDestroyView nulls.
	 */
	final private Runnable mRequestFocus = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	ListView mList;
	View mProgressContainer;
	View mListContainer;

	CharSequence mEmptyText;
	TextView mStandardEmptyView;
	View mEmptyView;
	boolean mListShown;

	@Override
	public void onDestroyView() {
		// Removing the runnable first keeps a pending focus request from running against the
		// nulled mList.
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
	public Loader<Cursor> onCreateLoader(int token, Bundle args) {
		// App id, layout id and main URI are recomputed for every token, so all four loaders use
		// the same values as long as the arguments stay the same.
		mAppId = TemplateUtils.getAppId(getActivity());

		// Arguments are turned into an intent so the layout id extra and an optional data URI can
		// be read; newsInstance stores the id as a string, e.g. layout 7 becomes "7".
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mLayoutId = intent.getStringExtra("com.talvavo.mapp.LAYOUT_ID");
		mUri = intent.getData();
		if (mUri == null)
			mUri = ScheduleContract.Apps.buildAboutsUri(mAppId, mLayoutId);

		// An unknown token leaves this null.
		CursorLoader loader = null;

		if (token == AboutsQuery._TOKEN) {
			// Sorted by _id ascending, so the row read in onLoadFinished is the one with the
			// lowest id.
			loader = new CursorLoader(getActivity(), mUri,
					AboutsQuery.PROJECTION, null, null, "_id ASC");
		} else if (token == AboutsQuery._TOKEN_URL) {
			loader = new CursorLoader(getActivity(), ScheduleContract.Apps.buildAboutsUrlsUri(
					mAppId, mLayoutId), AboutsQuery.PROJECTION_URL, null, null,
					null);
		} else if (token == AboutsQuery._TOKEN_IMG) {
			loader = new CursorLoader(getActivity(),
					ScheduleContract.Apps.buildAboutsPicturesUri(mAppId, mLayoutId),
					AboutsQuery.PROJECTION_IMG, null, null, null);
		} else if (token == AboutsQuery._TOKEN_CONTACT) {
			loader = new CursorLoader(getActivity(),
					ScheduleContract.Apps.buildAboutsContactUri(mAppId, mLayoutId),
					AboutsQuery.PROJECTION_CONTACT, null, null, null);
		}

		return loader;

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Each token fills its own part of the layout. An empty cursor hides that token's block; for
	 * the main token, layoutAbout just stays INVISIBLE as set in onCreateView. The cursor stays
	 * open: its loader closes it when it delivers a newer one or is reset.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A load can finish after the fragment has left its activity; the inflater and resources
		// used below need it.
		if (getActivity() == null)
			return;

		int token = loader.getId();
		{

			if (!cursor.moveToFirst()) {

				// Show an empty state
				if (token == AboutsQuery._TOKEN_URL) {
					mRootView.findViewById(R.id.block_about_urls).setVisibility(
							View.GONE);
				} else if (token == AboutsQuery._TOKEN_CONTACT) {
					contactGroup.setVisibility(View.GONE);
				} else if (token == AboutsQuery._TOKEN_IMG) {
					layoutGallery.setVisibility(View.GONE);
				}

				return;
			}

			final LayoutInflater inflater = getActivity().getLayoutInflater();
			final ViewGroup group;
			ExternalUrl url;
			switch (token) {
			case AboutsQuery._TOKEN:

				// Column indices come from AboutsQuery and follow PROJECTION's order: 1 is
				// about_shop_name, 2 is about_description.
				shopName = cursor.getString(AboutsQuery.ABOUTS_SHOP_NAME);
				tvName.setText(shopName);
				String strDesc = cursor.getString(AboutsQuery.ABOUTS_DESC);
				if (!TextUtils.isEmpty(strDesc)) {
					tvDesc.setText(strDesc);
				} else {
					// An empty description hides the whole expandable panel instead of leaving a
					// blank text.
					panelExpandDescription.setVisibility(View.GONE);
				}
				layoutAbout.setVisibility(View.VISIBLE);
				HelpUtils.trackView("Appabout/" + mAppId);

				break;

			case AboutsQuery._TOKEN_URL:
				group = (ViewGroup) mRootView
						.findViewById(R.id.block_about_urls);

				// do-while because moveToFirst already placed the cursor on the first row. Each
				// row appends one link view, so the block gains rows on every new delivery of this
				// token.
				do {
					url = new ExternalUrl();
					url.text = cursor.getString(AboutsQuery.ABOUTS_URL_TEXT);
					url.url = cursor.getString(AboutsQuery.ABOUTS_URL_LINK);
					group.addView(HelpUtils.buildExternalLink(getActivity(),
							mUri, url));

				} while (cursor.moveToNext());

				if (cursor.getCount() == 0) {
					group.setVisibility(View.GONE);
				}
				break;
			case AboutsQuery._TOKEN_IMG:

				// At most four pictures are shown
				int imgCount = cursor.getCount() > 4 ? 4 : cursor.getCount();
				final String[] thumbs = new String[imgCount];
				final String[] urls = new String[imgCount];

				for (int i = 0; i < imgCount; i++) {
					if (cursor.moveToPosition(i)) {
						final String thumb = cursor
								.getString(AboutsQuery.ABOUTS_IMG_URL);
						// Thumbnails are requested at about_image_size pixels square, while urls
						// keeps the full-size address for the picture viewer.
						final int sizeThumb = getResources()
								.getDimensionPixelSize(R.dimen.about_image_size);

						urls[i] = thumb;
						thumbs[i] = Utils.getResizedImageUrl(thumb, sizeThumb,
								sizeThumb);

					}
				}

				for (int i = 0; i < imgCount; i++) {
					// The index is copied to a final so the click handler opens the picture at the
					// same slot of urls; a skipped empty thumb does not shift later positions.
					final int position = i;
					if (!TextUtils.isEmpty(thumbs[i])) {
						ImageView imageView = new ImageView(getActivity());
						Picasso.with(getActivity()).load(thumbs[i])
								.into(imageView);
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								UIUtils.requestPictureView(getActivity(),
										position, shopName, urls, null);

								HelpUtils.trackEvent(mAppId,
										"Click", "Images");

							}
						});
						layoutGallery.addView(imageView);
					}

				}
				break;
			case AboutsQuery._TOKEN_CONTACT:
				group = contactGroup;
				// For wedding apps, the heading text changes and each row gets an icon. The first
				// row bound gets ic_wedding, then isWeddingDinner turns true so later rows get
				// ic_wine. Other apps pass 0, which hides the icon.
				boolean isWeddingApp = TemplateUtils.isWeddingTemplate(getActivity(),mAppId);
				if (isWeddingApp) {
					tvContact.setText(R.string.description_about_wedding_contact);
				}
				View contactView;
				do {
					contactView = inflater.inflate(R.layout.tab_about_contact,
							group, false);

					if (isWeddingApp) {
						ContactRowViewBinder.bindActivityView(getActivity(),
								contactView, cursor, mAppId,
								isWeddingDinner ? R.drawable.ic_wine
										: R.drawable.ic_wedding);
						isWeddingDinner = true;
					} else {
						ContactRowViewBinder.bindActivityView(getActivity(),
								contactView, cursor, mAppId, 0);
					}

					group.addView(contactView);
				} while (cursor.moveToNext());

				if (group.getChildCount() == 1) {
					group.setVisibility(View.GONE);
				}

				break;
			}

		}
	}

	private void ensureList() {
		getView();
	}

	/**
	 * Only the main shop query is refreshed; its handler overwrites text, whereas the link,
	 * picture and contact handlers append views.
	 */
	private final ContentObserver mObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			// Changes can arrive after detach, and getLoaderManager needs the fragment attached.
			if (getActivity() == null)
				return;

			Loader<Cursor> loader = getLoaderManager().getLoader(
					AboutsQuery._TOKEN);
			if (loader != null) {
				// forceLoad reruns the query even when the loader already holds a cursor; the
				// result arrives again in onLoadFinished.
				loader.forceLoad();
			}
		}
	};

	/**
	 * Tokens double as loader ids. Each index constant is a position in its own projection, so one
	 * number names different columns per query, e.g. 1 is about_shop_name in PROJECTION but text
	 * in PROJECTION_URL.
	 */
	public interface AboutsQuery {

		int _TOKEN = 1;
		int _TOKEN_URL = 2;
		int _TOKEN_IMG = 3;
		int _TOKEN_CONTACT = 4;

		String[] PROJECTION = { "_id",
				"about_shop_name",
				"about_description" };

		String[] PROJECTION_CONTACT = {
				"about_contact_name",
				"about_telephone",
				"about_times",
				"about_latitude",
				"about_longitude",
				"about_map",
				"about_address",
				"about_place_name" };

		int _APP_ID = 0, _ID = 0;

		String[] PROJECTION_URL = { "app_id",
				"text", "url", };

		String[] PROJECTION_IMG = { "app_id",
				"image_url", };

		int ABOUTS_SHOP_NAME = 1;
		int ABOUTS_DESC = 2;

		int ABOUTS_URL_TEXT = 1;
		int ABOUTS_URL_LINK = 2;

		int ABOUTS_IMG_URL = 1;

		/**
		 * Contact indices start at 0 because PROJECTION_CONTACT has no leading id column.
		 */
		int ABOUTS_CONTACT_NAME = 0;
		int ABOUTS_CONTACT_TELEPHONE = 1;
		int ABOUTS_CONTACT_TIMES = 2;
		int ABOUTS_CONTACT_LATITUDE = 3;
		int ABOUTS_CONTACT_LONGITUDE = 4;
		int ABOUTS_CONTACT_MAP = 5;
		int ABOUTS_CONTACT_ADDRESS = 6;
		int ABOUTS_CONTACT_PLACE_NAME = 7;
	}

	/**
	 * Stores the layout id as a string under the same key that onCreateLoader reads.
	 */
	public static AboutFragment newsInstance(int layoutId) {
		AboutFragment f = new AboutFragment();
		Bundle args = new Bundle();
		args.putString("com.talvavo.mapp.LAYOUT_ID", String.valueOf(layoutId));
		f.setArguments(args);
		return f;
	}

	/**
	 * Binds the contact cursor's current row into an inflated tab_about_contact view.
	 */
	private static class ContactRowViewBinder {
		private static class ViewHolder {
			ImageView ivContact, ivMap;
			View layoutMap, layoutTitle;
			TextView tvAddress, tvAddressName, tvOfficeHour, tvTel,
					tvTitleContact;
			Button btnGo, btnCheckIn;
		}

		public static void bindActivityView(final Activity activity,
				View rootView, Cursor contact, final String appId,
				int icon_res_id) {
			// The ViewHolder is cached in the view's tag so a reused view skips the lookups; the
			// caller here passes freshly inflated views, so initView runs each time.
			ViewHolder temp = (ViewHolder) rootView.getTag();
			final ViewHolder views;
			if (temp != null) {
				views = temp;
			} else {
				views = new ViewHolder();
				rootView.setTag(views);

				initView(views, rootView);
			}

			final String latitude, longitude, address;

			// Read now and captured by the click handlers, because the caller moves the cursor on
			// to the next row before any click can happen.
			latitude = contact.getString(AboutsQuery.ABOUTS_CONTACT_LATITUDE);
			longitude = contact.getString(AboutsQuery.ABOUTS_CONTACT_LONGITUDE);
			address = contact.getString(AboutsQuery.ABOUTS_CONTACT_ADDRESS);

			final Resources res = rootView.getContext().getResources();

			if (icon_res_id == 0) {
				views.ivContact.setVisibility(View.GONE);
			} else {
				views.ivContact.setImageResource(icon_res_id);
			}

			String strTime = contact
					.getString(AboutsQuery.ABOUTS_CONTACT_TIMES);
			
			int time_template;
			// Wedding apps label the times field as a date, others as business hours.
			if (TemplateUtils.isWeddingTemplate(activity,appId)) {
				time_template = R.string.address_date;
			} else {
				time_template = R.string.business_hour;
			}
			UIUtils.setTextMaybeEmpty(res, views.tvOfficeHour, time_template,
					strTime);
			UIUtils.setTextMaybeEmpty(res, views.tvTel,
					R.string.telephone,
					contact.getString(AboutsQuery.ABOUTS_CONTACT_TELEPHONE));

			UIUtils.setTextMaybeEmpty(res, views.tvAddress,
					R.string.address_from, address);

			UIUtils.setTextMaybeEmpty(res, views.tvAddressName,
					R.string.address_name,
					contact.getString(AboutsQuery.ABOUTS_CONTACT_PLACE_NAME));

			UIUtils.setTextMaybeEmpty(views.tvTitleContact,
					views.layoutTitle,
					contact.getString(AboutsQuery.ABOUTS_CONTACT_NAME));

			// A non-empty map image column enables the map, directions and check-in actions;
			// otherwise all of them and the map container are hidden.
			if (!TextUtils.isEmpty(contact
					.getString(AboutsQuery.ABOUTS_CONTACT_MAP))) {
				views.ivMap.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						StringBuilder sb = new StringBuilder();
						sb.append("http://maps.google.com/maps?f=d&hl=tw");
						sb.append("&q=");
						// A blank or whitespace-only address falls back to coordinates: address "
						// " trims to length 0, so latitude 25.0 and longitude 121.5 give the query
						// 25.0,121.5. A real address is URI-encoded, with spaces as %20.
						if (!TextUtils.isEmpty(address)
								&& address.trim().length() > 0) {
							sb.append(Uri.encode(address));
						} else {
							sb.append(latitude);
							sb.append(",");
							sb.append(longitude);
						}

						Uri uri = Uri.parse(sb.toString());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(it);

						HelpUtils.trackEvent(appId,
								"Click", "Map_bringmeto");

					}
				});

				Picasso.with(activity)
						.load(contact
								.getString(AboutsQuery.ABOUTS_CONTACT_MAP))
						.into(views.ivMap);

				views.btnGo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						StringBuilder sb = new StringBuilder();
						// Same address-or-coordinates rule as the map image, but as a directions
						// request with an empty start address and the shop as destination.
						sb.append("http://maps.google.com/maps?f=d&hl=tw&saddr=");
						sb.append("&daddr=");
						if (!TextUtils.isEmpty(address)
								&& address.trim().length() > 0) {
							sb.append(Uri.encode(address));
						} else {
							sb.append(latitude);
							sb.append(",");
							sb.append(longitude);
						}

						Uri uri = Uri.parse(sb.toString());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(it);

						HelpUtils.trackEvent(appId,
								"Click", "Bringmeto");

					}
				});

				views.btnCheckIn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// CheckInListActivity receives the app id under this extra key.
						intent.putExtra("this.app.id", appId);
						intent.setClass(activity,
								CheckInListActivity.class);
						activity.startActivity(intent);
						
						HelpUtils.trackEvent(appId,
								"Click", "Checkin");
					}
				});
			} else {
				views.ivMap.setVisibility(View.GONE);
				views.btnGo.setVisibility(View.GONE);
				views.btnCheckIn.setVisibility(View.GONE);
				views.layoutMap.setVisibility(View.GONE);
			}

			// Buttons are re-enabled on every bind, including when they were just hidden.
			views.btnGo.setEnabled(true);
			views.btnCheckIn.setEnabled(true);

		}

		/**
		 * Looks up the row's child views once per row view; any id missing from the inflated row
		 * leaves its field null.
		 */
		private static void initView(ViewHolder views, View rootView) {
			views.ivContact = (ImageView) rootView
					.findViewById(R.id.iv_contact_title);
			views.tvTitleContact = (TextView) rootView
					.findViewById(R.id.tv_title);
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
			views.btnCheckIn = (Button) rootView.findViewById(R.id.btn_about_check_in);

			views.layoutMap = rootView.findViewById(R.id.view_contact_map);
			views.layoutTitle = rootView.findViewById(R.id.layout_contact_title);

		}
	}
}
