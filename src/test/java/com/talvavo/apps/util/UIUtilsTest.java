/*
 * Checks that on a large screen, creating the store activity reroutes the items list intent, which
 * then resolves to MultiPaneActivity, and that ItemsDetailActivity is disabled in the package
 * manager.
 */
package com.talvavo.apps.util;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.ui.ItemsDetailActivity;
import com.talvavo.apps.store.ui.MiiStoreActivity;
import com.talvavo.apps.ui.tablet.MultiPaneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The store's start switches the app's screens to the ones made for the device's size.
 */
@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

    @Test
    @Config(qualifiers = "large")
    public void onATabletTheStoreTurnsToTheTabletScreens() {
        Context context = RuntimeEnvironment.getApplication();
        // Creating the activity is enough; the switch is in place without starting or resuming it.
        Robolectric.buildActivity(MiiStoreActivity.class).create();

        Intent items = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName())
                .setDataAndType(ScheduleContract.Apps.buildItemsUri("1001", "1"), "vnd.android.cursor.dir/vnd.talvavo.items");
        PackageManager pm = context.getPackageManager();
        // The intent names this package and the items MIME type, so resolution considers only this
        // app's activities for that type.
        assertEquals(MultiPaneActivity.class.getName(), pm.resolveActivity(items, 0).activityInfo.name);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(context, ItemsDetailActivity.class)));
    }
}
