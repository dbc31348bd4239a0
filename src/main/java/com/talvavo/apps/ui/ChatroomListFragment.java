/*
 * Lists the chatrooms of an app layout or a clinic, chosen by the Uri in the fragment arguments.
 * onAttach parses that Uri and registers a content observer on the matching chatroom Uri.
 * onActivityCreated starts a CursorLoader that feeds ChatroomAdapter, and every change the
 * observer sees forces a reload. A click builds the chatroom's item Uri and MIME type and offers
 * them to the host, and if the host accepts, the row is remembered and drawn as activated.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * A {@link SherlockListFragment} showing a list of chatroom cards
 * 
 */
public class ChatroomListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String tag = ChatroomListFragment.class
			.getSimpleName();

	private ChatroomAdapter mAdapter;
	/**
	 * CID of the last chatroom the host accepted; bindView compares each row against it to set the
	 * activated state.
	 */
	private String mSelectedItemId;

	/**
	 * Set in onAttach, which runs before onActivityCreated, so onCreateLoader can already query
	 * it.
	 */
	private Uri mUri;
	private String mAppId;
	private String mLayoutId;

	public interface Query {
		int _TOKEN = 0x1;

		/**
		 * Column order must match the index constants below, since rows are read by position.
		 */
		String[] PROJECTION = { "_id",
				"chatroom_cid", "chatroom_last_msg",
				"chatroom_thumb",
				"chatroom_timestamp",
				"chatroom_title", };

		int _ID = 0;
		int CHATROOM_CID = 1;
		int CHATROOM_LAST_MSG = 2;
		int CHATROOM_THUMB = 3;
		int CHATROOM_TIMESTAMP = 4;
		int CHATROOM_TITLE = 5;
	}

	public interface Callbacks {
		public boolean onChatroomSelected(Uri articleUri, String type,
				String chatroomCID);

	}

	private Callbacks mCallbacks = sDummyCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter starts with no cursor; one arrives in onLoadFinished.
		mAdapter = new ChatroomAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Start background query to load chatrooms
		getLoaderManager().initLoader(Query._TOKEN, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_newslist, container, false);
		// A color of 0 is fully transparent, so the parent's background shows through.
		root.setBackgroundColor(0);
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;

		// Turns the fragment arguments back into an Intent so the data Uri can be read from it.
		Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		mUri = intent.getData();

		// Start listening for content changes; force a data query when updates
		// occur.
		if (ScheduleContract.Clinic.isClinicUri(mUri)) {
			// Passing true also notifies for Uris below the chatroom Uri. A Uri matching neither
			// branch registers no observer and leaves mAppId null.
			mAppId = ScheduleContract.Clinic.getAppId(mUri);
			activity.getContentResolver().registerContentObserver(
					ScheduleContract.Clinic.buildChatroomUri(mAppId), true,
					mObserver);
		} else if (ScheduleContract.Apps.isAppUri(mUri)) {
			mAppId = ScheduleContract.Apps.getAppId(mUri);
			// Only app Uris carry a layout id; it goes into both the observer Uri and item Uris
			// built on click.
			mLayoutId = ScheduleContract.Apps.getLayoutId(mUri);
			activity.getContentResolver().registerContentObserver(
					ScheduleContract.Apps.buildChatroomUri(mAppId, mLayoutId),
					true, mObserver);
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = sDummyCallbacks;

		// Pairs with the registration in onAttach, so each attach and detach leaves no observer
		// behind.
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public boolean onChatroomSelected(Uri articleUri, String type,
				String id) {
			// Returns true, so a click that lands while detached still updates the selection.
			return true;
		}

	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// getItem returns null for the promotion row at position 0 when a map item is enabled, and
		// that case is logged below.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		if (cursor != null) {
			String chatroomCID = cursor.getString(Query.CHATROOM_CID);
			Uri info = null;
			String type = null;

			// The MIME type tells the host which kind of chatroom item the Uri points to; if the
			// fragment Uri matches neither branch, both are passed as null.
			if (ScheduleContract.Clinic.isClinicUri(mUri)) {
				info = ScheduleContract.Clinic.buildChatroomIdUri(mAppId,
						chatroomCID);
				type = "vnd.android.cursor.item/vnd.talvavo.clinic.chatroom";
			} else if (ScheduleContract.Apps.isAppUri(mUri)) {
				info = ScheduleContract.Apps.buildChatroomIdUri(mAppId,
						mLayoutId, chatroomCID);
				type = "vnd.android.cursor.item/vnd.talvavo.chatroom";
			}

			if (mCallbacks.onChatroomSelected(info, type, chatroomCID)) {
				// The selection only changes when the host accepts it; the change notification
				// redraws the activated states.
				mSelectedItemId = chatroomCID;
				mAdapter.notifyDataSetChanged();
			}

		} else {
			LogUtils.LOGE(tag, "getCursor from Adapter is null!");
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		String selection = null;

		// No selection filter; rows come sorted by the updated column, oldest first.
		return new CursorLoader(getActivity(), mUri, Query.PROJECTION,
				selection, null, "updated ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results can arrive after detach, when there is no activity to show them.
		if (getActivity() == null) {
			return;
		}

		// changeCursor replaces the adapter's cursor and closes the one it held before.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor does not close the old cursor, which stays with the loader.
		mAdapter.swapCursor(null);
	}

	private final ContentObserver mObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (getActivity() == null) {
				return;
			}
			Loader<Cursor> loader = getLoaderManager().getLoader(
					Query._TOKEN);
			if (loader != null) {
				// forceLoad queries again at once, even if the loader already holds results.
				loader.forceLoad();
			}
		}
	};

	private static class RowViewBinder {
		private static class ViewHolder {
			TextView name;
			TextView comment;
			TextView timestamp;
			ImageView picture;
			ImageView sticker;
			ImageView avatar;
		}

		private static void bindCursorView(View rootView, Cursor cursor) {
			// The ViewHolder is cached in the row's tag, so the findViewById lookups run only the
			// first time a view is bound.
			ViewHolder temp = (ViewHolder) rootView.getTag();
			ViewHolder vh;
			if (temp != null) {
				vh = temp;
			} else {
				vh = new ViewHolder();
				rootView.setTag(vh);
				vh.name = (TextView) rootView.findViewById(R.id.tv_comment_name);
				vh.comment = (TextView) rootView
						.findViewById(R.id.tv_comment_word);
				vh.timestamp = (TextView) rootView
						.findViewById(R.id.tv_comment_age);
				vh.picture = (ImageView) rootView
						.findViewById(R.id.iv_comment_pic);
				vh.sticker = (ImageView) rootView
						.findViewById(R.id.iv_comment_sticker);
				vh.avatar = (ImageView) rootView
						.findViewById(R.id.iv_comment_avatar);
			}
			final Resources res = rootView.getContext().getResources();

			vh.name.setText(cursor.getString(Query.CHATROOM_TITLE));
			Utils.getResizedImageUrl(
					cursor.getString(Query.CHATROOM_THUMB),
					res.getDimensionPixelOffset(R.dimen.items_image_size),
					res.getDimensionPixelOffset(R.dimen.items_image_size),
					false);
			// The avatar is loaded from the raw thumbnail URL, then scaled and center-cropped to a
			// square of items_image_size.
			int size = res
					.getDimensionPixelOffset(R.dimen.items_image_size);
			Picasso.with(rootView.getContext())
					.load(cursor.getString(Query.CHATROOM_THUMB))
					.resize(size, size).centerCrop().into(vh.avatar);

			String timeStamp = cursor
					.getString(Query.CHATROOM_TIMESTAMP);
			// A row with no timestamp shows the sending string instead of an age.
			if (timeStamp == null) {
				vh.timestamp.setText(res.getString(R.string.sending));
			} else {
				final long now = System.currentTimeMillis();
				// Relative age against the current time, abbreviated, with a resolution of one
				// minute.
				final String timestampPretty = (String) DateUtils
						.getRelativeTimeSpanString(
								Utils.parseDateToMilliseconds(timeStamp), now,
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE);
				vh.timestamp.setText(timestampPretty);
			}

			// Recycled rows are reset: the text is shown and the picture and sticker views are
			// hidden.
			vh.comment.setVisibility(View.VISIBLE);
			vh.picture.setVisibility(View.GONE);
			vh.sticker.setVisibility(View.GONE);

			// The last message is parsed as HTML; each img tag's source is resolved through the
			// ImageGetter below.
			vh.comment.setText(Html.fromHtml(
					cursor.getString(Query.CHATROOM_LAST_MSG),
					new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = null;
							int rid = getResourceId(source);
							if (rid == 0) {
								drawable = null;
							} else {
								drawable = res.getDrawable(rid);
								// An ImageSpan needs bounds to draw, so the drawable is sized to
								// its intrinsic width and height.
								drawable.setBounds(0, 0,
										drawable.getIntrinsicWidth(),
										drawable.getIntrinsicHeight());
							}
							return drawable;
						}

						// Resolves a drawable resource id by its field name
						private int getResourceId(String source) {
							int rid = 0;
							try {
								Class drawables = R.drawable.class;
								// Looks up a public field of R.drawable named after the img
								// source, so a source "smile" would resolve to R.drawable.smile;
								// any failure leaves the id at 0.
								Field f = drawables.getField(source);
								Object result = f.get(null);
								rid = Integer.parseInt(result.toString());
							} catch (Exception e) {
							}
							return rid;
						}
					}, null));

		}
	}

	/**
	 * Cursor adapter that can put one extra promotion row at position 0 and shifts every other
	 * position by mPositionDisplacement to reach the cursor.
	 */
	public class ChatroomAdapter extends CursorAdapter {
		private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
		/**
		 * Fixed id for the promotion row, near the top of the int range so it stays clear of the
		 * cursor's ids.
		 */
		private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
		private Activity mActivity;
		private boolean mHasMapItem;
		private int mPositionDisplacement;

		@SuppressWarnings("deprecation")
		public ChatroomAdapter(Activity activity) {
			// No cursor and no auto-requery; reloads come from the loader.
			super(activity, null, false);
			mActivity = activity;
		}

		public void setHasMapItem(boolean hasMapItem) {
			mHasMapItem = hasMapItem;
			updatePositionDisplacement();
		}

		private void updatePositionDisplacement() {
			// With the map item on and 10 cursor rows, getCount returns 11 and list position 3
			// reads cursor row 2.
			mPositionDisplacement = mHasMapItem ? 1 : 0;
		}

		public boolean isPromotionItem(int position) {
			return mHasMapItem && position == 0;
		}

		@Override
		public int getCount() {
			return super.getCount() + mPositionDisplacement;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The promotion row reuses the comment row layout and is not bound to any cursor data.
			return isPromotionItem(position) ? ((convertView != null) ? convertView
					: mActivity.getLayoutInflater().inflate(
							R.layout.list_item_comment, parent, false))
					: super.getView(position - mPositionDisplacement,
							convertView, parent);
		}

		@Override
		public Object getItem(int position) {
			return isPromotionItem(position) ? null : super
					.getItem(position - mPositionDisplacement);
		}

		@Override
		public long getItemId(int position) {
			return isPromotionItem(position) ? MAP_ITEM_ID : super
					.getItemId(position - mPositionDisplacement);
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position - mPositionDisplacement);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return isPromotionItem(position) ? getViewTypeCount() : super
					.getItemViewType(position - mPositionDisplacement);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mActivity.getLayoutInflater().inflate(
					R.layout.list_item_comment, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows with a null CID are not bound at all.
			String chatroomCid = cursor.getString(Query.CHATROOM_CID);
			if (chatroomCid != null) {
				if (chatroomCid.equals(mSelectedItemId)) {
					UIUtils.setActivatedCompat(view, true);
				} else {
					UIUtils.setActivatedCompat(view, false);
				}

				RowViewBinder.bindCursorView(view, cursor);
			}
		}
	}
}
