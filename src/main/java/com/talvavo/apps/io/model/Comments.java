/*
 * Comment model holding the sender, text, media and reply id, plus a msg_type that matches the
 * TYPE constants.
 */
package com.talvavo.apps.io.model;

public class Comments {
	
	public static final String TYPE_MSG = "1";

	public static final String TYPE_PIC = "2";

	public static final String TYPE_STICKER = "3";

	public String isMe;
	public String avatar;
	public Comment_Media media;
	public String name;
	public String timestamp;
	public String msg;
	public String reply_id;
	public String id;
	public String msg_type;
	
	/**
	 * This getter and getReplies() return null for every comment.
	 */
	public String getSmiler() {
		return null;
	}

	public String getReplies() {
		return null;
	}
	
	
}
