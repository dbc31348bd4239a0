/*
 * Drives the shop tab through Robolectric against the app's own content provider and network
 * requests. Each test starts from the state GCMIntentServiceTest.firstRun leaves for this app id,
 * opens the shop with openShop, and checks what its list, grid, category spinner, options menu and
 * pull-to-refresh show. Some tests first write rows straight into the provider or send a request
 * to the server, so the screen has a known difference to display. The helpers title, optionsMenu
 * and openShop are not private; waitFor polls a list's row count with idle calls and then asserts
 * it.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static com.talvavo.apps.ui.NewsFragmentTest.pullDown;
import static com.talvavo.apps.ui.NewsFragmentTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.ui.widget.SquaredImageView;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.ItemHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop tab of app 1001 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentTest {
    /**
     * Application context, fetched again in setUp before every test and used for resources and the
     * content resolver.
     */
    private Context mContext;
    /**
     * App id read from R.string.app_id; every provider uri and server request in these tests is
     * built from it.
     */
    private String mAppId;

    /**
     * Runs before every test, so each one starts from the first-run state for this app id.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /**
     * Builds SinglePaneActivity from the intent that openTab returns for the tab named "Shop" and
     * drives it through setup. It then calls waitForRows on the R.id.list view with 1 before
     * returning the activity.
     */
    static SinglePaneActivity openShop(Context context, String appId) throws Exception {
        SinglePaneActivity shop = Robolectric.buildActivity(SinglePaneActivity.class,
                openTab(context, appId, "Shop")).setup().get();
        waitForRows((ListView) shop.findViewById(R.id.list), 1);
        return shop;
    }

    public static String title(AbsListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the title reflects its
        // current data. This works for a ListView and a GridView alike, since both are
        // AbsListViews.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString();
    }

    /** The action bar's menu, which ActionBarSherlock keeps to itself. */
    static Menu optionsMenu(Activity activity) throws Exception {
        // getSherlock is not public, so it is looked up on SherlockFragmentActivity and made
        // accessible. invoke throws if the activity passed in does not extend that class.
        Method getSherlock = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
        getSherlock.setAccessible(true);
        Object sherlock = getSherlock.invoke(activity);
        // The field is looked up on the runtime class of the returned object, so that class must
        // declare mMenu itself; an inherited field makes getDeclaredField throw
        // NoSuchFieldException.
        Field menu = sherlock.getClass().getDeclaredField("mMenu");
        menu.setAccessible(true);
        // mMenu holds a MenuWrapper, and its unwrap result is returned as the Menu whose items
        // tests then find, check or trigger.
        return ((MenuWrapper) menu.get(sherlock)).unwrap();
    }

    private static void waitFor(AbsListView list, int rows) throws InterruptedException {
        // Stops as soon as the count equals rows exactly, with at most 500 idle calls. If the
        // count never matches, or settles above rows, the assertEquals fails with the count
        // actually reached.
        for (int i = 0; i < 500 && list.getCount() != rows; i++) {
            idle();
        }
        assertEquals(rows, list.getCount());
    }

    /**
     * One run covers the whole tab in order: the local rows, the category filter, search, the grid
     * and card layouts, and finally a pull-down refresh.
     */
    @Test
    public void shopTabListsFiltersAndRefreshesTheItems() throws Exception {
        // Since the last sync the server dropped an item (still here, with a picture) and added one.
        Cursor row = mContext.getContentResolver().query(ScheduleContract.Items.buildItemsUri("2002"),
                null, null, null, null);
        // Copies the row for item 2002, so the inserted item 2999 gets every column a synced item
        // has, layout_id included. _id is removed so the insert assigns a new key rather than
        // reusing 2002's.
        row.moveToFirst();
        ContentValues stale = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(row, stale);
        stale.remove("_id");
        stale.put("item_id", "2999");
        stale.put("item_name", "Old cake");
        // Taking the layout id from the copied row puts the new item under the same layout as
        // 2002.
        String layoutId = stale.getAsString("layout_id");
        mContext.getContentResolver().insert(ScheduleContract.Apps.buildItemUri(mAppId, layoutId, "2999"), stale);
        // Picture row for 2999; the end of the test checks that no picture rows remain for 2999.
        ContentValues picture = new ContentValues();
        picture.put("item_id", "2999");
        picture.put("image_url", "http://www.app-host.example/images/item/2999.png");
        mContext.getContentResolver().insert(ScheduleContract.Items.buildPicturesUri("2999"), picture);
        // With 2002 removed locally, the refresh at the end must bring back a third row titled
        // "Cinnamon roll".
        mContext.getContentResolver().delete(ScheduleContract.Items.buildItemsUri("2002"), null, null);

        SinglePaneActivity shop = openShop(mContext, mAppId);
        ListView list = (ListView) shop.findViewById(R.id.list);
        // Three rows are expected even before any refresh: 2999 was added and 2002 removed from
        // the provider.
        waitFor(list, 3);
        assertEquals("Sourdough loaf", title(list, 0));
        View video = list.getAdapter().getView(1, null, list);
        assertEquals("How we bake", ((TextView) video.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.stream_media_overlay).getVisibility());

        // Spinner entries are Cursor rows whose column 1 holds the label: the all-items string at
        // position 0 and "Videos" at position 3.
        Spinner categories = (Spinner) shop.findViewById(R.id.spinner);
        assertEquals(mContext.getString(R.string.all_items),
                ((Cursor) categories.getItemAtPosition(0)).getString(1));
        assertEquals("Videos", ((Cursor) categories.getItemAtPosition(3)).getString(1));
        // idle runs before waitFor so the selection can take effect. Selecting "Videos" leaves
        // only the video row, and selecting position 0 brings all three back.
        categories.setSelection(3);
        idle();
        waitFor(list, 1);
        assertEquals("How we bake", title(list, 0));
        categories.setSelection(0);
        idle();
        waitFor(list, 3);

        // The item is clicked first so its action view is in use, then the SearchView is taken
        // from the unwrapped menu. setQuery with submit false filters as text is entered: "loaf"
        // leaves one row, and the empty query restores three.
        shadowOf(shop).clickMenuItem(R.id.menu_search);
        SearchView search = (SearchView) optionsMenu(shop).findItem(R.id.menu_search).getActionView();
        search.setQuery("loaf", false);
        waitFor(list, 1);
        assertEquals("Sourdough loaf", title(list, 0));
        search.setQuery("", false);
        waitFor(list, 3);

        // Switching to the grid hides the list and shows R.id.grid with the same three rows, whose
        // main picture is a SquaredImageView. The card view keeps the grid but with a single
        // column.
        shadowOf(shop).clickMenuItem(R.id.menu_view_as_grid);
        GridView grid = (GridView) shop.findViewById(R.id.grid);
        waitFor(grid, 3);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_item_main) instanceof SquaredImageView);
        shadowOf(shop).clickMenuItem(R.id.menu_view_as_card);
        idle();
        assertEquals(1, grid.getNumColumns());

        pullDown(grid);
        // The third row's title changes only once the refreshed data is bound, so it is polled
        // with up to 500 idle calls.
        for (int i = 0; i < 500 && !"Cinnamon roll".equals(title(grid, 2)); i++) {
            idle();
        }
        // After the refresh the count is still three, with "Cinnamon roll" third. Item 2999 now
        // has no title and no picture rows, so the refresh removes both an item the server no
        // longer lists and its pictures.
        assertEquals(3, grid.getCount());
        assertEquals("Cinnamon roll", title(grid, 2));
        assertNull(ItemHelper.getItemTitle(mContext, "2999"));
        Cursor pictures = mContext.getContentResolver().query(ScheduleContract.Items.buildPicturesUri("2999"),
                null, null, null, null);
        assertEquals(0, pictures.getCount());
    }

    @Test
    public void cartBadgeCountsTheSessionsCartAndTheMenuOpensIt() throws Exception {
        // Adds item 2002 to this session's cart with a plain GET to the cart endpoint. The body is
        // read fully before the shop opens, so the request has finished by then.
        String sid = AppHelper.getSessionId(mContext, mAppId);
        try (InputStream in = new URL("http://www.app-host.example/m3/cart.php?appdm_id=" + mAppId
                + "&add=2002&sid=" + sid).openStream()) {
            in.readAllBytes();
        }
        SinglePaneActivity shop = openShop(mContext, mAppId);
        MenuItem cart = optionsMenu(shop).findItem(R.id.menu_view_cart__itemlist);
        // The cart item starts with no icon, so the icon is polled with up to 100 idle calls.
        for (int i = 0; i < 100 && cart.getIcon() == null; i++) {
            idle();
        }
        assertNotNull(cart.getIcon());

        // The cart click starts WebActivity. Its link extra must be the app's cart link with the
        // session id and a clientKey parameter appended, in that order.
        shadowOf(shop).clickMenuItem(R.id.menu_view_cart__itemlist);
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppHelper.getCartLink(mContext, mAppId) + "&sid=" + sid + "&clientKey=YOUR_CLIENT_KEY",
                page.getStringExtra("items.id.from.items.fragment"));
    }
    @Test
    public void favouritesOnlyStaysCheckedWhenTheMenuIsMadeAgain() throws Exception {
        // The toggle is fired through the unwrapped menu, and optionsMenu is called again after
        // each step, so every check reads the menu the activity holds at that moment. Switching to
        // the grid must leave the favourites item still checked.
        SinglePaneActivity shop = openShop(mContext, mAppId);
        optionsMenu(shop).performIdentifierAction(R.id.menu_onlyfavorites, 0);
        idle();
        assertTrue(optionsMenu(shop).findItem(R.id.menu_onlyfavorites).isChecked());

        shadowOf(shop).clickMenuItem(R.id.menu_view_as_grid);
        idle();
        assertTrue(optionsMenu(shop).findItem(R.id.menu_onlyfavorites).isChecked());
    }

    @Test
    public void pullToRefreshStopsWhenTheSyncFails() throws Exception {
        // The shop's list address answers nothing, as with no connection.
        ContentValues offline = new ContentValues();
        // Points the ITEMS layout component's list url at an address with no listener, so any sync
        // that a pull-down starts fails.
        offline.put("layout_component_url", "http://127.0.0.1:9/m3/app_item_list.php");
        mContext.getContentResolver().update(ScheduleContract.Apps.buildLayoutComponentUri(mAppId), offline,
                "layout_component_id=?", new String[] {"ITEMS"});
        SyncUnit.cleanUnitMap();
        SinglePaneActivity shop = openShop(mContext, mAppId);
        // mPullToRefreshAttacher is private in ItemsFragment, so it is read by reflection from the
        // fragment tagged "single_pane". get throws if that fragment is not an ItemsFragment.
        Field attacherField = ItemsFragment.class.getDeclaredField("mPullToRefreshAttacher");
        attacherField.setAccessible(true);
        PullToRefreshAttacher attacher = (PullToRefreshAttacher) attacherField.get(
                shop.getSupportFragmentManager().findFragmentByTag("single_pane"));

        pullDown(shop.findViewById(R.id.list));
        // Refreshing must be true right after the pull, so the false reached later comes from the
        // failed sync ending it; the wait allows up to 100 idle calls.
        assertTrue(attacher.isRefreshing());
        for (int i = 0; i < 100 && attacher.isRefreshing(); i++) {
            idle();
        }
        assertFalse(attacher.isRefreshing());
    }
}
