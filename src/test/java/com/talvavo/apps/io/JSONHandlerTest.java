package com.talvavo.apps.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleProvider;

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
    private volatile String body;
    private volatile int status = 200;
    private Context context;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ScheduleProvider.class, ScheduleContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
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
        server.stop(0);
    }

    private static String news(String id, String title) {
        return "{\"news_id\":\"" + id + "\",\"type\":\"1\",\"title\":\"" + title
                + "\",\"postdate\":\"2014-03-21 09:30:00\",\"small_image\":\"http://img.example/" + id + ".png\"}";
    }

    private ArrayList<String> sync() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.addAll(JSONHandler.executeGet(base + "/m3/news.php?app_id=a1", new NewsListHandler(context, "a1", "3")));
        ContentResolver cr = context.getContentResolver();
        cr.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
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
        assertEquals("[n1:First:0, n2:Second:1]", sync().toString());

        body = "{\"status\":\"OK\",\"result\":[" + news("n2", "Second again") + "]}";
        assertEquals("[n2:Second again:0]", sync().toString());
    }

    @Test
    public void invalidBodyGivesEmptyBatch() throws Exception {
        body = "<html>oops</html>";
        assertTrue(JSONHandler.executeGet(base + "/m3/news.php", new NewsListHandler(context, "a1", "3")).isEmpty());
    }

    @Test
    public void unauthorizedAnswerThrows() throws Exception {
        body = "{}";
        status = 401;
        try {
            JSONHandler.executeGet(base + "/m3/user_center.php", new NewsListHandler(context, "a1", "3"));
            fail();
        } catch (HandlerException.UnauthorizedException expected) {
        }
    }
}
