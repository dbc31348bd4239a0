/*
 * Tests the sync's path from an HTTP GET, through a JSON handler, into a provider batch, and back
 * out as rows. Before each test a loopback HttpServer on a free port starts and answers every path
 * with the current body and status fields, so a test sets those fields before each executeGet.
 * sync fetches the news list for app a1 and layout 3, applies the operations, and reads the list
 * back ordered by news_order. Other tests cover fields missing from an answer, a non-JSON body and
 * a 401 answer.
 */
package com.talvavo.apps.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.talvavo.apps.clinic.io.ClinicInfoHandler;
import com.talvavo.apps.clinic.io.ClinicInformHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleProvider;
import com.talvavo.apps.util.TemplateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The sync's path: GET, handler, batch, provider rows. */
@RunWith(RobolectricTestRunner.class)
public class JSONHandlerTest {
    private HttpServer server;
    private String base;
    /**
     * body and status are volatile because the server's handler reads them on its own thread while
     * the tests write them on the test thread.
     */
    private volatile String body;
    private volatile int status = 200;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Registers the provider under the contract's authority so applyBatch and query reach it.
        Robolectric.setupContentProvider(ScheduleProvider.class, ScheduleContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the real port is read back when base is built.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the current body as UTF-8 and the current status, whatever its
            // path or query.
            byte[] bytes = body.getBytes("UTF-8");
            // The length is the byte count, not the character count, so non-ASCII bodies are
            // framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops with no delay so this test's server is gone before the next setUp binds another.
        server.stop(0);
    }

    /**
     * Builds one news object with a fixed type, postdate and image. The id and title are inserted
     * unescaped, so they must not contain quotes.
     */
    private static String news(String id, String title) {
        return "{\"news_id\":\"" + id + "\",\"type\":\"1\",\"title\":\"" + title
                + "\",\"postdate\":\"2014-03-21 09:30:00\",\"small_image\":\"http://img.example/" + id + ".png\"}";
    }

    private ArrayList<String> sync() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(JSONHandler.executeGet(base + "/m3/news.php?app_id=a1", new NewsListHandler(context, "a1", "3")));
        ContentResolver cr = context.getContentResolver();
        cr.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
        // Rows come back sorted by news_order and are formatted as id:title:order.
        Cursor c = cr.query(ScheduleContract.Apps.buildNewsListUri("a1", "3"),
                new String[]{"news_id", "news_title", "news_order"}, null, null, "news_order");
        ArrayList<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getInt(2));
        }
        c.close();
        return rows;
    }

    @Test
    public void newsListIsStoredUpdatedAndPruned() throws Exception {
        body = "{\"status\":\"OK\",\"result\":[" + news("n1", "First") + "," + news("n2", "Second") + "]}";
        // Order follows position in the result array: n1 gets 0 and n2 gets 1.
        assertEquals("[n1:First:0, n2:Second:1]", sync().toString());

        body = "{\"status\":\"OK\",\"result\":[" + news("n2", "Second again") + "]}";
        // The second answer leaves out n1, so n1 is removed, and n2 is renamed and renumbered to
        // 0. The handler's batch therefore both updates and prunes.
        assertEquals("[n2:Second again:0]", sync().toString());
    }

    private String row(Uri uri, String... columns) {
        Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
        c.moveToFirst();
        String row = c.getString(0) + ":" + c.getString(1);
        c.close();
        return row;
    }

    @Test
    public void fieldsLeftOutOfTheAnswerAreStoredAsNone() throws Exception {
        // The assertions read the preferences row for a1, so the template app id and that row are
        // set up before the handlers run.
        TemplateUtils.setAppId("a1");
        ContentValues prefs = new ContentValues();
        prefs.put("app_id", "a1");
        context.getContentResolver().insert(ScheduleContract.Apps.buildAppPreferencesUri("a1"), prefs);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // The body is swapped before each GET, and all three handlers' operations collect in one
        // batch that is applied once.
        body = "{\"status\":\"OK\",\"comment\":\"c7\"}";
        batch.addAll(JSONHandler.executeGet(base + "/m3/isms_isdoctor.php", new ClinicInfoHandler(context, "a1")));
        body = "{\"status\":\"OK\",\"result\":{\"list\":[{\"msg_id\":\"m1\",\"message\":\"Booked\"}]}}";
        batch.addAll(JSONHandler.executeGet(base + "/m3/notification_list.php", new ClinicInformHandler(context)));
        body = "{\"status\":\"OK\",\"result\":{\"item_id\":\"i9\",\"name\":\"Rye bread\",\"favorite\":\"0\"}}";
        batch.addAll(JSONHandler.executeGet(base + "/m3/app_item.php", new ItemsHandler(context, "3")));
        context.getContentResolver().applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);

        // The answer has a comment but no doctor flag, so clinic_is_doctor is stored as 0 and c7
        // lands in clinic_patient_id.
        assertEquals("0:c7", row(ScheduleContract.Apps.buildAppPreferencesUri("a1"), "clinic_is_doctor", "clinic_patient_id"));
        assertEquals("0:Booked", row(ScheduleContract.Clinic.buildInformUri("a1"), "inform_has_read", "inform_message"));
        // The item answer has neither a doctor flag nor an external link, so they are stored as 0
        // and null.
        assertEquals("0:null", row(ScheduleContract.Items.buildItemsUri("i9"), "item_is_doctor", "item_external_link"));
    }

    @Test
    public void invalidBodyGivesEmptyBatch() throws Exception {
        body = "<html>oops</html>";
        // A non-JSON body yields an empty batch rather than an exception.
        assertTrue(JSONHandler.executeGet(base + "/m3/news.php", new NewsListHandler(context, "a1", "3")).isEmpty());
    }

    @Test
    public void unauthorizedAnswerThrows() throws Exception {
        // A 401 status must make executeGet throw UnauthorizedException; fail() runs only if the
        // call returns normally.
        body = "{}";
        status = 401;
        try {
            JSONHandler.executeGet(base + "/m3/user_center.php", new NewsListHandler(context, "a1", "3"));
            fail();
        } catch (HandlerException.UnauthorizedException expected) {
        }
    }
}
