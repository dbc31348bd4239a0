/*
 * Lists the clinic notices of one app through a CursorLoader and reloads them whenever the inform
 * URI changes. onAttach takes the app id from the clinic URI in the arguments, or from the current
 * app, and registers a content observer on that app's inform URI; onDetach unregisters it. Each
 * row shows the message and a relative post time, with an unread background when the read flag is
 * not 1. Clicking a row opens a dialog built from its post date and message, then asks the host
 * activity whether the row should stay highlighted.
 */
package com.talvavo.apps.ui.clinic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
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
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;

/**
 * 
 * Tracks 'My clinic' notifications
 * 
 *  
 */
public class ClinicInformFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String tag = "ClinicInformFragment";

    /**
     * Set in onAttach and used by onCreateLoader as the fallback URI scope; onActivityCreated runs
     * after attach, so the value is in place before the loader is created.
     */
    private String mAppId;
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        public boolean onInformSelected(String itemId);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
    	// Returns true, so a click handled while detached still updates the highlighted item.
    	public boolean onInformSelected(String itemId) {
            return true;
        }
    };

	private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Inform id of the last row the activity accepted; bindView compares each row against it.
     */
    private String mSelectedItemId;

    private InformAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The adapter starts with no cursor and receives one in onLoadFinished.
        mAdapter = new InformAdapter(getActivity());
        setListAdapter(mAdapter);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this token, for example after a configuration
        // change, rather than querying again.
        getLoaderManager().initLoader(Query._TOKEN, null, this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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
	    // The app id, taken from the arguments' clinic URI or else the current app's, scopes both the
	    // observer and the fallback query URI.
	    Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mAppId = intent.getData() != null ? ScheduleContract.Clinic.getAppId(intent.getData()) : TemplateUtils.getAppId();
		// notifyForDescendants is true, so a change to any URI under the inform URI also triggers
		// onChange.
		activity.getContentResolver().registerContentObserver(ScheduleContract.Clinic.buildInformUri(mAppId), true, mObserver);
        
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        
	    final ContentResolver resolver = getActivity().getContentResolver();
	    // Pairs with the registration in onAttach, so the observer stops reloading once the
	    // fragment is detached.
	    resolver.unregisterContentObserver(mObserver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Get the selected line
    	Cursor cursor = (Cursor) mAdapter.getItem(position);
    	
        // Notify the parent activity of selected item
    	String itemId = null;
    	if(cursor!=null){
    		itemId = cursor.getString(Query.INFORM_ID);
    	}
    	// The post date is passed as the dialog's first text and the message as its second, with
    	// the standard OK label.
    	HelpUtils.showConfirmDialog(this.getActivity(), cursor.getString(Query.INFORM_POST_DATE), 
				   			   	cursor.getString(Query.INFORM_MESSAGE), android.R.string.ok, 0);
    	// The activity's answer decides the highlight: true stores the id and redraws so bindView
    	// activates the row; false keeps the previous selection.
    	if (mCallbacks.onInformSelected(itemId)) {
    		mSelectedItemId = itemId;
	        // Set the item as checked to be highlighted when in two-pane layout
	        mAdapter.notifyDataSetChanged();
    	}
    }

    /**
     * Changes are ignored while no activity is attached; otherwise an existing loader is forced to
     * query again, so new or newly read notices appear.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(Query._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

	/**
	 * PROJECTION order must match the index constants: INFORM_ID 1 reads inform_id,
	 * INFORM_POST_DATE 4 reads inform_post_date, and so on.
	 */
	public static interface Query {

        String[] PROJECTION = {
                "_id",
                "inform_id",
                "inform_message",
                "inform_has_read",
                "inform_post_date",
        };

        int _TOKEN = 0x1;

        int _ID = 0;
        int INFORM_ID = 1;
        int INFORM_MESSAGE = 2;
        int INFORM_HAS_READ = 3;
        int INFORM_POST_DATE = 4;
	}

	/**
	 * A CursorAdapter with an optional extra first row. After setHasMapItem(true), position 0
	 * shows list_item_comment and every cursor row moves down by one. For example, with five
	 * notices getCount returns 6 and position 3 maps to cursor row 2.
	 */
	public class InformAdapter extends CursorAdapter {
    	private Activity mActivity;
        private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
        /**
         * Id that getItemId reports for the extra first row.
         */
        private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
    	private boolean mHasMapItem;
        private int mPositionDisplacement;

    	public InformAdapter(Activity activity) {
    		// Starts with no cursor and with autoRequery off; new data comes only through
    		// changeCursor from the loader.
    		super(activity, null, false);
    		mActivity = activity;
    	}

        public void setHasMapItem(boolean hasMapItem) {
            this.mHasMapItem = hasMapItem;
            updatePositionDisplacement();
        }

        private void updatePositionDisplacement() {
            // 1 when the extra row is shown, otherwise 0; the position-based overrides subtract it
            // before delegating to the cursor.
            this.mPositionDisplacement = mHasMapItem ? 1 : 0;
        }

        public boolean isPromotionItem(int position) {
            return mHasMapItem && position == 0;
        }
        @Override
        public int getCount() {
            return super.getCount() + this.mPositionDisplacement;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return isPromotionItem(position)
                    ? convertView == null ? mActivity.getLayoutInflater().inflate(
                    R.layout.list_item_comment, parent, false) : convertView
                    : super.getView(position - mPositionDisplacement, convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            // The extra row has no cursor behind it, so getItem returns null there.
            return isPromotionItem(position) ? null : super.getItem(position
                    - mPositionDisplacement);
        }
        @Override
        public long getItemId(int position) {
            return isPromotionItem(position) ? MAP_ITEM_ID : super.getItemId(position
                    - mPositionDisplacement);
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
            return isPromotionItem(position) ? getViewTypeCount()
                    : super.getItemViewType(position - mPositionDisplacement);
        }

    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		return mActivity.getLayoutInflater().inflate(R.layout.list_item_notices, parent, false);
    	}
    	
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		final String itemId = cursor.getString(Query.INFORM_ID);
    		// A row with no inform id is bound but never highlighted. Matching on mSelectedItemId
    		// keeps the highlight on the same item across re-queries.
    		if (itemId != null && itemId.equals(mSelectedItemId)) {
	            UIUtils.setActivatedCompat(view, true);
	        } else {
	        	UIUtils.setActivatedCompat(view, false);
	        }
    		RowViewBinder.bindCursorView(view, cursor);
    	}

    }

	/**
	 * Binds a notice row and keeps its child views in a ViewHolder stored as the row's tag, so
	 * findViewById runs only on the row's first bind.
	 */
	private static class RowViewBinder {
		private static Drawable unreadBackground;
		private static class ViewHolder {
			TextView title;
			TextView timestamp;
			View row;
		}

		private static void bindCursorView(View rootView, Cursor cursor) {
			ViewHolder views = (ViewHolder) rootView.getTag();
			final Resources res = rootView.getContext().getResources();
			if(views == null) {
				views = new ViewHolder();
				rootView.setTag(views);
				
				views.title = (TextView) rootView.findViewById(R.id.tv_notice_title);
				views.timestamp = (TextView) rootView.findViewById(R.id.tv_notice_date);
				views.row = rootView.findViewById(R.id.row_notices);
					
				// unreadBackground is static and is reloaded each time a new row is first bound.
				// Each unread row gets its own copy of it, as a drawable has one owner view.
				unreadBackground = res.getDrawable(R.drawable.banner_border);
			}

			// Format time since this notice was posted.
			views.title.setText(cursor.getString(Query.INFORM_MESSAGE));
            // Utils turns the stored date string into milliseconds, which are shown relative to
            // now with minute resolution and abbreviated units, so a notice posted 90 seconds ago
            // reads in minutes, not seconds.
            final String timestamp = (String) DateUtils.getRelativeTimeSpanString(Utils.parseDateToMilliseconds(cursor.getString(Query.INFORM_POST_DATE)), 
                    																System.currentTimeMillis(), 
                    																DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
            views.timestamp.setText(timestamp);

            // When unread, show the unread background; when read, use null to
            // leave the background as defined in the view
            if (cursor.getInt(Query.INFORM_HAS_READ) == 1) {
            	views.row.setBackgroundDrawable(null);
            } else {
            	views.row.setBackgroundDrawable(unreadBackground.getConstantState().newDrawable(res));
            }

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // A URI in the arguments takes precedence; the inform URI scoped to mAppId is the
	    // fallback.
	    final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
	    Uri itemsUri = intent.getData();
	    if (itemsUri == null) {
	    	itemsUri = ScheduleContract.Clinic.buildInformUri(mAppId);
	    }
	    final String[] projection = Query.PROJECTION;
	    final String selection = null;
	    // Rows are sorted ascending on the updated column of clinic_inform.
	    final String order = "clinic_inform.updated ASC";
	
	    return new CursorLoader(getActivity(), itemsUri, projection, selection, null, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load that finishes after detach is ignored, so the adapter is not touched without an
		// activity.
		if (getActivity() == null) {
            return;
        }
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
