/*
 * Hosts ShareIntentFragment for content shared into the app and, once the user confirms, posts
 * that content to a chat room, clinic chat, wall post or item comments. onCreate decides whether
 * guests may share from the channel type, resolves the app id, starts the login flow when the
 * account does not qualify, and attaches the fragment only on first creation. onConfirmDialog runs
 * three steps in order: it starts the uploads, writes local "sending" rows so the target screen
 * can list them at once, then opens that screen and finishes. onActivityResult passes picker, crop
 * and camera results back to the fragment, which is why mFragment is kept after recreation.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.ShareUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

import ly.network.entities.LayoutType;

public class ShareIntentActivity extends SherlockFragmentActivity 
	implements ShareIntentFragment.ConfirmDialogListener {

	private String mAppId;
	/**
	 * Set in onCreate either to a new instance or to the one the fragment manager restored;
	 * onBackPressed and onActivityResult both go through it.
	 */
	private ShareIntentFragment mFragment;
	private static final String TAG = "ShareIntentActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        final Bundle mBundle = BaseActivity.intentToFragmentArguments(getIntent());
        
        boolean allowGuest = false;
        if(mBundle.containsKey("wallpost.share.CHANNEL")) {
	        // The channel is a serialized ShareChannel; LayoutType.valueOf throws
	        // IllegalArgumentException if its channelType is not a LayoutType name.
	        final ShareIntentFragment.ShareChannel channel = (ShareIntentFragment.ShareChannel)mBundle.getSerializable("wallpost.share.CHANNEL");
	        final LayoutType cType = LayoutType.valueOf(channel.channelType);
	        // Only WALLPOST and ITEMS channels allow sharing as a guest; every other type, or a
	        // missing channel, needs a full login.
	        if (cType == LayoutType.WALLPOST || cType == LayoutType.ITEMS) {
	        	allowGuest = true;
	        }
        }
     
        // Falls back to the app_id string resource when TemplateUtils gives no id.
        mAppId = TemplateUtils.getAppId();
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = getString(R.string.app_id);
        }
        
        // && binds tighter than ||, so this reads as (guest allowed and neither logged in nor
        // guest) or (guest not allowed and not logged in). A guest sharing to a chat gets
        // allowGuest false and isLoggedIn false, so the login flow starts.
        if (allowGuest && !AccountUtils.isLoggedInOrGuest() 
        		|| !allowGuest && !AccountUtils.isLoggedIn()) {
        	
        	HelpUtils.trackEvent(mAppId, "Notlogin", "Post");
        	
        	// finish() does not return from onCreate, so the content view and fragment setup below
        	// still run.
        	warnLoginToContinue(allowGuest);
        }
        
        setContentView(R.layout.activity_singlepane_empty_wobg);
        
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by the "single_pane" tag instead of adding a second one.
        if (savedInstanceState == null) {
        	mFragment = new ShareIntentFragment();
        	
        	// Gives the fragment the incoming intent's action and MIME type and the resolved app
        	// id, alongside the extras converted from the intent.
        	mBundle.putString("_action", getIntent().getAction());
        	mBundle.putString("_type", getIntent().getType());
        	mBundle.putString("_appid",mAppId);
        	mFragment.setArguments(mBundle);
        	getSupportFragmentManager().beginTransaction()
        			.add(R.id.root_container, mFragment, "single_pane").commit();
        } else {
        	mFragment = (ShareIntentFragment) getSupportFragmentManager()
               .findFragmentByTag("single_pane");
        }
    }

	@Override
	public void onConfirmDialog(Bundle mBundle) {
        if(!mBundle.containsKey("wallpost.share.CHANNEL")) {
        	LogUtils.LOGE(TAG, "unknown Share Channel!");
        	return;
        }

		String str_ch = mBundle.getString("wallpost.share.CHANNEL");
		MessageFragment.Type msgType = MessageFragment.Type.valueOf(str_ch);
		
        // Uploads are started before the pending rows are written, and both happen before
        // navigation, so the target screen can show the "sending" rows when it opens.
        publishShareContent(mBundle,msgType);

		buildPendingShareContent(mBundle,msgType);
		
		
		// setPackage keeps the view intent inside this app; CLEAR_TOP brings an existing copy of
		// the target screen forward, and the MSG_PENDING extra is set for every target.
		Intent newIntent = new Intent();
		newIntent.setPackage(getPackageName());
		newIntent.setAction(Intent.ACTION_VIEW);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtra("loader.args.key.MSG_PENDING", true);
		switch (msgType) {
			// Item comments open the social stream through ItemHelper and return early, so
			// newIntent is never started for this type.
			case ITEM_COMMENTS:
				ItemHelper helper = new ItemHelper(this);
				helper.startSocialStream(mBundle.getString("layout_component_cid"), null);
				finish();
				return;
			case CHAT:
				newIntent.setDataAndType(
						ScheduleContract.Apps.buildChatroomIdUri(mAppId, 
								SyncHelper.getChatroomLayoutId(mAppId), 
								mBundle.getString("layout_component_cid")), 
							"vnd.android.cursor.item/vnd.talvavo.chatroom");
				break;
			case ADMIN_CHAT:
				newIntent.setDataAndType(
						ScheduleContract.Apps.buildChatroomIdUri(mAppId, 
								SyncHelper.getChatroomLayoutId(mAppId), 
								mBundle.getString("layout_component_cid")), 
							"vnd.android.cursor.item/vnd.talvavo.chatroom");
				// Uses the same chat room URI as CHAT and marks the message type as ADMIN_CHAT
				// through an extra.
				newIntent.putExtra("com.talvavo.app.extra.MESSAGE_TYPE",MessageFragment.Type.ADMIN_CHAT.name());
				break;
			case WALLPOST:		
				newIntent.setDataAndType(ScheduleContract.Apps.buildWallpostUri(mAppId,
						SyncHelper.getWallPostLayoutId(mAppId)), "vnd.android.cursor.dir/vnd.talvavo.wallpost");
				break;
			case CLINIC_CHAT:
				newIntent.setDataAndType(
						ScheduleContract.Clinic.buildChatroomIdUri(mAppId, 
								mBundle.getString("layout_component_cid")), 
							"vnd.android.cursor.item/vnd.talvavo.clinic.chatroom");
				break;
			// For any other type the intent is still started, carrying only its action, package,
			// flags and extra.
			default:
				break;
		}
		
		startActivity(newIntent);
		finish();
	}
	
	// save the sharing post into pending content so user can find the pending
	// status just in time
	private void buildPendingShareContent(Bundle mBundle, MessageFragment.Type msgType) {
		Uri tableUri;
		ContentValues values = new ContentValues();
		values.put("updated", 0L);
		values.put("app_id", mAppId);
		values.put("msg_name", AccountUtils.getUsername());
		values.put("msg_is_me", "1");
		values.put("msg_timestamp", "sending");
		switch (msgType) {
		case CHAT:
		case ADMIN_CHAT:		 
			 tableUri = ScheduleContract.Apps.buildChatroomIdUri(mAppId, 
						SyncHelper.getChatroomLayoutId(mAppId), 
						mBundle.getString("layout_component_cid")); 
			 values.put("layout_id", mBundle.getString("layout_component_lid"));
			 values.put("msg_cid", mBundle.getString("layout_component_cid"));
			break;
		case WALLPOST:		
			 tableUri = ScheduleContract.Apps.buildWallpostUri(mAppId,
						SyncHelper.getWallPostLayoutId(mAppId)); 
			 values.put("layout_id", mBundle.getString("layout_component_lid"));
			break;
		case CLINIC_CHAT:
			 tableUri = ScheduleContract.Clinic.buildChatroomIdUri(mAppId, 
					 mBundle.getString("layout_component_cid"));
			 values.put("msg_cid", mBundle.getString("layout_component_cid"));
			break;
		 default:
			 return;
		}
		if(mBundle.containsKey("wallpost.share.STICKER")) {
			// The sticker image URL is resized to a square of the emotion_size dimension in pixels
			// before it is stored.
			final int iconSize = getResources().getDimensionPixelSize(R.dimen.emotion_size);
			final String sticker = mBundle.getString("wallpost.share.STICKER");
			final String msgurl = "http://www.app-share.example/images/sticker/"+sticker+".png";
			final String unique_url = Utils.getResizedImageUrl(msgurl, iconSize, iconSize, true);
			values.put("msg_type", "3");
			values.put("msg_url", unique_url);
			getContentResolver().insert(tableUri, values);
		}
		// Inserts one row per picture in the order sharedPictures returns them, storing the file
		// path resolved from each content URI.
		for (Uri mImageUri : sharedPictures(mBundle)) {
			 String output_path = HelpUtils.getRealPathFromURI(this,mImageUri);
			 values.put("msg_type", "2");
			 values.put("msg_url", output_path);
			 getContentResolver().insert(tableUri, values);
		}
		if(mBundle.containsKey("wallpost.share.text.outside")) {
			String text = mBundle.getString("wallpost.share.text.outside");
			// Turns emotion codes into image tags, so "hi (emotion12)" becomes hi <img
			// src="emotion12"/>; the digits may be empty, which gives src="emotion".
			final String msg = text.replaceAll("\\(emotion([0-9]*)\\)", "<img src=\"emotion$1\"/>");
			values.put("msg_type", "1");
			values.put("msg_word", msg);
			getContentResolver().insert(tableUri, values);
		}
	}
	
	/** The picture the compose screen shows, then the other pictures shared with it. */
	private static ArrayList<Uri> sharedPictures(Bundle mBundle) {
		// Returns an empty list when neither key is present, so the callers' loops then do
		// nothing.
		ArrayList<Uri> pictures = new ArrayList<Uri>();
		if (mBundle.containsKey("wallpost.share.picture.outside")) {
			pictures.add((Uri) mBundle.getParcelable("wallpost.share.picture.outside"));
		}
		if (mBundle.containsKey("wallpost.share.pictures.outside")) {
			pictures.addAll(mBundle.<Uri>getParcelableArrayList("wallpost.share.pictures.outside"));
		}
		return pictures;
	}

	/**
	 * Each present part (text, sticker, each picture) is sent on its own. For ITEM_COMMENTS only text
	 * is posted.
	 */
	private void publishShareContent(Bundle mBundle, MessageFragment.Type msgType) {
		 String cLayoutId = null;
		 String chatroomId = null;

		 // Each text or sticker part runs as its own PostCommandTask through
		 // Utils.executeAsyncTask with one null Void argument, while pictures go through
		 // HelpUtils, which compresses and sends each one.
		 switch (msgType) {
			case ITEM_COMMENTS:
				if(mBundle.containsKey("wallpost.share.text.outside")) {
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.comment( 
							 		mBundle.getString("layout_component_cid"),
							 		mBundle.getString("wallpost.share.text.outside")),
							 		new Void[] { null });	
				}
				break;
			case CHAT:
			case ADMIN_CHAT:			
				// Both chat types post to the chat room layout id from SyncHelper and to the room
				// id taken from the bundle's layout_component_cid.
				cLayoutId = SyncHelper.getChatroomLayoutId(mAppId);
				chatroomId = mBundle.getString("layout_component_cid");
				if(mBundle.containsKey("wallpost.share.text.outside")) {
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.chatroom( mAppId, cLayoutId, chatroomId,
							 		mBundle.getString("wallpost.share.text.outside")),
							 		new Void[] { null });	
				}
				if(mBundle.containsKey("wallpost.share.STICKER")) {		
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.chatroomSticker( mAppId, cLayoutId, chatroomId,
								 		mBundle.getString("wallpost.share.STICKER")),
								 		new Void[] { null });	
				}
				for (Uri mImageUri : sharedPictures(mBundle)) {
					 String output_path = HelpUtils.getRealPathFromURI(this,mImageUri);
					 HelpUtils.compressAndSendImageChatroom(
							 this, output_path, mAppId, null, chatroomId);
				}
				break;
			case WALLPOST:	
				cLayoutId = SyncHelper.getWallPostLayoutId(mAppId);
				if(mBundle.containsKey("wallpost.share.text.outside")) {
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.wallpost( mAppId, cLayoutId,
								 		mBundle.getString("wallpost.share.text.outside")),
								 		new Void[] { null });	
				}
				if(mBundle.containsKey("wallpost.share.STICKER")) {	
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.wallpostSticker( mAppId, cLayoutId, 
								 		mBundle.getString("wallpost.share.STICKER")),
								 		new Void[] { null });	
				}
				for (Uri mImageUri : sharedPictures(mBundle)) {
					 String output_path = HelpUtils.getRealPathFromURI(this,mImageUri);
					 // Wall post pictures are sent with only the context and the resolved path.
					 HelpUtils.compressAndSendImageWallpost(this, output_path);	 
				}
				break;
			case CLINIC_CHAT:
				 // For clinic chat the room's cid is used as the chatroom id for all three parts.
				 cLayoutId = mBundle.getString("layout_component_cid");
				 final String pid = cLayoutId;
				 if(mBundle.containsKey("wallpost.share.text.outside")) {
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.clinicChatroom( mAppId,pid,
								 		mBundle.getString("wallpost.share.text.outside")),
								 		new Void[] { null });	
				}
				if(mBundle.containsKey("wallpost.share.STICKER")) {		
					 Utils.executeAsyncTask(
							 new PostCommandTask(this,getSupportFragmentManager(),null)
							 	.clinicChatroomSticker( mAppId,pid,
								 		mBundle.getString("wallpost.share.STICKER")),
								 		new Void[] { null });	
				}
				for (Uri mImageUri : sharedPictures(mBundle)) {
					 String output_path = HelpUtils.getRealPathFromURI(this,mImageUri);
					 HelpUtils.compressAndSendImageChatroom(
							 this, output_path, mAppId, null, pid);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// While a fragment exists, back is passed to its onCancelAction and the default back
		// action does not run.
		if (mFragment != null) {
			mFragment.onCancelAction();
		} else {
			super.onBackPressed();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A successful result with data covers the emotion, gallery and crop requests. A
    	// successful result without data covers only camera capture. A canceled capture tells the
    	// fragment through onCancelCamera, and every other canceled request is ignored.
    	if(resultCode == Activity.RESULT_OK) {
    		LogUtils.LOGD(TAG, "onActivityResult requestCode:"+requestCode);
    		if(data != null && mFragment != null) {
	    		switch(requestCode) {
		    		case ShareUtils.RequestCode.SHAREINTENT_EMOTION:
		    			 mFragment.onEmotionSelected(data.getExtras());
		    			break;
	    		    case ShareUtils.RequestCode.SHAREINTENT_GALLERY:
	    		    	mFragment.onGallerySelected(data.getData());
	    		    	break;
	    			case ShareUtils.RequestCode.SHAREINTENT_CROP_PIC:
	    				mFragment.tryToReloadShareContent();
	    		    	break;
	    			default:
	    				LogUtils.LOGW(TAG,"unCaught requestCode:"+requestCode);
	    				break;
	    		}
    		} else if(data == null 
    				&& mFragment != null) {
    			switch(requestCode) {
    	    		case ShareUtils.RequestCode.SHAREINTENT_CAPTURE_IMAGE:
    	    			mFragment.tryToReloadShareContent();
    	    		    break;
    	    		default:
    	    			LogUtils.LOGW(TAG,"unCaught requestCode:"+requestCode);
    	    			break;
    			}
    		}
    	} else if(resultCode == Activity.RESULT_CANCELED) {
    		switch(requestCode) {
    			case ShareUtils.RequestCode.SHAREINTENT_CAPTURE_IMAGE:
    				if(mFragment != null) {
    					mFragment.onCancelCamera();
    				}
    	    		break;
    		}
    	}
    }
    
    /**
     * Hands this activity's own intent to AccountUtils.startLoginFlow together with the guest
     * flag, then closes this activity.
     */
    private void warnLoginToContinue(boolean registerLater) {
    	AccountUtils.startLoginFlow(this,registerLater,getIntent());
		finish();
	}
}
