// Start command (host side, not app code): Robolectric plays the device. It starts the launcher
// activity of the manifest, follows every activity the app starts, and prints and screenshots the
// screen it reaches. -Dstart=store starts store.ui.MiiStoreActivity instead.
package com.talvavo.launch;

import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if ("store".equals(System.getProperty("start"))) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(app, "com.talvavo.apps.store.ui.MiiStoreActivity");
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }

        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            Class<? extends Activity> cls = activityClass(app, intent);
            System.out.println("start: " + cls.getName());
            if (current != null) {
                current.pause().stop();
                if (current.get().isFinishing()) {
                    current.destroy();
                }
            }
            current = Robolectric.buildActivity(cls, intent).setup();
            intent = waitForNextActivity(current.get());
        }

        Activity screen = current.get();
        View decor = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        printTexts(decor);
        File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        screenshot(decor, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Runs the main looper, its clock and the app's own threads until the activity starts another
     * one, finishes, or stays quiet (nothing scheduled on the main looper) for QUIET_MS.
     */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
