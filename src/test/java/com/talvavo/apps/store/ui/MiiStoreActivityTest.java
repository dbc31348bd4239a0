/*
 * Drives the store screens end to end under Robolectric. A screen is built, the sync request it
 * left on the shadow content resolver is checked, that sync is run in the test thread, and then
 * the test reads what the list fragments, the detail screen or the started intents show. The
 * shared helpers open a screen with its sync already run, wait for a list row, and find list
 * fragments by order. Each test relies on the account built in setUp and on SyncUnit's cache being
 * emptied before it runs.
 */
package com.talvavo.apps.store.ui;

import static com.talvavo.apps.ui.MessageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.ui.HomeActivity;
import com.talvavo.apps.ui.HomeActivityTest;
import com.talvavo.apps.ui.InitActivity;
import com.talvavo.apps.ui.InitActivityTest;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.launch.ShadowSyncContentResolver;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The store against the replacement server's listing: home lists, search, app detail, favourite
 * and follow, entering an app.
 */
@RunWith(RobolectricTestRunner.class)
public class MiiStoreActivityTest {
    private Context mContext;
    /**
     * Account under which the app records its sync requests; status lookups must use this same
     * name and type or they find nothing.
     */
    private Account mAccount;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Built from the name AccountUtils reports and the type resource, as the app does when it
        // requests a sync.
        mAccount = new Account(AccountUtils.getTalvavoAccount(mContext), mContext.getString(R.string.account_type));
        // Units cached by an earlier test hold that test's context.
        SyncUnit.cleanUnitMap();
    }

    /** Creates the screen, runs the sync it asked for as the system does, then shows it. */
    private <T extends Activity> T open(Class<T> cls, Intent intent, SyncAction expected) throws Exception {
        // Only create() runs here, so the sync the screen asks for during creation is recorded and
        // can be run before start and resume begin loading data.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // Status of the latest request for this account and authority; its extras are the bundle
        // the screen passed with the request.
        Bundle requested = ShadowContentResolver.getStatus(mAccount, ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        assertEquals(expected.index(), requested.getInt(SyncAction.BUNDLE_KEY_SYNC_ACTION));
        // Runs the requested sync synchronously, so the provider already holds the listing when
        // the lifecycle below starts the loaders.
        ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Waits until the adapter exists and holds more than position rows, so position is zero-based:
     * row(list, 2) waits for at least three rows. It then reads app_name from the item, cast to a
     * Cursor.
     */
    private static String row(final ListFragment list, final int position) throws Exception {
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > position);
        Cursor c = (Cursor) list.getListAdapter().getItem(position);
        return c.getString(c.getColumnIndex("app_name"));
    }

    /**
     * page is decremented only on AppListFragment matches, and the comparison uses its value
     * before the decrement. For page 2 the matches see 2, 1 and then 0, so the third
     * AppListFragment in fragment-manager order is returned. Null comes back when there are fewer
     * matches.
     */
    private static ListFragment appList(Activity activity, int page) {
        for (android.support.v4.app.Fragment f : ((BaseActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof AppListFragment && page-- == 0) {
                return (ListFragment) f;
            }
        }
        return null;
    }

    /**
     * Launcher intent aimed at the store activity by class name, as the home screen would start
     * it.
     */
    private static Intent store() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MiiStoreActivity.class.getName());
    }

    /** What HelpUtils.startUriActivity sends for an app of the lists. */
    private Intent detail(String appId) {
        // Carries no action, so it resolves to a screen only through the type the provider gives
        // its app URI.
        return new Intent().setPackage(mContext.getPackageName()).setData(ScheduleContract.Apps.buildAppUri(appId));
    }

    @Test
    public void homeListsTheLatestAndTheHottestApps() throws Exception {
        // A launched store must ask for the home listing sync before it shows anything.
        MiiStoreActivity store = open(MiiStoreActivity.class, store(), SyncAction.MII_HOME);

        assertEquals("Anna and Ben's Wedding", row(store.mLatestAppsFragment, 0));
        // Waits for at least three hot rows, so the loop below can read positions 0 to 2.
        row(store.mHotAppsFragment, 2);
        // The loop reads the download count at the current row, moves one row on, and checks that
        // the count does not rise: row 0 is at least row 1, and row 1 is at least row 2.
        Cursor hottest = (Cursor) store.mHotAppsFragment.getListAdapter().getItem(0);
        for (int i = 1; i < 3; i++) {
            int downloads = hottest.getInt(hottest.getColumnIndex("app_download"));
            hottest.moveToPosition(i);
            assertTrue(downloads >= hottest.getInt(hottest.getColumnIndex("app_download")));
        }
    }

    @Test
    public void searchShowsTheAppsFoundOverTheHome() throws Exception {
        ActivityController<MiiStoreActivity> controller = Robolectric.buildActivity(MiiStoreActivity.class, store()).setup();
        // What the menu's search view sends to the searchable activity on submit.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "clinic"));
        // Lets the handling of the new intent run on the main looper; that handling posts the
        // search sync request read below.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle requested = ShadowContentResolver.getStatus(mAccount, ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        // The query typed by the user travels in the sync extras under this key.
        assertEquals("clinic", requested.getString("com.talvavo.app.SEARCH_KEYWORDS"));
        ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);
        final MiiStoreActivity store = controller.get();

        // Search results go into the third AppListFragment (page 2), after the two home lists.
        assertEquals("Green Valley Clinic", row(appList(store, 2), 0));
        assertEquals(1, appList(store, 2).getListAdapter().getCount());
        // The subtitle is set asynchronously from the result count and the query, so it is polled
        // until it is present.
        assertEquals("1 app(s) found for \"clinic\"",
                waitFor(() -> store.getSupportActionBar().getSubtitle()).toString());
    }

    @Test
    public void appTappedInTheListIsDownloadedAndEnteredWithItsContent() throws Exception {
        MiiStoreActivity store = open(MiiStoreActivity.class, store(), SyncAction.MII_HOME);
        assertEquals("Green Valley Clinic", row(store.mLatestAppsFragment, 2));
        ListView latest = store.mLatestAppsFragment.getListView();
        // Clicks the third row of the latest list, passing its view, position and id as a real tap
        // would.
        latest.performItemClick(latest.getChildAt(2), 2, latest.getItemIdAtPosition(2));
        // The next started activity is taken off the queue, so later calls see only activities
        // started after this one.
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(detail("1002").getData(), opened.getData());
        // The started intent carries no type; this copy adds the type the provider reports for the
        // app URI, which is what an intent filter on MIME type matches.
        Intent typed = new Intent(opened).setDataAndType(opened.getData(), opened.resolveType(mContext));
        assertEquals(AppDetailActivity.class.getName(), mContext.getPackageManager().resolveActivity(typed, 0).activityInfo.name);

        // The detail screen is fed the exact intent the list sent.
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, opened).setup().get();
        final TextView name = (TextView) detail.findViewById(R.id.tv_app_name);
        // The name is filled once the app's data has loaded, so it is polled until it is
        // non-empty.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Green Valley Clinic", name.getText().toString());
        assertEquals("green_valley", ((TextView) detail.findViewById(R.id.tv_actor)).getText().toString());
        ((CheckBox) detail.findViewById(R.id.cb_splash)).setChecked(true);
        detail.findViewById(R.id.btn_download).performClick();

        // The download click starts the home screen asynchronously, so the test polls until an
        // activity has been started.
        Intent home = waitFor(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The app id is handed to the home screen under this extra key.
        assertEquals("1002", home.getStringExtra("this.app.id"));
        // Not downloaded yet: home hands the app to InitActivity, whose first run opens its home.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // A home screen for an app that is not yet downloaded finishes itself at once.
        assertTrue(first.isFinishing());
        Intent init = shadowOf(first).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        // The helper from InitActivityTest returns what the init screen starts once its first run
        // has completed.
        Intent again = InitActivityTest.nextStartedActivity(Robolectric.buildActivity(InitActivity.class, init).setup().get());
        // Init reopens the same home screen component that first passed it the app.
        assertEquals(home.getComponent(), again.getComponent());

        // Its home opens directly now, with the clinic's latest news and doctors and its tabs.
        HomeActivity clinic = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
        // With the app's data now present, the home screen stays open.
        assertFalse(clinic.isFinishing());
        final ListView dashboard = (ListView) clinic.findViewById(android.R.id.list);
        // Polls until both expected entries appear among the dashboard's titles, since they load
        // separately.
        waitFor(() -> {
            List<String> titles = HomeActivityTest.dashboardTitles(dashboard);
            return titles.contains("Flu shots") && titles.contains("Dr. Lin");
        });
        // The home menu item opens the sliding tab menu; the third entry of that menu's cursor is
        // then read.
        shadowOf(clinic).clickMenuItem(android.R.id.home);
        Cursor tab = (Cursor) ((ListView) clinic.findViewById(R.id.sliding_menu_list)).getItemAtPosition(2);
        assertEquals("Doctors", tab.getString(tab.getColumnIndex("layout_component_name")));
    }

    @Test
    public void appFavouritedInItsDetailIsFollowedAfterTheNextSync() throws Exception {
        // A unique id per run, so each run signs in as a new user with no favourites left from
        // earlier runs.
        AccountUtils.loginWithFacebook("fb-" + System.nanoTime());
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, detail("1003")).setup().get();
        // Opens the options menu so its items exist before clickMenuItem is called on them.
        detail.openOptionsMenu();
        final TextView name = (TextView) detail.findViewById(R.id.tv_app_name);
        waitFor(() -> name.getText().length() > 0);

        shadowOf(detail).clickMenuItem(R.id.menu_add_fav);
        // Following starts the track screen; its intent is kept and reused for each attempt below.
        shadowOf(detail).clickMenuItem(R.id.menu_follow);
        final Intent follow = shadowOf(detail).getNextStartedActivity();
        // The track sync replaces the followed apps with the server's list; it runs again until
        // the favourite has reached the server.
        AppTrackActivity track = waitFor(() -> {
            // Each attempt opens a fresh track screen, which must request and then run the track
            // sync. It returns null while the first list is empty, so waitFor keeps retrying.
            AppTrackActivity a = open(AppTrackActivity.class, follow, SyncAction.ITEM_APP_TRACK);
            return appList(a, 0).getListAdapter() != null && appList(a, 0).getListAdapter().getCount() > 0 ? a : null;
        });

        assertEquals("Anna and Ben's Wedding", row(appList(track, 0), 0));
        // The track screen takes its title from the track title resource.
        assertEquals(track.getString(R.string.title_track), track.getTitle().toString());
    }

    /** Once the app's info has reached the detail screen, share offers the app instead of asking to wait. */
    private static Intent shared(final AppDetailActivity detail) throws Exception {
        // The options menu must be open before share can be clicked.
        detail.openOptionsMenu();
        // Share is clicked again on each poll until it starts an activity, which happens only once
        // the detail screen holds the app's info.
        return waitFor(() -> {
            shadowOf(detail).clickMenuItem(R.id.menu_share);
            return shadowOf(detail).getNextStartedActivity();
        });
    }

    @Test
    public void appDetailKeepsItsInfoWhenTurnedAndItsAddressWhenTheAppIsGone() throws Exception {
        ActivityController<AppDetailActivity> controller = Robolectric.buildActivity(AppDetailActivity.class, detail("1002")).setup();
        // Before any lifecycle change, share already offers a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shared(controller.get()).getAction());
        // The user leaves for another app and comes back, then turns the device.
        controller.pause().stop();
        // Runs the work posted while the screen was stopped, before it comes back.
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        // Recreation replaces the activity with a new instance, as a configuration change does;
        // the checks below use that new instance.
        final AppDetailActivity detail = controller.recreate().get();
        // The recreated screen offers the chooser again, so the app's info survived recreation.
        assertEquals(Intent.ACTION_CHOOSER, shared(detail).getAction());

        final TextView address = (TextView) detail.findViewById(R.id.tv_address);
        waitFor(() -> address.getText().length() > 0);
        // The app leaves the store's data, as a sync removes it; the screen's reload finds no row.
        mContext.getContentResolver().delete(ScheduleContract.addCallerIsSyncAdapterParameter(
                ScheduleContract.Apps.buildAppUri("1002")), null, null);
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDetailFragment) {
                // The screen's app query (its only loader, id 1) holds the empty reload.
                final Object loader = f.getLoaderManager().getLoader(1);
                // Reads the loader's cursor by reflection and waits until the reload after the
                // delete returns zero rows.
                waitFor(() -> ((Cursor) ReflectionHelpers.getField(loader, "mCursor")).getCount() == 0);
            }
        }
        // The address view still shows the earlier text even though the app's row is gone.
        address.performClick();
        // The map intent is built from the displayed text, so the address works without the app's
        // row.
        assertEquals("geo:0,0?q=" + address.getText(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void followedItemWithoutAPictureShowsNoOtherItemsPicture() throws Exception {
        // What the track sync stores for two followed items, the second one without a picture.
        for (String thumb : new String[] { "http://www.app-host.example/images/item/2001-1.png", null }) {
            ContentValues item = new ContentValues();
            // nanoTime gives each insert a distinct updated value.
            item.put("updated", System.nanoTime());
            item.put("layout_id", 1);
            item.put("item_id", thumb == null ? "2002" : "2001");
            item.put("item_starred", 1);
            item.put("item_thumb_url", thumb);
            item.put("app_name", "Corner Bakery");
            mContext.getContentResolver().insert(ScheduleContract.addCallerIsSyncAdapterParameter(
                    ScheduleContract.Items.CONTENT_URI), item);
        }
        // The track screen opens without an intent and lists the starred items inserted above.
        AppTrackActivity track = Robolectric.buildActivity(AppTrackActivity.class).setup().get();
        ItemsFragment items = null;
        for (android.support.v4.app.Fragment f : track.getSupportFragmentManager().getFragments()) {
            // Keeps the last ItemsFragment found, ignoring other fragments; the list access below
            // assumes one exists.
            items = f instanceof ItemsFragment ? (ItemsFragment) f : items;
        }
        final ListView list = items.getListView();
        // Waits until both inserted items are in the list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The first row's picture loads in place of the placeholder; scrolling then binds its
        // recycled view to the second item.
        View row = list.getAdapter().getView(0, null, list);
        final ImageView picture = (ImageView) row.findViewById(R.id.iv_item);
        // Polls until the row's drawable no longer comes from the placeholder resource, then keeps
        // the loaded picture.
        Drawable loaded = waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId()
                != R.drawable.person_image_empty ? picture.getDrawable() : null);
        // Passing the first row as convertView makes the adapter rebind that same view to the
        // picture-less second item.
        list.getAdapter().getView(1, row, list);
        assertNotSame(loaded, picture.getDrawable());
        // The recycled view shows the placeholder rather than the first item's picture.
        assertEquals(R.drawable.person_image_empty, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
