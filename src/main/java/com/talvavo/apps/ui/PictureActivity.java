/*
 * Full-screen picture pager built from URL and optional caption arrays passed in the intent, one
 * PictureFragment per page through PicturePagerAdapter, which remembers the live fragment at each
 * position. Choosing the slideshow menu item starts looping music, hides the action bar and status
 * bar, keeps the screen on, swaps the ViewPager's private scroller by reflection for a
 * fixed-duration one, sets a zoom-out page transformer and posts a task that moves one page every
 * ten seconds, bouncing between the ends. Any touch or onPause calls stopSlideShow, which undoes
 * each of those steps and tells the current fragment to stop its animation. The sliding menu is
 * enabled only while the first page is shown.
 */
package com.talvavo.apps.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.reflect.Field;

public class PictureActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys for the title, optional subtitle and the index of the page to open on.
     */
    public interface InitBundle {
        public static final String TITLE = "this.activity.title";

        public static final String SUBTITLE = "this.activity.subtitle.optional";

        public static final String PICTURE_SELECT = "select_picture_seq";

    }

    /**
     * Parallel arrays: when captions are given, each position indexes both arrays, so captions
     * must be at least as long as the URLs.
     */
    public static final String KEY_IMAGE_URLS = "arr.images";

    public static final String KEY_IMAGE_CAPTIONS = "arr.captions";

    protected static final String TAG = "PictureActivity";

    private ViewPager mPager;

    private PicturePagerAdapter mAdapter;

    private String[] strImage;

    private String[] strCaption;

    /**
     * Scroller swapped in for the slideshow so page changes animate over SCROLL_DURATION.
     */
    private Scroller mFixedSpeedScroller;

    /**
     * The pager's own scroller, read at creation and put back when the slideshow stops.
     */
    private Scroller mDefaultScroller;

    /**
     * Reflected handle on ViewPager's private scroller field, used to swap the two scrollers.
     */
    private Field mScroller;

    private ViewPager.PageTransformer mZoomOutPageTransformer;

    /**
     * Gates touch handling and onPause cleanup; fragments read it to start their zoom animation
     * when shown.
     */
    private boolean mSlideshowing;

    private Handler mHandler;

    /**
     * Ten seconds between automatic page changes; each change animates for 3000 ms.
     */
    private static final int SLIDESHOW_INTEVAL = 10 * 1000;

    private static final int SCROLL_DURATION = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ItemHelper.changeThemeIfNeeded(this, TemplateUtils.getAppId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_pager);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        mHandler = new Handler();
        mSlideshowing = false;

        // The URL array sets the page count through PicturePagerAdapter.getCount.
        strImage = getIntent().getStringArrayExtra(KEY_IMAGE_URLS);
        strCaption = getIntent().getStringArrayExtra(KEY_IMAGE_CAPTIONS);

        String title = getIntent().getStringExtra(InitBundle.TITLE);
        String subtitle = getIntent().getStringExtra(InitBundle.SUBTITLE);

        actionBar.setTitle(title);
        if (subtitle != null) {
            actionBar.setSubtitle(subtitle);
        }

        mAdapter = new PicturePagerAdapter(getSupportFragmentManager(), strImage, strCaption);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mFixedSpeedScroller = new FixedSpeedScroller(mPager.getContext());
        mZoomOutPageTransformer = new ZoomOutPageTransformer();

        // Keep a handle on the pager's private scroller so the slideshow can swap it
        try {
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            // If reflection fails both fields stay null; the later set calls then throw inside
            // their own try blocks and are only logged, so the pager keeps its default scroller.
            mDefaultScroller = (Scroller) mScroller.get(mPager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Index of the first page to show, default 0; the sliding menu is enabled only on page 0,
        // the same rule onPageSelected applies.
        int selectedPictureSeq = getIntent().getIntExtra(InitBundle.PICTURE_SELECT, 0);
        if (selectedPictureSeq == 0) {
            getSlidingMenu().setSlidingEnabled(true);
        } else {
            getSlidingMenu().setSlidingEnabled(false);
        }

        final UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        indicator.setSelectedColor(getResources().getColor(R.color.pressed_taiwan66));
        // The indicator takes the pager's page-change listener, so the activity registers its
        // listener through the indicator.
        indicator.setViewPager(mPager, selectedPictureSeq);
        indicator.setOnPageChangeListener(this);
        indicator.setFades(false); // no auto fade
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-right animation applies to this activity's finishing
        // transition.
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping here keeps the music, the keep-screen-on flag and the hidden bars from
        // outliving the visible activity.
        if (mSlideshowing) {
            stopSlideShow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_picture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_slideshow: {
                // Set first so fragments that become visible during the slideshow start their own
                // zoom animation via setUserVisibleHint.
                mSlideshowing = true;
                // A new player is created on each start; stopSlideShow stops and releases it.
                player = MediaPlayer.create(PictureActivity.this, R.raw.gan_dong_de_xin);
                player.setLooping(true);
                player.start();
                getSupportActionBar().hide();
                hideStatusBar();
                // Kept on for the whole slideshow; stopSlideShow clears it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    // With the fixed-speed scroller, each setCurrentItem from the slideshow task
                    // animates for SCROLL_DURATION.
                    mScroller.set(mPager, mFixedSpeedScroller);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mZoomOutPageTransformer != null) {
                    mPager.setPageTransformer(false, mZoomOutPageTransformer);
                }

                // The fragment at the current page comes from the adapter's registry and must
                // implement SlideshowCallbacks, which PictureFragment does.
                SlideshowCallbacks currentfragment = (SlideshowCallbacks) mAdapter
                        .getRegisteredFragment(mPager.getCurrentItem());
                currentfragment.startSlideshowing();
                // The first advance comes after one interval; the task then reposts itself.
                mHandler.postDelayed(mSlideshowTask, SLIDESHOW_INTEVAL);
            }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public boolean isSlideshowing() {
        return mSlideshowing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the slideshow runs, any touch only ends it and is consumed, so it does not also
        // swipe or tap the page.
        if (isSlideshowing()) {
            stopSlideShow();
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    private void stopSlideShow() {
        mSlideshowing = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.stop();
        player.release();
        getSupportActionBar().show();
        showStatusBar();
        // Removing the pending task breaks the self-reposting cycle.
        mHandler.removeCallbacks(mSlideshowTask);
        try {
            // Restores the saved scroller so manual swipes animate at normal speed again.
            mScroller.set(mPager, mDefaultScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the transformer returns pages to the plain slide transition.
        mPager.setPageTransformer(false, null);

        Fragment currentFragment = mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        ((SlideshowCallbacks) currentFragment).stopSlideshowing();
    }

    private void hideStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Sets only the fullscreen bit; showStatusBar clears just that bit, leaving other window
        // flags alone.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    // #################### Interface ####################
    public interface SlideshowCallbacks {

        public void startSlideshowing();

        public void stopSlideshowing();
    }

    // #################### Inner classes ####################
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * Pages never shrink below 85 percent of their size.
         */
        private float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages wholly off-screen keep whatever transform they had.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: position -0.5 on a 1000x800 page gives scaleFactor max(0.85, 0.5) =
                // 0.85, vertMargin 800*0.15/2 = 60 and horzMargin 1000*0.15/2 = 75.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left pages shift right and right pages shift left, pulling shrunk pages toward
                // the centre; for the example above, 75 - 60/2 = 45 pixels.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
            }
        }
    }

    // Scroller that always scrolls with a fixed duration
    public class FixedSpeedScroller extends Scroller {
        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored so every page change takes the same time.
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }
    }

    private Runnable mSlideshowTask = new Runnable() {
        // Direction persists between runs so the slideshow bounces between the first and last
        // page.
        private boolean toRight = true;

        @Override
        public void run() {
            if (mHandler != null) {
                int count = mAdapter.getCount();
                int curPage = mPager.getCurrentItem();

                // Example with 3 pages: going right from page 2, 3 >= 3 flips the direction and
                // moves to 1, then 0; at 0 going left, -1 < 0 flips back and moves to 1.
                if (toRight) {
                    if (curPage + 1 >= count) {
                        toRight = false;
                        curPage--;
                    } else {
                        curPage++;
                    }
                } else {
                    if (curPage - 1 < 0) {
                        toRight = true;
                        curPage++;
                    } else {
                        curPage--;
                    }
                }

                mPager.setCurrentItem(curPage);
                // Reschedules itself; only removeCallbacks in stopSlideShow ends the cycle.
                mHandler.postDelayed(mSlideshowTask, SLIDESHOW_INTEVAL);
            }
        }
    };

    private MediaPlayer player;

    public static class PicturePagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Live fragments by position, added in instantiateItem and removed in destroyItem, so
    	 * pages not currently instantiated return null.
    	 */
    	SparseArray<Fragment> registeredFragments= new SparseArray<Fragment>();
        private String[] urls;
        private String[] captions;

        public PicturePagerAdapter(FragmentManager fm, String[] images, String[] strCaption) {
            super(fm);
            urls = images;
            captions = strCaption;
        }

        @Override
        public Fragment getItem(int position) {
            // A null caption array gives every fragment a null caption.
            return captions != null ? PictureFragment.newInstance(urls[position], captions[position])
                    : PictureFragment.newInstance(urls[position], null);
        }

        @Override
        public int getCount() {
            return urls.length;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Enabling the sliding menu only on the first page leaves horizontal swipes on later pages
        // to the pager.
        if (position == 0) {
            getSlidingMenu().setSlidingEnabled(true);
        } else {
            getSlidingMenu().setSlidingEnabled(false);
        }
    }

}
