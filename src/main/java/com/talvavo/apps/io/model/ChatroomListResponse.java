/*
 * Wraps an array of chat room entries, without the shared status fields.
 */
package com.talvavo.apps.io.model;

public class ChatroomListResponse {
    public ChatroomEntry[] result;
}
