/*
 * Shows a live camera preview behind a swipeable pager of overlay frames loaded from a content
 * URI, and turns each capture into a framed photo. The capture button, sometimes after a
 * countdown, calls takePicture; the JPEG comes back to onPictureTaken, and a worker thread writes
 * it to a temporary file. The worker then decodes the photo, rotates or mirrors it and draws the
 * pager's current page over it on the UI thread, then writes the result back to the same file. The
 * host activity hears about progress, success and failures through Callbacks; toggleCameraAction
 * switches between preview controls and taken-photo controls. The camera, the temporary file and
 * the facing flag are shared by all these steps, so onCreateView and onActivityCreated must run
 * before onResume opens the camera.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.util.LogUtils.LOGE;
import static com.talvavo.apps.util.LogUtils.LOGW;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.CameraUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;

/**
 * Serves as the loader callback for the booth cursor, as the JPEG callback passed to
 * Camera.takePicture, and as the factory for the countdown text views.
 */
public class PhotoBoothTakeFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, Camera.PictureCallback, ViewSwitcher.ViewFactory {

    private static final String TAG = "PhotoBoothTakeFragment";

    public static final String IMAGE_URL = "intent.image.url";

    private ImageButton btnCapture;
    private View btnSave;

    /**
     * Null from release until the next successful open; the countdown checks it before shooting.
     */
    private Camera mCamera;
    /**
     * Index of the camera last opened; it is needed to set the display orientation.
     */
    private int idCamera;
    private CameraSurfaceView mPreview;
    /**
     * Holds the facing of the open camera, but openCameraGingerbread reads it as a request for the
     * opposite facing, so passing the current value switches cameras.
     */
    private boolean isFacingFrontCamera;

    private View layoutTakenPhoto;
    private FrameLayout viewPreview;
    private FrameLayout layoutPreview;

    /**
     * Copy made by the Save button; the delete menu removes it.
     */
    private File filePictureSaved;
    /**
     * Created once in onActivityCreated, overwritten by each capture, read by post and share, and
     * deleted in onDestroy.
     */
    private File filePictureTaken;

    private MediaRecorder mMediaRecorder;

    protected CountDown countDownTimer;
    private TextSwitcher textSwitcher;

    private ViewPager mPager;

    private CirclePageIndicator indicator;
    private PhotoPagerAdapter mAdapter;

    private MenuItem menuDelete;
    private MenuItem menuShare;
    private MenuItem menuSwitch;
    /**
     * Page index taken from the booth URI; the indicator starts the pager there.
     */
    private int mIndex;
    /**
     * Set in onCreateLoader and used as the first argument of every tracked event.
     */
    private String mAppId;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified about the
     * progress and result of taking a picture.
     */
    public interface Callbacks {
        public void onPictureTaken(boolean success);

        public void onProgressPicture();

        public void onPictureOOM();

        public void onDrawingCacheNull();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPictureTaken(boolean success) {
        }

        @Override
        public void onProgressPicture() {
        }

        @Override
        public void onPictureOOM() {
        }

        @Override
        public void onDrawingCacheNull() {
        }
    };

