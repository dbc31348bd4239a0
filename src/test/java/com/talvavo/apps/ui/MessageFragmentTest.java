/*
 * Tests the wall, chat rooms and item comments by posting messages with the app's PostCommandTask,
 * signing in through AuthenticatorActivity and opening screens with open, which picks the activity
 * class for an intent the way the system would. The static helpers are shared with other tests:
 * waitFor polls a Callable while advancing the main looper, post and signIn block on it, and
 * positionOf waits for a row that shows a given text and is no longer marked "sending...". Each
 * test appends System.nanoTime to its texts, so it finds its own message among those left by
 * earlier runs.
 */
package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.Utils;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wall, chat rooms and item comments of app 1001 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
    /**
     * Application context, fetched again in setUp before every test.
     */
    private Context mContext;
    /**
     * App id from R.string.app_id, used for layout lookups, posts and tabs.
     */
    private String mAppId;

    /**
     * Same first-run preparation for this app id before every test.
     */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** Runs the main looper and the app's threads until the condition holds (at most 30 s). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // Each of the 600 rounds advances the main looper's clock by 100 ms, running due tasks,
        // then checks the condition and sleeps 50 ms so other threads can progress; 600 sleeps of
        // 50 ms make the 30 s. A result counts as met when it is non-null and not Boolean.FALSE. A
        // Callable can therefore return a Boolean, or an Integer position where 0 is accepted and
        // null means not yet.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        // AssertionError makes a timeout a test failure; exceptions thrown by the condition
        // propagate unchanged.
        throw new AssertionError("timed out");
    }

    /** Signs in through the login screen, as a user does. */
    static Activity signIn(Intent loginIntent, String id, String password) throws Exception {
        // Fills both fields, clicks connect and waits until the login activity is finishing. The
        // assertion then requires AccountUtils to report a signed-in user, and the login activity
        // is returned to the caller.
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, loginIntent)
                .setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.connectbutton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(AccountUtils.isLoggedIn());
        return login;
    }

    /** Sends one command with the app's own sender and waits for its answer. */
    static void post(PostCommandTask task) throws Exception {
        // Starts the task with a single null Void parameter and waits for FINISHED status. At that
        // point task.get returns at once, and a false result fails the test.
        Utils.executeAsyncTask(task, (Void) null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return task.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        });
        assertTrue(task.get());
    }

    static String layoutId(String appId, String type) {
        // Returns column 0 of the first row that AppHelper.getLayoutComponent gives for the type;
        // the tests pass it as the layout id of a post.
        Cursor c = AppHelper.getLayoutComponent(appId, type);
        c.moveToFirst();
        return c.getString(0);
    }

    /** Taps the tab in the home screen's sliding menu and opens the screen it starts. */
    static Activity openTab(Context context, String appId, String name) throws Exception {
        // Takes the intent from NewsFragmentTest.openTab for the named tab and starts its target
        // through open.
        return open(NewsFragmentTest.openTab(context, appId, name));
    }

    /** Starts the activity the intent resolves to, as the system does. */
    static Activity open(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The system resolves a content uri's type through its provider.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(context));
        // An explicit component is used as it is. Otherwise the package manager resolves the typed
        // copy, and the matched activity name is loaded by Class.forName. The activity still
        // receives the original intent, not the typed copy.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : context.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
        // asSubclass makes the cast checked, so a resolved class that is not an Activity fails
        // with ClassCastException here.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    static View row(ListView list, int position) {
        // A null convertView gives a newly inflated row, so the view reflects the adapter's
        // current data rather than a recycled one.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean isRightBubble(View row) {
        // A row whose first child is the avatar is a left bubble; any other first child is taken
        // as the right-hand layout. Only the first child's id is checked.
        return ((ViewGroup) row).getChildAt(0).getId() != R.id.iv_comment_avatar;
    }

    /** The position of the row showing the text, once the list shows the server's copy of it. */
    static int positionOf(final ListView list, final int textId, final String text) throws Exception {
        // Every poll rescans all rows, because positions shift as the list updates. It returns the
        // first position where the textId view matches exactly and the age view does not read
        // "sending...". Returning null keeps waitFor polling.
        return waitFor(new Callable<Integer>() {
            public Integer call() {
                for (int i = 0; i < list.getCount(); i++) {
                    View row = row(list, i);
                    if (text.equals(text(row, textId)) && !"sending...".equals(text(row, R.id.tv_comment_age))) {
                        return i;
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void wallShowsAnotherUsersPostAfterSyncAndQuotesIt() throws Exception {
        // Both posts are made as a guest before signing in to another account, so the wall shows
        // them as another user's. The second post gives the list another row to bind later.
        String text = "Fresh rye today " + System.nanoTime();
        AccountUtils.setAsGuest(true, "Walker");
        post(new PostCommandTask(mContext, null, null).wallpost(mAppId, layoutId(mAppId, "WALLPOST"), text));
        post(new PostCommandTask(mContext, null, null).wallpost(mAppId, layoutId(mAppId, "WALLPOST"), text + " later"));
        signIn(new Intent(mContext, AuthenticatorActivity.class), "demo@talvavo.example", "demo1234");

        Activity wall = openTab(mContext, mAppId, "Wall");
        ListView list = (ListView) wall.findViewById(android.R.id.list);
        int position = positionOf(list, R.id.tv_comment_word, text);
        View row = row(list, position);
        assertEquals("Walker", text(row, R.id.tv_comment_name));

        // Calls the long-click listener directly with the row and its id, which shows the options
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        // The list binds another row, as a scroll does, before an option is picked.
        row(list, positionOf(list, R.id.tv_comment_word, text + " later"));
        // Option 2 of the dialog is the quote: it starts ShareIntentActivity with ">>>  name:
        // text" and a newline. Because another row was bound in between, this checks that the
        // quote still uses the long-pressed post.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 2, 2);
        Intent compose = shadowOf(wall).getNextStartedActivity();
        assertEquals(ShareIntentActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(">>>  Walker: " + text + "\n", compose.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chatRoomShowsOwnMessagesOnTheRightAndOthersOnTheLeft() throws Exception {
        // The question is posted as a guest and the second message after signing in, both to room
        // 501 of the QNA layout, so only the second belongs to the signed-in user.
        String lid = layoutId(mAppId, "QNA");
        String question = "Do you bake on Sundays? " + System.nanoTime();
        String mine = "Is there rye? " + System.nanoTime();
        AccountUtils.setAsGuest(true, "Walker");
        post(new PostCommandTask(mContext, null, null).chatroom(mAppId, lid, "501", question));
        signIn(new Intent(mContext, AuthenticatorActivity.class), "demo@talvavo.example", "demo1234");
        post(new PostCommandTask(mContext, null, null).chatroom(mAppId, lid, "501", mine));

        Activity room = openTab(mContext, mAppId, "Ask the baker");
        ListView list = (ListView) room.findViewById(android.R.id.list);
        // The other user's question must be a left bubble, and the signed-in user's own message a
        // right bubble.
        assertFalse(isRightBubble(row(list, positionOf(list, R.id.tv_comment_word, question))));
        assertTrue(isRightBubble(row(list, positionOf(list, R.id.tv_comment_word, mine))));
    }

    @Test
    public void roomListOpensTheRoomAsAdminChat() throws Exception {
        String text = "Can you deliver on Friday? " + System.nanoTime();
        // Posts to room 502 of the QNA_LIST layout as a guest, then runs a first-run sync before
        // opening the tab. The room row named "Orders and delivery" must then show that text as
        // its latest message.
        AccountUtils.setAsGuest(true, "Walker");
        post(new PostCommandTask(mContext, null, null).chatroom(mAppId, layoutId(mAppId, "QNA_LIST"), "502", text));
        new SyncHelper(mContext).performSync(null, SyncHelper.FLAG_SYNC_FIRST_RUN);

        Activity rooms = openTab(mContext, mAppId, "Chat rooms");
        ListView list = (ListView) rooms.findViewById(android.R.id.list);
        int position = positionOf(list, R.id.tv_comment_name, "Orders and delivery");
        assertEquals(text, text(row(list, position), R.id.tv_comment_word));
        // The click must start an intent whose message type extra is ADMIN_CHAT. In the opened
        // room, the same guest who posted is still the user, so the message shows as a right
        // bubble.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent chat = shadowOf(rooms).getNextStartedActivity();
        assertEquals(MessageFragment.Type.ADMIN_CHAT.name(), chat.getStringExtra(MessageFragment.EXTRA_MESSAGE_TYPE));

        Activity room = open(chat);
        ListView messages = (ListView) room.findViewById(android.R.id.list);
        assertTrue(isRightBubble(row(messages, positionOf(messages, R.id.tv_comment_word, text))));
    }

    @Test
    public void itemCommentsShowACommentPostedFromTheirComposeMenu() throws Exception {
        String text = "Best croissant in town " + System.nanoTime();
        AccountUtils.setAsGuest(true, "Walker");
        // Starts from HomeActivity built with the app's home intent. startSocialStream for item
        // 2001 starts the comments screen, and its compose menu starts the composer.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();
        new ItemHelper(home).startSocialStream("2001", "Croissant");
        Activity comments = open(shadowOf(home).getNextStartedActivity());

        shadowOf(comments).clickMenuItem(R.id.menu_compose);
        Activity compose = open(shadowOf(comments).getNextStartedActivity());
        ((EditText) compose.findViewById(R.id.et_message)).setText(text);
        // Sharing from the composer must start CommentsActivity. The comments screen opened
        // earlier must then list the new text under the guest's name once the server's copy
        // arrives.
        compose.findViewById(R.id.tv_action_share).performClick();
        assertEquals(CommentsActivity.class.getName(),
                shadowOf(compose).getNextStartedActivity().getComponent().getClassName());

        ListView list = (ListView) comments.findViewById(android.R.id.list);
        assertEquals("Walker", text(row(list, positionOf(list, R.id.tv_comment_word, text)), R.id.tv_comment_name));
    }
}
