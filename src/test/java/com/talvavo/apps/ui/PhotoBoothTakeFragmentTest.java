/*
 * Robolectric tests of the photo booth: the screen that offers frames, and the take screen that
 * one frame opens. tapFirstFrame opens the tab through MessageFragmentTest's helpers, waits until
 * the frame grid is filled, and clicks its first child. takeScreenIntent first gives the device a
 * camera feature and one camera, then captures the take-screen intent that tap starts. The tests
 * cover the fragment built with newsInstance, a countdown left behind by pausing, saving and
 * posting a framed shot, and a device with no camera. Native graphics mode makes bitmaps really
 * encode and decode, so the saved file has real dimensions.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.MessageFragmentTest.open;
import static com.talvavo.apps.ui.MessageFragmentTest.openTab;
import static com.talvavo.apps.ui.MessageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.phone.PhotoBoothChooseActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.SharedPrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo booth of app 1001: frames from the server, the device camera (Robolectric's), save
 * and post to the wall.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBoothTakeFragmentTest {
    private Context mContext;
    private String mAppId;

    /**
     * Each test starts from the application context, its app id and firstRun, so every test sees
     * the same synced data.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** Opens the photo booth tab and taps the first frame once the grid shows the frames. */
    private Activity tapFirstFrame() throws Exception {
        // This openTab, from MessageFragmentTest, returns the opened Activity itself, unlike
        // NewsFragmentTest's version, which returns an intent.
        Activity choose = openTab(mContext, mAppId, "Photo booth");
        // The frames sit in a GridLayout that is the first child of scrollView1.
        final ViewGroup grid = (ViewGroup) ((ViewGroup) choose.findViewById(R.id.scrollView1)).getChildAt(0);
        assertTrue(grid instanceof GridLayout);
        // The callable yields null while the grid is empty and its child count once filled; that
        // count must be 2.
        assertEquals(2, (int) waitFor(new Callable<Integer>() {
            public Integer call() {
                return grid.getChildCount() > 0 ? grid.getChildCount() : null;
            }
        }));
        grid.getChildAt(0).performClick();
        return choose;
    }

    /** Gives the device one camera facing that way, taps the first frame and returns the take screen it starts. */
    private Intent takeScreenIntent(int facing, int orientation) throws Exception {
        // Both the camera feature and the camera info are set before the tap, because the choose
        // screen looks at the device when a frame is tapped; the no-camera test drops the feature
        // and gets a toast instead.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = facing;
        camera.orientation = orientation;
        // Registers camera id 0 with the given facing and orientation in ShadowCamera.
        ShadowCamera.addCameraInfo(0, camera);
        final Activity choose = tapFirstFrame();
        // Waits for the first non-null started intent and returns it.
        return waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(choose).getNextStartedActivity();
            }
        });
    }

    @Test
    public void boothMadeByNewsInstanceShowsItsLayoutsFrames() throws Exception {
        // NewsFragmentTest's openTab gives the intent, which both builds the host activity and
        // supplies the layout id.
        Intent tab = NewsFragmentTest.openTab(mContext, mAppId, "Photo booth");
        PhotoBoothChooseActivity choose = Robolectric.buildActivity(PhotoBoothChooseActivity.class, tab).setup().get();
        // The extra is a string, so it is parsed; Integer.parseInt throws NumberFormatException if
        // it is missing or not a number.
        PhotoBoothChooseFragment booth = PhotoBoothChooseFragment.newsInstance(
                Integer.parseInt(tab.getStringExtra("com.talvavo.mapp.LAYOUT_ID")));
        choose.getSupportFragmentManager().beginTransaction().replace(R.id.root_container, booth).commit();
        // Runs the commit at once, so booth.getView() is not null on the next line.
        choose.getSupportFragmentManager().executePendingTransactions();
        final ViewGroup grid = (ViewGroup) ((ViewGroup) booth.getView().findViewById(R.id.scrollView1)).getChildAt(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait also ends on a toast, so a loading error stops the poll and the count
                // assertion reports it.
                return grid.getChildCount() > 0 || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void countdownEndingAfterTheScreenIsLeftTakesNoShot() throws Exception {
        // Turns on the countdown experiment, so the capture click starts a countdown instead of
        // shooting at once.
        SharedPrefUtils.putBoolean("pref_experiment_count_down_camera", true);
        ActivityController<PhotoBoothTakeActivity> take = Robolectric.buildActivity(PhotoBoothTakeActivity.class,
                takeScreenIntent(Camera.CameraInfo.CAMERA_FACING_FRONT, 270)).setup();
        View capture = take.get().findViewById(R.id.btn_capture);
        capture.performClick();
        // The screen is paused before the countdown can end; the 5 s of looper time then run
        // whatever it scheduled while paused.
        take.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        take.resume();
        // A capture button that is enabled again after resume means no shot was left running.
        assertTrue(capture.isEnabled());
    }

    @Test
    public void framedPhotoIsSavedAndPostedToTheWall() throws Exception {
        // open turns the take-screen intent into the running PhotoBoothTakeActivity.
        PhotoBoothTakeActivity take = (PhotoBoothTakeActivity) open(
                takeScreenIntent(Camera.CameraInfo.CAMERA_FACING_BACK, 90));

        take.findViewById(R.id.btn_capture).performClick();
        // The camera hands its JPEG to the callback the app gave to takePicture.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64 by 48 image compressed to JPEG at quality 90 stands in for the camera's data; the
        // camera argument passed to the callback is null.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((Camera.PictureCallback) take.getFragment()).onPictureTaken(jpeg.toByteArray(), null);
        // The taken-picture layout becomes visible once the callback's result is shown; the wait
        // polls until then.
        final View taken = take.findViewById(R.id.layout_taken_picture);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return taken.getVisibility() == View.VISIBLE;
            }
        });

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Counts existing files, or 0 if the directory is absent, so the save must add exactly
        // one.
        int before = pictures.exists() ? pictures.list().length : 0;
        take.findViewById(R.id.btn_save).performClick();
        assertEquals(before + 1, pictures.list().length);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Decodes only the bounds, so the file's size is read without loading its pixels.
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(pictures, pictures.list()[before]).getPath(), saved);
        // A 64-wide capture is expected to save 48 wide, so the test requires the sides swapped,
        // matching the quarter turn of the camera registered at 90 degrees.
        assertEquals(48, saved.outWidth);
        // The toast must be the saved file's path followed by ": saved".
        assertEquals(new File(pictures, pictures.list()[before]).getPath() + ": saved", ShadowToast.getTextOfLatestToast());

        // A guest sign-in named "Walker" is set before posting to the wall.
        AccountUtils.setAsGuest(true, "Walker");
        take.findViewById(R.id.btn_post_wall_picture).performClick();
        Intent post = shadowOf(take).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, post.getAction());
        ShareIntentActivity compose = (ShareIntentActivity) open(post);
        // The compose screen opened from the ACTION_SEND intent must preselect the "Wall" channel
        // before sendPicture sends it.
        assertEquals("Wall", ((Spinner) compose.findViewById(R.id.spinner_channel)).getSelectedItem());
        ShareIntentActivityTest.sendPicture(compose);
    }

    @Test
    public void deviceWithoutCameraShowsItsToast() throws Exception {
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        final Activity choose = tapFirstFrame();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(mContext.getString(R.string.description_none_camera), ShadowToast.getTextOfLatestToast());
        // No activity may start once the toast shows.
        assertNull(shadowOf(choose).getNextStartedActivity());
    }
}
