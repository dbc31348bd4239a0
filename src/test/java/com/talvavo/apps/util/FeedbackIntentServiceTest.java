/*
 * Drives the feedback flow through Robolectric. The home screen's menu opens the feedback form
 * with a screenshot path, and sending the form starts FeedbackIntentService. The first test runs
 * that service until it stops itself, then checks the server log for the upload. The second test
 * adds two accounts and reads which email the form puts into the service intent for a chosen
 * spinner entry. Both tests find the service intent by skipping other started services. The first
 * test relies on GCMIntentServiceTest's helpers for app setup and the shared server log.
 */
package com.talvavo.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.FeedbackformActivity;
import com.talvavo.apps.ui.HomeActivity;

import java.io.File;
import java.time.Duration;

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

    @Test
    public void feedbackWithItsScreenshotReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String appId = context.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(context, appId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(context, appId))
                .setup().get();

        shadowOf(home).clickMenuItem(R.id.menu_feedback);
        Intent form = shadowOf(home).getNextStartedActivity();
        // The screenshot must already be written when the form opens; a missing or empty file has
        // length 0 and fails here.
        assertTrue(new File(form.getStringExtra("wallpost.picture.path.string")).length() > 0);
        FeedbackformActivity feedback = Robolectric.buildActivity(FeedbackformActivity.class, form).setup().get();
        ((EditText) feedback.findViewById(R.id.comment)).setText("The bread list loads fast.");
        shadowOf(feedback).clickMenuItem(R.id.menu_send);
        assertTrue(feedback.isFinishing());

        // Entries logged so far are counted so that the later check looks only at what this send
        // adds.
        int logged = GCMIntentServiceTest.serverLog(0).size();
        Intent send = shadowOf(feedback).getNextStartedService();
        // Other services can be started first, and each call pops the next one; if the feedback
        // service never started, the queue runs out, send becomes null and the loop throws.
        while (!FeedbackIntentService.class.getName().equals(send.getComponent().getClassName())) {
            send = shadowOf(feedback).getNextStartedService();
        }
        ServiceController<FeedbackIntentService> service = Robolectric.buildService(FeedbackIntentService.class, send)
                .create();
        // This is checked right after create() and before startCommand, so the success toast comes
        // from creating the service, not from a finished upload.
        assertEquals(context.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        service.startCommand(0, 1);
        // Waits at most 300 rounds, each moving the main looper 100 ms ahead and sleeping 50 ms
        // for real: up to 30 s of looper time and about 15 s of wall time for the service to call
        // stopSelf.
        for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        // The server refuses feedback without its screenshot.
        assertTrue(GCMIntentServiceTest.serverLog(logged).contains(
                "POST www.app-host.example/snake/sendfeedback.php -> 200"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1133));
    }

    @Test
    public void feedbackGoesUnderTheEntryTheUserChose() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(new Account("ann@mail.example", "com.google"));
        shadowOf(accounts).addAccount(new Account("ben@mail.example", "com.google"));
        Intent form = new Intent(context, FeedbackformActivity.class)
                .putExtra("wallpost.picture.path.string", File.createTempFile("screen", ".png").getPath());

        assertEquals(context.getString(R.string.anonymous), sentEmail(form, 0));
        assertEquals("ben@mail.example", sentEmail(form, 2));
    }

    /** Sends the form with the spinner's entry at that position chosen; returns the email it sends. */
    private static String sentEmail(Intent form, int entry) {
        FeedbackformActivity feedback = Robolectric.buildActivity(FeedbackformActivity.class, form).setup().get();
        ((Spinner) feedback.findViewById(R.id.spinner_email)).setSelection(entry);
        // Idling delivers the spinner's selection before the send reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(feedback).clickMenuItem(R.id.menu_send);
        Intent send = shadowOf(feedback).getNextStartedService();
        while (!FeedbackIntentService.class.getName().equals(send.getComponent().getClassName())) {
            send = shadowOf(feedback).getNextStartedService();
        }
        return send.getStringArrayExtra("com.talvavo.mapp.shop.VALUE_POST")[1];
    }
}
