/*
 * Tests the home screen, its sliding menu and its dashboard after the first-run helper has synced
 * the app for the id read from resources. tapTab opens the menu through the home item and clicks
 * the row whose layout_component_name matches. A tab's started intent is then checked for its
 * data, type or target class. idle(n) advances the main looper clock and sleeps, so background
 * loads can finish between rounds. The tests cover clearing the unread badge, routing through Home
 * from another screen, closing on sign-out, filtering the dashboard by app, a home tab that starts
 * nothing, and closing cursors across reloads and destroy.
 */
package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen and its sliding menu, with app 1001 synced from the replacement server the way
 * the first run does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /**
     * Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time for
     * other threads. For example, idle(20) covers 2 s of looper time and about 400 ms of wall
     * time.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first column of the first layout component row of that type. The moveToFirst
     * result is not checked, so a missing type fails at getString.
     */
    private String layoutId(String type) {
        Cursor c = AppHelper.getLayoutComponent(mAppId, type);
        c.moveToFirst();
        return c.getString(0);
    }

    /** Opens the sliding menu with the home button and taps the tab of that name. */
    private static void tapTab(BaseActivity activity, String name) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ListView menu = (ListView) activity.findViewById(R.id.sliding_menu_list);
        for (int i = 0; i < menu.getCount(); i++) {
            Cursor row = (Cursor) menu.getItemAtPosition(i);
            if (name.equals(row.getString(row.getColumnIndex("layout_component_name")))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** The titles of the news and items a home's dashboard lists, in its order. */
    public static List<String> dashboardTitles(ListView dashboard) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dashboard.getCount(); i++) {
            titles.add(((Cursor) dashboard.getItemAtPosition(i)).getString(DashboardFragment.DashboardQuery.TITLE));
        }
        return titles;
    }

    @Test
    public void tabOpensItsScreenAndItsUnreadBadgeIsCleared() throws Exception {
        String news = layoutId("NEWS");
        // The news component is given 3 unread items before Home is built, so the test can show
        // that tapping its tab sets the count back to 0.
        ContentValues unread = new ContentValues();
        unread.put("layout_component_unread", 3);
        mContext.getContentResolver().update(ScheduleContract.Apps.buildLayoutComponentUri(mAppId), unread,
                "layout_component_lid=?", new String[] {news});
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();

        tapTab(home, "News");
        idle(20);

        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(ScheduleContract.Apps.buildNewsListUri(mAppId, news), tab.getData());
        assertEquals("News", tab.getStringExtra(Intent.EXTRA_TITLE));
        // The tab intent carries no component, so it is resolved through the package manager to
        // prove it reaches SinglePaneActivity.
        assertEquals(SinglePaneActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(tab, 0).activityInfo.name);
        Cursor badge = mContext.getContentResolver().query(ScheduleContract.Apps.buildLayoutComponentUri(mAppId),
                new String[] {"layout_component_unread"}, "layout_component_lid=?", new String[] {news}, null);
        badge.moveToFirst();
        assertEquals(0, badge.getInt(0));
    }

    @Test
    public void tabOfAnotherScreenOpensOnTopOfHome() throws Exception {
        String news = layoutId("NEWS");
        // The news list is opened directly in SinglePaneActivity, with the main-tab and app id
        // extras set by hand.
        Intent newsList = new Intent(Intent.ACTION_VIEW, ScheduleContract.Apps.buildNewsListUri(mAppId, news))
                .putExtra("com.talvavo.mapp.MAIN_TAB", news).putExtra("this.app.id", mAppId);
        SinglePaneActivity screen = Robolectric.buildActivity(SinglePaneActivity.class, newsList).setup().get();

        // Tapping a tab on a non-home screen is expected to start HomeActivity first. Home, once
        // built from that intent, starts the shop tab itself, so the shop is checked on the next
        // intent Home starts.
        tapTab(screen, "Shop");
        Intent toHome = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(ScheduleContract.Apps.buildItemsUri(mAppId, layoutId("ITEMS")), shop.getData());
        // The MIME type of the items list is checked alongside the data URI.
        assertEquals("vnd.android.cursor.dir/vnd.talvavo.items", shop.getType());
    }

    @Test
    public void signingOutClosesHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();
        // Signing out makes Home start an intent. A Home built from that intent must finish and
        // start nothing more.
        AccountUtils.signOut(home, mAppId);

        Intent quit = shadowOf(home).getNextStartedActivity();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, quit).setup().get();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsTheLatestOfItsOwnAppAndOpensIt() throws Exception {
        // A second app is synced too, so the dashboard must show app 1001's news and none of app
        // 1002's titles.
        GCMIntentServiceTest.firstRun(mContext, "1002");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Waits up to 100 single rounds for the dashboard to fill.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            idle(1);
        }
        List<String> titles = dashboardTitles(list);
        assertTrue(titles.contains("Our second shop is open"));
        assertFalse(titles.contains("Flu shots") || titles.contains("Dr. Lin"));
        Cursor first = (Cursor) list.getItemAtPosition(0);
        String title = first.getString(DashboardFragment.DashboardQuery.TITLE);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(title, opened.getStringExtra(Intent.EXTRA_TITLE));
        // The opened item is matched to the clicked row through the last path segment of the
        // intent's data URI.
        assertEquals(first.getString(DashboardFragment.DashboardQuery.ID), opened.getData().getLastPathSegment());
    }
    @Test
    public void homeTabOfAHomeNotMarkedAsItStartsNothing() throws Exception {
        // The intent is built by hand instead of with AppHelper.getHomeIntent. Tapping the home
        // tab then must start nothing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(mContext, HomeActivity.class).putExtra("this.app.id", mAppId)).setup().get();

        tapTab(home, mContext.getString(R.string.title_home));
        idle(5);

        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void homeClosesTheCursorsOfItsMenuAndOfEachDashboardLoad() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                AppHelper.getHomeIntent(mContext, mAppId)).setup();
        ListView dashboard = (ListView) controller.get().findViewById(android.R.id.list);
        for (int i = 0; i < 100 && dashboard.getCount() == 0; i++) {
            idle(1);
        }
        // The menu's cursor and the first dashboard cursor are captured now, so their state can be
        // checked after a reload and after destroy.
        Cursor tabs = ((CursorAdapter) ((ListView) controller.get().findViewById(R.id.sliding_menu_list))
                .getAdapter()).getCursor();
        CursorAdapter first = (CursorAdapter) dashboard.getAdapter();
        Cursor loaded = first.getCursor();

        // Notifying a change on the news URI should trigger a dashboard reload that installs a new
        // adapter.
        mContext.getContentResolver().notifyChange(ScheduleContract.News.CONTENT_URI, null);
        // Waits up to 100 rounds for the adapter to be replaced. After that, the old cursor must
        // be closed and the new one open.
        for (int i = 0; i < 100 && dashboard.getAdapter() == first; i++) {
            idle(1);
        }
        assertNotSame(first, dashboard.getAdapter());
        assertTrue(loaded.isClosed());
        Cursor shown = ((CursorAdapter) dashboard.getAdapter()).getCursor();
        assertFalse(shown.isClosed());

        // Destroying the activity must close both the menu's cursor and the dashboard cursor shown
        // last.
        controller.pause().stop().destroy();
        assertTrue(tabs.isClosed());
        assertTrue(shown.isClosed());
    }
}
