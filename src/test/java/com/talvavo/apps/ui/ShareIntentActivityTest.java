/*
 * Exercises the compose screen, ShareIntentActivity, opened both from the wall's compose menu and
 * from ACTION_SEND shares: text with emoticons and stickers, empty posts, shared, camera and
 * gallery pictures, rotation, cropping and removal. Helpers start each child screen (emotion
 * picker, gallery, camera, cropper), build it from the recorded intent where needed, and hand its
 * answer back through receiveResult. Pending posts are read from the content provider as wall rows
 * whose msg_timestamp is "sending". Uploads run only when a test builds UploadIntentService from
 * the next recorded start intent, because the test runner records started services without running
 * them.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.MessageFragmentTest.open;
import static com.talvavo.apps.ui.MessageFragmentTest.openTab;
import static com.talvavo.apps.ui.MessageFragmentTest.positionOf;
import static com.talvavo.apps.ui.MessageFragmentTest.row;
import static com.talvavo.apps.ui.MessageFragmentTest.signIn;
import static com.talvavo.apps.ui.MessageFragmentTest.text;
import static com.talvavo.apps.ui.MessageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.UploadIntentService;
import com.talvavo.gallery.app.CropImage;
import com.talvavo.gallery.app.Gallery;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Composing and posting, from the wall's compose menu and from another app's share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareIntentActivityTest {
    /**
     * The application context and the app id from its app_id string, both set before each test.
     */
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    private ShareIntentActivity composeOnTheWall() throws Exception {
        final Activity wall = openTab(mContext, mAppId, "Wall");
        // The wall's own sync ends first, so it can't replace rows that the compose screen writes.
        waitFor(() -> wall.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        // The compose menu item is expected to start ShareIntentActivity, which the cast after
        // opening it relies on.
        shadowOf(wall).clickMenuItem(R.id.menu_compose);
        return (ShareIntentActivity) open(shadowOf(wall).getNextStartedActivity());
    }

    /** Picks an item of a page of the emoticon screen, as the compose screen's mood action does. */
    private static void pickEmotion(ShareIntentActivity compose, int page, int position) {
        // The mood action must start EmotionActivity for a result with request code 600; the test
        // builds that activity itself from the recorded intent.
        compose.findViewById(R.id.tv_action_mood).performClick();
        ShadowActivity.IntentForResult request = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(600, request.requestCode);
        EmotionActivity emotions = Robolectric.buildActivity(EmotionActivity.class, request.intent).setup().get();
        ((ViewPager) emotions.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Page 0 holds EmotionFragment, page 1 StickerLudaFragment, and any other page
        // StickerFragment; only the fragment of the chosen page is clicked.
        Class<?> pageClass = page == 0 ? EmotionFragment.class : page == 1 ? StickerLudaFragment.class
                : StickerFragment.class;
        for (Fragment f : emotions.getSupportFragmentManager().getFragments()) {
            // The support fragment list can hold null entries, hence the check; each page
            // fragment's root view is expected to be its grid.
            if (f != null && f.getClass() == pageClass) {
                GridView grid = (GridView) f.getView();
                // No view is passed, and the position doubles as the id, so the grid's item
                // listener gets just the position.
                grid.performItemClick(null, position, position);
            }
        }
        // Hands the emotion screen's result code and intent back to compose as the system would on
        // return.
        shadowOf(compose).receiveResult(request.intent, shadowOf(emotions).getResultCode(),
                shadowOf(emotions).getResultIntent());
    }

    /**
     * Rows of this wall layout still marked "sending" in msg_timestamp, ordered by msg_type, so
     * the text row sorts before the sticker row of type 3.
     */
    private Cursor pendingRows(String layoutId) {
        return mContext.getContentResolver().query(ScheduleContract.Apps.buildWallpostUri(mAppId, layoutId),
                new String[] {"msg_type", "msg_word", "msg_url"}, "msg_timestamp=?", new String[] {"sending"},
                "msg_type");
    }

    /**
     * Writes a blank JPEG of the given size at quality 90, creating parent directories first; only
     * its size matters to the tests that read it back.
     */
    private static File writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Sends the composed picture, opens the wall the compose screen opens, runs the upload as the
     * system runs a started service, and waits until the wall's last row is the server's picture.
     */
    static Activity sendPicture(ShareIntentActivity compose) throws Exception {
        // Send starts the wall screen, which the test opens itself from the recorded intent.
        compose.findViewById(R.id.tv_action_share).performClick();
        Activity wall = open(shadowOf(compose).getNextStartedActivity());
        // Builds UploadIntentService from the recorded start intent and delivers it with flags 0
        // and start id 1, as the system does for a started service.
        Robolectric.buildIntentService(UploadIntentService.class, startedUpload()).create().startCommand(0, 1);
        final ListView list = (ListView) wall.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An empty list gives last = -1, leaving no row to check yet.
                int last = list.getCount() - 1;
                View row = last < 0 ? null : row(list, last);
                // Done once the last row shows a picture whose age is no longer the "sending..."
                // label, meaning the server's copy has replaced the pending one.
                return row != null && row.findViewById(R.id.iv_comment_pic).getVisibility() == View.VISIBLE
                        && !"sending...".equals(text(row, R.id.tv_comment_age));
            }
        });
        return wall;
    }

    /**
     * Walks the recorded started-service queue, skipping other classes, and returns the first
     * UploadIntentService intent or null once the queue is empty; each call consumes what it
     * reads.
     */
    private static Intent startedUpload() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !UploadIntentService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private static Bitmap shown(ImageView view) {
        // Expects the view to hold a BitmapDrawable; bitmap sizes are how the tests tell pictures
        // apart, such as 40 wide before a rotation and 30 after.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void wallComposePostsTextWithAnEmoticonAndASticker() throws Exception {
        // Posts as a guest named Walker.
        AccountUtils.setAsGuest(true, "Walker");
        String lid = MessageFragmentTest.layoutId(mAppId, "WALLPOST");
        // The nanoTime part keeps the words unique, so the row found later belongs to this post;
        // the trailing space separates the emoticon.
        String words = "Warm bread " + System.nanoTime() + " ";
        ShareIntentActivity compose = composeOnTheWall();
        EditText message = (EditText) compose.findViewById(R.id.et_message);
        message.setText(words);
        // The caret sits at the end, so the emoticon is inserted after the words.
        message.setSelection(words.length());
        // Item 1 of page 0 adds the (emotion2) token to the text; item 0 of page 2 is a sticker
        // and leaves the text as it is, as the next assertion shows.
        pickEmotion(compose, 0, 1);
        pickEmotion(compose, 2, 0);
        assertEquals(words + "(emotion2)", message.getText().toString());

        compose.findViewById(R.id.tv_action_share).performClick();
        // Two pending rows: the text, and the sticker as a separate row of its own.
        Cursor pending = pendingRows(lid);
        assertEquals(2, pending.getCount());
        pending.moveToFirst();
        // In the stored row the token becomes an img tag with the same name.
        assertEquals(words + "<img src=\"emotion2\"/>", pending.getString(1));
        pending.moveToNext();
        assertEquals("3", pending.getString(0));
        assertTrue(pending.getString(2).startsWith("http://www.app-share.example/images/sticker/sticker1.png"));
        Intent shown = shadowOf(compose).getNextStartedActivity();
        // The wall is told to load pending rows as well, so the unsent post appears.
        assertTrue(shown.getBooleanExtra(MessageFragment.LOADER_ARG_KEY_MSG_PENDING, false));

        ListView list = (ListView) open(shown).findViewById(android.R.id.list);
        // The emoticon is shown as an image span over the object replacement character U+FFFC
        // after the words.
        View row = row(list, positionOf(list, R.id.tv_comment_word, words + "\uFFFC"));
        TextView word = (TextView) row.findViewById(R.id.tv_comment_word);
        // Exactly one ImageSpan shows that the emoticon, and not the sticker, sits inside the
        // text.
        assertEquals(1, ((Spanned) word.getText()).getSpans(0, word.length(), ImageSpan.class).length);
    }

    @Test
    public void emptyPostSendsNothing() throws Exception {
        AccountUtils.setAsGuest(true, "Walker");
        ShareIntentActivity compose = composeOnTheWall();
        compose.findViewById(R.id.tv_action_share).performClick();

        // Sending with nothing composed writes no row and starts no upload, yet the screen still
        // finishes.
        assertEquals(0, pendingRows(MessageFragmentTest.layoutId(mAppId, "WALLPOST")).getCount());
        assertNull(startedUpload());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void pictureSharedFromAnotherAppIsPostedAfterSigningIn() throws Exception {
        // A 40 by 30 picture under a unique name in the public pictures directory, shared by file
        // URI as another app would.
        File picture = writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "shared" + System.nanoTime() + ".jpg"), 40, 30);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));

        // No account is signed in here, so the share is refused: the screen finishes and starts
        // login, carrying the original share as the intent to run afterwards.
        Activity refused = open(share);
        assertTrue(refused.isFinishing());
        Intent login = shadowOf(refused).getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(share.filterEquals((Intent) login.getParcelableExtra(AuthenticatorActivity.EXTRA_FINISH_INTENT)));
        // Signing in with the demo account starts the stored share again, which reopens the
        // compose screen with the picture.
        Intent again = shadowOf(signIn(login, "demo@talvavo.example", "demo1234")).getNextStartedActivity();
        ShareIntentActivity compose = (ShareIntentActivity) open(again);
        // Width 40 shows that the shared picture itself, unrotated, is the preview.
        assertEquals(40, shown((ImageView) compose.findViewById(R.id.iv_share_image)).getWidth());
        // Selects the Wall channel before sending.
        onTheWall(compose);

        Activity wall = sendPicture(compose);
        ListView list = (ListView) wall.findViewById(android.R.id.list);
        int last = list.getCount() - 1;
        // A long press on the picture opens its menu and no album.
        longPress(list, last);
        assertNull(shadowOf(wall).getNextStartedActivity());
        // A plain click on the last row opens the album instead.
        list.performItemClick(null, last, list.getItemIdAtPosition(last));
        Intent album = shadowOf(wall).getNextStartedActivity();
        assertEquals(Gallery.class.getName(), album.getComponent().getClassName());
        ViewPager pictures = (ViewPager) ((ViewGroup) open(album).findViewById(android.R.id.content)).getChildAt(0);
        // index-hint points at the last page, which is the picture just posted.
        assertEquals(pictures.getAdapter().getCount() - 1, album.getIntExtra("index-hint", -1));
        assertEquals(pictures.getAdapter().getCount() - 1, pictures.getCurrentItem());

        // Two pictures at once: the first is the preview, and both reach the wall.
        final Uri wallUri = ScheduleContract.Apps.buildWallpostUri(mAppId, MessageFragmentTest.layoutId(mAppId, "WALLPOST"));
        // Counting pictures beforehand keeps the later checks independent of rows left by earlier
        // posts.
        final int before = postedPictures(wallUri);
        ArrayList<Uri> two = new ArrayList<Uri>();
        // Two files of widths 20 and 24; the first, 20, must be the preview.
        for (int width = 20; width <= 24; width += 4) {
            two.add(Uri.fromFile(writeJpeg(new File(picture.getParent(), "two" + width + System.nanoTime() + ".jpg"), width, 10)));
        }
        ShareIntentActivity several = (ShareIntentActivity) open(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        assertEquals(20, shown((ImageView) several.findViewById(R.id.iv_share_image)).getWidth());
        onTheWall(several);
        several.findViewById(R.id.tv_action_share).performClick();
        open(shadowOf(several).getNextStartedActivity());
        // One upload is started per picture, so each is run in turn.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(UploadIntentService.class, startedUpload()).create().startCommand(0, 1);
        }
        waitFor(() -> postedPictures(wallUri) == before + 2);

        // A shared file that is no picture is not sent; the picture shared with it is.
        File broken = new File(picture.getParent(), "broken" + System.nanoTime() + ".jpg");
        // Text bytes under a .jpg name, which can't be decoded as an image.
        Files.write(broken.toPath(), "not a picture".getBytes());
        ArrayList<Uri> mixedUris = new ArrayList<Uri>();
        mixedUris.add(Uri.fromFile(writeJpeg(new File(picture.getParent(), "mixed" + System.nanoTime() + ".jpg"), 20, 10)));
        mixedUris.add(Uri.fromFile(broken));
        ShareIntentActivity mixed = (ShareIntentActivity) open(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, mixedUris));
        onTheWall(mixed);
        mixed.findViewById(R.id.tv_action_share).performClick();
        open(shadowOf(mixed).getNextStartedActivity());
        Robolectric.buildIntentService(UploadIntentService.class, startedUpload()).create().startCommand(0, 1);
        // Only one upload was started for the two files; the undecodable one yields none.
        assertNull(startedUpload());
        // Three in all: two from the pair and one from the mixed share.
        waitFor(() -> postedPictures(wallUri) == before + 3);
    }

    private int postedPictures(Uri wallUri) {
        // Rows of type 2 whose timestamp is no longer "sending", that is, pictures the server has
        // taken.
        return mContext.getContentResolver().query(wallUri, null, "msg_type=? AND msg_timestamp<>?",
                new String[] {"2", "sending"}, null).getCount();
    }

    /**
     * Selects every spinner entry equal to the string Wall, then idles the main looper so the
     * selection's listener runs before sending.
     */
    private static void onTheWall(ShareIntentActivity compose) {
        Spinner channels = (Spinner) compose.findViewById(R.id.spinner_channel);
        for (int i = 0; i < channels.getCount(); i++) {
            if ("Wall".equals(channels.getItemAtPosition(i))) {
                channels.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraPictureIsRotatedAndCroppedBeforeSending() throws Exception {
        AccountUtils.setAsGuest(true, "Walker");
        ShareIntentActivity compose = composeOnTheWall();
        ImageView preview = (ImageView) compose.findViewById(R.id.iv_share_image);
        compose.findViewById(R.id.tv_action_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(compose).getNextStartedActivityForResult();
        // The camera request uses code 603, and the test fills its output URI with a 40 by 30 JPEG
        // before answering.
        assertEquals(603, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), 40, 30);
        // RESULT_OK with no data intent: the picture is read from the output URI given in the
        // request.
        shadowOf(compose).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(40, shown(preview).getWidth());

        compose.findViewById(R.id.iv_share_rotate).performClick();
        // Rotation swaps the sides, so width 40 becomes 30.
        assertEquals(30, shown(preview).getWidth());
        compose.findViewById(R.id.iv_share_crop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(compose).getNextStartedActivityForResult();
        // The crop request uses code 602; CropImage is built from its intent and driven by touch.
        assertEquals(602, crop.requestCode);
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the cropper's root is the frame showing the picture; the second holds
        // the buttons, and its second button saves.
        View frame = root.getChildAt(0);
        // Drags the frame's lower right corner up to the middle of the picture.
        float right = frame.getWidth() / 2f + frame.getHeight() * 30f / 40 / 2 - 1;
        // The rotated picture is 30 by 40, scaled to the frame height, so its half-width is
        // height·30/40/2; for a 480 by 400 frame, right = 240 + 150 − 1 = 389. The press starts
        // one pixel above the bottom.
        touch(frame, MotionEvent.ACTION_DOWN, right, frame.getHeight() - 1);
        touch(frame, MotionEvent.ACTION_MOVE, right, frame.getHeight() / 2f);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        shadowOf(compose).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Dragging the corner up halfway keeps the full width of 30 and roughly halves the height,
        // 40 to 20, within one pixel.
        assertEquals(30, shown(preview).getWidth());
        assertEquals(20, shown(preview).getHeight(), 1);
    }

    @Test
    public void removedStickerAndTurnedPictureAreNotSent() throws Exception {
        AccountUtils.setAsGuest(true, "Walker");
        ShareIntentActivity compose = composeOnTheWall();
        // A sticker is picked and then removed.
        pickEmotion(compose, 2, 0);
        compose.findViewById(R.id.iv_content_remove).performClick();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A gallery picture is picked, rotated and removed, then another 40 by 30 picture is
        // picked and left upright.
        pickFromGallery(compose, writeJpeg(new File(dir, "turned" + System.nanoTime() + ".jpg"), 40, 30));
        compose.findViewById(R.id.iv_share_rotate).performClick();
        compose.findViewById(R.id.iv_content_remove).performClick();
        pickFromGallery(compose, writeJpeg(new File(dir, "upright" + System.nanoTime() + ".jpg"), 40, 30));
        // No words are sent: their post's refresh would sync the wall and replace the pending row.
        compose.findViewById(R.id.tv_action_share).performClick();

        Cursor pending = pendingRows(MessageFragmentTest.layoutId(mAppId, "WALLPOST"));
        // Only the upright picture is pending; the removed sticker and turned picture leave no
        // row.
        assertEquals(1, pending.getCount());
        pending.moveToLast();
        assertEquals("2", pending.getString(0));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds of the stored file; width 40 shows it was sent unrotated.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pending.getString(2), size);
        assertEquals(40, size.outWidth);

        // The wall's menu copies the picture while it is still being sent.
        final ListView wall = (ListView) open(shadowOf(compose).getNextStartedActivity()).findViewById(android.R.id.list);
        // Finds the first row that shows a picture still labelled "sending...".
        int sending = waitFor(() -> {
            for (int i = 0; i < wall.getCount(); i++) {
                View row = row(wall, i);
                if (row.findViewById(R.id.iv_comment_pic).getVisibility() == View.VISIBLE
                        && "sending...".equals(text(row, R.id.tv_comment_age))) {
                    return i;
                }
            }
            return null;
        });
        // Calls the long-click listener directly for that row; item 1 of the resulting dialog is
        // expected to copy the picture's path.
        wall.getOnItemLongClickListener().onItemLongClick(wall, row(wall, sending), sending, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The cursor still rests on the pending row read earlier, so its stored file path is what
        // the clipboard must hold.
        assertEquals(pending.getString(2), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Answers the gallery request with the file URI as data, which the compose screen takes as the
     * picked picture.
     */
    private static void pickFromGallery(ShareIntentActivity compose, File file) {
        compose.findViewById(R.id.tv_action_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(compose).getNextStartedActivityForResult();
        shadowOf(compose).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Holds a finger on the row past the long-press timeout, then lifts it. */
    private static void longPress(ListView list, int position) {
        // Scrolls the row into view so it has a child view; its child index is the position minus
        // the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Advances the main looper's clock by twice the long-press timeout, so the pending
        // long-press fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        touch(list, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call builds a new MotionEvent whose down time equals its event time, with meta
        // state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
