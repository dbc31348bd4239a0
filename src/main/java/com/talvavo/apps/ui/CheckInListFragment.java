/*
 * Shows the logged-in account's check-ins for one app and lets the user add a check-in at their
 * current location. onCreate checks for enabled location providers, a login and arguments, then
 * starts loader 0. That loader's CheckInListLoader fetches the list as JSON over HTTP on a
 * background thread and parses it with Gson. onStart and onStop connect and disconnect the Play
 * services location client, which the check-in menu action reads its location from. A successful
 * check-in reported through onPostActionComplete restarts loader 0 so the list is fetched again,
 * and a null load result finishes the host activity.
 */
package com.talvavo.apps.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.io.model.CheckInListResponse;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import ly.network.Ly_Http;

import org.json.JSONObject;

public class CheckInListFragment extends BaseListFragment implements
    LoaderManager.LoaderCallbacks<CheckInListResponse>, PostCommandTask.OnPostActionCompleteListener,
    GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
  private static final String TAG = "CheckInListFragment";
  
  /**
   * Read from the arguments in onCreate; it stays null when onCreate returns early, which
   * onActivityCreated treats as a reason to close.
   */
  private String mAppId;
  private LocationClient mLocationClient;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without arguments every later step is skipped, so mAppId stays null and onActivityCreated
    // then finishes the activity.
    if (getArguments() == null) return;
    
    
    // The setting holds the comma-separated names of enabled location providers; a null or empty
    // value means none is on, and the activity closes before any client or loader is created.
    String locationAllowed = Settings.Secure.getString(getActivity()
        .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    if ( TextUtils.isEmpty( locationAllowed)) {
      LogUtils.LOGE(TAG, "Cannot access location service");
      
      Toast.makeText(getActivity(), getString(R.string.description_location_service_first), Toast.LENGTH_LONG).show();
      getActivity().finish();
      return;
    }
    
    // The loader's request carries the account's login info, so the list is only requested for a
    // logged-in user.
    if ( !AccountUtils.isLoggedIn()) {
      
      Toast.makeText(getActivity(), getString(R.string.description_login_first), Toast.LENGTH_LONG).show();
      getActivity().finish();
      return;
    }
    
    // The options menu, location client and loader are set up only after every check passes, so
    // the check-in item appears only once mLocationClient exists.
    setHasOptionsMenu(true);
    mAppId = getArguments().getString("this.app.id");
    mLocationClient = new LocationClient(getActivity(), this, this);
    
    // The same arguments Bundle reaches onCreateLoader, which reads the app id from it under the
    // same key.
    getLoaderManager().initLoader(0, getArguments(), this);
  }

  @SuppressLint("NewApi")
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Empty here covers arguments without the app id key as well as an onCreate that returned
    // early.
    if (TextUtils.isEmpty(mAppId)) {
      getActivity().finish();
      return;
    }

    // Resolves capsuleGroupBackground from the current theme and uses it as the list background;
    // setBackground only exists from API 16, hence the version branch and the NewApi suppression.
    int[] resAttr = { R.attr.capsuleGroupBackground };
    TypedArray ta = getActivity().getTheme().obtainStyledAttributes(resAttr);
    if (UIUtils.hasJellyBean()) {
      getListView().setBackground(ta.getDrawable(0));
    } else {
      getListView().setBackgroundDrawable(ta.getDrawable(0));
    }
    // A TypedArray must be recycled once its values have been read.
    ta.recycle();

  }

  @Override
  public void onStop() {
    // Pairs with onStart so the location client is connected only while the fragment is started;
    // the null check covers an onCreate that returned before the client was made.
    if ( mLocationClient != null) {
      mLocationClient.disconnect();
    }
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();
    if ( mLocationClient != null) {
      mLocationClient.connect();
    }
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.fragment_check_in_list, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    
    switch (item.getItemId()) {

    case R.id.menu_check_in:

      // Prefers the Play services last location; without Play services it uses the last GPS fix,
      // and asks the network provider only when GPS is disabled, so an enabled GPS with no stored
      // fix gives null without trying the network.
      Location currentLocation = null;
      if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
        currentLocation = mLocationClient.getLastLocation();
      } else {
        LocationManager locationManager = (LocationManager) getActivity()
            .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager
            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          currentLocation = locationManager
              .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
          if (locationManager
              .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            currentLocation = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
        }
      }
      // With no fix the event is still reported as handled, but nothing is sent.
      if (currentLocation == null) {
        Toast.makeText(getActivity(), getString(R.string.description_no_location_now), Toast.LENGTH_LONG).show();
        LogUtils.LOGE(TAG, "Cannot get current location");
        return true;
      }

      // Coordinates go to the check-in task as decimal strings, e.g. a latitude of 52.5 becomes
      // "52.5".
      String lat = Double.toString(currentLocation.getLatitude());
      String lng = Double.toString(currentLocation.getLongitude());
      LogUtils.LOGI(TAG, "Check in, lat: " + lat + ", lng: " + lng);
      // Passing this as the listener routes the task's outcome to onPostActionComplete.
      Utils.executeAsyncTask(
          new PostCommandTask(getActivity(), null, this, true).checkIn(
              mAppId, lat, lng), new Void[] { null });
      return true;
    }

    return false;
  }
  
  public Loader<CheckInListResponse> onCreateLoader(int id, Bundle args) {
    return new CheckInListLoader(getActivity(), args.getString("this.app.id"));
  }

  @Override
  public void onLoadFinished(Loader<CheckInListResponse> loader,
      CheckInListResponse resultList) {

    // Null means the request failed, the status was not OK, or parsing threw; the screen is closed
    // rather than left empty.
    if (resultList == null) {
      getActivity().finish();
      return;
    }
    
    ArrayList<String> list = new ArrayList<String>();
    for (CheckInListResponse.CheckIn checkIn : resultList.result) {
      list.add(getResources().getString(R.string.check_in_list_item, checkIn.postdate));
    }
    
    // Reversal shows the response's last entry first: for check-ins A, B, C the list reads C, B,
    // A.
    Collections.reverse( list);
    
    String[] stockArr = new String[list.size()];
    stockArr = list.toArray(stockArr);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
        android.R.layout.simple_list_item_1, stockArr);

    setListAdapter(adapter);
  }

  public void onLoaderReset(Loader<CheckInListResponse> loader) {
  }
  
  /**
   * Keeps the parsed response in mList so that restarting this same loader redelivers it without
   * another request.
   */
  private static class CheckInListLoader extends AsyncTaskLoader<CheckInListResponse> {
    private Context mContext;
    private String mAppId;
    private CheckInListResponse mList;
    
    public CheckInListLoader(Context context, String appId) {
      super(context);
      mContext = context;
      mAppId = appId;
    }
    
    @Override
    public CheckInListResponse loadInBackground() {
      // The login info is appended as a query-string tail, followed by the app id as one more
      // parameter.
      String urlLoginInfo = AccountUtils.getUserLoginInfo(false);
      urlLoginInfo += "&app_id=" + mAppId;
      JSONObject j = Ly_Http.GetJSONObject_Compat(
          "https://backend.example/m3/checkin_list.php?clientKey=CLIENT_KEY_PLACEHOLDER" + urlLoginInfo, mContext);
      
      // Any exception, including a null JSON object or a missing status field, leaves mList null.
      mList = null;
      try{
       // Only an OK status, in any letter case, is parsed; the whole object is re-serialized and
       // mapped onto CheckInListResponse by Gson.
       if ( "OK".equalsIgnoreCase(j.getString("status")) ){
     	  mList = new Gson().fromJson(j.toString(), CheckInListResponse.class);
       }
      } catch (Exception e) {
        mList = null;
      }
      return mList;
    }
    
    @Override
    protected void onStartLoading() {
      // A cached result is delivered at once; otherwise a background load starts.
      if (mList != null) {
        deliverResult(mList);
      } else
        forceLoad();
    }
    
  }

  @Override
  public void onPostActionComplete(boolean wasSuccessfull, Bundle mArgs) {
    
    if ( wasSuccessfull) {
      // restartLoader discards the current loader together with its cached mList, so the new one
      // fetches the list again.
      getLoaderManager().restartLoader(0, getArguments(), this);
    }
  }

  @Override
  public void onConnected(Bundle arg0) {
    // The connection callbacks only log; the menu action reads the last location whenever it runs.
    LogUtils.LOGI(TAG, "Location service connected");
  }

  @Override
  public void onDisconnected() {
    LogUtils.LOGW(TAG, "Location service disconnected");
  }

  @Override
  public void onConnectionFailed(ConnectionResult arg0) {
    LogUtils.LOGW(TAG, "Location service connection failed");
  }
}
