/*
 * Drives the screen opened from the app's "About us" tab under Robolectric and checks what it
 * shows and where its taps lead. Before each test, setUp runs the first-run helper from
 * GCMIntentServiceTest for the app id read from resources, so each test starts from the same
 * synced data. CheckInListFragmentTest also calls openAbout, so openAbout returns only after
 * polling for the contact block to fill. The single test checks the texts, then the picture viewer
 * intent, the link intent and the two contact buttons, taking each started intent from the
 * activity's shadow.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.phone.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The about tab of app 1001, filled by the first-run app sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        // The application context from Robolectric, so the first-run data and the activities built
        // later share one content resolver.
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** The about screen the tab opens, once its four parts are shown. */
    static AboutActivity openAbout(Context context, String appId) throws Exception {
        // openTab yields the intent of the tab with that name. Asserting its class first makes a
        // wrong tab fail here rather than in a later cast or lookup.
        Intent tab = openTab(context, appId, "About us");
        assertEquals(AboutActivity.class.getName(), tab.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the waits below.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tab).setup().get();
        ViewGroup contacts = (ViewGroup) about.findViewById(R.id.block_about_contact);
        // Polls up to 100 rounds of idle() until the contact block has at least two children.
        // Child 1 is indexed later, so a shorter block would break those lookups. If the content
        // never arrives, the loop still ends and the assertions that follow fail.
        for (int i = 0; i < 100 && contacts.getChildCount() < 2; i++) {
            idle();
        }
        // One more round after the loop, so work queued together with the contacts also gets a
        // turn before the screen is returned.
        idle();
        return about;
    }

    @Test
    public void aboutTabShowsTheShopWithPicturesLinksAndContacts() throws Exception {
        AboutActivity about = openAbout(mContext, mAppId);

        assertEquals("Corner Bakery", ((TextView) about.findViewById(R.id.tv_about_name)).getText().toString());
        assertEquals("A family bakery since 1988.",
                ((TextView) about.findViewById(R.id.tv_about_desc)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.panel_description).getVisibility());
        // Child index 1 of the contact block holds the telephone text and both buttons. Child 0 is
        // not examined.
        View contact = ((ViewGroup) about.findViewById(R.id.block_about_contact)).getChildAt(1);
        assertEquals(mContext.getString(R.string.telephone, "02-2345-6789"),
                ((TextView) contact.findViewById(R.id.tv_about_telephone)).getText().toString());

        ViewGroup pictures = (ViewGroup) about.findViewById(R.id.layout_gallery);
        assertEquals(2, pictures.getChildCount());
        // Tapping the second picture should open the viewer on index 1 and pass both image URLs in
        // their order, as the assertions below expect.
        pictures.getChildAt(1).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each later call
        // sees only activities started after it.
        Intent viewer = shadowOf(about).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra(PictureActivity.InitBundle.PICTURE_SELECT, -1));
        assertEquals("Corner Bakery", viewer.getStringExtra(PictureActivity.InitBundle.TITLE));
        assertArrayEquals(new String[] {"http://www.app-host.example/images/about/1001-1.png",
                "http://www.app-host.example/images/about/1001-2.png"},
                viewer.getStringArrayExtra(PictureActivity.KEY_IMAGE_URLS));

        View link = ((ViewGroup) about.findViewById(R.id.block_about_urls)).getChildAt(0);
        TextView linkText = (TextView) link.findViewById(R.id.tv_link);
        assertEquals("Our shop page", linkText.getText().toString());
        // The click goes to the link's text view, not to its row.
        linkText.performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app-share.example/?a=1001", page.getStringExtra("items.id.from.items.fragment"));

        // The expected directions URL has an empty saddr and the address URL-encoded, with spaces
        // as %20 and the comma as %2C.
        contact.findViewById(R.id.btn_about_take_me).performClick();
        assertEquals("http://maps.google.com/maps?f=d&hl=tw&saddr=&daddr=12%20Market%20Street%2C%20Taipei",
                shadowOf(about).getNextStartedActivity().getData().toString());
        contact.findViewById(R.id.btn_about_check_in).performClick();
        // Only the end of the class name is checked for the check-in screen.
        assertTrue(shadowOf(about).getNextStartedActivity().getComponent().getClassName()
                .endsWith("CheckInListActivity"));
    }
}
