/*
 * Robolectric test of the password gate of the private app 1003, reached through a home-screen
 * shortcut made on its store page. A launch through InitActivity from that shortcut must lead to
 * PrivateActivity. A wrong code must leave the gate open with no stored password. The right code
 * stores the password and finishes the gate, whose next intent leads through InitActivity to the
 * app's home screen. enter types a code and waits for the OK button to come back.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.InitActivityTest.nextStartedActivity;
import static com.talvavo.apps.ui.MessageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.ui.AppDetailActivity;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.Utils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password screen of a private app, against the replacement server, whose private app is the
 * wedding app 1003 with the password 2024.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateActivityTest {
    /**
     * Set by the test before enter is called, which reads it.
     */
    private PrivateActivity mActivity;

    /**
     * Fills the code into the field with id txt_your_name, clicks OK, and polls up to 300 passes
     * (at least 6 s of real sleep) while the button stays disabled; if it is already enabled after
     * the click, no polling happens.
     */
    private void enter(String code) throws InterruptedException {
        ((EditText) mActivity.findViewById(R.id.txt_your_name)).setText(code);
        Button ok = (Button) mActivity.findViewById(R.id.btnOk);
        ok.performClick();
        for (int i = 0; i < 300 && !ok.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void shortcutOfThePrivateWeddingAppAsksForItsPasswordThenOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Units cached by an earlier test hold that test's context.
        SyncUnit.cleanUnitMap();
        // The store's "Add to home screen" of the wedding app.
        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, new Intent()
                .setPackage(context.getPackageName()).setData(ScheduleContract.Apps.buildAppUri("1003"))).setup().get();
        // The options menu is opened before clicking the export item, and the wait for a non-empty
        // app name makes sure the app details have loaded.
        detail.openOptionsMenu();
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_app_name)).getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.menu_export_app);
        // The intent of the first pinned shortcut is the one a launcher tap would send.
        Intent shortcut = context.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();

        // nextStartedActivity, from InitActivityTest, gives the intent InitActivity started; it
        // must target PrivateActivity.
        Intent gate = nextStartedActivity(Robolectric.buildActivity(InitActivity.class, shortcut).setup().get());
        assertEquals(PrivateActivity.class.getName(), gate.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(PrivateActivity.class, gate).setup().get();
        // With a wrong code nothing starts, the screen stays open and no password is stored for
        // 1003.
        enter("1234");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
        assertNull(AppHelper.getPassword("1003"));

        enter("2024");
        assertTrue(mActivity.isFinishing());
        // The stored password must pass Utils.isPasswordCorrect.
        assertTrue(Utils.isPasswordCorrect(AppHelper.getPassword("1003")));
        InitActivity again = Robolectric.buildActivity(InitActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(again)).setup().get();
        assertFalse(home.isFinishing());
        shadowOf(home).clickMenuItem(android.R.id.home);
        // Position 2 is the third menu row, which must be the app's "Photos" tab.
        Cursor tab = (Cursor) ((ListView) home.findViewById(R.id.sliding_menu_list)).getItemAtPosition(2);
        assertEquals("Photos", tab.getString(tab.getColumnIndex("layout_component_name")));
    }
}
