/*
 * Lists apointment rows for one app id, loading them with a CursorLoader and drawing each row
 * through ApointmentAdapter and RowViewBinder. onAttach resolves the app id and registers
 * mObserver, and onActivityCreated starts the loader. onLoadFinished hands each new cursor to the
 * adapter, and the observer forces a reload when watched data changes. A click passes the row's
 * doctor id to the host activity; if the host accepts it, the id is kept so bindView highlights
 * matching rows. The adapter can also show one extra row at position 0, which shifts every cursor
 * row down by one.
 */
package com.talvavo.apps.ui.clinic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;

/**
 * Helper class for showing a list of available apointments.
 */
public class ClinicMakeApointmentFragment extends
		SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String tag = "ClinicApointmentRecordFragment";
	private ApointmentAdapter mAdapter;
	private String mAppId;
	/**
	 * Doctor id of the last accepted click; it stays null until then, so no row is highlighted.
	 */
	private String mSelectedItemId;
	/**
	 * Holds the stub until onAttach and gets it back in onDetach, so a click outside the attached
	 * window never reaches a detached activity.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts with no cursor, so the list is empty until onLoadFinished supplies
		// one.
		mAdapter = new ApointmentAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same loader id is looked up by mObserver to force a reload.
		getLoaderManager().initLoader(Query._TOKEN, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_newslist, container, false);
		root.setBackgroundColor(Color.TRANSPARENT);
		return root;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The check runs before the cast, so a host without Callbacks fails here rather than at
		// the first click.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
		final Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		final Uri clinicUri = intent.getData();
		// mAppId comes from the argument data URI, else it is the current app's, and names both the
		// observed URI and the fallback query URI.
		mAppId = clinicUri != null ? ScheduleContract.Clinic.getAppId(clinicUri) : TemplateUtils.getAppId();
		// Passing true for descendants means changes to any URI under the chatroom URI also reach
		// mObserver; onDetach removes the registration.
		activity.getContentResolver().registerContentObserver(
				ScheduleContract.Clinic.buildChatroomUri(mAppId),
				true, mObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// getItem returns null for the extra top row, so a click there reports the id "all".
		final Cursor cursor = (Cursor) mAdapter.getItem(position);
		final String itemId = cursor != null ? cursor
				.getString(Query.APOINTMENT_DOCTOR_ID) : "all";
		// The selection is stored and the list redrawn only when the host returns true; the stub
		// always returns true.
		if (mCallbacks.onAvailableApointmentSelected(itemId)) {
			mSelectedItemId = itemId;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final Intent intent = BaseActivity
				.fragmentArgumentsToIntent(getArguments());
		// A data URI in the arguments wins; otherwise the URI is built from mAppId, which onAttach
		// has already set.
		Uri apointmentListUri = intent.getData();
		if (apointmentListUri == null) {
			apointmentListUri = ScheduleContract.Clinic
					.buildApointmentUri(mAppId);
		}
		// No selection filter is given, so every row under the URI loads, oldest update first.
		return new CursorLoader(getActivity(),
				apointmentListUri, Query.PROJECTION, null, null,
				"clinic_apointment.updated ASC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// A load can finish after the fragment has lost its activity; the result is then dropped.
		if (getActivity() == null) {
			return;
		}
		// changeCursor also closes the cursor it replaces.
		mAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
	}

	public interface Callbacks {
		public boolean onAvailableApointmentSelected(String itemId);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public boolean onAvailableApointmentSelected(final String itemId) {
			return true;
		}
	};

	public interface Query {
		/**
		 * The index constants below are positions in this array, so adding or reordering a column
		 * means renumbering them.
		 */
		String[] PROJECTION = {
				BaseColumns._ID,
				"apointment_doctor_id",
				"apointment_doctor_name",
				"apointment_reason",
				"apointment_date",
				"apointment_time"
		};

		/**
		 * Indexes must follow the PROJECTION order. _TOKEN is the loader id.
		 */
		int _ID = 0;
		int _TOKEN = 1;
		int APOINTMENT_DOCTOR_ID = 1;
		int APOINTMENT_DOCTOR_NAME = 2;
		int APOINTMENT_DOCTOR_REASON = 3;
		int APOINTMENT_DOCTOR_DATE = 4;
		int APOINTMENT_DOCTOR_TIME = 5;
	}

	public class ApointmentAdapter extends CursorAdapter {
		/**
		 * Returned by getItemId as the id of the extra top row.
		 */
		private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
		private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
		private Activity mActivity;
		private boolean mHasMapItem;
		/**
		 * This is 1 while the extra row is shown and 0 otherwise, and it is subtracted from list
		 * positions. For example, with the extra row and 5 cursor rows, getCount gives 6 and list
		 * position 3 reads cursor row 2.
		 */
		private int mPositionDisplacement;

		public ApointmentAdapter(final Activity activity) {
			super(activity, null, false);
			mActivity = activity;
		}

		public void setHasMapItem(final boolean value) {
			mHasMapItem = value;
			updatePositionDisplacement();
		}

		private void updatePositionDisplacement() {
			mPositionDisplacement = mHasMapItem ? 1 : 0;
		}

		/**
		 * Only position 0 can be the extra row, and only while mHasMapItem is set.
		 */
		public boolean isPromotionItem(final int position) {
			return mHasMapItem && position == 0;
		}

		@Override
		public int getCount() {
			return super.getCount() + mPositionDisplacement;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// The extra row gets no cursor data: a recycled view is returned as it is, else
			// list_item_comment is inflated.
			if (isPromotionItem(position)) {
				return convertView == null ? mActivity.getLayoutInflater()
						.inflate(R.layout.list_item_comment, parent, false)
						: convertView;

			}
			return super.getView(position - mPositionDisplacement, convertView,
					parent);
		}

		@Override
		public Object getItem(final int position) {
			if (isPromotionItem(position)) {
				return null;
			}
			return super.getItem(position - mPositionDisplacement);
		}

		@Override
		public long getItemId(final int position) {
			if (isPromotionItem(position)) {
				return MAP_ITEM_ID;
			}
			return super.getItemId(position - mPositionDisplacement);
		}

		@Override
		public boolean isEnabled(final int position) {
			return super.isEnabled(position - mPositionDisplacement);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(final int position) {
			if (isPromotionItem(position)) {
				return getViewTypeCount(); // Use a type no CursorAdapter would
											// reach.
			}
			return super.getItemViewType(position - mPositionDisplacement);
		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {
			// The cursor is ignored here; all data is filled in by bindView, which also runs for
			// recycled views.
			return mActivity.getLayoutInflater().inflate(
					R.layout.list_item_apointment, parent, false);
		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {
			// Rows whose doctor id is null are filled but never highlighted.
			String item = cursor.getString(Query.APOINTMENT_DOCTOR_ID);
			// Any row whose doctor id equals the stored selection is activated, so several rows
			// sharing one doctor all highlight; every other row is explicitly deactivated, so
			// recycled views don't keep old state.
			if (item != null && item.equals(mSelectedItemId)) {
				UIUtils.setActivatedCompat(view, true);
			} else {
				UIUtils.setActivatedCompat(view, false);
			}
			RowViewBinder.bindCursorView(view, cursor);
		}

	}

	/**
	 * Cursor binder that fills an apointment row with the doctor, reason,
	 * date and time.
	 */
	private static class RowViewBinder {

		/**
		 * Cached in the row's tag so the findViewById lookups run once per view instead of on
		 * every bind.
		 */
		private static class ViewHolder {
			TextView title;
			TextView timestamp;
			View row;
		}

		private static void bindCursorView(final View view, final Cursor cursor) {
			ViewHolder holder = null;
			// A view with no tag is being bound for the first time, so its holder is built and
			// stored; later binds reuse it.
			final ViewHolder holderObj = (ViewHolder) view.getTag();
			if (holderObj == null) {
				holder = new ViewHolder();
				view.setTag(holder);
				holder.title = (TextView) view
						.findViewById(R.id.tv_notice_title);
				holder.timestamp = (TextView) view
						.findViewById(R.id.tv_notice_date);
				holder.row = view.findViewById(R.id.row_notices);
			} else {
				holder = holderObj;
			}

			final String date = cursor
					.getString(Query.APOINTMENT_DOCTOR_DATE);
			final String reason = cursor.getString(Query.APOINTMENT_DOCTOR_REASON);
			final String doctor_name = cursor.getString(Query.APOINTMENT_DOCTOR_NAME);
			final String time = cursor.getString(Query.APOINTMENT_DOCTOR_TIME);
			// String concatenation writes a null column as "null"; for example, a null name with
			// reason "checkup" shows "null (checkup)".
			holder.title.setText(doctor_name + " (" + reason + ")");
			holder.timestamp.setText(date + " " + time);
			// The background is cleared on every bind, so a recycled view doesn't keep a drawable
			// set elsewhere.
			holder.row.setBackgroundDrawable(null);
		}
	}

	/*
	 * Update UI - Auto refresh
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(final boolean selfChange) {
			// Skips the reload when the fragment has no activity, because getLoaderManager needs
			// one.
			if (getActivity() == null) {
				return;
			}
			// The loader is null until onActivityCreated has run.
			final Loader<Cursor> loader = getLoaderManager().getLoader(Query._TOKEN);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	};

}
