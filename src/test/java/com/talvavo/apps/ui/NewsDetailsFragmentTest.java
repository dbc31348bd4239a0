/*
 * Tests news detail screens after setUp runs an app sync. tapNews opens the News tab, clicks the
 * row with a given title and returns the started intent, which the tests then build into an
 * activity. One test checks a map article's contact block, map and check-in clicks and share text.
 * The other checks a sale's dates, banner and linked items, a news entry that opens a web page,
 * and the store's own news screen. The text helper polls a TextView until it is non-empty.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static com.talvavo.apps.ui.NewsFragmentTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.ui.NewsDetailActivity;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * News articles of app 1001, after the app sync the sync adapter runs.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailsFragmentTest {
    /**
     * Application context, fetched again in setUp before every test.
     */
    private Context mContext;
    /**
     * App id from R.string.app_id, used for the sync, the tab and the expected extras.
     */
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        // SyncUnit's map is cleared and TemplateUtils gets the app id before performSync runs with
        // FLAG_SYNC_NONE, so the provider holds the app's news before any screen opens.
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(mAppId);
        new SyncHelper(mContext).performSync(null, SyncHelper.FLAG_SYNC_NONE);
        // Downloaded on an earlier run, as InitActivity stamps it.
        AppHelper.updateInitProcessTimestamp(mContext, mAppId, System.currentTimeMillis());
    }

    /** Taps the news of that title in the news tab and returns the intent the list sends. */
    private Intent tapNews(String title) throws Exception {
        // Builds the News tab's SinglePaneActivity from openTab's intent and waits through
        // waitForRows with 4 before scanning.
        SinglePaneActivity list = Robolectric.buildActivity(SinglePaneActivity.class,
                openTab(mContext, mAppId, "News")).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitForRows(rows, 4);
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is read as a Cursor, with its title in the NewsQuery.NEWS_TITLE column.
            // Every matching row is clicked, not only the first. If no title matches, nothing is
            // clicked and no started activity is recorded.
            Cursor row = (Cursor) rows.getItemAtPosition(i);
            if (title.equals(row.getString(NewsFragment.NewsQuery.NEWS_TITLE))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) throws InterruptedException {
        // Polls the TextView with up to 100 idle calls until it has text. If it never fills, the
        // empty text is returned and the caller's assertEquals fails.
        for (int i = 0; i < 100 && ((TextView) activity.findViewById(id)).getText().length() == 0; i++) {
            idle();
        }
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapNewsShowsItsContactBlockAndShares() throws Exception {
        // Builds the article from the intent the tap returns. The phone and business-hour lines
        // are compared with the formatted string resources.
        SinglePaneActivity article = Robolectric.buildActivity(SinglePaneActivity.class,
                tapNews("Our second shop is open")).setup().get();

        assertEquals("Our second shop is open", article.getTitle().toString());
        assertEquals("Find us by the river.", text(article, R.id.news_description));
        assertEquals(mContext.getString(R.string.telephone, "02-2345-6790"), text(article, R.id.tv_about_telephone));
        assertEquals(mContext.getString(R.string.business_hour, "Mon-Sat 07:00-19:00"),
                text(article, R.id.tv_about_office_hour));
        // The map image starts a maps query with the address percent-encoded and walking
        // directions. The check-in button starts CheckInListActivity with this app id.
        article.findViewById(R.id.iv_about_map).performClick();
        assertEquals("http://maps.google.com/maps?f=d&saddr=&q=3%20River%20Road%2C%20Taipei&hl=tw&dirflg=w",
                shadowOf(article).getNextStartedActivity().getData().toString());
        article.findViewById(R.id.btn_about_check_in).performClick();
        Intent checkIn = shadowOf(article).getNextStartedActivity();
        assertEquals(CheckInListActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals(mAppId, checkIn.getStringExtra("this.app.id"));

        shadowOf(article).clickMenuItem(R.id.menu_share);
        // The started intent carries the share intent in EXTRA_INTENT, as Intent.createChooser
        // does. The shared text must end with the share page for this app and news id 4003.
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://service.example/app_v4.php?id=" + mAppId + "&nid=4003"));
    }

    @Test
    public void linkedItemsOpenTheItemAndALinkedNewsOpensItsPage() throws Exception {
        // The linked loaf is a favourite, as its star in the shop stores it.
        ContentValues starred = new ContentValues();
        // The update carries the caller-is-sync-adapter parameter on item 2001's uri; this is the
        // star that the linked item must later show.
        starred.put("item_starred", "1");
        mContext.getContentResolver().update(ScheduleContract.addCallerIsSyncAdapterParameter(
                ScheduleContract.Items.buildItemsUri("2001")), starred, null, null);
        SinglePaneActivity sale = Robolectric.buildActivity(SinglePaneActivity.class, tapNews("Spring sale"))
                .setup().get();
        // Shop apps show the sale's dates; its banner opens the picture viewer.
        assertEquals("2024-04-01 ~ 2024-04-07", text(sale, R.id.news_date));
        // The banner click passes the large picture's url as the first entry of KEY_IMAGE_URLS.
        sale.findViewById(R.id.iv_news_item_main).performClick();
        Intent banner = shadowOf(sale).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("http://www.app-host.example/images/news/4001-big.png",
                banner.getStringArrayExtra(PictureActivity.KEY_IMAGE_URLS)[0]);
        ViewGroup items = (ViewGroup) sale.findViewById(R.id.block_news_avd_items);
        // Linked items appear in the block only after the article loads, so it is polled with up
        // to 100 idle calls until it has a child.
        for (int i = 0; i < 100 && items.getChildCount() == 0; i++) {
            idle();
        }
        View item = items.getChildAt(0);
        assertEquals("Sourdough loaf", ((TextView) item.findViewById(R.id.tv_item_title)).getText().toString());
        // The star drawable must come from btn_fav_on, which reflects the favourite set at the
        // start of the test.
        assertEquals(R.drawable.btn_fav_on,
                shadowOf(((ImageView) item.findViewById(R.id.btn_item_fav)).getDrawable()).getCreatedFromResId());
        // The click must open item 2001's uri with its title in EXTRA_TITLE. A SinglePaneActivity
        // built from that intent then shows the item's detail name.
        item.performClick();
        Intent opened = shadowOf(sale).getNextStartedActivity();
        assertEquals("2001", ScheduleContract.Items.getItemsId(opened.getData()));
        assertEquals("Sourdough loaf", opened.getStringExtra(Intent.EXTRA_TITLE));
        SinglePaneActivity loaf = Robolectric.buildActivity(SinglePaneActivity.class, opened).setup().get();
        assertEquals("Sourdough loaf", text(loaf, R.id.tv_item_detail_name));

        // The baking-notes news is a link: its screen starts WebActivity with the app's share page
        // and finishes itself at once.
        Intent linked = tapNews("Our baking notes");
        SinglePaneActivity notes = Robolectric.buildActivity(SinglePaneActivity.class, linked).setup().get();
        Intent page = shadowOf(notes).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app-share.example/?a=1001", page.getStringExtra("items.id.from.items.fragment"));
        assertTrue(notes.isFinishing());

        // The store's news screen shows the same article.
        NewsDetailActivity store = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(mContext.getString(R.string.app_action), linked.getData())).setup().get();
        // The store activity gets the app_action string and the same data uri, and must show the
        // same description.
        assertEquals("Recipes on our share page.", text(store, R.id.news_description));
    }
}
