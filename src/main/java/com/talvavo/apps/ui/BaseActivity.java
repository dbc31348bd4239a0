/*
 * Abstract base for this app's screens that first settles on an app id, then builds a left sliding
 * menu from the app's tab cursor and keeps a sync indicator matched to the platform's sync state.
 * onCreate must resolve an app id before any view, adapter or observer exists. onResume and
 * onPause bracket the sync status listener, and onDestroy releases the content observer and the
 * menu cursor. Provider changes on the app's layout-component URI and the adapter's own cursor
 * observer both end in a fresh tab cursor, so rows, unread badges and the active-tab highlight
 * follow the data. A tapped row becomes an intent, its unread count is cleared in the background,
 * and the intent is started either directly or through the home activity; the fragment callbacks
 * likewise turn into intents for activities in this package.
 */
package com.talvavo.apps.ui;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.ui.MiiStoreActivity;
import com.talvavo.apps.sync.SyncAction;
import com.talvavo.apps.ui.phone.AboutActivity;
import com.talvavo.apps.ui.phone.ShareActivity;
import com.talvavo.apps.ui.tablet.WeddingItemsActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.ColorDrawableUtils;
import com.talvavo.apps.util.FBUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.talvavo.gallery.app.Gallery;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Picasso;

import java.io.File;

import ly.network.entities.LayoutType;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Base activity with a sliding menu listing the app's tabs and a sync status
 * panel. It also handles the common fragment callbacks by starting the
 * matching activities.
 */
