package com.talvavo.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.EditText;

import com.talvavo.app.R;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.FeedbackformActivity;
import com.talvavo.apps.ui.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback from the menu of app 1001's home, sent with its screenshot to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackIntentServiceTest {

    /** The requests the replacement server logged since the given line count. */
    private static List<String> serverLog(int from) throws Exception {
        List<String> lines = Files.readAllLines(new File("target/server/server.log").toPath());
        return lines.subList(Math.min(from, lines.size()), lines.size());
    }

    @Test
    public void feedbackWithItsScreenshotReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.app_id);
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(appId);
        new SyncHelper(context).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(context, appId))
                .setup().get();

        shadowOf(home).clickMenuItem(R.id.menu_feedback);
        Intent form = shadowOf(home).getNextStartedActivity();
        assertTrue(new File(form.getStringExtra("wallpost.picture.path.string")).length() > 0);
        FeedbackformActivity feedback = Robolectric.buildActivity(FeedbackformActivity.class, form).setup().get();
        ((EditText) feedback.findViewById(R.id.comment)).setText("The bread list loads fast.");
        shadowOf(feedback).clickMenuItem(R.id.menu_send);
        assertTrue(feedback.isFinishing());

        int logged = serverLog(0).size();
        Intent send = shadowOf(feedback).getNextStartedService();
        while (!FeedbackIntentService.class.getName().equals(send.getComponent().getClassName())) {
            send = shadowOf(feedback).getNextStartedService();
        }
        ServiceController<FeedbackIntentService> service = Robolectric.buildService(FeedbackIntentService.class, send)
                .create();
        assertEquals(context.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        service.startCommand(0, 1);
        for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        String post = null;
        for (String line : serverLog(logged)) {
            post = line.startsWith("POST www.app-host.example/snake/sendfeedback.php") ? line : post;
        }
        assertNotNull(post);
        assertTrue(post, post.endsWith("-> 200"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1133));
    }
}
