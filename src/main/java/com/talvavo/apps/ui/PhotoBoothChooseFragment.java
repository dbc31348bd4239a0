/*
 * Shows a grid of booth images read from a content provider and starts the photo booth for the
 * image the user taps. The loader queries the booth URI, and onLoadFinished hands the cursor to
 * show_layout, which builds one square thumbnail per row from a cached file or from a fresh
 * download. A tap downloads the full image on a worker thread, then startPhotoBooth launches a
 * view intent for that row. The host activity is reached through Callbacks, which are swapped for
 * a no-op set on detach.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.util.CameraUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PhotoBoothChooseFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  static final int INTERNAL_EMPTY_ID = 0x00ff0001;
  static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
  private static final String tag = "PhotoBoothFragment";
  private ViewGroup mRootView;
  private Uri mUri;

  private GridLayout gridLayout;
  /**
   * Side of each square thumbnail in pixels: the display width divided by the column count, set in
   * onActivityCreated.
   */
  private int mSizeThumb;
  private int mWidth;
  private int mHeight;
  private ArrayList<String> mPhotos;
  /**
   * Layout id used in the launch URI. onCreateLoader sets it from the query URI or, without one,
   * from the arguments.
   */
  private String mLayoutId;
  CharSequence mEmptyText;
  View mEmptyView;
  ListView mList;
  View mListContainer;
  boolean mListShown;
  View mProgressContainer;
  TextView mStandardEmptyView;
  final private Handler mHandler = new Handler();

  final private Runnable mRequestFocus = new Runnable() {
    public void run() {
      mList.focusableViewAvailable(mList);
    }
  };

  /**
   * Stores the layout id as a string, since onCreateLoader reads it back with getStringExtra when
   * the arguments carry no URI.
   */
  public static PhotoBoothChooseFragment newsInstance(int layoutId) {
    PhotoBoothChooseFragment f = new PhotoBoothChooseFragment();
    Bundle bundle = new Bundle();
    bundle.putString("com.talvavo.mapp.LAYOUT_ID", String.valueOf(layoutId));
    f.setArguments(bundle);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_photobooth_choose, container, false);
    // The grid is built in code and placed inside the scrollView1 container of the inflated
    // layout. Its column count is set later, in onActivityCreated.
    gridLayout = new GridLayout(getActivity());
    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    gridLayout.setUseDefaultMargins(true);
    gridLayout.setAlignmentMode(GridLayout.ALIGN_MARGINS);
    gridLayout.setLayoutParams(param);
    ViewGroup scrollView = (ViewGroup) mRootView.findViewById(R.id.scrollView1);
    scrollView.addView(gridLayout);
    return mRootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    mWidth = display.getWidth();
    mHeight = display.getHeight();
    int columnsCount = getResources().getInteger(R.integer.booth_choose_columns);
    // For example, a 720 pixel wide display with 3 columns gives 240 pixel thumbnails, and integer
    // division drops any remainder.
    mSizeThumb = mWidth / (columnsCount);
    gridLayout.setColumnCount(columnsCount);
    // The loader only starts with a network connection. Without one the grid stays empty and no
    // message is shown.
    if (Utils.isNetworkConnected(getSherlockActivity())) {
      getLoaderManager().initLoader(0, getArguments(), this);
    }
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activities that use this fragment must implement the callbacks
    if (!(activity instanceof Callbacks)) {
      throw new ClassCastException("Activity must implement fragment's callbacks.");
    }

    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After detach, calls from click threads still running go to the no-op callbacks instead of
    // the old activity.
    mCallbacks = sDummyCallbacks;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    // Drops a pending focus request so it cannot reach mList after mList is set to null below.
    mHandler.removeCallbacks(mRequestFocus);
    mList = null;
    mListShown = false;
    mListContainer = null;
    mProgressContainer = null;
    mEmptyView = mStandardEmptyView = null;
    super.onDestroyView();
  }

  public interface Callbacks {
    boolean onBoothSelected();

    void onLoadFinished();
  }

  /**
   * No-op callbacks used before attach and after detach. onBoothSelected reports true.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {

    @Override
    public boolean onBoothSelected() {
      return true;
    }

    @Override
    public void onLoadFinished() {
    }
  };

  private Callbacks mCallbacks = sDummyCallbacks;

  public interface CursorQuery {
    String[] PROJECTION = new String[] { "booth_image_url" };
    /**
     * Column index into PROJECTION, so it must follow the order of that array.
     */
    int BOOTH_IMAGE_URL = 0;
    int _TOKEN = 0x1;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle data) {
    Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
    mUri = intent.getData();
    // The layout id is first taken from the query URI, and the fallback below replaces it when no
    // URI was passed.
    mLayoutId = ScheduleContract.Apps.getLayoutId(mUri);
    // With no URI in the arguments, the query falls back to the booth URI built from the current
    // app id and the layout id that newsInstance puts in the arguments.
    if (mUri == null) {
      LogUtils.LOGE(tag, "NULL uri... ");
      String appId = TemplateUtils.getAppId(getActivity());
      mLayoutId = intent.getStringExtra("com.talvavo.mapp.LAYOUT_ID");
      mUri = ScheduleContract.Apps.buildBoothUri(appId, mLayoutId);
    }

    String[] projection = CursorQuery.PROJECTION;
    String selection = null;
    // Rows come sorted by _id, so a row's cursor position follows that order; it later becomes the
    // index in the launch URI.
    return new CursorLoader(getActivity(), mUri, projection, selection, null, "_id ASC");

  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The loader can deliver after the fragment leaves its activity, and show_layout needs the
    // activity for views, toasts and Picasso.
    if (getActivity() != null) {
      show_layout(data);
    }
  }

  private void show_layout(Cursor data) {
    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    // An empty cursor shows a toast and leaves the grid as it was. Otherwise the grid is cleared
    // and refilled in cursor order.
    if (!data.moveToFirst()) {
      Toast.makeText(getActivity(), R.string.empty_items, Toast.LENGTH_SHORT).show();
    } else {
      ArrayList<ImageView> images = new ArrayList<ImageView>();
      int i = 0;
      gridLayout.removeAllViews();
      do {
        // Position and URL are copied into finals so each thumbnail's task and listener keep their
        // own row after the cursor moves on.
        final int position = data.getPosition();
        final String imageUrl = data.getString(CursorQuery.BOOTH_IMAGE_URL);
        final ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The spinner drawable stays until Picasso replaces it with the loaded image.
        image.setImageResource(R.drawable.spinner_outer);
        // The thumbnail requests a square of mSizeThumb on each side, and the cache file path
        // comes from this resized URL rather than from imageUrl.
        final String url = Utils.getResizedImageUrl(imageUrl, mSizeThumb, mSizeThumb, true);
        final Picasso picasso = Picasso.with(getActivity());
        final File localFile = new File(Utils.getFilePathFromUrl(getActivity(), url));

        // A cached file is loaded straight from disk. Otherwise the resized image is downloaded
        // off the UI thread, and Picasso loads the same local path when the task finishes. The task
        // uses the application context and the Picasso taken here, as it may end after detach.
        if (localFile.exists()) {
          picasso.load(localFile).into(image);

        } else {

          AsyncTask<Void, Void, Void> downloadCached = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
              Utils.downloadPicture(TalvavoApplication.getAppContext(), url);
              return null;
            }

            @Override
            protected void onPostExecute(Void result) {
              picasso.load(localFile).into(image);
            }
          };

          Utils.executeAsyncTask(downloadCached, (Void) null);
        }
        GridLayout.spec(i / 3);
        GridLayout.spec(i % 3);
        images.add(image);
        image.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Called on the UI thread before the download starts; its return value is not used.
            mCallbacks.onBoothSelected();
            // The click downloads the full-size image on a worker thread before starting the
            // booth. isAdded() is checked when the thread starts, so nothing runs if the fragment
            // has already left its activity; startPhotoBooth checks again after the download.
            new Thread() {
              public void run() {
                if (isAdded()) {
                  // The full-size image at imageUrl is fetched here, not the resized thumbnail
                  // URL.
                  Utils.downloadPicture(TalvavoApplication.getAppContext(), imageUrl);
                  startPhotoBooth(imageUrl, position);
                  // This runs on the worker thread, so the host's onLoadFinished is called off the
                  // UI thread.
                  mCallbacks.onLoadFinished();
                }
              };
            }.start();
          }
        });
        gridLayout.addView(image);
        i++;
      } while (data.moveToNext());
      // Tracked once per non-empty load, not once per thumbnail.
      HelpUtils.trackView("Choose PhotoBooth");
    }
  }

  /**
   * Runs on the click's worker thread, so the no-camera toast is posted to the UI thread. The
   * intent is limited to this app's own package. Nothing starts once the fragment has left its
   * activity during the download.
   */
  protected void startPhotoBooth(String imageUrl, int position) {
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    boolean isCameraAvailable = CameraUtils.checkCameraHardware(TalvavoApplication.getAppContext());
    if (!isCameraAvailable) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, R.string.description_none_camera, Toast.LENGTH_SHORT).show();
        }
      });
    } else {
      // The data URI names the app, the layout and the tapped row's cursor position, and the
      // ACTIVITY_ACTION extra is set to true.
      Intent booth = new Intent(Intent.ACTION_VIEW);
      booth.setPackage(activity.getPackageName());
      String appId = TemplateUtils.getAppId(activity);
      booth.setData(ScheduleContract.Apps.buildBoothIndexUri(appId, mLayoutId, position));
      booth.putExtra("com.talvavo.app.ACTIVITY_ACTION", true);
      activity.startActivity(booth);
    }
  }

  /**
   * Nothing to release: show_layout copies every value it needs out of the cursor before
   * onLoadFinished returns.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }
}