    /**
     * The fragment's current callback object, which is notified about
     * picture events.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    public PhotoBoothTakeFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before the loader starts, so every capture, post and share uses this one path.
        this.filePictureTaken = HelpUtils.getTemporaryMediaFile(getActivity(),
                2);
        // restartLoader drops any existing loader with this id, so the booth cursor is queried
        // again each time the activity is created.
        getLoaderManager().restartLoader(BoothQuery._TOKEN, null, this);
        setHasOptionsMenu(true);
        HelpUtils.trackView("Take PhotoBooth");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }

        // Held until onDetach puts the no-op callbacks back, so events that arrive after detaching
        // go nowhere.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(
                             LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_photobooth_take, container, false);

        btnCapture = (ImageButton) rootView.findViewById(R.id.btn_capture);
        btnCapture.getBackground().setAlpha(100);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot start a second capture;
                // toggleCameraAction(false) enables it again.
                btnCapture.setEnabled(false);
                if (isFacingFrontCamera
                        && SharedPrefUtils
                                .getBoolean("pref_experiment_count_down_camera")) {
                    // With 4000 ms and 1000 ms steps, remaining starts at 3, so ticks show 3, 2, 1
                    // and then the face text at 0 before onFinish shoots.
                    countDownTimer = new CountDown(4000, 1000);
                    countDownTimer.start();
                } else {
                    HelpUtils.trackEvent(mAppId, "Shot", "PhotoBooth");
                    takeShotNow();
                }
            }
        });

        Button btnRetry = (Button) rootView.findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCameraAction(false);
            }
        });

        rootView.findViewById(R.id.btn_post_wall_picture).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelpUtils.trackEvent(mAppId, "Post", "PhotoBooth");
                        // The target activity receives the channel under this key together with
                        // the photo stream.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(
                                "wallpost.share.CHANNEL",
                                ShareIntentFragment.ShareChannel.newWallpost(SyncHelper
                                        .getWallPostLayoutId(mAppId)));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Limiting the intent to this app's package keeps the send inside the app
                        // rather than opening a chooser.
                        intent.setPackage(getActivity().getPackageName());
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(filePictureTaken));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

        btnSave = rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpUtils.trackEvent(mAppId, "Save", "PhotoBooth");
                // A new destination is requested on every save; the temporary file stays where it
                // is, so post and share still work afterwards.
                filePictureSaved = HelpUtils.getPictureFile(getActivity(),
                        2);
                if (filePictureTaken != null && filePictureSaved != null) {
                    try {
                        FileUtils.copyFile(filePictureTaken.getAbsoluteFile(),
                                filePictureSaved.getAbsoluteFile());
                        // Saving is blocked until toggleCameraAction enables it again, and the
                        // delete menu becomes visible for the copy just made.
                        rootView.findViewById(R.id.btn_save).setEnabled(false);
                        if (menuDelete != null) {
                            menuDelete.setVisible(true);
                        }
                        Toast.makeText(
                                getActivity(),
                                filePictureSaved
                                        + getString(R.string.description_saved),
                                Toast.LENGTH_SHORT).show();
                        // Scanning the copy registers it with the media store so it appears in the
                        // gallery.
                        Utils.scanMediaConnection(getActivity(),
                                filePictureSaved);
                    } catch (IOException e) {
                        // On a failed copy the button stays enabled and no toast is shown, so the
                        // user can try again.
                        e.printStackTrace();
                    }
                }
            }
        });

        this.textSwitcher = (TextSwitcher) rootView
                .findViewById(R.id.ts_countdown);
        // The switcher builds its two child TextViews through makeView.
        this.textSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        this.textSwitcher.setInAnimation(in);
        this.textSwitcher.setOutAnimation(out);

        // Assign
        layoutTakenPhoto = rootView.findViewById(R.id.layout_taken_picture);
        viewPreview = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        layoutPreview = (FrameLayout) rootView
                .findViewById(R.id.layout_preview);

        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

        return rootView;
    }

    private void takeShotNow() {
        System.gc();
        // Clears the preview callback before capturing; takePicture passes only the JPEG callback,
        // so the result arrives in onPictureTaken below.
        mCamera.setPreviewCallback(null);
        try {
            // get an image from the camera
            mCamera.takePicture(null, null, null, this);
        } catch (RuntimeException e) {
            // takePicture throws RuntimeException when the camera cannot capture. The dialog
            // button gives the camera back, so another shot can be taken.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.camera_error)
                    .setMessage(R.string.camera_unavailable)
                    .setPositiveButton(R.string.retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    toggleCameraAction(false);
                                }
                            }).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Releases first in case a camera is still held, reopens it, then returns to preview mode,
        // which also starts the preview.
        releaseCameraAndPreview();
        safeCameraOpen();
        toggleCameraAction(false);
    }

    /**
     * Opens a camera and configures it; when none can be opened it shows a toast and finishes the
     * activity, leaving mCamera null. The preview view is added to viewPreview, so this relies on
     * onCreateView having run.
     */
    private void safeCameraOpen() {
        mCamera = openCameraGingerbread(isFacingFrontCamera);
        if (mCamera == null) {
            Toast.makeText(getActivity(), R.string.description_camera_in_use,
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setJpegQuality(100);

            // Autofocus
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Autofocus is set only when the device lists it; otherwise the default focus mode
            // stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Autofocus mode is supported
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            List<Camera.Size> cameraSizes = parameters.getSupportedPictureSizes();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

            // Preview size
            Camera.Size size = CameraUtils.getMaxSupportedSize(previewSizes, 0.75);

            // Falls back to the first listed preview size when the helper finds no match.
            if (size == null) {
                // get default size
                size = previewSizes.get(0);
            }
            // Picture size
            Camera.Size pictureSize = CameraUtils.getMaxSupportedSize(cameraSizes,
                    0.75);

            // Same fallback for the picture size.
            if (pictureSize == null) {
                // get default size
                pictureSize = cameraSizes.get(0);
            }
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPreviewSize(size.width, size.height);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            double windowWidth = dm.widthPixels;
            double windowHeight = dm.heightPixels;

            // The viewfinder keeps a 640 by 856 shape, scaled to fill the window width in portrait
            // or the height in landscape.
            int destWidth = 640;
            int destHeight = 856;

            double viewFinderScale;

            // window width > window height -> landscape orientation
            if (windowWidth > windowHeight) {
                viewFinderScale = ((float) windowWidth / (float) destHeight);
            } else {
                // Portrait example: a 1080 px wide window gives 1080 / 640 = 1.6875, so the
                // viewfinder becomes 1080 by 1444.
                viewFinderScale = ((float) windowWidth / (float) destWidth);
            }

            // Parameters are applied before the orientation is set and before the preview view
            // takes the camera.
            mCamera.setParameters(parameters);

            // Start the Preview
            CameraUtils
                    .setCameraDisplayOrientation(getActivity(), idCamera,
                            mCamera);

            // Create our Preview view and set it as the content of our
            // activity.
            mPreview = new CameraSurfaceView(getActivity(), mCamera, this);

            // Centers the resized viewfinder inside its parent frame.
            layoutPreview
                    .setLayoutParams(new FrameLayout.LayoutParams(
                            (int) (destWidth * viewFinderScale),
                            (int) (destHeight * viewFinderScale), Gravity.CENTER));
            // releaseCameraAndPreview removes this view again before the camera is released.
            viewPreview.addView(mPreview);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // if you are using MediaRecorder, release it first
        // release the camera immediately on pause event
        isFacingFrontCamera = !isFacingFrontCamera;
        releaseMediaRecorder();
        releaseCameraAndPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The temporary file lives only as long as the fragment; a saved copy is kept.
        if (filePictureTaken != null) {
            filePictureTaken.delete();
        }
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Removes the preview surface before the camera under it is released; viewPreview must already
     * exist.
     */
    private void releaseCameraAndPreview() {
        viewPreview.removeAllViews();

        releaseCamera();
    }

    @TargetApi(9)
    private Camera openCameraGingerbread(boolean isFrontCamera) {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if ((isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    || (!isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    || cameraCount == 1) {
                // rear-facing, front-facing or default
                try {
                    cam = Camera.open(camIdx);
                    idCamera = camIdx;
                    isFacingFrontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                } catch (RuntimeException e) {
                    // fail to connect to the camera service
                }
            }
        }
        return cam;
    }

    /**
     * Before Honeycomb the sample size is doubled and 16-bit color is used, so a sample size of 1
     * decodes at half width and half height there.
     */
    @TargetApi(11)
    private Bitmap decodeSampledBitmap(File file, int sampleSize) {
        // Decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        if (!Utils.isHoneycombOrHigher()) {
            options.inSampleSize *= 2;
            // this for reduce out of memory on honey comb or previous version!
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        }
        options.inPurgeable = true;
        tryToAllocateNative(options);

        return BitmapFactory.decodeFile(filePictureTaken.getAbsolutePath(),
                options);
    }

    /**
     * Sets inNativeAlloc through reflection where the field exists; when it does not, the
     * exception is only printed and decoding goes ahead without it.
     */
    private void tryToAllocateNative(BitmapFactory.Options options) {
        try {
            java.lang.reflect.Field inNativeAlloc = BitmapFactory.Options.class
                    .getField("inNativeAlloc");
            inNativeAlloc.setBoolean(options, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * True shows the taken-photo layout and share item and hides capture, switch and the
     * indicator; false shows the preview controls and restarts the preview when a camera is open.
     * Both hide delete and enable save.
     */
    public void toggleCameraAction(final boolean isClosed) {
        layoutTakenPhoto.setVisibility(isClosed ? View.VISIBLE : View.GONE);
        btnCapture.setVisibility(isClosed ? View.GONE : View.VISIBLE);
        btnCapture.setEnabled(!isClosed);
        indicator.setVisibility(!isClosed ? View.VISIBLE : View.GONE);
        // Returning isClosed consumes every touch while a photo is shown, so the overlay under it
        // cannot be swiped.
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Block paging while a taken photo is shown
                return isClosed;
            }
        });

        if (menuShare != null) {
            menuShare.setVisible(isClosed);
        }
        if (menuSwitch != null) {
            menuSwitch.setVisible(!isClosed);
        }
        if (menuDelete != null) {
            menuDelete.setVisible(false);
        }
        btnSave.setEnabled(true);
        if (!isClosed && mCamera != null) {
            mCamera.startPreview();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_photobooth, menu);
        // Menu items are null until the menu is created, which is why toggleCameraAction and the
        // save button check them.
        menuDelete = menu.findItem(R.id.menu_delete);
        menuShare = menu.findItem(R.id.menu_share);
        menuSwitch = menu.findItem(R.id.menu_switch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_switch:
            // Reopening with the current facing flag selects the other camera.
            releaseCameraAndPreview();
            safeCameraOpen();
            return true;
        case R.id.menu_share:
            // Shares the temporary framed photo through a chooser, only if it has been written.
            if (filePictureTaken.exists()) {
                Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                        .setType("image/*")
                        .setStream(Uri.fromFile(filePictureTaken)).getIntent();
                startActivity(Intent.createChooser(intent,
                        getString(R.string.share)));
                HelpUtils.trackEvent(mAppId, "Share", "PhotoBooth");
            }
            break;
        case R.id.menu_delete:
            if (filePictureSaved != null) {
                filePictureSaved.delete();
            }
            // Returns to preview, hides delete again and cancels the notification for the viewed
            // image.
            toggleCameraAction(false);
            NotificationManager mNotificationManager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NotifyCode.VIEW_IMAGE.index);
            return true;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drives the countdown display through the fragment's textSwitcher and fires the shot in
     * onFinish.
     */
    public class CountDown extends CountDownTimer {
        int remaining = 0;

        public CountDown(long millisInFuture, long countDownIntervall) {
            super(millisInFuture, countDownIntervall);
            // Seconds minus one, so the last tick lands on 0 and shows the face text.
            this.remaining = (int) (millisInFuture / 1000) - 1;
            textSwitcher.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            textSwitcher.setText("");
            textSwitcher.setVisibility(View.INVISIBLE);
            // onPause releases the camera; a countdown that ends after it takes no shot, and
            // onResume enables the capture button again.
            if (mCamera != null) {
                takeShotNow();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (this.remaining == 0) {
                textSwitcher.setText("^.^");
            } else {
                textSwitcher.setText(String.valueOf(this.remaining));
            }
            // Counts down one per tick; ticks after 0 would show negative numbers.
            this.remaining--;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        // mAppId and mIndex are set here, before the cursor loads; with no data URI no loader is
        // built and the pager keeps no adapter.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mAppId = TemplateUtils.getAppId(getActivity());
        Uri booth = intent.getData();

        if (booth != null) {
            mIndex = ScheduleContract.Apps.getPhotoBoothIndex(booth);
            // Ordered by _id so the pages keep a stable order between loads.
            cl = new CursorLoader(getActivity(), booth,
                    BoothQuery.PROJECTION, null, null, "_id ASC");
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load replaces the adapter, then the indicator jumps to the page chosen by the URI.
        mAdapter = new PhotoPagerAdapter(getActivity(), data);
        mPager.setAdapter(mAdapter);

        indicator.setViewPager(mPager, mIndex);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Success is reported through onPictureTaken, and so are file errors, as a failed picture,
     * while out-of-memory and a null drawing cache use their own callbacks.
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
        // Notify UI. Make user friendly.
        mCallbacks.onProgressPicture();
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean success = savePictureTaken(data, camera);
                if (success) {
                    mCallbacks.onPictureTaken(success);
                }
            }
        }).start();
    }

    /**
     * Writes the raw JPEG to the temporary file, then processes it at full sample size. A missing
     * file or null data only logs and returns false, with no callback.
     */
    private boolean savePictureTaken(byte[] data, Camera camera) {
        boolean success = false;
        if (filePictureTaken == null) {
            LOGE(TAG, "Error creating media file, check storage permissions: ");
        } else if (data == null) {
            LOGE(TAG, "Error savePictureTaken, data byte is null");
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(filePictureTaken);
                fos.write(data);
                fos.close();
                wishSystemGcASAP();
                success = processPictureTaken(1);
            } catch (FileNotFoundException e) {
                LOGE(TAG, "File not found: " + e.getMessage());
                mCallbacks.onPictureTaken(false);
            } catch (IOException e) {
                LOGE(TAG, "Error accessing file: " + e.getMessage());
                mCallbacks.onPictureTaken(false);
            }
        }
        return success;
    }

    private void wishSystemGcASAP() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Runs on the worker thread started in onPictureTaken, so the mCallbacks methods reached from
     * here are called off the UI thread. It rewrites filePictureTaken in place: the photo is
     * rotated or mirrored, and then the pager's current page is stretched over it as an overlay.
     * Returns false on out-of-memory, when the pager has no drawing cache or when the picture
     * cannot be written; each case reports its own callback, a write error as a failed picture.
     */
    public boolean processPictureTaken(int sampleSize) {
        // Runs on the worker thread started in onPictureTaken, so the mCallbacks methods reached
        // from here are called off the UI thread. It rewrites filePictureTaken in place: the photo
        // is rotated or mirrored, and then the pager's current page is stretched over it as an
        // overlay. Returns false on out-of-memory, when the pager has no drawing cache or when the
        // picture cannot be written; each case reports its own callback, a write error as a failed
        // picture.
        Bitmap bitmap;
        try {
            bitmap = decodeSampledBitmap(filePictureTaken, sampleSize);
        } catch (OutOfMemoryError e) {
            LOGW(TAG, e.toString());
            mCallbacks.onPictureOOM();
            return false;
        }
        Matrix matrix = new Matrix();
        // The default is a 90 degree turn; front cameras on API 14 and up use the mirror below
        // instead.
        matrix.preRotate(90);
        if (Build.VERSION.SDK_INT > 13) {
            if (isFacingFrontCamera) {
                // Mirror Y
                matrix = new Matrix();
                Matrix matrix2 = new Matrix();
                // Negates x, flipping the image left to right; preRotate(270) then applies the
                // turn before this flip.
                float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                matrix2.setValues(mirrorY);
                matrix.postConcat(matrix2);
                matrix.preRotate(270);
            }
        }
        Bitmap rcombined = null;
        int w, h;
        try {
            // Matrix for saving image correct rotation
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            w = bitmap.getWidth();
            h = bitmap.getHeight();

            // Setup Frame to draw on
            rcombined = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        } catch (OutOfMemoryError e) {
            LOGW(TAG, e.toString());
            mCallbacks.onPictureOOM();
            return false;
        }
        final Canvas comboImage = new Canvas(rcombined);
        // Draw Original source & destination bounds
        comboImage.drawBitmap(bitmap, 0, 0, null);
        // Recycled once copied onto the frame, so only one full-size bitmap stays alive.
        bitmap.recycle();
        // The pager belongs to the UI thread, so its drawing cache is built and drawn there while
        // this worker waits.
        FutureTask<Boolean> overlay = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                mPager.setDrawingCacheEnabled(true);
                if (mPager.getDrawingCache() == null) {
                    return false;
                }
                // Draw ImageViewSCALE source & destination bounds
                comboImage.drawBitmap(mPager.getDrawingCache(), null, new Rect(0,
                        0, w, h), null);
                mPager.setDrawingCacheEnabled(false);
                return true;
            }
        });
        // get blocks this worker until the main looper has run the task; any exception from the
        // task is rethrown unchecked.
        new Handler(Looper.getMainLooper()).post(overlay);
        boolean success;
        try {
            success = overlay.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (success) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(filePictureTaken);
                // Then compress bitmap to JPG; false when it is not written, e.g. storage full
                success = rcombined.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                // The frame is recycled only after a successful close; on an exception it is left
                // to the garbage collector.
                rcombined.recycle();
            } catch (FileNotFoundException e) {
                success = false;
            } catch (IOException e) {
                success = false;
            }
            if (!success) {
                mCallbacks.onPictureTaken(false);
            }
        } else {
            LOGE(TAG, "Failed getDrawingCache: NULL");
            success = false;
            mCallbacks.onDrawingCacheNull();
        }
        return success;
    }

    @Override
    public View makeView() {
        // Each countdown view fills the switcher with large, centered, semi-transparent white
        // text.
        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new TextSwitcher.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        tv.setTextSize(96);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xaaFFFFFF);
        return tv;
    }

    /**
     * The column indexes match PROJECTION order, and _TOKEN is the loader id used in
     * onActivityCreated.
     */
    public interface BoothQuery {
        int _TOKEN = 0x1;
        int _ID = 0;
        int BOOTH_IMAGE_URL = 1;

        String[] PROJECTION = { "_id",
                "booth_image_url", };
    }
}
