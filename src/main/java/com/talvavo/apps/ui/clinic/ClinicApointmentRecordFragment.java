/*
 * Lists one clinic's appointments from the content provider, oldest update first. On attach it
 * requires the host to implement Callbacks, resolves the app id and starts watching the
 * appointment URI. After the activity is created the loader runs, and each result is swapped into
 * the adapter. The observer forces a reload whenever the provider reports a change. A click builds
 * an Apointment from the row and hands it to the host, and the host's answer decides whether that
 * row's doctor id becomes the highlighted selection.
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
import com.talvavo.apps.clinic.io.model.Apointment;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;

public class ClinicApointmentRecordFragment extends SherlockListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String tag = ClinicApointmentRecordFragment.class
      .getSimpleName();

  private ApointmentAdapter mAdapter;
  private String mAppId;
  private String mSelectedItemId;

  /**
   * Never null: it holds sDummyCallbacks outside the window from attach to detach.
   */
  private Callbacks mCallbacks = sDummyCallbacks;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter starts with no cursor and shows nothing until the first onLoadFinished.
    mAdapter = new ApointmentAdapter(getActivity());
    setListAdapter(mAdapter);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The same loader id is looked up by mObserver.
    getLoaderManager().initLoader(Query._TOKEN, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_newslist,
        container, false);
    // Transparent, so the host's background shows behind the list.
    root.setBackgroundColor(Color.TRANSPARENT);
    return root;
  }

  public interface Callbacks {
    public boolean onApointmentSelected(Apointment apointment);
  }

  /**
   * Returns true, so with no host attached a click still updates the selection.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {

    @Override
    public boolean onApointmentSelected(Apointment apointment) {
      return true;
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Failing here, at attach time, reports a wrong host before any click can reach mCallbacks.
    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException(
          "Activity must implement fragment's callbacks.");
    }

    mCallbacks = (Callbacks) activity;

    final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
    // The app id comes from the data URI in the fragment arguments, else it is the current app's.
    // The observer also watches descendant URIs because of the true flag.
    mAppId = intent.getData() != null ? ScheduleContract.Clinic.getAppId(intent.getData()) : TemplateUtils.getAppId();
    // Registered on every attach and removed in onDetach, so the two calls must stay paired;
    // mAppId is set here, before onCreateLoader can use it, because onAttach runs before
    // onActivityCreated.
    activity.getContentResolver().registerContentObserver(
        ScheduleContract.Clinic.buildApointmentUri(mAppId), true, mObserver);
    
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = sDummyCallbacks;
    getActivity().getContentResolver().unregisterContentObserver(mObserver);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // CursorAdapter.getItem moves the shared cursor to this row, so the reads below come from the
    // clicked appointment.
    Cursor cursor = (Cursor) mAdapter.getItem(position);
    String itemId = null;
    if (cursor != null) {
      itemId = cursor.getString(Query.APOINTMENT_DOCTOR_ID);
    }

    Apointment apointment = new Apointment(cursor.getString(Query.APOINTMENT_DOCTOR_DATE), 
        cursor.getString(Query.APOINTMENT_DOCTOR_TIME), false, 
        cursor.getString(Query.APOINTMENT_DOCTOR_REASON) , cursor.getString(Query.APOINTMENT_DOCTOR_ID));
    // On true, the doctor id becomes the selection and notifyDataSetChanged rebinds the rows so
    // bindView moves the highlight; on false the selection is unchanged.
    if (mCallbacks.onApointmentSelected(apointment)) {
      mSelectedItemId = itemId;
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle data) {
    // A data URI in the arguments wins; otherwise the app's appointment URI is queried.
    Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
    Uri appUri = intent.getData();
    if (appUri == null) {
      appUri = ScheduleContract.Clinic.buildApointmentUri(mAppId);
    }

    return new CursorLoader(getActivity(), appUri, Query.PROJECTION, 
        null, null, "clinic_apointment.updated ASC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A result that arrives after detach is dropped; changeCursor closes the previous cursor.
    if(getActivity() != null){
      mAdapter.changeCursor(data);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Indexes follow PROJECTION order. _TOKEN is the loader id.
   */
  public interface Query {
    String[] PROJECTION = { 
        "_id", 
        "apointment_doctor_id",
        "apointment_doctor_name", 
        "apointment_reason", 
        "apointment_date",
        "apointment_time", };

    int _ID = 0;
    /**
     * The loader id shares the value 1 with APOINTMENT_DOCTOR_ID, but the two are unrelated: one
     * names the loader, the other a column index.
     */
    int _TOKEN = 1;
    int APOINTMENT_DOCTOR_ID = 1;
    int APOINTMENT_DOCTOR_NAME = 2;
    int APOINTMENT_DOCTOR_REASON = 3;
    int APOINTMENT_DOCTOR_DATE = 4;
    int APOINTMENT_DOCTOR_TIME = 5;
  }

  public class ApointmentAdapter extends CursorAdapter {
    /**
     * Item id reported for the extra leading row.
     */
    private static final int MAP_ITEM_ID = Integer.MAX_VALUE - 1;
    private static final int ALL_ITEM_ID = Integer.MAX_VALUE;

    private Activity mActivity;

    public ApointmentAdapter(Activity activity) {
      super(activity, null, false);
      mActivity = activity;
    }

    private boolean mHasMapItem;
    /**
     * 1 when the extra row is on, else 0, and every position mapping subtracts it. For example,
     * with the extra row on, list position 3 reads cursor row 2 and getCount is the cursor count
     * plus 1. Both flags default to false, so positions map straight through.
     */
    private int mPositionDisplacement;

    public void setHasMapItem(boolean hasMapItem) {
      mHasMapItem = hasMapItem;
      updatePositionDisplacement();
    }

    private void updatePositionDisplacement() {
      mPositionDisplacement = mHasMapItem ? 1 : 0;
    }

    public boolean isPromotionItem(int position) {
      return mHasMapItem && (position == 0);
    }

    @Override
    public int getCount() {
      return super.getCount() + mPositionDisplacement;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The extra row inflates list_item_comment and reuses convertView when one is given.
      return isPromotionItem(position) ? (convertView == null ? mActivity
          .getLayoutInflater().inflate(R.layout.list_item_comment, parent,
              false) : convertView) : super.getView(
          position - mPositionDisplacement, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
      // The extra row has no cursor row behind it, so its item is null.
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
      // Only inflates the row; bindView fills it.
      return mActivity.getLayoutInflater().inflate(
          R.layout.list_item_apointment, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // Column 1 is the doctor id, compared with mSelectedItemId to set the activated state. Rows
      // with a null id are bound but never highlighted.
      String itemId = cursor.getString(Query.APOINTMENT_DOCTOR_ID);
      if (itemId != null && itemId.equals(mSelectedItemId)) {
        UIUtils.setActivatedCompat(view, true);
      } else {
        UIUtils.setActivatedCompat(view, false);
      }

      RowViewBinder.bindCursorView(view, cursor);
    }
  }

  private static class RowViewBinder {

    /**
     * The first bind of a view finds its children and stores them in a ViewHolder set as the
     * view's tag; recycled views reuse that holder without further lookups.
     */
    private static void bindCursorView(View view, Cursor cursor) {

      ViewHolder tmp = (ViewHolder) view.getTag();
      final ViewHolder holder = tmp != null ? tmp : new ViewHolder();

      if (tmp == null) {
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.tv_notice_title);
        holder.timestamp = (TextView) view.findViewById(R.id.tv_notice_date);
        holder.row = view.findViewById(R.id.row_notices);
      }

      String doctorName = cursor
          .getString(Query.APOINTMENT_DOCTOR_NAME);
      String reason = cursor.getString(Query.APOINTMENT_DOCTOR_REASON);
      String date = cursor.getString(Query.APOINTMENT_DOCTOR_DATE);
      String time = cursor.getString(Query.APOINTMENT_DOCTOR_TIME);

      // The doctor name and reason are joined as "A (B)", and the date and time as "date time".
      holder.title.setText(doctorName + " (" + reason + ")");
      holder.timestamp.setText(date +" "+ time);
      
      // Done on every bind, so a recycled row never keeps a background drawable.
      holder.row.setBackgroundDrawable(null);
    }

    private static class ViewHolder {
      TextView title;
      TextView timestamp;
      View row;
    }
  }

  /**
   * The Handler is created on the thread that builds the fragment, so onChange runs there; once
   * detached it does nothing, otherwise it forces the loader with id _TOKEN to reload even if that
   * loader already has data.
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
}
