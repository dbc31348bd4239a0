/*
 * Dialog that lists the appointment services of one item and hands the chosen service's name to
 * the host activity. newInstance stores the item id in the arguments; once the activity exists,
 * loader ApointmentServiceQuery._TOKEN queries the content provider for the services.
 * onLoadFinished binds the cursor to the list and installs a click handler that reads the clicked
 * row's name, passes it to Callback and dismisses the dialog. The host activity must implement
 * Callback; while detached, a no-op callback receives selections instead.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;

public class ChooseApointmentServiceDialog extends SherlockDialogFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Column indices follow the order of PROJECTION, so a change to one must be mirrored in the
   * other.
   */
  public interface ApointmentServiceQuery {
    int _TOKEN = 0x1;

    String[] PROJECTION = { "_id", "item_id",
        "apointment_service_name" };

    int _ID = 0;
    int ITEM_ID = 1;
    int APOINTMENT_SERVICE_NAME = 2;

  }
  
  public static DialogFragment newInstance(String itemId) {
    DialogFragment f = new ChooseApointmentServiceDialog();

    Bundle bundle = new Bundle();
    // onCreateLoader reads the item id back under this same key.
    bundle.putString("items.id.from.items.fragment", itemId);
    f.setArguments(bundle);

    return f;
  }

  public interface Callback {
    public void onApointmentServiceSelected(String serviceName);
  }

  private ListView listView;
  private String mItemId;

  /**
   * No-op callback used while detached, so a late click never calls through a null reference.
   */
  private static Callback sDummyCallbacks = new Callback() {
    public void onApointmentServiceSelected(String serviceName) {
    }

  };

  private Callback callback = sDummyCallbacks;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    getDialog().setTitle(R.string.reserve_item);

    ViewGroup root = (ViewGroup) inflater.inflate(
        R.layout.fragment_list_with_empty_container, container, false);

    // Looked up by android.R.id.list directly because a dialog fragment has no built-in ListView.
    listView = (ListView) root.findViewById(android.R.id.list);

    return root;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callback)) {
      // Fails at attach time, so a host that does not implement Callback never gets as far as a
      // selection.
      throw new ClassCastException(
          "Activity must implement fragment's callbacks.");
    }

    callback = (Callback) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Reset the active callbacks interface to the dummy implementation.
    callback = sDummyCallbacks;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The CursorLoader needs the activity, which onCreateLoader takes from getActivity().
    getLoaderManager().initLoader(ApointmentServiceQuery._TOKEN, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    // A data Uri carried in the arguments takes priority; only without one is the Uri built from
    // the item id.
    Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

    mItemId = getArguments().getString("items.id.from.items.fragment");

    Uri itemsUri = intent.getData();
    if (itemsUri == null)
      itemsUri = ScheduleContract.Clinic.buildApointmentServiceUri(mItemId);
    return new CursorLoader(getActivity(), itemsUri,
        ApointmentServiceQuery.PROJECTION, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // FLAG_REGISTER_CONTENT_OBSERVER has the adapter observe the cursor for content changes.
    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
        android.R.layout.simple_list_item_1, data, new String[] { "apointment_service_name" },
        new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // getItem moves the cursor to the clicked row and returns it, so the name is read from
        // that row.
        Cursor c = (Cursor) adapter.getItem(position);
        callback.onApointmentServiceSelected(c
            .getString(ApointmentServiceQuery.APOINTMENT_SERVICE_NAME));

        // The dialog closes only after the callback has received the name.
        dismiss();
      }
    });
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }
}
