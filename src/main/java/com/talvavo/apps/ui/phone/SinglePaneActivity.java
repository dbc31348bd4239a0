/*
 * Hosts one fragment, chosen from the MIME type that the content resolver reports for the intent's
 * data URI. On first creation it builds the fragment, passes it the intent as arguments and adds
 * it under the tag "single_pane". After recreation it looks up that tag instead of building a new
 * fragment. Back presses go to the fragment first when it implements FragmentCallbacks.
 */
package com.talvavo.apps.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.ui.ChatroomListFragment;
import com.talvavo.apps.ui.FragmentCallbacks;
import com.talvavo.apps.ui.ItemDetailsFragment;
import com.talvavo.apps.ui.ItemsFragment;
import com.talvavo.apps.ui.MessageFragment;
import com.talvavo.apps.ui.NewsDetailsFragment;
import com.talvavo.apps.ui.NewsFragment;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;

public class SinglePaneActivity extends BaseActivity {
    private static final String TAG = "SinglePaneActivity";
    /**
     * Holds the fragment being shown; it stays null when the intent carries no data URI.
     */
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        // Pick the fragment from the mime type of the intent's data
        if (savedInstanceState != null) {
            // The fragment manager restores the added fragment by itself, so only the reference is
            // recovered here; adding a new one would stack a second copy in the container.
            mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        } else {

            Intent intent = getIntent();
            Uri uri = intent.getData();
            // Without a data URI nothing is added and the container stays empty.
            if (uri != null) {

                // Dir types map to list fragments and item types to detail fragments; for example
                // vnd.android.cursor.dir/vnd.talvavo.news gives a NewsFragment and records the
                // view "Appnews_list/" followed by mAppId.
                String mimeType = getContentResolver().getType(uri);
                if ("vnd.android.cursor.dir/vnd.talvavo.items".equals(mimeType)) {
                    mFragment = new ItemsFragment();
                    HelpUtils.trackView("Appitem_list/" + mAppId);
                } else if ("vnd.android.cursor.item/vnd.talvavo.items".equals(mimeType)) {
                    mFragment = new ItemDetailsFragment();
                } else if ("vnd.android.cursor.dir/vnd.talvavo.news".equals(mimeType)) {
                    mFragment = new NewsFragment();
                    HelpUtils.trackView("Appnews_list/" + mAppId);
                } else if ("vnd.android.cursor.item/vnd.talvavo.news".equals(mimeType)) {
                    // For a news entry that ItemHelper treats as a link, the page opens in a
                    // browser and the activity is finished.
                    finishIfExternalLink(uri);
                    mFragment = new NewsDetailsFragment();
                } else if ("vnd.android.cursor.dir/vnd.talvavo.clinic.chatroom".equals(mimeType)) {
                    mFragment = new ChatroomListFragment();
                    HelpUtils.trackView("Qna_list/" + mAppId);
                } else if ("vnd.android.cursor.item/vnd.talvavo.clinic.chatroom".equals(mimeType)) {
                    mFragment = new MessageFragment();
                } else if ("vnd.android.cursor.dir/vnd.talvavo.chatroom".equals(mimeType)) {
                    mFragment = new ChatroomListFragment();
                    HelpUtils.trackView("Qna_list/" + mAppId);
                } else if ("vnd.android.cursor.item/vnd.talvavo.chatroom".equals(mimeType)) {
                    mFragment = new MessageFragment();
                } else if ("vnd.android.cursor.dir/vnd.talvavo.wallpost".equals(mimeType)) {
                    mFragment = new MessageFragment();
                } else {
                    // Any other type, including a null result from getType, stops creation with an
                    // exception.
                    throw new UnsupportedOperationException("unknown mimeType:" + mimeType);
                }
                mFragment.setArguments(intentToFragmentArguments(getIntent()));
                getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.root_container, mFragment, "single_pane").commit();
            }
        }
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        // When the fragment returns true it has handled back itself; otherwise the normal back
        // handling runs.
        if (mFragment != null && mFragment instanceof FragmentCallbacks) {
            consumed = ((FragmentCallbacks) mFragment).onBackPressed();
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }

    private void finishIfExternalLink(Uri itemUri) {
        if (ItemHelper.isNewsLink(this, itemUri)) {
            // Column 0 is the description and column 1 is the link, so the browser helper receives
            // the link before the description.
            Cursor newsCursor = getContentResolver().query(itemUri, new String[]{
                    "news_description", "news_link"}, null, null, null);

            if (newsCursor.moveToFirst()) {
                HelpUtils.startWebBrowserInsideActivity(this, itemUri, newsCursor.getString(1), newsCursor
                    .getString(0));
            }
            // The cursor is closed before finishing, whether or not a row was found.
            newsCursor.close();
            finish();
        }

    }
}
