/*
 * Shows a scrolling list of messages for a wallpost, a chat, an admin chat, a clinic chat or an
 * item's comments, with the kind chosen in onCreate from the fragment arguments. Item comments
 * come from a JSON web request turned into an in-memory cursor. The other kinds are queried from
 * the content provider at the argument URI, and a remote sync can run first. The first load reads
 * only local rows and, through mPendingRemoteLoad, restarts loader 0 once so the second pass syncs
 * before querying. Broadcasts and pull-to-refresh reload through the same loader, and rows are
 * bound by message type: text, picture or sticker.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.widget.SquaredImageView;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.talvavo.gallery.app.Gallery;
import com.squareup.picasso.Picasso;

import java.io.File;

import ly.network.Ly_Http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list fragment that shows a stream of wallpost, chat or item comment messages.
 */
public class MessageFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Bundle keys for the list's first visible position and its pixel offset, written in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private static final String STATE_POSITION = "position";
	private static final String STATE_TOP = "top";
	
    /**
     * Read in onCreate for app URIs, where it overrides the type derived from the URI. The value
     * is passed to Type.valueOf, so it must be a Type constant name.
     */
    public static final String EXTRA_MESSAGE_TYPE =
            "com.talvavo.app.extra.MESSAGE_TYPE";
    public static final String EXTRA_QUERY =
            "com.google.android.iosched.extra.QUERY";
    public static final String INTENT_KEY_IMG_PATH = "wallpost.upload.img.path";
    private static final String LOADER_ARG_KEY_FIRST_TIME = "loader.args.key.FIRST_TIME";
    /**
     * Copied from the fragment arguments into the first loader's arguments. When it is true, the
     * first load does not schedule the follow-up remote sync.
     */
    public static final String LOADER_ARG_KEY_MSG_PENDING = "loader.args.key.MSG_PENDING";
    private static final String LOADER_ARG_KEY_MSG_WORD = "loader.args.key.MSG_WORD";
    private static final String TAG = "MessageFragment";
    private String mAppId;
    private String mLayoutId;
    private String mCid;
    private String mItemId;
    /**
     * Set once in onCreate and then read by the adapter, the loader callbacks and the compose
     * dialog.
     */
    private Type mType;
    private Uri mUri;
    private String mSearchString;
    /**
     * A value of -1 means there is no scroll position to restore. onLoadFinished sets it back to
     * -1 after applying it, so later reloads keep the user's scroll.
     */
    private int mListViewStatePosition;
    private int mListViewStateTop;
    private View mProgressView;
    private NoticeReceiver msgIntentReceiver;
    private MessageAdapter mMessageAdapter;
    /**
     * Long press opens a menu of share, copy and quote actions for the pressed message.
     */
    private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
            // getItem moves the adapter's cursor to this position. The row is read now, because a
            // scroll or reload moves or closes that cursor before an option is picked.
            final Cursor cursor = (Cursor) mMessageAdapter.getItem(position);
            final String msg_type = cursor.getString(MessageFragment.Query.MSG_TYPE);
            final String msg_url = cursor.getString(MessageFragment.Query.MSG_URL);
            final String msg_name = cursor.getString(MessageFragment.Query.MSG_NAME);
            // A picture or sticker row still being sent has no word.
            final String msg = cursor.isNull(MessageFragment.Query.MSG_WORD) ? "" : cursor.getString(MessageFragment.Query.MSG_WORD);
            final String timestamp = cursor.getString(MessageFragment.Query.MSG_TIMESTAMP);
            new AlertDialog.Builder(getActivity())
            		                        .setItems(R.array.wallpost_context, new DialogInterface.OnClickListener() {
 		
											@Override
											public void onClick(DialogInterface dialog, int which) {
										        msg.replace("\r", "");
										        // Parsing the word as HTML and taking toString drops
										        // the markup, leaving plain text to share, copy or
										        // quote.
										        Spanned sp = Html.fromHtml(msg);
										        String plainText = sp.toString();
										        ItemHelper helper = new ItemHelper(getActivity());

												// The which index follows the item order of
												// R.array.wallpost_context: 0 shares, 1 copies to
												// the clipboard, 2 opens the compose dialog with a
												// quote.
												switch (which) {
												case 0:
													// Text messages (type "1") share their plain text.
													// Pictures and stickers share their URL.
													helper.shareSession(getActivity(), R.string.share_template_msg, timestamp
																		, TemplateUtils.getAppName(getActivity()), msg_name,
																		"1".equals(msg_type) ? plainText : msg_url);
													break;
													
												case 1:
										            Utils.copyToClipBoard(getActivity().getApplicationContext(), "1".equals(msg_type) ? plainText : msg_url, TemplateUtils.getAppName(getActivity())+"-"+getString(R.string.title_stream));
										            break;
										            
												case 2:
													// Example: a text quote of 250 characters is cut to
													// 200 and gets "..." appended, giving 203. URL
													// quotes are never cut.
													String quote = ">>>  " + msg_name + ": " +("1".equals(msg_type) ? plainText : msg_url);
													if ("1".equals(msg_type)) {
														if (quote.length()>200) {
															quote = quote.substring(0, 200);
															quote+="...";
														}
													}
													
													// The trailing newline puts the user's reply on the
													// line after the quote.
													quote += "\n";
													showComposeDialog(quote);													
													break;
										            
										            default:
										            	break;
												}
												
											}
										})
		                                .show();
            
			// The long press is consumed, so the row's click does not follow it.
			return true;
		}
	};

    /**
     * Opens the compose dialog that matches mType and passes the quote through, which is null when
     * called from the menu. The ADMIN_CHAT branch records no tracking event.
     */
    private void showComposeDialog(String quote){
    	switch (mType) {
		case WALLPOST:
        	HelpUtils.newWallpostDialog(getActivity(), quote, mLayoutId);
            HelpUtils.trackEvent(mAppId, "Wallpost", "Post Dialog");
			break;
		case CHAT:
			HelpUtils.newChatDialog(getActivity(), quote, mLayoutId, mCid);
            HelpUtils.trackEvent(mAppId, "QNA", "Post Dialog");
			break;
		case ADMIN_CHAT:
			HelpUtils.newAdminChatDialog(getActivity(), quote, mLayoutId, mCid);
			break;
		case CLINIC_CHAT:
			HelpUtils.newClinicChatDialog(getActivity(), quote, mCid);
            HelpUtils.trackEvent(mAppId, "Clinic QNA", "Post Dialog");
			break;
		case ITEM_COMMENTS:
			HelpUtils.newItemCommentsDialog(getActivity(), quote, mItemId);
            HelpUtils.trackEvent(mAppId, "Item Comment", "Post Dialog");
			break;
			
		default: break;
		}
    }
    
    /**
     * Builds the arguments from an intent so that onCreate's intent parsing handles them. The data
     * is a wallpost URI, and "type" is not the extra key onCreate reads, so the type comes from
     * ScheduleContract.Apps.getMessageType. has_menu false keeps the options menu hidden.
     */
    public static MessageFragment newWallPost(String appId, String layoutId){
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("type", Type.WALLPOST.name());
        intent.setDataAndType(ScheduleContract.Apps.buildWallpostUri(appId, layoutId),
                "vnd.android.cursor.dir/vnd.talvavo.wallpost");
        intent.putExtra("has_menu", false);
        final Bundle arguments = BaseActivity.intentToFragmentArguments(intent);
        MessageFragment f = new MessageFragment();
        f.setArguments(arguments);
        return f;
    }
    
    /**
     * Sets no data URI, so onCreate takes the comment-id branch and sets ITEM_COMMENTS. has_menu
     * is absent, so it defaults to true.
     */
    public static MessageFragment newItemComments(String item_id){
    	MessageFragment f = new MessageFragment();
    	Bundle args = new Bundle();
        args.putString("intent.key.comment.id", item_id);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mUri = intent.getData();
        if (null != mUri){
            // Clinic URIs are tested first. In that branch only the app and chatroom ids are read,
            // and mLayoutId stays null.
            if (ScheduleContract.Clinic.isClinicUri(mUri)){
            	mAppId = ScheduleContract.Clinic.getAppId(mUri);
            	mCid = ScheduleContract.Clinic.getChatroomId(mUri);
            	mType = Type.CLINIC_CHAT;
            }
            else if (ScheduleContract.Apps.isAppUri(mUri)){
            	mAppId = ScheduleContract.Apps.getAppId(mUri);
            	mLayoutId = ScheduleContract.Apps.getLayoutId(mUri);
            	mCid = ScheduleContract.Apps.getChatroomId(mUri);
            	// An explicit extra takes precedence over the URI's type. An empty extra only logs
            	// a warning, leaving mType null, and the null check below then throws.
            	if (intent.hasExtra(EXTRA_MESSAGE_TYPE)) {
            		String t = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
            		if (!TextUtils.isEmpty(t)) {
	            		mType = Type.valueOf(t);
            		} else {
            			LogUtils.LOGW(TAG, "Bundle with zero EXTRA_MESSAGE_TYPE");
            		}
	            } else {
	            	mType = ScheduleContract.Apps.getMessageType(mUri);
	            }
            	
            	// Failing here keeps a null mType from reaching the loader, the adapter and the
            	// compose switch.
            	if (mType == null) {
            		LogUtils.LOGE(TAG, "unknown Message Type null");
            		throw new NullPointerException("unknown Message Type null");
            	}
            }
        } else if (intent.hasExtra("intent.key.comment.id")) {
        	mItemId = intent.getStringExtra("intent.key.comment.id");
        	mType = Type.ITEM_COMMENTS;
        }
                
        // Falls back to a fixed tag when no query is given and makes sure the string starts with
        // "#". For example, "android" becomes "#android".
        if (TextUtils.isEmpty(mSearchString)) mSearchString = intent.getStringExtra(EXTRA_QUERY);

        if (TextUtils.isEmpty(mSearchString))
        	mSearchString = "#io12";
        if (!mSearchString.startsWith("#"))
        	mSearchString = "#" + mSearchString;
        
        setHasOptionsMenu(getArguments().getBoolean("has_menu", true));
        // The adapter starts with a null cursor. onLoadFinished supplies the rows.
        setEnablePullToRresh(true);
        
        mMessageAdapter = new MessageAdapter(getActivity());
        setListAdapter(mMessageAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        // Position -1 tells onLoadFinished that no scroll restore is pending.
        if (savedInstanceState != null) {
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, -1);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = -1;
            mListViewStateTop = 0;
        }
        
        // Inflated with a null root, which is why the layout params are set explicitly below.
        View view = inflater.inflate(R.layout.fragment_chatroom, null);
        TextView emptyView = (TextView)view.findViewById(android.R.id.empty);
        // Only plain chat gets its own empty-list text. It differs for the wedding template.
        if (Type.CHAT == mType) {
        	if (TemplateUtils.isWeddingTemplate(getActivity(), mAppId))
            	emptyView.setText(R.string.empty_chatroom_wedding);
        	else
            	emptyView.setText(R.string.empty_chatroom);            	
        }
        
        mProgressView = view.findViewById(R.id.progressContainer);            
        
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same receiver listens to both local and system broadcasts for these actions.
        // onDetach unregisters it from both.
        msgIntentReceiver = new NoticeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent.action.REFRESH");
        intentFilter.addAction("talvavo.appdm.notify.MSGRECVD");
        intentFilter.addAction("wallpost.picture.upload.action");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgIntentReceiver, intentFilter);
        getActivity().registerReceiver(msgIntentReceiver, intentFilter);
               
        // Clears the message, upload and one further notification, since the screen now shows
        // their content.
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NotifyCode.UPDATE_MESSAGE.index);
        mNotificationManager.cancel(NotifyCode.UPLOAD_IMAGE.index);
        mNotificationManager.cancel(1123);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(msgIntentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgIntentReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Long press is wired here, after the list view exists.
        getListView().setOnItemLongClickListener(onItemLongClick);
        
	    // Ensure a loader is initialized and active. If the loader doesn't already exist, one is
	    // created, otherwise the last created loader is re-used.
	    Bundle args = new Bundle();
	    // FIRST_TIME tells onCreateLoader that this is the initial load, which reads local rows
	    // before any remote sync.
	    args.putBoolean(LOADER_ARG_KEY_FIRST_TIME, true);
	    args.putBoolean(LOADER_ARG_KEY_MSG_PENDING, getArguments().getBoolean(LOADER_ARG_KEY_MSG_PENDING));
	    getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
    	inflater.inflate(R.menu.messaging, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Skipped when the fragment is not added, because getLoaderManager needs an attached fragment.
     * An empty bundle has neither FIRST_TIME nor MSG_PENDING set, so the restarted loader syncs
     * remotely.
     */
    public void tryReloadArguments(Bundle args) {
        if (isAdded())
        	getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean hasHandled = true;
        switch (item.getItemId()) {        
            case R.id.menu_compose: {
                // A null quote opens an empty compose dialog.
                showComposeDialog(null);
                break;
            }
            default:
                hasHandled = super.onOptionsItemSelected(item);
        }

        return hasHandled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isAdded()){
            int position = 0;
            int offset = 0;
            // getChildAt(0) is the first visible row. Its top offset is negative when the row is
            // partly scrolled off, for example -30 when 30 pixels are hidden above the list.
            View top = getListView().getChildAt(position);
            offset = (top == null) ? 0 : top.getTop();
            position = getListView().getFirstVisiblePosition();
            outState.putInt(STATE_POSITION, position);
            outState.putInt(STATE_TOP, offset);
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Only picture messages (type "2") react to a click. Other rows do nothing.
        final Cursor cursor = (Cursor) mMessageAdapter.getItem(position);
        String msgId = cursor.getString(MessageFragment.Query.MSG_ID);
        String msg_type = cursor.getString(MessageFragment.Query.MSG_TYPE);
        String timestamp = cursor.getString(MessageFragment.Query.MSG_TIMESTAMP);
        String image = cursor.getString(MessageFragment.Query.MSG_URL);

        if ("2".equals(msg_type)){
        	// From Ice Cream Sandwich on, the in-app gallery opens over all wallpost pictures,
        	// starting at the clicked one. Older versions show the single picture.
        	if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Uri uri = ScheduleContract.Apps.buildWallpostPicturesUri(mAppId, mLayoutId);
                int index = 0;
                Cursor c = null;
		        try {
	                c = getActivity().getContentResolver().query(uri, new String[]{"msg_id"}, null, null, null);
	                // Position of the clicked picture among all wallpost pictures
	                if (c.moveToFirst()) {
	                	do {
	                		// Example: if the clicked msg_id is the third row, index is 2. If no
	                		// row matches, index ends up equal to the row count.
	                		if (msgId.equals(c.getString(0))) break;
	                		index++;
	                	} while (c.moveToNext());
	                }
		        } catch(Exception ex) {
		        	LogUtils.LOGE(TAG, "Error calculating the pic index", ex);
		        } finally {
		        	// The cursor is closed even when the query or the scan throws. Index keeps
		        	// whatever value it had reached.
		        	if (c != null) c.close();
		        }
		        LogUtils.LOGD(TAG, "Pic index: " + index);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setType("image/*");
				intent.putExtra("album", true);
				intent.putExtra("index-hint", index);
				intent.setData(uri);
				intent.setClass(getActivity(), Gallery.class);
				startActivity(intent);
        	} else {
        		UIUtils.requestPictureView(getActivity(), timestamp, image);
        	}
        }
    }
    
    /**
     * The index constants must follow the PROJECTION order. ItemCommentsLoader also builds its
     * rows in this column order.
     */
    public interface Query {
        String[] PROJECTION = {
            "_id",
            "msg_id",
            "msg_cid",
            "msg_avatar",
            "msg_name",
            "msg_type",
            "msg_timestamp",
            "msg_url",
            "msg_word",
            "msg_is_me"
        };

        int _ID = 0;
        int MSG_ID = 1;
        int MSG_CID = 2;
        int MSG_AVATAR = 3;
        int MSG_NAME = 4;
        int MSG_TYPE = 5;
        int MSG_TIMESTAMP = 6;
        int MSG_URL = 7;
        int MSG_WORD = 8;
        int MSG_IS_ME = 9;
    }

    private class MessageAdapter extends CursorAdapter {

        private static final int VIEW_TYPE_OTHERS = 0x00;
        private static final int VIEW_TYPE_ME = 0x01;
        private Activity mActivity;

        public MessageAdapter(Activity activity) {
            super(activity, null, false);
            mActivity = activity;
        }

        @Override
        public int getViewTypeCount() {
        	// Chat kinds use two row layouts, one for the user's own messages and one for others.
        	// Wallpost and item comments use one.
        	return Type.CHAT == mType || Type.CLINIC_CHAT == mType || Type.ADMIN_CHAT == mType ? 2 : 1;
        }
        public int getItemViewType(Cursor cursor){
        	// The msg_is_me column is used directly as the view type: 0 for others, 1 for the
        	// user's own messages.
        	return cursor.getInt(Query.MSG_IS_ME);
        }
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
        	return getItemViewType(cursor);
        }

       
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            StreamRowViewBinder.bindActivityView(mActivity, view, cursor);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	// Chat rows take the right-hand layout for the user's own messages and the left-hand
        	// layout for others. All other kinds use the comment layout.
        	int resource = R.layout.list_item_comment;
	            switch (mType) {
				case WALLPOST: case ITEM_COMMENTS:
					resource = R.layout.list_item_comment; break;
				case CHAT: case ADMIN_CHAT: case CLINIC_CHAT:
		        	if (getItemViewType(cursor) == VIEW_TYPE_ME) 
		        		resource = R.layout.list_item_msg_right; 
		            else if (getItemViewType(cursor) == VIEW_TYPE_OTHERS)
		        		resource = R.layout.list_item_msg_left;
				}
            return mActivity.getLayoutInflater().inflate(resource, parent, false);
        }

    }
    
    /**
     * Set by the first local load and cleared in onLoadFinished, which then restarts the loader
     * once so that it syncs remotely.
     */
    private boolean mPendingRemoteLoad = false;
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){
	    // Item comments always go to the web loader. The remaining kinds go to MessageLoader, with
	    // the sync flag worked out from the arguments.
	    Loader result = null;
    	if (mType == Type.ITEM_COMMENTS) {
    		result = new ItemCommentsLoader(getActivity(), mItemId);
    	} else {    		
	    	boolean pending = null == args ? false : args.getBoolean(LOADER_ARG_KEY_MSG_PENDING, false);
	    	boolean firstTime = null == args ? false : args.getBoolean(LOADER_ARG_KEY_FIRST_TIME, false);
	    	// Cases: first time and not pending gives a local load plus one later sync reload;
	    	// first time and pending gives a local load only; null or empty args give a sync load.
	    	if (firstTime && (!pending)) {
	    		mPendingRemoteLoad = true;
	    	}
	    	boolean syncRemote = (!firstTime && !pending);
	        result = new MessageLoader(getActivity(), mUri, syncRemote);
    	}
        return result;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
		// Ends the pull-to-refresh spinner once fresh rows arrive.
		if (isAdded() && getPullToRefreshAttacher().isRefreshing()) {
			getPullToRefreshAttacher().setRefreshComplete();
		}
        if (cursor != null && cursor.getCount() != 0) {
            // The saved position is applied only when it is inside the current row count. After
            // that it is cleared, so it is used once.
            if(mListViewStatePosition != -1 && isAdded() && mListViewStatePosition < mMessageAdapter.getCount()) {
                getListView().setSelectionFromTop(mListViewStatePosition, mListViewStateTop);

                mListViewStatePosition = -1;
            }
        }
        
        // The progress view stays visible through the local load and is hidden only after a load
        // that needs no follow-up.
        if (!mPendingRemoteLoad) {
            mProgressView.setVisibility(View.GONE);
        } else {
        	mPendingRemoteLoad = false;
    		// Null args give firstTime false and pending false, so this second load syncs before
    		// querying.
    		getLoaderManager().restartLoader(0, null, this);
        }
        // changeCursor closes the previous cursor, unlike swapCursor.
        mMessageAdapter.changeCursor(cursor);
        
        HelpUtils.trackView("Wallpost/" + ScheduleContract.Apps.getAppId(mUri));
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor detaches the cursor without closing it, because the loader owns it at reset.
        mMessageAdapter.swapCursor(null);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Null args make the new MessageLoader sync remotely before querying. For item comments,
        // the request is simply made again.
        getLoaderManager().restartLoader(0, null, this);
        HelpUtils.trackEvent(mAppId, "Pull Refresh", "Message");
    }


    /**
     * Queries the given URI with the shared projection, oldest first by updated ascending, and can
     * run a remote sync first.
     */
    private static class MessageLoader extends CursorLoader{
    	private boolean mSyncRemote;
    	
    	public MessageLoader(Context context, Uri uri, boolean syncRemote) {
            super(context, uri, Query.PROJECTION, null, null,
                    "updated ASC");
    		mSyncRemote = syncRemote;
    	}
    	
    	/**
    	 * The sync runs on the loader's background thread before the query, so the returned cursor
    	 * already holds the synced rows. If no sync unit is found, only local rows are returned.
    	 */
    	public Cursor loadInBackground() {
    		if (mSyncRemote){
    			SyncUnit unit = SyncHelper.getSyncUnit(getContext(), this.getUri());
    			if (unit != null) {
    				unit.sync();
    			} else {
    				LogUtils.LOGW(TAG, "Failed on getSyncUnit:" + this.getUri());
    			}
    		}
    		return super.loadInBackground();
    	}
    }
    
    /**
     * Fetches comments for one item over HTTP and returns them as a MatrixCursor in the shared
     * projection.
     */
    private static class ItemCommentsLoader extends CursorLoader {
    	private String mItemId;
    	private Context mContext;
    	
    	public ItemCommentsLoader(Context context, String itemId) {
    		super(context);
    		mContext = context;
    		mItemId = itemId;
    	}
    	
    	public Cursor loadInBackground() {
    		// A cursor is always returned. It is empty when the status is not OK or when any step
    		// throws.
    		MatrixCursor cursor = new MatrixCursor(Query.PROJECTION);
    		JSONObject json;
            try {
            	String p = AccountUtils.getUserLoginInfo();
            	// The query string is the login info followed by the client key and the item id.
            	String query = p
    					+ "&clientKey=" + "YOUR_CLIENT_KEY"
    					+ "&item_id=" + mItemId;
            	json = Ly_Http.GetJSONObject_Compat("https://service.example/m3/app_item_comment.php" + query, mContext);
            	
            	if (json.getString("status").equalsIgnoreCase("OK")) {
            		JSONArray arr = json.getJSONObject("result").getJSONArray("comments");
            		for (int i=0; i<arr.length(); i++) {
            			JSONObject msg = arr.getJSONObject(i);
            			// Each comment becomes a text row (type "1") with _id "0", empty message
            			// and chatroom ids, a null URL and msg_is_me "1".
            			cursor.addRow(new String[]{"0", "", "", msg.getString("avatar"), msg.getString("name"), "1", 
            					msg.getString("post_time"), null, msg.getString("comment"), "1"});
            		}
            	}
            } catch (Exception e) {
            	LogUtils.LOGE(TAG, "Error getting item comments", e);
            }
    		return cursor;
    	}
    }

    /**
     * Fills one row view from the cursor's current row according to the message type.
     */
    private static class StreamRowViewBinder {
        static class ViewHolder {
            TextView name;
            TextView comment;
            TextView timestamp;
            SquaredImageView picture;
            ImageView sticker;
            ImageView avatar;
        }
        private static void bindActivityView(Context context, View rootView, Cursor cursor) {
            // The holder is cached in the view's tag, so findViewById runs only once per inflated
            // row.
            ViewHolder views = (ViewHolder)rootView.getTag();
            if (null == views){
                views = new ViewHolder();
                rootView.setTag(views);
                views.name = (TextView) rootView.findViewById(R.id.tv_comment_name);
                views.comment = (TextView) rootView.findViewById(R.id.tv_comment_word);
                views.timestamp = (TextView) rootView.findViewById(R.id.tv_comment_age);
                views.picture = (SquaredImageView) rootView.findViewById(R.id.iv_comment_pic);
                views.sticker = (ImageView) rootView.findViewById(R.id.iv_comment_sticker);
                views.avatar = (ImageView) rootView.findViewById(R.id.iv_comment_avatar);                
            }
            final Resources res = rootView.getContext().getResources();
           
            views.name.setText(cursor.getString(Query.MSG_NAME));
            String temp = cursor.getString(Query.MSG_AVATAR);
            // The avatar is requested at the normal_image_size in both dimensions.
            temp = Utils.getResizedImageUrl(
            		temp,
            		res.getDimensionPixelOffset(R.dimen.normal_image_size),
            		res.getDimensionPixelOffset(R.dimen.normal_image_size),
					true);
            Picasso.with(context).load(temp).placeholder(R.drawable.person_image_empty).into(views.avatar);
            
            String type = cursor.getString(Query.MSG_TYPE);
            // Picture rows show only the picture view. An http URL is loaded remotely, and any
            // other value is loaded as a local file from the raw column, without resizing.
            if ("2".equals(type)) {
            	views.comment.setVisibility(View.GONE);
                views.picture.setVisibility(View.VISIBLE);
                views.sticker.setVisibility(View.GONE);
                String url = Utils.getResizedImageUrl(
                		cursor.getString(Query.MSG_URL), 
                		UIUtils.gWindowsLongestWidth,
                		UIUtils.gWindowsLongestWidth, false);
                if (url.startsWith("http")) {
	                Picasso.with(context).load(url).placeholder(R.drawable.person_image_empty).into(views.picture);                	
                } else {
	                Picasso.with(context).load(new File(cursor.getString(Query.MSG_URL))).placeholder(R.drawable.person_image_empty).into(views.picture);                	
                }
            } else if ("3".equals(type)) {
            	views.comment.setVisibility(View.GONE);
                views.picture.setVisibility(View.GONE);
                views.sticker.setVisibility(View.VISIBLE);
                String url = Utils.getResizedImageUrl(
                		cursor.getString(Query.MSG_URL), 
                		res.getDimensionPixelOffset(R.dimen.news_image_width),
                		res.getDimensionPixelOffset(R.dimen.news_image_height),
						true);
                Picasso.with(context).load(url).placeholder(R.drawable.person_image_empty).into(views.sticker);
            } else if ("1".equals(type)) {
            	views.comment.setVisibility(View.VISIBLE);
                views.picture.setVisibility(View.GONE);
                views.sticker.setVisibility(View.GONE);
                
                String msg = cursor.getString(Query.MSG_WORD);
                msg = msg.replace("\r", "");
                
    		    // Set the TextView's contents; inline images are looked up among the drawables by name
    		    Spanned sp = Html.fromHtml(msg, new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							// A drawable is returned only when the image source names an existing
							// R.drawable field. Otherwise null is returned.
							int rid = getResourceId(source);
                	        Drawable d = rid == 0 ? null : res.getDrawable(rid); 
                	        if (d != null) {
                	            // The drawable's bounds are set to its own size so the span has a
                	            // size to draw it at.
                	            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                	        }
							return d;
						}
						
						// Looks up the drawable field by reflection. An unknown name, or any
						// failure, yields 0.
						private int getResourceId(String source) {
			                int id = 0;
			                try {
			                    Class<R.drawable> res = R.drawable.class;
			                    java.lang.reflect.Field field = res.getField(source);
			                    id = Integer.parseInt(field.get(null).toString());
			                } catch (Exception ex) {
			                } 
			                return id;
			            }
					}, null);
    		    
    		    views.comment.setText(sp);
            }

            
            temp = cursor.getString(Query.MSG_TIMESTAMP);
            // Rows still being sent carry "sending" as their timestamp. Any other value is shown
            // as relative time at minute resolution, such as "5 min. ago".
            if ("sending".equalsIgnoreCase(temp)) {
                views.timestamp.setText("sending...");
            } else {
	            temp = (String) DateUtils.getRelativeTimeSpanString(Utils.parseDateToMilliseconds(cursor.getString(Query.MSG_TIMESTAMP)), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
	            views.timestamp.setText(temp);
            }
        }
    }


    /**
     * Reloads the list on a refresh broadcast or a new-message notice and clears the matching
     * notifications. The upload action only cancels the upload notification.
     */
    public class NoticeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle args = new Bundle();
            if ("intent.action.REFRESH".equals(action)) {
            	tryReloadArguments(args);
            } else if ("talvavo.appdm.notify.MSGRECVD".equals(action)) {
            	Bundle extras = intent.getExtras();
            	// Only the UPDATE_MESSAGE topic triggers a reload. Other topics are ignored.
            	int type = extras.getInt("talvavo.appdm.notify.MSGRECVD_TOPIC");
            	if (NotifyCode.UPDATE_MESSAGE.index == type) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(NotifyCode.UPDATE_MESSAGE.index);
		            tryReloadArguments(args);
            	}
            } else if ("wallpost.picture.upload.action".equals(action)) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(NotifyCode.UPLOAD_IMAGE.index);
            }
        }

    }

    /**
     * The constant names are the accepted values of EXTRA_MESSAGE_TYPE.
     */
    public enum Type {
    	WALLPOST, CHAT, CLINIC_CHAT, ITEM_COMMENTS, ADMIN_CHAT
    }
}