public abstract class BaseActivity extends SlidingFragmentActivity 
		implements 
			NewsFragment.Callbacks,
			NewsDetailsFragment.Callbacks,
			ItemsFragment.Callbacks,
			ItemDetailsFragment.Callbacks,
			ItemsInfoHelperFragment.Callbacks,
			ChatroomListFragment.Callbacks, 
			ChooseApointmentServiceDialog.Callback {

    private static final String TAG = "BaseActivity";
    /**
     * A RESULT_OK for this request code finishes the activity in onActivityResult instead of being
     * passed to a Facebook callback.
     */
    public static final int REQUEST_CODE_PROFILE = 11;
    protected static final int REQUEST_CODE_LOGIN = 12;
    /**
     * Created in onCreate right after super.onCreate, once per activity; it stays null when
     * onCreate finishes early for lack of an app id.
     */
    public PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * Resolved once in onCreate and then used to scope every provider URI, template check and home
     * intent built in this class.
     */
    public String mAppId;

    /**
     * Milliseconds in one hour (60 × 60 × 1000); onResume forces a sync when the last one is at
     * least this old.
     */
    private static final long ONE_HOUR = 3600000L;
    /**
     * Holds the handle returned by addStatusChangeListener, and is non-null only between onResume
     * and onPause.
     */
    private Object mSyncObserverHandle;
    private ImageView mSyncButton;
    private TextView mSyncStatus;
    private LinearLayout mSyncPanel;
    /**
     * Set by onApointmentClick and read later by onApointmentServiceSelected, which ties the
     * service picked in the dialog back to the item.
     */
    private String mItemId = null;
    /**
     * Carried across recreation through onSaveInstanceState and restored in onCreate.
     */
    private String mMessageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The app the intent names, else the current app, else this build's. Without an app id
        // nothing below is set up and the activity finishes.
        mAppId = TemplateUtils.getAppIdFromIntent(this, getIntent());
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = TemplateUtils.getAppId();
        }
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = getString(R.string.app_id);
        }
        if (TextUtils.isEmpty(mAppId)) {
            // Nothing below runs, so the views, the adapter and the observer stay null for this
            // instance.
            finish();
        } else {
            // change theme if needed
            ItemHelper.changeThemeIfNeeded(this, mAppId);
            // The theme change comes before super.onCreate because the theme has to be in place
            // before the superclass builds the window and its views.
            super.onCreate(savedInstanceState);
            mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

            // homebutton icon on
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(UIUtils.getActionBarIcon(this, mAppId));

            // set behind
            setBehindContentView(R.layout.sliding_menu);
            // On phones the action bar slides along with the content; on tablets it stays put
            // while the menu opens.
            if (!UIUtils.isTablet(this)) {
                setSlidingActionBarEnabled(true);
            } else {
                setSlidingActionBarEnabled(false);
            }

            // get intent
            if (getIntent().hasExtra(Intent.EXTRA_TITLE)) {
                setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
            }

            mSyncStatus = (TextView) findViewById(R.id.sync_status);
            mSyncButton = (ImageView) findViewById(R.id.sync_button);

            // The wedding template uses the holo light refresh icon
            if (TemplateUtils.isWeddingTemplate(this, mAppId)) {
                mSyncButton.setImageDrawable(ColorDrawableUtils.getHoloLightIcon(R.drawable.ic_action_refresh));
            }

            mSyncPanel = (LinearLayout) findViewById(R.id.sync_panel);
            // Taps while a sync is active or pending are ignored, so repeated taps do not stack up
            // sync requests.
            mSyncPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isSyncing()) {
                        forceSync();
                    }
                }
            });

            // The tab this screen was opened for; SlidingMenuAdapter highlights the row whose
            // layout id matches it, and the click listener ignores taps on that row.
            mMainTabId = getIntent().getStringExtra("com.talvavo.mapp.MAIN_TAB");

            SlidingMenu menu = getSlidingMenu();
            menu.setSlidingEnabled(true);
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            menu.setBehindWidthRes(R.dimen.sliding_menu_width);
            // The shadow width is a raw pixel count rather than a dimension resource, so it does
            // not scale with screen density.
            menu.setShadowWidth(30);
            menu.setShadowDrawable(R.drawable.shadow);
            menu.setFadeDegree(0.35f);

            mMenuList = (ListView) findViewById(R.id.sliding_menu_list);
            // A ColorDrawable of color 0 is fully transparent, which hides the list divider.
            mMenuList.setDivider(new ColorDrawable(0));

            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter call its onContentChanged when the
            // cursor reports a change, and the override there swaps in a fresh tabs cursor.
            cursorAdapter = new SlidingMenuAdapter(this, TemplateUtils.getAppTabsCursor(),
                    CursorAdapter.FLAG_AUTO_REQUERY | CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            mMenuList.setAdapter(cursorAdapter);

            // Observe the uri
            Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(mAppId);
            // With notifyForDescendants true, changes to this URI and to any URI below it reach
            // BaseContentObserver through a Handler on the main thread.
            mObserver = new BaseContentObserver(new Handler());
            getContentResolver().registerContentObserver(uri, true, mObserver);

            mMenuList.setOnItemClickListener(new SlidingMenuItemClickListener());
            
            // Restored only on recreation; on a first launch these three fields stay null.
            if (savedInstanceState != null) {
            	PHOTO_FROM_CAMERA_INTENT = savedInstanceState.getString("PHOTO_FROM_CAMERA_INTENT");
            	mChatroomId = savedInstanceState.getString("mChatroomId");
            	mMessageType = savedInstanceState.getString("mMessageType");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	// The user background is applied only when the layout has an ivbg view and the second
    	// entry of the splash background preference array is true.
    	if(findViewById(R.id.ivbg) != null
    			&& TemplateUtils.getAppSplashBackgroundPref(this, mAppId)[1]) {
    		UIUtils.setUserBackground(BaseActivity.this, (ImageView) findViewById(R.id.ivbg), mAppId);
    	}
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop, so each visible period of
        // the activity is reported.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * This may run off the main thread, so the view updates are posted through runOnUiThread; the
     * which argument is ignored and the state is read again through isSyncing.
     */
    private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSyncing()) {
                        // One full turn (0 to 359 degrees) about the button's centre at a constant
                        // speed, 700 ms per turn, repeating until the not-syncing branch clears
                        // it.
                        RotateAnimation anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setDuration(700);
                        mSyncButton.startAnimation(anim);
                        mSyncStatus.setText(R.string.syncing);
                    } else {

                        // Clearing the animation stops the spin, and the status line switches to
                        // the last-sync text for this app.
                        mSyncButton.setAnimation(null);
                        mSyncStatus.setText(getString(R.string.last_time_sync)
                                + AppHelper.getLastSyncDateString(mAppId));
                    }
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Listen for sync changes
        mSyncStatusObserver.onStatusChanged(0);
        // Both pending and active changes are watched because isSyncing counts either one as
        // syncing.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, mSyncStatusObserver);

        long lastSync = AppHelper.getLastSyncMillis(mAppId);
        long timeNow = System.currentTimeMillis();
        // Example: a last sync 90 minutes ago gives 5,400,000 ms, which is at least ONE_HOUR, so a
        // sync is forced; 59 minutes ago gives 3,540,000 ms and nothing happens.
        if ((timeNow - lastSync) >= ONE_HOUR) {
            forceSync();
        }
    }

    /**
     * Requests an expedited, manual sync of the APP_DETAIL action. With no Talvavo account name
     * stored, nothing is requested.
     */
    private void forceSync() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The action index travels in the same extras bundle as the two platform flags.
        extras.putInt("com.talvavo.app.SYNC_ACTION", SyncAction.APP_DETAIL.index());

        String talvavo = AccountUtils.getTalvavoAccount(this);
        if (!TextUtils.isEmpty(talvavo)) {
            ContentResolver.requestSync(new Account(talvavo, getString(R.string.account_type)), ScheduleContract.CONTENT_AUTHORITY, extras);
        }
    }

    /**
     * Returns true when a sync for the stored account on the schedule authority is active or
     * pending; with no stored account name it returns false without asking the framework.
     */
    protected boolean isSyncing() {
        String accountName = AccountUtils.getTalvavoAccount(this);
        boolean isSyncing = false;
        if (!TextUtils.isEmpty(accountName)) {
            Account account = new Account(accountName, getString(R.string.account_type));
            boolean isActive = ContentResolver.isSyncActive(account, ScheduleContract.CONTENT_AUTHORITY);
            boolean isPending = ContentResolver.isSyncPending(account, ScheduleContract.CONTENT_AUTHORITY);
            isSyncing = isActive || isPending;
        }
        return isSyncing;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSyncObserverHandle != null) {
            // The handle is cleared so a second pause without a resume does not remove it twice;
            // onResume registers a fresh one.
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops BaseContentObserver from refreshing the menu once the activity is gone.
        getContentResolver().unregisterContentObserver(mObserver);
        // The menu's tab cursor and the observers the adapter registered on it go with the
        // activity; a menu refresh still pending (the unread reset) then finds no adapter.
        if (cursorAdapter != null) {
            cursorAdapter.changeCursor(null);
            cursorAdapter = null;
        }
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All three values are written even when null, and onCreate reads them back.
		outState.putString("PHOTO_FROM_CAMERA_INTENT", PHOTO_FROM_CAMERA_INTENT);
		outState.putString("mChatroomId", mChatroomId);
		outState.putString("mMessageType", mMessageType);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; cancelled or failed results go no further than
        // super.
        if (resultCode == RESULT_OK) {
        	if(requestCode == REQUEST_CODE_PROFILE) {
                finish();
            }
        	else if (FBUtils.facebook != null) {
        		FBUtils.facebook.authorizeCallback(requestCode, resultCode, data);
        	} else if (ShareFragment.shareFacebook != null) {
        		ShareFragment.shareFacebook.authorizeCallback(requestCode, resultCode, data);
        	}
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_common, menu);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items; unknown ids and leaving the store return false.
		boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // While sliding is enabled the home button only opens or closes the menu;
                // up-navigation happens only when sliding is disabled.
                if (getSlidingMenu().isSlidingEnabled()) {
                    // Toggle sliding menu
                	getSlidingMenu().toggle();
                } else {

                    if (this instanceof MiiStoreActivity) {
                        // Leaving the store returns to the previous screen
                        finish();
                        ret = false;
                    } else {

                        // Navigate up to the parent activity, or fall back to home
                        try {
                            // An exception here, for instance when no parent activity is declared
                            // for this screen, is logged and the app's home intent is started
                            // instead.
                            NavUtils.navigateUpFromSameTask(this);
                        } catch (Exception e) {
                            Log.w(TAG, "Error navigation up", e);
                            Intent intent = AppHelper.getHomeIntent(this, mAppId);
                            startActivity(intent);
                        }
                    }
                }
                break;

	        case R.id.menu_feedback:
	            Intent intentFeedback = new Intent();
	            HelpUtils.fireTrackerActionItem(this, "Send Feeback");
	            // The file from Utils.takeScreenshot, taken while this screen is still showing, is
	            // passed to the feedback form by its absolute path.
	            File file = Utils.takeScreenshot(this);
	            intentFeedback.setClass(this, FeedbackformActivity.class);
	            intentFeedback.putExtra("wallpost.picture.path.string", file.getAbsolutePath());
	            startActivity(intentFeedback);
	            break;

			default:
				ret = false;
		}
		return ret;
	}

    /************************sliding menu************************/
    private SlidingMenuAdapter cursorAdapter;
    private ListView mMenuList;
    private String mMainTabId;

    public String getAppId() {
        return mAppId;
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
    	return mPullToRefreshAttacher;
    }
    
    /**
     * Convert the given {@link Intent} into {@link Fragment} arguments.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are copied after _uri is stored, so an extra that is itself named _uri would
            // replace the data entry.
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }
    
    /**
     * Convert the given arguments into {@link Intent} that can be used to
     * start matching {@link Activity}.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        // Inverse of intentToFragmentArguments: the _uri entry becomes the intent's data and is
        // then dropped from the extras, while every other entry arrives unchanged.
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        intent.putExtras(arguments);
        // putExtras copies the whole bundle, _uri included, which is why it is removed afterwards.
        intent.removeExtra("_uri");
        return intent;
    }
    
    @Override
    public boolean onNewsSelected(String layoutId, String itemId) {
        // Opens the news item inside this package, with the activity chosen by the news URI; the
        // title is looked up from that same URI before the start.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = ScheduleContract.Apps.buildNewsUri(mAppId, layoutId, itemId);
        intent.setData(uri);
        intent.setPackage(getPackageName());
        intent.putExtra(Intent.EXTRA_TITLE, ItemHelper.getNewsTitle(this, uri));
        intent.putExtra("com.talvavo.mapp.LAYOUT_ID", layoutId);
        startActivity(intent);
        return false;
    }

    @Override
    public boolean onItemSelected(String layoutId, String itemId, String layoutType, String url) {
    	// layoutType must be non-null; a value of "5" opens url with any viewer that handles it,
    	// with no package limit, and every other value opens the item URI inside this package.
    	if(layoutType.equals("5")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
    	} else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = ScheduleContract.Apps.buildItemUri(mAppId, layoutId, itemId);
            intent.setPackage(getPackageName());
            intent.setData(uri);
            intent.putExtra(Intent.EXTRA_TITLE, ItemHelper.getItemTitle(this, itemId));
            intent.putExtra("com.talvavo.mapp.LAYOUT_ID", layoutId);
            startActivity(intent);
    	}

        return true;
    }

    @Override
    public void onPictureSelected(int position, String[] imageUrls,
    		String[] captions) {
        // The current activity title is passed on as the picture viewer's title.
        UIUtils.requestPictureView(this, position, getTitle().toString(), imageUrls, captions);

    }

    @Override
    public void onGallerySelected(Uri uri, int index) {
    	// Only a wedding-template app on Android 4.0 or later opens the gallery; every other case
    	// just logs a warning.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && TemplateUtils.isWeddingTemplate(this, mAppId)) {
    		String itemsId = ScheduleContract.Items.getItemsId(uri);
            // The pictures URI is built from the items id taken from the given URI, and index goes
            // along as the index-hint extra with album set to true.
            Uri photoUri = ScheduleContract.Items.buildPicturesUri(itemsId);
            Intent photoIntent = new Intent();
            photoIntent.setPackage(getPackageName());
            photoIntent.setAction(Intent.ACTION_VIEW);
            photoIntent.setType("image/*");
            photoIntent.putExtra("album", true);
            photoIntent.putExtra("index-hint", index);
            photoIntent.putExtra(Intent.EXTRA_TITLE, ItemHelper.getItemTitle(this, itemsId));
            photoIntent.setData(photoUri);
            photoIntent.setClass(this, Gallery.class);
            startActivity(photoIntent);
    	} else {
    		LogUtils.LOGW(TAG, "Gallery Activity only available after Android ICS");
    	}
    }

    @Override
    public void onApointmentClick(String itemId) {
        mItemId = itemId;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier dialog under the same tag is removed in the same transaction, so at most one
        // choose-service dialog is showing.
        Fragment prev = fm.findFragmentByTag("dialog_choose_apointment_service");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back reverse it.
        ft.addToBackStack(null);

        ChooseApointmentServiceDialog newFragment = (ChooseApointmentServiceDialog) ChooseApointmentServiceDialog.newInstance(itemId);
        // show commits the transaction, adding the new dialog under the shared tag.
        newFragment.show(ft, "dialog_choose_apointment_service");

    }

    @Override
    public void onApointmentServiceSelected(String serviceName) {
        // mItemId is the item from the preceding onApointmentClick; if no click came first it is
        // still null here.
        Uri uri = ScheduleContract.Clinic.buildApointmentTimeUri(mItemId);
        // The action string comes from a resource and the intent is limited to this package, so
        // the target activity is resolved by action and URI.
        Intent intent = new Intent(getString(R.string.app_action));
        intent.setPackage(getPackageName());
        intent.setData(uri);
        // The title is built as "<serviceName>@<item title>".
        intent.putExtra(Intent.EXTRA_TITLE, serviceName + "@" + ItemHelper.getItemTitle(this, mItemId));
        intent.putExtra("com.talvavo.app.clinic.ARG_SERVICE_NAME", serviceName);
        startActivity(intent);
    }

    @Override
    public void onItemInfoAvailable(String itemId, String itemName) {
        // The detail pane shows the fetched item from the provider; the title follows its name.
        setTitle(itemName);
    }

    @Override
    public void onRequestBannerImage(String bannerImage, String headerImage) {
        UIUtils.requestPictureView(this, bannerImage, headerImage);
        
    }

    @Override
	public boolean onChatroomSelected(Uri chatroomUri, String mime, String cid) {
    	// For an admin chat, the message type, the chatroom id and the chatroom URI with its MIME
    	// type all travel on the intent.
    	Intent adminChat = new Intent();
        adminChat.setPackage(getPackageName());
        adminChat.setAction(Intent.ACTION_VIEW);
        adminChat.putExtra("com.talvavo.app.extra.MESSAGE_TYPE", MessageFragment.Type.ADMIN_CHAT.name());
        adminChat.putExtra("com.talvavo.mapp.CID", cid);
        adminChat.setDataAndType(chatroomUri, mime);
        startActivity(adminChat);
        return false;
	}

    private BaseContentObserver mObserver;
    
    /**
     * Passes provider notifications on to the menu adapter and, when it is built with an activity,
     * to that activity's loader for the given token.
     */
    private class BaseContentObserver extends ContentObserver {

        private int mToken = -1;
        private FragmentActivity mActivity;

        public BaseContentObserver(Handler handler, FragmentActivity activity, int token) {
            super(handler);
            mToken = token;
            mActivity = activity;
        }

        public BaseContentObserver(Handler handler) {
            // With no activity and a token of -1, onChange only refreshes the menu adapter.
            this(handler, null, -1);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The null check matters because onDestroy clears cursorAdapter; notifyDataSetChanged
            // redraws the rows at once, and onContentChanged swaps in a fresh tabs cursor.
            if (cursorAdapter != null) {
                cursorAdapter.notifyDataSetChanged();
                cursorAdapter.onContentChanged();
            }

            if (mActivity != null) {
                // forceLoad reloads even when the loader has already delivered its data.
                final Loader<Cursor> loader = mActivity.getSupportLoaderManager().getLoader(mToken);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    }

    /**
     * Renders one sliding-menu row per app tab from the cursor returned by
     * TemplateUtils.getAppTabsCursor.
     */
    private class SlidingMenuAdapter extends CursorAdapter {

        public SlidingMenuAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();

            // changeCursor closes the previous cursor, so each refresh replaces the old tabs query
            // instead of leaking it.
            changeCursor(TemplateUtils.getAppTabsCursor());
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView icon = (ImageView) view.findViewById(R.id.iv_sliding_menu_icon);
            // Picasso loads the icon asynchronously from the row's layout_component_icon value.
            Picasso.with(mContext).load(cursor.getString(cursor.getColumnIndex("layout_component_icon"))).into(icon);

            TextView text = (TextView) view.findViewById(R.id.tv_sliding_menu_item);
            text.setText(cursor.getString(cursor.getColumnIndex("layout_component_name")));

            TextView textView = (TextView) view.findViewById(R.id.unread_count);
            String unreadCount = Integer.toString(cursor.getInt(cursor.getColumnIndex("layout_component_unread")));
            // A count of 0 hides the badge; a count of 3, for example, shows "3".
            if (TextUtils.isEmpty(unreadCount) || "0".equalsIgnoreCase(unreadCount)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(unreadCount);
            }

            ImageView indicator = (ImageView) view.findViewById(R.id.iv_sliding_menu_indicator);
            final String layoutId = cursor.getString(cursor.getColumnIndex("layout_component_lid"));
            // Rows are recycled, so both branches set the indicator and the background; the
            // matching row gets a visible indicator, and the others get an invisible one that
            // still takes up its space.
            if (!TextUtils.isEmpty(mMainTabId) && mMainTabId.equals(layoutId)) {
                indicator.setVisibility(View.VISIBLE);

                // highlight the active tab with the template's color
                TemplateUtils.Type type = TemplateUtils.Type.valueOf(TemplateUtils.getAppType(mAppId));
                switch (type) {
                    // Clinic and shop share one highlight color, weddings have their own, and
                    // other types leave the background as it is.
                    case CLINIC:
                    case SHOP:
                        view.setBackgroundColor(getResources().getColor(R.color.sliding_menu_active_shop));
                        break;

                    case WEDDING:
                        view.setBackgroundColor(getResources().getColor(R.color.sliding_menu_active_wed));
                        break;

                    default:
                        break;
                }

            } else {
                indicator.setVisibility(View.INVISIBLE);
                // Color 0 is fully transparent, which clears any highlight a recycled view was
                // carrying.
                view.setBackgroundColor(0);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent, so the list supplies the row's layout params when it adds
            // it.
            final View view = inflater.inflate(R.layout.list_item_sliding_menu, null);
            return view;
        }
    }

    /**
     * Turns a tapped tab row into an intent and starts it, always closing the menu first.
     */
    private class SlidingMenuItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            getSlidingMenu().toggle();

            Intent redirect = new Intent();
            redirect.setPackage(getPackageName());

            // CursorAdapter.getItem returns the adapter's cursor moved to position, so the reads
            // below come from the tapped row.
            Cursor cursor = (Cursor) ((SlidingMenuAdapter) av.getAdapter()).getItem(position);

            final String layoutId = cursor.getString(cursor.getColumnIndex("layout_component_lid"));
            redirect.putExtra("com.talvavo.mapp.LAYOUT_ID", layoutId);
            // The tab's layout id is sent both as the layout id and as the main tab, so a
            // BaseActivity that receives it marks this row as its own tab.
            redirect.putExtra("com.talvavo.mapp.MAIN_TAB", layoutId);
            redirect.putExtra("this.app.id", mAppId);

            // Tapping the row of the current main tab does nothing beyond closing the menu.
            if (TextUtils.isEmpty(mMainTabId) || !mMainTabId.equals(layoutId)) {
                boolean goToHome = false;

                final String auth = cursor.getString(cursor.getColumnIndex("layout_component_auth"));
                // An auth value of exactly "0" sends the tab to WebActivity with its auth URL; any
                // other value, null included, routes by component type.
                final boolean isAuth = "0".equals(auth);
                if (isAuth) {
                    final String authUrl = cursor.getString(cursor.getColumnIndex("layout_component_auth_url"));
                    redirect.setClass(BaseActivity.this, WebActivity.class);
                    redirect.putExtra("items.id.from.items.fragment", authUrl);
                } else {
                    final String name = cursor.getString(cursor.getColumnIndex("layout_component_name"));
                    redirect.putExtra(Intent.EXTRA_TITLE, name);
                    final String componentId = cursor.getString(cursor.getColumnIndex("layout_component_id"));
                    // The component id must be an exact LayoutType name; any other value makes
                    // valueOf throw IllegalArgumentException.
                    final LayoutType type = LayoutType.valueOf(componentId);

                    switch (type) {
                        // The five item-like types all open a list of the tab's items.
                        case ITEMS:
                        case INFO:
                        case ITEMS_GROUPBUY:
                        case ITEMS_PROMOTE:
                        case ITEMS_TIMER:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.setDataAndType(ScheduleContract.Apps.buildItemsUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.items");
                            redirect.putExtra("type", ItemsFragment.Type.LIST.name());
                            break;
                        case GRID:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.setDataAndType(ScheduleContract.Apps.buildItemsUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.items");
                            redirect.putExtra("type", ItemsFragment.Type.GRID.name());
                            // Only on a non-phone device with the wedding template does a grid go
                            // to WeddingItemsActivity by class; everywhere else the action and
                            // MIME type pick the activity.
                            if (UIUtils.getDeviceType() != UIUtils.DeviceType.PHONE) {
                                if (TemplateUtils.isWeddingTemplate(BaseActivity.this, mAppId)) {
                                    redirect.setClass(BaseActivity.this, WeddingItemsActivity.class);
                                }
                            }
                            break;
                        case NEWS:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.setDataAndType(ScheduleContract.Apps.buildNewsListUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.news");
                            break;
                        case QNA_LIST:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.setDataAndType(ScheduleContract.Apps.buildChatroomUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.chatroom");
                            break;
                        // For a single chat room, the room id from the row goes both into the
                        // extras and into the item URI.
                        case QNA:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.putExtra("com.talvavo.app.extra.MESSAGE_TYPE", MessageFragment.Type.CHAT.name());
                            final String cid = cursor.getString(cursor.getColumnIndex("layout_component_cid"));
                            redirect.putExtra("com.talvavo.mapp.CID", cid);
                            redirect.setDataAndType(ScheduleContract.Apps.buildChatroomIdUri(mAppId, layoutId, cid), "vnd.android.cursor.item/vnd.talvavo.chatroom");
                            break;
                        case WALLPOST:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.putExtra("com.talvavo.app.extra.MESSAGE_TYPE", MessageFragment.Type.WALLPOST.name());
                            redirect.setDataAndType(ScheduleContract.Apps.buildWallpostUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.wallpost");
                            break;

                        case PHOTOBOOTH:
                            redirect.setAction(Intent.ACTION_VIEW);
                            redirect.setDataAndType(ScheduleContract.Apps.buildBoothUri(mAppId, layoutId), "vnd.android.cursor.dir/vnd.talvavo.photobooth");
                            break;

                        case SHARE:
                            // Share, and About below, are started by class and carry no data URI.
                            redirect.setClass(BaseActivity.this, ShareActivity.class);
                            redirect.putExtra("com.talvavo.app.ACTIVITY_ACTION", true);
                            break;
                            
                        case SETTINGS:
                        	redirect.setAction(Intent.ACTION_VIEW);
	                        redirect.setDataAndType(ScheduleContract.Apps.buildAppPreferencesUri(mAppId), "vnd.android.cursor.item/vnd.talvavo.preferences");
	                        break;

                        case NEWS_CAL: {
                            final String url = cursor.getString(cursor.getColumnIndex("layout_component_url"));
                            final String appIdParam = "&app_id=" + mAppId;
                            redirect.setClass(BaseActivity.this, WebActivity.class);
                            // The tab URL gets a clientKey query parameter, then the app id as
                            // app_id, before it is handed to WebActivity.
                            redirect.putExtra("items.id.from.items.fragment", url + "?clientKey=CLIENT_KEY_PLACEHOLDER" + appIdParam);
                            }
                            break;

                        case ABOUT:
                            redirect.setClass(BaseActivity.this, AboutActivity.class);
                            break;

                        case COMPAT_HOME:
                            // The home tab builds no target; goToHome decides the routing below.
                            goToHome = true;
                            break;

                        // Unlisted types keep only the package, the extras and the title, with no
                        // action, data or class.
                        default:
                            break;
                    }
                }

                // The reset runs only for tabs with unread items and goes through the provider off
                // the main thread.
                final int unreadCount = cursor.getInt(cursor.getColumnIndex("layout_component_unread"));
                if (unreadCount != 0) {
                    // Reset the unread counter of the selected tab
                    new AsyncTask<Void, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Void... arg) {
                            ContentValues values = new ContentValues();
                            values.put("layout_component_unread", 0);
                            Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(getAppId());
                            // update returns the number of rows changed, which is 0 when no row
                            // has this layout id.
                            return getContentResolver().update(uri, values, "layout_component_lid=?", new String[] {layoutId});
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // The refresh reads the tabs cursor again, so the cleared badge
                            // disappears from the row.
                            if (result >= 0 && cursorAdapter != null) {
                                cursorAdapter.notifyDataSetChanged();
                                cursorAdapter.onContentChanged();
                            }
                        };
                    }.execute();
                }

                // Example: from HomeActivity a NEWS tab starts the news intent directly; from any
                // other screen the home intent starts with the news intent packed inside it, and
                // the COMPAT_HOME tab starts only the home intent.
                if (BaseActivity.this instanceof HomeActivity) {
                    // The home tab names no target, and home is already this screen.
                    if (!goToHome) {
                        startActivity(redirect);
                    }
                } else {

                    // Go through the home activity first
                    Intent redirectHome = AppHelper.getHomeIntent(BaseActivity.this, mAppId);

                    // The home tab needs no redirect
                    if(!goToHome) {
                        redirectHome.putExtra("intent.key.REDIRECT_INTENT", redirect);
                    }

                    startActivity(redirectHome);
                }
            }

        }
    }
    
	/**
	 * Saved and restored with the instance state together with mChatroomId.
	 */
	private String PHOTO_FROM_CAMERA_INTENT;
	private String mChatroomId;

}
