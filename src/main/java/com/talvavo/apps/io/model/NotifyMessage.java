/*
 * Builds a push notification from an Intent's string extras and turns its type into a NotifyCode
 * index. The constructor reads the extras, fills defaults for sequence and action, and maps the
 * type to a code without regard to case. It then checks the app id, the layout sequence and the
 * target id in that order. At the first failed check it sets notifyCode to INVALID and returns.
 * After construction, callers read the public fields, chiefly notifyCode.
 */
package com.talvavo.apps.io.model;

import android.content.Intent;
import android.text.TextUtils;

import com.talvavo.apps.gcm.GCMIntentService;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.util.LogUtils;

import ly.network.entities.LayoutType;

public class NotifyMessage {

	private static final String CHAT = "CHAT";

	private static final String ITEM = "ITEM";

	private static final String GRID = "GRID";

	private static final String NEWS = "NEWS";

	private static final String UPDATE = "UPDATE";

	private static final String ABOUT = "ABOUT";
	
	private static final String NOTICE = "NOTICE"; 

	private static final String ISALIVE = "ISALIVE";

	private static final String APP_RESOURCES = "APP_RESOURCES";

	private static final String PRIVACY = "PRIVACY";
	
	private static final String PASSWORD = "PASSWORD";

	private static final String APP_LAYOUT = "APP_LAYOUT";

	// sequence: layout id the message belongs to
	// id: item_id for ITEM/GRID, news_id for NEWS
	public String alert;
	public String title;
	public String data;
	public String sequence;
	public String url;
	public String id;

	public String appId;
	public String action;
	/**
	 * @see NotifyCode
	 */
	public int notifyCode;


	private static final String tag = "NotifyMessage";
	/**
	 * The raw type extra; only the constructor reads it, to choose notifyCode.
	 */
	private String stype;
	public NotifyMessage(Intent intent) {
		title = intent.getStringExtra("title");
		data = intent.getStringExtra("msg");
		url = intent.getStringExtra("url");
		id = intent.getStringExtra("id");
		sequence = intent.getStringExtra("sequence");
		stype = intent.getStringExtra("type");
		appId = intent.getStringExtra("app_id");
		action = intent.getStringExtra("action");
		
		// When the type is missing, no defaults are filled and no checks run, so action can stay
		// null here.
		if(TextUtils.isEmpty(stype)){ 
			notifyCode = NotifyCode.INVALID.index; 
			LogUtils.LOGD(tag, "illegal GCM extra! type EMPTY");
			return; 
		}
		
		// Like the type mapping below, this match ignores case, so a chat type with no sequence
		// falls back to the WALLPOST ordinal as its layout id.
		if(TextUtils.isEmpty(sequence)){
			if( stype.equalsIgnoreCase(CHAT) ) {
				sequence = String.valueOf(LayoutType.WALLPOST.ordinal());
			}
		}

		// A missing action defaults to the name of the INSERT action code.
		if(TextUtils.isEmpty(action)){
			action = GCMIntentService.ActionCode.INSERT.name();
		}
		
		// A type that matches none of these branches leaves notifyCode at its int default of 0.
		if (stype.equalsIgnoreCase(CHAT)) {
			notifyCode = NotifyCode.UPDATE_MESSAGE.index();
		} else if (stype.equalsIgnoreCase(NEWS)) {
			notifyCode = NotifyCode.UPDATE_NEWS.index();
		} else if (stype.equalsIgnoreCase(UPDATE)) {
			notifyCode = NotifyCode.VERSION_UPDATE.index();
		} else if (stype.equalsIgnoreCase(ITEM)
				|| stype.equalsIgnoreCase(GRID)) {
			notifyCode = NotifyCode.UPDATE_ITEMS.index();
		} else if (stype.equalsIgnoreCase(ABOUT)) {
			notifyCode = NotifyCode.UPDATE_ABOUT.index();
		} else if (stype.equalsIgnoreCase(NOTICE)) {
			notifyCode = NotifyCode.UPDATE_NOTICE.index();
		} else if (stype.equalsIgnoreCase(ISALIVE)) {
			notifyCode = NotifyCode.ISALIVE.index();
		} else if (stype.equalsIgnoreCase(APP_RESOURCES)) {
			notifyCode = NotifyCode.UPDATE_APP_RESOURCES.index();
		} else if (stype.equalsIgnoreCase(PRIVACY)){
			notifyCode =  NotifyCode.UPDATE_PRIVACY.index();
		} else if (stype.equalsIgnoreCase(PASSWORD)){
			notifyCode =  NotifyCode.UPDATE_PASSWORD.index();
		} else if (stype.equalsIgnoreCase(APP_LAYOUT)){
			notifyCode =  NotifyCode.UPDATE_APP_LAYOUT.index();
		}

		// This check runs after the type mapping, so a bad app id replaces any mapped code with
		// INVALID. isZero treats "null" and "0" as missing as well.
		if(isZero(appId)){
			LogUtils.LOGD(tag, "illegal GCM extra! appID EMPTY");
			notifyCode = NotifyCode.INVALID.index;
			return;
		}
		
		NotifyCode code = NotifyCode.valueOf(notifyCode);
		// Item, news, about, message and notice updates need a layout sequence. The fallback above
		// fills it only for chat types.
		switch(code) {
		case UPDATE_ITEMS:
		case UPDATE_NEWS:
		case UPDATE_ABOUT:
		case UPDATE_MESSAGE:
		case UPDATE_NOTICE:
			if(TextUtils.isEmpty(sequence)){
				LogUtils.LOGD(tag, "illegal GCM extra! sequence EMPTY");
				notifyCode = NotifyCode.INVALID.index;
				return;
			}
			break;
		default:
			break;
		}
	
		// Item and news updates always need a real id. A message update needs one only when its
		// sequence equals the chatroom layout id that SyncHelper returns for the app. sequence is
		// non-empty here, because the first switch returns otherwise.
		switch(code) {
		case UPDATE_ITEMS:
		case UPDATE_NEWS:
			if(isZero(id)){
				LogUtils.LOGD(tag, "illegal GCM extra! id EMPTY");
				notifyCode = NotifyCode.INVALID.index;
				return;
			}
			break;
		case UPDATE_MESSAGE:
			if(sequence.equals(SyncHelper.getChatroomLayoutId(appId))){
				if(isZero(id)){
					LogUtils.LOGD(tag, "illegal GCM extra! id EMPTY");
					notifyCode =NotifyCode.INVALID.index;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Example: "", "null", "NULL" and "0" all count as zero, while "00" and " 0" do not.
	 */
	private boolean isZero(String someId){
		return TextUtils.isEmpty(someId) || someId.equalsIgnoreCase("NULL") || someId.equals("0");
	}
}
