/*
 * Shows two pages, the items and the apps the user follows, in a ViewPager with a title indicator.
 * A sync of both lists is requested only on a fresh start. The two list fragments report back
 * through their callbacks. Selections open the matching item or app screen, and finished queries
 * make the indicator redraw its titles.
 */
package com.talvavo.apps.store.ui;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.HelpUtils;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * The items and apps the user follows.
 */
public class AppTrackActivity extends BaseActivity
    implements ItemsFragment.Callbacks, AppListFragment.Callbacks {

    private TitlePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, no layout is built.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_miistore);
        setTitle(R.string.title_track);

        // A saved state means the activity is being recreated, for example after rotation, so the
        // sync is not requested again.
        if (savedInstanceState == null) {
            triggerRefresh();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new TrackPagerAdapter(getSupportFragmentManager()));
        viewPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);

        final Resources res = getResources();
        mIndicator.setBackgroundColor(res.getColor(R.color.indicator_background));
        mIndicator.setFooterColor(res.getColor(R.color.indicator_footer));
        mIndicator.setTextColor(res.getColor(R.color.indicator_text));
        mIndicator.setSelectedColor(res.getColor(R.color.indicator_selected));
    }

    private class TrackPagerAdapter extends FragmentPagerAdapter {

        public TrackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // getCount is 2, so position is only 0 for followed items or 1 for followed apps.
            if (position == 0) {
                args.putParcelable("_uri", ScheduleContract.Items.CONTENT_STARRED_URI);
                return ItemsFragment.newInstance(args);
            }
            args.putParcelable("_uri", ScheduleContract.Apps.CONTENT_STARRED_URI);
            return AppListFragment.newInstance(args);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.title_track_items : R.string.title_track_apps);
        }
    }

    @Override
    public boolean onItemSelected(String itemId) {
        HelpUtils.startUriActivity(this, ScheduleContract.Items.buildItemsUri(itemId));
        // Returning true lets the items list keep the tapped item highlighted.
        return true;
    }

    @Override
    public void onItemQueryResult(int size) {
        // A new result count may change the page titles, so the indicator is redrawn.
        mIndicator.notifyDataSetChanged();
    }

    @Override
    public boolean onAppSelected(String appId) {
        HelpUtils.startUriActivity(this, ScheduleContract.Apps.buildAppUri(appId));
        // Returning false leaves the app list with no selection highlight after the app screen
        // opens.
        return false;
    }

    @Override
    public void onAppQueryResult(int size) {
        mIndicator.notifyDataSetChanged();
    }

    // Requests the sync of the followed items and apps for the chosen account.
    private void triggerRefresh() {
        Bundle args = new Bundle();
        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        args.putInt(SyncAction.BUNDLE_KEY_SYNC_ACTION, SyncAction.ITEM_APP_TRACK.index());
        // The account is built from the stored account name and the account type resource. The
        // extras mark the sync as manual and pick the followed items and apps action.
        ContentResolver.requestSync(
                new Account(AccountUtils.getTalvavoAccount(this), getString(R.string.account_type)),
                ScheduleContract.CONTENT_AUTHORITY, args);
    }
}
