/*
 * Robolectric tests of the picture viewer opened by tapping the second picture in the about page's
 * gallery strip. The first test checks the start page and that each built page gets an image, then
 * saving, sharing and a slideshow that one touch ends. The second routes AsyncTask work into a
 * list, takes the viewer all the way to destroy, then runs the queued work and checks the offline
 * file exists.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.AboutFragmentTest.openAbout;
import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.phone.AboutActivity;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.Utils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The picture viewer, opened from the about page's picture strip.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        // firstRun fills the data that the about page and its gallery show.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    @Test
    public void viewerPagesSlidesSavesAndSharesThePictures() throws Exception {
        AboutActivity about = openAbout(mContext, mAppId);
        ((ViewGroup) about.findViewById(R.id.layout_gallery)).getChildAt(1).performClick();
        // The viewer intent is the one the tapped gallery picture started.
        PictureActivity viewer = Robolectric.buildActivity(PictureActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Page 1 is expected because child 1 of the strip was tapped.
        assertEquals(1, pager.getCurrentItem());
        // The sliding menu is turned off while the viewer is open, and the end of the test checks
        // it is back on after the slideshow.
        assertFalse(viewer.getSlidingMenu().isSlidingEnabled());
        // ViewPager's children are only the pages it has built so far, not every page in its
        // adapter.
        for (int page = 0; page < pager.getChildCount(); page++) {
            ImageView picture = (ImageView) pager.getChildAt(page).findViewById(R.id.detail_picture);
            // Up to 100 idle passes per page for its image to load.
            for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
                idle();
            }
            assertNotNull(picture.getDrawable());
        }

        shadowOf(viewer).clickMenuItem(R.id.menu_save);
        // The expected name is the disk-cache hash of the default-size URL for the current page's
        // picture, inside the public pictures directory.
        File saved = new File(Utils.getPublicPicturesDir(viewer), Utils.hashKeyForDisk(
                Utils.getDefaulSizedImageUrl("http://www.app-host.example/images/about/1001-2.png")));
        // File.length() is 0 for a missing file, so this checks both that the file exists and that
        // it is not empty.
        assertTrue(saved.length() > 0);
        shadowOf(viewer).clickMenuItem(R.id.menu_share);
        // Share starts a chooser; the real share intent rides in its EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        // The device plays the slideshow's music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With the media-info provider above, any music source reports 60000 ms (60 s) and a
        // preparation delay of 0, so the slideshow's player can start.
        shadowOf(viewer).clickMenuItem(R.id.menu_slideshow);
        assertFalse(viewer.getSupportActionBar().isShowing());
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag tests only the keep-screen-on bit.
        assertEquals(keepScreenOn, viewer.getWindow().getAttributes().flags & keepScreenOn);
        // After 11 s of looper time the slideshow has moved the pager from page 1 to page 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN anywhere in the window ends the slideshow, and the asserts below
        // check that everything it changed is undone.
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        assertFalse(viewer.isSlideshowing());
        assertEquals(0, viewer.getWindow().getAttributes().flags & keepScreenOn);
        assertTrue(viewer.getSupportActionBar().isShowing());
        assertTrue(viewer.getSlidingMenu().isSlidingEnabled());
    }

    @Test
    public void offlinePictureIsStillSavedWhenTheViewerIsLeftBeforeItsDownload() throws Exception {
        // Turns on the offline-images experiment, under which the viewer downloads pictures to
        // files.
        SharedPrefUtils.putBoolean("pref_experiment_offline_images", true);
        AboutActivity about = openAbout(mContext, mAppId);
        ((ViewGroup) about.findViewById(R.id.layout_gallery)).getChildAt(1).performClick();
        // The viewer's downloads wait until the user has left it.
        List<Runnable> downloads = new ArrayList<Runnable>();
        // From here on AsyncTasks are added to the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // The viewer goes through pause, stop and destroy before any download has run.
        Robolectric.buildActivity(PictureActivity.class, shadowOf(about).getNextStartedActivity())
                .setup().pause().stop().destroy();
        assertFalse(downloads.isEmpty());
        for (Runnable download : downloads) {
            // Downloads run on the test thread after the viewer is gone; the idle then lets their
            // results post.
            download.run();
        }
        idle();
        assertTrue(new File(Utils.getFilePathFromUrl(mContext,
                Utils.getDefaulSizedImageUrl("http://www.app-host.example/images/about/1001-2.png"))).exists());
    }
}
