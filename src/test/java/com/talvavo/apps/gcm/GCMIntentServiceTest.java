/*
 * Drives push messages end to end and then checks provider rows, posted notifications and the
 * server's request log. A RECEIVE broadcast goes to the app's package, the receiver starts
 * GCMIntentService, and the test builds that started intent into a service and runs it until the
 * service stops itself. setUp puts the app through firstRun, so each test starts from synced
 * content. Preference writes and service work run in the background, so the helpers alternate
 * idling the main looper with short sleeps, each loop bounded by a count. push, runStartedService
 * and serverLog are public and static and take the context or app id as arguments.
 */
package com.talvavo.apps.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Pushes for app 1001 as the GCM stand-in delivers them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private Context mContext;
    private String mAppId;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before each test, so every test sees content already synced for the app id from
        // R.string.app_id.
        firstRun(mContext, mAppId);
    }

    /** Leaves the app as its first run does: its preferences made, its content synced. */
    public static void firstRun(Context context, String appId) throws Exception {
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(appId);
        AppHelper.initAppPreferences(context, appId);
        new SyncHelper(context).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);
        // The preferences row is written in the background.
        for (int i = 0; i < 100 && !AppHelper.getNotifyReceivePref(appId); i++) {
            // Makes up to 100 rounds of idling plus a 50 ms sleep, about 5 s, waiting for the
            // notify-receive preference to read true. If it never does, the loop ends silently and
            // the problem shows up later as a failed assertion.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the intent service the push receiver started until it stops itself. */
    public static void runStartedService(Context context) throws Exception {
        // Idles first so the broadcast's receiver has run and started the service before the
        // started intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next intent from the shadow application's started-services queue. push clears
        // that queue beforehand, so this is the intent its broadcast caused.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create();
        // Delivers the intent with start id 1; the service is created and started but never bound.
        service.startCommand(0, 1);
        // Runs up to 300 rounds, each advancing the looper clock by 100 ms and sleeping 50 ms,
        // which gives the service about 15 s of real time.
        for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The loop ends the same way whether or not the service stopped; this assertion turns a
        // timeout into a failure.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    public static void push(Context context, String appId, String type, String id, String sequence) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Clears leftover started services so runStartedService picks up the one this broadcast
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // title and msg are fixed for every push; the news test later reads msg back as the
        // notification's content title.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName()).addCategory(context.getPackageName())
                .putExtra("type", type).putExtra("app_id", appId).putExtra("id", id)
                .putExtra("sequence", sequence).putExtra("title", "New from the bakery")
                .putExtra("msg", "Have a look"));
        runStartedService(context);
    }

    /** The requests the replacement server logged after the first `from` lines. */
    public static List<String> serverLog(int from) throws Exception {
        List<String> lines = Files.readAllLines(new File("target/server/server.log").toPath());
        // Math.min keeps an out-of-range start valid: with 5 lines and from = 8, subList(5, 5)
        // returns an empty list instead of throwing.
        return lines.subList(Math.min(from, lines.size()), lines.size());
    }

    private String layoutId(String type) {
        return layoutId(mAppId, type);
    }

    /**
     * Returns the first column of the first layout component row for the type, which the tests
     * send as the push's sequence extra. An empty cursor would make getString throw.
     */
    private static String layoutId(String appId, String type) {
        Cursor c = AppHelper.getLayoutComponent(appId, type);
        c.moveToFirst();
        return c.getString(0);
    }

    private String newsTitle(String newsId) {
        Cursor c = mContext.getContentResolver().query(ScheduleContract.News.buildNewsUri(newsId),
                new String[] {"news_title"}, null, null, null);
        // Returns null when no row exists, which the tests use to confirm a delete before a push.
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void newsPushAddsTheArticleAndNotifiesWithATapIntoIt() throws Exception {
        // Deletes the article first so a title seen afterwards can only come from the push's
        // fetch, not from the first-run sync.
        mContext.getContentResolver().delete(ScheduleContract.News.buildNewsUri("4002"), null, null);
        assertNull(newsTitle("4002"));

        push(mContext, mAppId, "NEWS", "4002", layoutId("NEWS"));

        assertEquals("Baking class", newsTitle("4002"));
        Notification shown = shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_NEWS.index);
        assertEquals("Have a look", shadowOf(shown).getContentTitle().toString());
        // The notification sound must equal the stored sound preference parsed as a Uri.
        assertEquals(Uri.parse(AppHelper.getSoundPref(mAppId)), shown.sound);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ScheduleContract.News.buildNewsUri("4002"), tap.getData());
        // The saved intent carries only the data Uri. The resolver's MIME type is added so
        // activity resolution matches on the type as well as the Uri.
        tap.setDataAndType(tap.getData(), mContext.getContentResolver().getType(tap.getData()));
        assertEquals(SinglePaneActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void itemPushFetchesTheItemOfItsTab() throws Exception {
        Uri item = ScheduleContract.Items.buildItemsUri("2002");
        mContext.getContentResolver().delete(item, null, null);

        // The sequence comes from the ITEMS layout even though the push type is ITEM.
        push(mContext, mAppId, "ITEM", "2002", layoutId("ITEMS"));

        Cursor c = mContext.getContentResolver().query(item, new String[] {"item_name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Cinnamon roll", c.getString(0));
        assertNotNull(shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_ITEMS.index));
    }

    @Test
    public void pushWithAnActionOtherThanTheThreeNamesIsStillHandled() throws Exception {
        mContext.getContentResolver().delete(ScheduleContract.News.buildNewsUri("4002"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Sends the same broadcast as push, but with an action extra of update and no title; the
        // news must still be fetched and notified.
        mContext.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(mContext.getPackageName()).addCategory(mContext.getPackageName())
                .putExtra("type", "NEWS").putExtra("app_id", mAppId).putExtra("id", "4002")
                .putExtra("sequence", layoutId("NEWS")).putExtra("action", "update").putExtra("msg", "Have a look"));
        runStartedService(mContext);

        assertEquals("Baking class", newsTitle("4002"));
        assertNotNull(shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_NEWS.index));
    }

    @Test
    public void mutedNewsIsStoredButNotNotified() throws Exception {
        // Muting news should keep the fetch but suppress the UPDATE_NEWS notification.
        AppHelper.setNotifyNewsPref(mAppId, false);

        push(mContext, mAppId, "NEWS", "4001", layoutId("NEWS"));

        assertEquals("Spring sale", newsTitle("4001"));
        assertNull(shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_NEWS.index));
    }

    @Test
    public void privateAppIsNotifiedOnlyOnceItsPasswordIsStored() throws Exception {
        String wedding = "1003";
        // Running firstRun again for app 1003 replaces, for this test, the template app id and
        // preferences that setUp made.
        firstRun(mContext, wedding);

        push(mContext, wedding, "NEWS", "4201", layoutId(wedding, "NEWS"));
        // While no password is stored, the push posts no notification.
        assertNull(shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_NEWS.index));

        // As PrivateActivity keeps it once the server accepted the password.
        AppHelper.updatePassword(mContext, wedding, Utils.encryptPassword("2024"));
        // updatePassword writes in the background, so this waits up to about 5 s for getPassword
        // to return non-null before the second push.
        for (int i = 0; i < 100 && AppHelper.getPassword(wedding) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        push(mContext, wedding, "NEWS", "4201", layoutId(wedding, "NEWS"));
        assertNotNull(shadowOf(mNotifications).getNotification(NotifyCode.UPDATE_NEWS.index));
    }

    @Test
    public void isAlivePushIsAnsweredToTheServer() throws Exception {
        // Counts the lines already logged so only requests made after the push are searched.
        int logged = serverLog(0).size();

        push(mContext, mAppId, "ISALIVE", "", "");

        assertTrue(serverLog(logged).contains("POST api.example/m3/isalive.php?clientKey=YOUR_CLIENT_KEY -> 200"));
    }

    @Test
    public void registrationIdReachesTheServer() throws Exception {
        // The application registered at start; the stand-in answers with the REGISTRATION broadcast.
        runStartedService(mContext);

        // The registration id must begin with local-, and the registrar must record it as sent to
        // the server.
        assertTrue(GCMRegistrar.getRegistrationId(mContext).startsWith("local-"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(mContext));
    }
}
