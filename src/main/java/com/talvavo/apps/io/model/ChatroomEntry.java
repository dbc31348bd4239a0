/*
 * One chat room row: thumbnail, title, last message, time, unread count, id.
 */
package com.talvavo.apps.io.model;

public class ChatroomEntry {
    public String thumb;
    public String title;
    public String last_timestamp;
    public String last_msg;
    public String unreadmsg;
    public String cid;
}
