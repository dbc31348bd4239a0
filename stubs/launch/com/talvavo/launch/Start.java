// Start command (host side, not app code): Robolectric plays the device. Like a tap on the launcher
// icon it starts InitActivity (-Dstart=store: store.ui.MiiStoreActivity), follows every activity the
// app starts, runs the syncs it requests, and prints and screenshots the screen it reaches.
package com.talvavo.launch;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final long WAIT_MS = 60000;
    private static final long QUIET_MS = 5000;
    private static final String AUTHORITY = "com.talvavo.apps.sn2308";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String launcher = "store".equals(System.getProperty("start"))
                ? "com.talvavo.apps.store.ui.MiiStoreActivity" : "com.talvavo.apps.ui.InitActivity";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            Class<? extends Activity> cls = activityClass(app, intent);
            System.out.println("start: " + cls.getName());
            if (current != null) {
                // The previous activity is paused and stopped before the next one is created,
                // whereas Android creates and resumes the new activity before it stops the old
                // one; an activity that is not finishing is left stopped and never resumed, so no
                // back stack is kept.
                current.pause().stop();
                if (current.get().isFinishing()) {
                    current.destroy();
                }
            }
            current = Robolectric.buildActivity(cls, intent).setup();
            intent = waitForNextActivity(current.get());
        }

        Activity screen = current.get();
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        show(screen, "");
        if (screen instanceof SlidingFragmentActivity) {
            // The home button opens the sliding menu of the app's tabs.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            waitForNextActivity(screen);
            System.out.println("menu (home button):");
            show(screen, "-menu");
        }
    }

    private static void show(Activity screen, String suffix) throws Exception {
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        File png = new File("target/start-" + screen.getClass().getSimpleName() + suffix + ".png");
        screenshot(decor, png);
        System.out.println("screenshot: " + png.getPath());
    }

    /**
     * Runs the main looper, its clock and the app's own threads until the activity starts another
     * one, finishes, or stays quiet (nothing scheduled on the main looper) for QUIET_MS.
     */
    private static Intent waitForNextActivity(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runRequestedSync(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (activity.isFinishing()) {
                return null;
            }
            if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The system runs a sync the app requested for its account. */
    private static void runRequestedSync(Activity activity) throws Exception {
        // Only syncs for the authority in AUTHORITY are run, and only from this polling loop,
        // whereas Android's sync manager runs a requested sync for whichever authority was asked,
        // on its own schedule.
        for (Account account : AccountManager.get(activity).getAccounts()) {
            if (ShadowSyncContentResolver.runSync(activity, account, AUTHORITY) != null) {
                System.out.println("sync run for " + account.name);
            }
        }
    }

    private static Class<? extends Activity> activityClass(Application app, Intent intent) throws ClassNotFoundException {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
