/*
 * Tests item detail screens reached from the shop tab of app 1001, plus one doctor item of app
 * 1002, after the first-run helper has run in setUp. tapItem clicks list rows by title and returns
 * the intent the shop starts. waitForPictures polls until the fetched pictures appear, so later
 * assertions see the loaded item. The tests cover detail content and the intents the item starts,
 * the title surviving recreation, a star toggle that must survive server refreshes, and
 * type-specific behaviour. For a WEDDING app the pictures open Gallery, and a clinic doctor's
 * reserve button opens a service-choice dialog.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.ItemsFragmentTest.openShop;
import static com.talvavo.apps.ui.ItemsFragmentTest.optionsMenu;
import static com.talvavo.apps.ui.ItemsFragmentTest.title;
import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.pullDown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.ui.ItemsDetailActivity;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.gallery.app.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Item details of the shop of app 1001 (and of a doctor of clinic app 1002), fetched from
 * app_item.php when the screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsFragmentTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** Taps the item of that name in the shop tab and returns the intent the list sends. */
    private static Intent tapItem(SinglePaneActivity shop, String name) {
        ListView list = (ListView) shop.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(title(list, i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        return shadowOf(shop).getNextStartedActivity();
    }

    /** The detail screen, once the fetched pictures are shown. */
    private static <T extends android.app.Activity> T waitForPictures(T screen, int count) throws Exception {
        // Polls up to 200 idles until the picture block has at least count children. The screen is
        // returned either way, so a short block shows up in the test's own assertions.
        ViewGroup pictures = (ViewGroup) screen.findViewById(R.id.block_item_pictures);
        for (int i = 0; i < 200 && pictures.getChildCount() < count; i++) {
            idle();
        }
        return screen;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void itemTapShowsItsDetailPicturesLinksAndComments() throws Exception {
        SinglePaneActivity shop = openShop(mContext, mAppId);
        // A row whose data is a video URL hands that URL on as its intent data, rather than
        // opening a detail screen.
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=bakery1001"), tapItem(shop, "How we bake").getData());
        SinglePaneActivity item = waitForPictures(Robolectric.buildActivity(SinglePaneActivity.class,
                tapItem(shop, "Sourdough loaf")).setup().get(), 2);

        assertEquals("Sourdough loaf", text(item, R.id.tv_item_detail_name));
        assertEquals(mContext.getString(R.string.price, "120"), text(item, R.id.tv_item_detail_price));
        assertEquals("Slow-rised, crusty.", text(item, R.id.tv_item_detail_desc));
        // The reserve button is hidden for this shop item. The clinic doctor at the end of the
        // last test must show it.
        assertEquals(View.GONE, item.findViewById(R.id.btn_item_detail_reserve).getVisibility());
        ViewGroup links = (ViewGroup) item.findViewById(R.id.block_item_urls);
        assertEquals("Share page", ((TextView) links.getChildAt(0).findViewById(R.id.tv_link)).getText().toString());

        ((ViewGroup) item.findViewById(R.id.block_item_pictures)).getChildAt(1).performClick();
        Intent viewer = shadowOf(item).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra(PictureActivity.InitBundle.PICTURE_SELECT, -1));
        assertArrayEquals(new String[] {"Fresh from the oven", "Sliced"},
                viewer.getStringArrayExtra(PictureActivity.KEY_IMAGE_CAPTIONS));

        item.findViewById(R.id.btn_item_detail_comments).performClick();
        Intent comments = shadowOf(item).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comment id is the item id that also appears in the items URI used for the store
        // screen below.
        assertEquals("2001", comments.getStringExtra("intent.key.comment.id"));
        assertEquals("Sourdough loaf", comments.getStringExtra(Intent.EXTRA_TITLE));

        // The store's item screen shows the same item.
        ItemsDetailActivity store = waitForPictures(Robolectric.buildActivity(ItemsDetailActivity.class,
                new Intent(mContext.getString(R.string.app_action), ScheduleContract.Items.buildItemsUri("2001")))
                .setup().get(), 2);
        assertEquals("Sourdough loaf", text(store, R.id.tv_item_detail_name));
    }

    @Test
    public void itemNameStaysTheTitleWhenTheScreenIsRecreated() throws Exception {
        Cursor layout = AppHelper.getLayoutComponent(mAppId, "ITEMS");
        layout.moveToFirst();
        // The item URI is built from the first ITEMS component's id and item 2001, without going
        // through the list.
        ActivityController<SinglePaneActivity> item = Robolectric.buildActivity(SinglePaneActivity.class,
                new Intent(Intent.ACTION_VIEW, ScheduleContract.Apps.buildItemUri(mAppId, layout.getString(0), "2001")))
                .setup();
        MessageFragmentTest.waitFor(() -> "Sourdough loaf".equals(item.get().getTitle().toString()));

        // A turn of the screen, say: the item's fragment is kept, the activity is new.
        item.recreate();
        MessageFragmentTest.waitFor(() -> "Sourdough loaf".equals(item.get().getTitle().toString()));
    }

    @Test
    public void starMarksAFavouriteThatTheServerKeeps() throws Exception {
        SinglePaneActivity shop = openShop(mContext, mAppId);
        // starred() reads item 2002's star column, which this test treats as the cinnamon roll's
        // state. The state is read before the item opens, so the toggle can go either way.
        Uri roll = tapItem(shop, "Cinnamon roll").getData();
        boolean was = "1".equals(starred());
        SinglePaneActivity item = waitForPictures(Robolectric.buildActivity(SinglePaneActivity.class,
                new Intent(Intent.ACTION_VIEW, roll)).setup().get(), 1);
        item.findViewById(R.id.btn_item_detail_fav).performClick();
        // Polls up to 50 rounds while the stored star still equals its starting state. The loop
        // stops as soon as the click's update lands.
        for (int i = 0; i < 50 && was == "1".equals(starred()); i++) {
            idle();
        }
        assertEquals(was ? "0" : "1", starred());

        // Favourites only, then a refresh from the server.
        shadowOf(shop).clickMenuItem(R.id.menu_onlyfavorites);
        ListView list = (ListView) shop.findViewById(R.id.list);
        // Waits until the favourites-only filter has cut the list to two rows or fewer.
        for (int i = 0; i < 100 && list.getCount() > 2; i++) {
            idle();
        }
        boolean listed = false;
        for (int i = 0; i < list.getCount(); i++) {
            listed |= "Cinnamon roll".equals(title(list, i));
        }
        // The cinnamon roll should be listed exactly when it is now starred.
        assertEquals(!was, listed);
        // Five pull-to-refresh rounds, each followed by 30 idles. The star state stored earlier
        // must still hold after the server data is fetched again.
        for (int pull = 0; pull < 5; pull++) {
            pullDown(list);
            for (int i = 0; i < 30; i++) {
                idle();
            }
        }
        assertEquals(was ? "0" : "1", starred());
        // With the favourites filter on, the menu item must still have an icon.
        assertNotNull(optionsMenu(shop).findItem(R.id.menu_onlyfavorites).getIcon());
    }

    private String starred() {
        // Returns item 2002's item_starred value as a string. Callers count only "1" as starred.
        android.database.Cursor c = mContext.getContentResolver().query(ScheduleContract.Items.buildItemsUri("2002"),
                new String[] {"item_starred"}, null, null, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void weddingPicturesOpenTheAlbumAndDoctorsOfferReservations() throws Exception {
        // A wedding app's build: its pictures page through the album.
        ContentValues wedding = new ContentValues();
        // The app row's type is changed to WEDDING before the shop opens. The cart menu item must
        // then be hidden.
        wedding.put("app_type", "WEDDING");
        mContext.getContentResolver().update(ScheduleContract.Apps.buildAppUri(mAppId), wedding, null, null);
        SinglePaneActivity shop = openShop(mContext, mAppId);
        assertFalse(optionsMenu(shop).findItem(R.id.menu_view_cart__itemlist).isVisible());
        SinglePaneActivity item = waitForPictures(Robolectric.buildActivity(SinglePaneActivity.class,
                tapItem(shop, "Sourdough loaf")).setup().get(), 2);
        ((ViewGroup) item.findViewById(R.id.block_item_pictures)).getChildAt(1).performClick();
        Intent album = shadowOf(item).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), album.getComponent().getClassName());
        Gallery gallery = Robolectric.buildActivity(Gallery.class, album).setup().get();
        // Gallery's pager is taken as the first child of the content view. It must hold both
        // pictures and start at the tapped index 1.
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A doctor of the clinic app takes appointments for its services.
        TemplateUtils.setAppId("1002");
        new SyncHelper(mContext).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        SinglePaneActivity doctor = waitForPictures(Robolectric.buildActivity(SinglePaneActivity.class,
                new Intent(Intent.ACTION_VIEW, ScheduleContract.Apps.buildItemUri("1002", "1", "3001")))
                .setup().get(), 1);
        View reserve = doctor.findViewById(R.id.btn_item_detail_reserve);
        // The reserve button may turn visible only after the item loads, so the test polls up to
        // 100 rounds first.
        for (int i = 0; i < 100 && reserve.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        reserve.performClick();
        idle();
        // The tap should add a dialog fragment under this tag to the doctor screen's fragment
        // manager.
        assertNotNull(doctor.getSupportFragmentManager().findFragmentByTag("dialog_choose_apointment_service"));
    }
}
