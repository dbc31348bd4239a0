package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.io.model.ItemsResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.sync.SyncHelper;
import com.talvavo.apps.util.AccountUtils;
import com.google.gson.Gson;

import java.util.Locale;

import ly.network.Ly_Http;

import org.json.JSONObject;

/**
 * Headless fragment that helps other fragments get information about an
 * item as requested by {@link #ARG_TRACK}.
 */
public class ItemsInfoHelperFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<ItemsResponse> {
	/** The Uri of the item to load information about. */
	public static final String ARG_TRACK = "com.google.android.iosched.extra.ITEM";

	private Uri mItemUri;
	private String mItemId;
	private String mItemName;

	private Handler mHandler = new Handler();

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemInfoAvailable(String itemId, String itemName) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * Call to generate a new instance of this fragment for the given item
	 * {@link Uri}.
	 */
	public static ItemsInfoHelperFragment newFromItemUri(Uri itemUri) {
		ItemsInfoHelperFragment f = new ItemsInfoHelperFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARG_TRACK, itemUri);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mItemId and mItemName across activity recreation, so
		// onAttach can resend them without another load.
		setRetainInstance(true);

		// Load requested item
		mItemUri = getArguments().getParcelable(ARG_TRACK);
		// The "all" id needs no server query; its name comes from resources and the callback fires
		// at once.
		if ("all".equals(ScheduleContract.Items
				.getItemsId(mItemUri))) {
			// Requested all items, so mark it as such
			mItemId = "all";
			mItemName = getString(R.string.all_items);
			// And call the callback
			mCallbacks.onItemInfoAvailable(mItemId, mItemName);
		} else {
			// Start background query to load item
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;

		// mItemId is assigned in the "all" branch of onCreate or when the item has loaded, so a
		// recreated activity gets that result again here. Posting defers the call to a later
		// main-thread message, after the activity has finished attaching.
		if (mItemId != null) {
			// Delay until fragment became attached to activity, then send the
			// item info.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallbacks.onItemInfoAvailable(mItemId, mItemName);
				}
			});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Later callbacks hit the no-op instance instead of a detached activity.
		mCallbacks = sDummyCallbacks;
	}


	/** {@inheritDoc} */
	public Loader<ItemsResponse> onCreateLoader(int id, Bundle data) {
		// The item's stored layout id goes to SyncHelper.updateItemDetail, which stores nothing
		// without one.
		return new ItemDetailLoader(getActivity(),
				ScheduleContract.Items.getItemsId(mItemUri),
				ScheduleContract.Items.getLayoutId(getActivity(), mItemUri));
	}

	/** {@inheritDoc} */
	public void onLoadFinished(Loader<ItemsResponse> loader, final ItemsResponse response) {
		// The loader yields null when the status is not OK or parsing throws, and then no callback
		// is made.
		if (response != null) {
			// Found results, keep them for a recreated activity and pass the item details on
			mItemId = response.result.item_id;
			mItemName = response.result.name;
			new Handler().post(new Runnable() {
				public void run() {
					mCallbacks.onItemInfoAvailable(response.result.item_id, response.result.name);
				}
			});
		}
	}

	/** {@inheritDoc} */
	public void onLoaderReset(Loader<ItemsResponse> loader) {
	}


	/**
	 * Callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified when item
	 * information becomes available.
	 */
	public interface Callbacks {
		/**
		 * Callback method to receive the item's id and name.
		 */
		public void onItemInfoAvailable(String itemId, String itemName);
	}
	
	/**
	 * Fetches one item from the service, stores it through SyncHelper and returns the parsed
	 * response, or null.
	 */
	private static class ItemDetailLoader extends
	AsyncTaskLoader<ItemsResponse> {

		ItemsResponse mItem;
		private boolean mHasError;
		private boolean mIsLoading;
		private String mItemId;
		private Context mContext;
		private String mLayoutId;

		public ItemDetailLoader(Context context, String item_id, String layoutId) {
			super(context);
			mContext = context;
			mLayoutId = layoutId;
			init(item_id);
		}

		private void init(String item_id) {
			mHasError = false;
			mIsLoading = true;
			mItem = null;
			mItemId = item_id;
		}

		@Override
		public ItemsResponse loadInBackground() {
			mIsLoading = true;
			ItemsResponse item = null;
			String userLoginInfo = AccountUtils.getUserLoginInfo(false);
			// Parameters are appended to the base URL in order. Example: locale en_US gives
			// "&lang=en_US".
			String tempItemId = "&item_id=" + mItemId;
			String lang = "&lang=" + Locale.getDefault().toString();

			JSONObject json = Ly_Http
					.GetJSONObject_Compat(
							"https://service.example/m3/app_item.php?clientKey=YOUR_CLIENT_KEY"
									+ userLoginInfo
									+ tempItemId
									+ lang,
							mContext);
			try {
				// A response without a "status" key throws here and is caught below, so the result
				// stays null and mHasError is set.
				if (json.getString("status").equalsIgnoreCase("OK")) {
					Gson gson = new Gson();
					item = gson.fromJson(json.toString(), ItemsResponse.class);
					// store item detail
					SyncHelper syncHelper = new SyncHelper(mContext);
					// The parsed item is still returned when storing fails; only mHasError records
					// the failure.
					mHasError = !syncHelper.updateItemDetail(json.toString(),
							mLayoutId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHasError = true;
			}
			return item;
		}

		@Override
		public void deliverResult(ItemsResponse item) {
			mIsLoading = false;
			// A null result never clears a previously cached item.
			if (item != null) {
				mItem = item;
			}
			// Results arriving while the loader is stopped are kept in mItem but not delivered.
			if (isStarted()) {
				super.deliverResult(item);
			}
		}

		@Override
		protected void onStartLoading() {
			if (mItem != null) {
				deliverResult(mItem);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			mIsLoading = false;
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Stops any running load and drops the cache, so the next start fetches again.
			onStopLoading();
			mItem = null;
		}


		public boolean isLoading() {
			return mIsLoading;
		}

		public boolean hasError() {
			return mHasError;
		}

		public void refresh() {
			// reset clears mItem, so startLoading forces a fresh fetch.
			reset();
			startLoading();
		}
	}

}
