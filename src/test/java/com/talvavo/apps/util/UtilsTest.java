/*
 * Unit tests for the static helpers in Utils: login id checks, password encryption round trips,
 * image URL size parameters, timestamp parsing, and downloading a picture to a local file path.
 * The download test starts a loopback HTTP server and stops it in a finally block, so a failing
 * assertion does not leave it running.
 */
package com.talvavo.apps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void loginIdMustBeEmailOrPhone() {
        assertTrue(Utils.isValidEmail("ann@mail.example"));
        // A plain number and one with a leading + both pass, while a short dashed string does not.
        assertTrue(Utils.isValidPhone("0912345678"));
        assertTrue(Utils.isValidPhone("+886912345678"));
        assertFalse(Utils.isValidEmail("ann@"));
        assertFalse(Utils.isValidPhone("12-34"));
        assertFalse(Utils.isValidEmail("") || Utils.isValidPhone(""));
    }

    @Test
    public void storedPasswordGivesBackTheRawOneUntilCleared() {
        String stored = Utils.encryptPassword("s3cret code");
        assertFalse("s3cret code".equals(stored));
        // encryptPassword changes the text, and getRawPassword undoes the change exactly.
        assertEquals("s3cret code", Utils.getRawPassword(stored));
        assertTrue(Utils.isPasswordCorrect(stored));
        assertFalse(Utils.isPasswordCorrect(""));
        assertFalse(Utils.isPasswordCorrect(null));
        // Empty, null and "%%%" all count as incorrect rather than throwing.
        assertFalse(Utils.isPasswordCorrect("%%%"));
    }

    @Test
    public void resizedUrlReplacesSizeAndDefaultSizeDropsIt() {
        String url = "http://img.example/a.png?id=5";
        String thumb = Utils.getResizedImageUrl(url, 96, 96, false);
        // With false as the last argument, crop=1 is added, and the size follows the existing
        // query after an &.
        assertEquals("http://img.example/a.png?id=5&w=96&h=96&crop=1", thumb);
        // Resizing an already sized URL replaces w, h and crop instead of adding a second set, and
        // true leaves crop out.
        assertEquals("http://img.example/a.png?id=5&w=480&h=0", Utils.getResizedImageUrl(thumb, 480, 0, true));
        assertEquals(thumb, Utils.getResizedImageUrl(url, 96, 96));
        assertEquals(url, Utils.getDefaulSizedImageUrl(thumb));
        assertEquals("http://img.example/b.png?w=10&h=20",
                Utils.getResizedImageUrl("http://img.example/b.png", 10, 20, true));
        assertEquals("/sdcard/local.jpg", Utils.getResizedImageUrl("/sdcard/local.jpg", 10, 10, false));
        assertNull(Utils.getResizedImageUrl(null, 10, 10, false));
    }

    @Test
    public void timestampsRoundTripAndBadOnesGiveZero() {
        String now = Utils.getTimeNow();
        long millis = Utils.parseDateToMilliseconds(now);
        assertTrue(Math.abs(System.currentTimeMillis() - millis) < 2000);
        // This format has whole-second resolution, so two timestamps one second apart parse to
        // exactly 1000 ms apart.
        assertEquals(1000L, Utils.parseDateToMilliseconds("2014-03-21 09:30:01")
                - Utils.parseDateToMilliseconds("2014-03-21 09:30:00"));
        // Text that is not a date, and the empty string, both give 0 instead of an exception.
        assertEquals(0, Utils.parseDateToMilliseconds("sending"));
        assertEquals(0, Utils.parseDateToMilliseconds(""));
    }

    @Test
    public void downloadedPictureLandsAtItsFilePath() throws Exception {
        final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/images/a.png");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            OutputStream out = exchange.getResponseBody();
            if (found) {
                out.write(png);
            }
            out.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
            // The size query does not change the path, so the server still matches /images/a.png,
            // while the file path is derived from the full sized URL.
            String url = Utils.getResizedImageUrl(base + "/images/a.png", 64, 64, true);
            Utils.downloadPicture(context, url);
            File file = new File(Utils.getFilePathFromUrl(context, url));
            assertArrayEquals(png, Files.readAllBytes(file.toPath()));

            String missing = base + "/images/none.png";
            Utils.downloadPicture(context, missing);
            assertFalse(new File(Utils.getFilePathFromUrl(context, missing)).exists());
        } finally {
            server.stop(0);
        }
    }
}
