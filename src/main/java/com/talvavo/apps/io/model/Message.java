/*
 * Chat message model read with Gson: sender, avatar, text, media, id and message type.
 */
package com.talvavo.apps.io.model;

import com.google.gson.annotations.SerializedName;

public class Message {

	public static final String TYPE_MSG = "1";

	public static final String TYPE_PIC = "2";

	public static final String TYPE_STICKER = "3";
	
    public String isMe;
    public String avatar;
    public Comment_Media media;
    public String name;
    /**
     * Gson fills time from the JSON key timestamp.
     */
    @SerializedName("timestamp")
    public String time;
    public String msg;
    public String id;

	/**
	 * Gson fills this from msg_type; compare it with TYPE_MSG, TYPE_PIC or TYPE_STICKER.
	 */
	@SerializedName("msg_type")
	public String type;
}
