/*
 * Tests the shop and news tabs on a tablet, plus a wedding app's photo grid, with large-land
 * resources. setUp runs the first-run helper and creates MiiStoreActivity before any tab is
 * opened. openPanes asserts that the tab intent resolves to MultiPaneActivity before building it.
 * detail runs pending work, then returns whatever fragment sits in the detail container. Opening a
 * shop item hides the list and the sliding menu until Home. News rows open as a web page or an
 * article depending on the row, and the wedding app's Photos tab opens its grid.
 */
package com.talvavo.apps.ui.tablet;

import static com.talvavo.apps.ui.ItemsFragmentTest.title;
import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static com.talvavo.apps.ui.NewsFragmentTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.store.ui.MiiStoreActivity;
import com.talvavo.apps.ui.ItemDetailsFragment;
import com.talvavo.apps.ui.NewsDetailsFragment;
import com.talvavo.apps.ui.NewsFragment;
import com.talvavo.apps.ui.WebFragment;
import com.talvavo.apps.ui.widget.ShowHideMasterLayout;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shop and news tabs (and a wedding app's photo grid) on a tablet, once the store's start has turned on
 * the tablet screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class MultiPaneActivityTest {
    /**
     * Application context and app id, set again in setUp before each test.
     */
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
        // Only create() runs on the store activity; the resolution check in openPanes depends on
        // what it does.
        Robolectric.buildActivity(MiiStoreActivity.class).create();
    }

    private MultiPaneActivity openPanes(String tab) throws Exception {
        Intent intent = openTab(mContext, mAppId, tab);
        // Resolution goes through the package manager, so the activity MultiPaneActivity must be
        // the one the system picks for this intent.
        assertEquals(MultiPaneActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MultiPaneActivity.class, intent).setup().get();
    }

    private static Fragment detail(MultiPaneActivity panes) throws InterruptedException {
        // Fragment transactions commit asynchronously, so pending work runs before the container
        // is read.
        idle();
        return panes.getSupportFragmentManager().findFragmentById(R.id.fragment_container_detail);
    }

    @Test
    public void itemsOpenBesideTheListWhichHidesAndComesBack() throws Exception {
        MultiPaneActivity panes = openPanes("Shop");
        ShowHideMasterLayout layout = (ShowHideMasterLayout) panes.findViewById(R.id.show_hide_master_layout);
        ListView list = (ListView) panes.findViewById(R.id.list);
        // Waits for the three shop rows before any click.
        waitForRows(list, 3);
        assertTrue(layout.isMasterVisible());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertTrue(detail(panes) instanceof ItemDetailsFragment);
        TextView name = (TextView) panes.findViewById(R.id.tv_item_detail_name);
        // The name is filled after the item loads, within at most 100 idle rounds; if it is still
        // empty, the next assert fails.
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            idle();
        }
        // The detail must show the same item as row 0 of the list.
        assertEquals(title(list, 0), name.getText().toString());
        // With a detail open, the list is hidden and the sliding menu is disabled; Home brings
        // both back.
        assertFalse(layout.isMasterVisible());
        assertFalse(panes.getSlidingMenu().isSlidingEnabled());

        shadowOf(panes).clickMenuItem(android.R.id.home);
        assertTrue(layout.isMasterVisible());
        assertTrue(panes.getSlidingMenu().isSlidingEnabled());
    }

    @Test
    public void newsOpenBesideTheListAsArticleOrPage() throws Exception {
        MultiPaneActivity panes = openPanes("News");
        ListView list = (ListView) panes.findViewById(android.R.id.list);
        waitForRows(list, 4);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by title, read from the cursor column at NewsQuery.NEWS_TITLE; rows
            // with other titles are skipped.
            String title = ((Cursor) list.getItemAtPosition(i)).getString(NewsFragment.NewsQuery.NEWS_TITLE);
            if ("Our baking notes".equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // This news item is a web link, so the detail pane holds a WebFragment pointed at
                // the share page.
                WebFragment page = (WebFragment) detail(panes);
                assertEquals("http://app-share.example/?a=1001", shadowOf((android.webkit.WebView) page.getView())
                        .getLastLoadedUrl());
            } else if ("Spring sale".equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                // This news item has text, so the detail pane holds the article fragment.
                assertTrue(detail(panes) instanceof NewsDetailsFragment);
                TextView text = (TextView) panes.findViewById(R.id.news_description);
                // The description fills in after the load, within at most 100 idle rounds.
                for (int j = 0; j < 100 && text.getText().length() == 0; j++) {
                    idle();
                }
                assertEquals("All loaves 20% off this week.", text.getText().toString());
            }
        }
    }

    @Test
    public void weddingPhotosTabOpensTheWeddingGrid() throws Exception {
        // Its password was given on the password screen, and InitActivity downloaded it.
        AppHelper.updatePassword(mContext, "1003", Utils.encryptPassword("2024"));
        // Runs the first-run helper for the wedding app only after its password is stored.
        GCMIntentServiceTest.firstRun(mContext, "1003");
        Intent tab = openTab(mContext, "1003", "Photos");
        // The tab names its activity explicitly, and that component must be enabled in the package
        // manager.
        assertEquals(WeddingItemsActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mContext.getPackageManager().getComponentEnabledSetting(tab.getComponent()));

        WeddingItemsActivity photos = Robolectric.buildActivity(WeddingItemsActivity.class, tab).setup().get();
        GridView grid = (GridView) photos.findViewById(R.id.grid);
        // Waits up to 200 idle rounds for the photos to load.
        for (int i = 0; i < 200 && grid.getCount() == 0; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Exactly one photo is expected, and its title is read from the grid.
        assertEquals(1, grid.getCount());
        assertEquals("First dance", title(grid, 0));
    }
}
