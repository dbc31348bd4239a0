/*
 * Response carrying a chat room's messages as an array of ChatMessage.
 */
package com.talvavo.apps.io.model;

public class ChatroomResponse extends GenericResponse {
	public ChatMessage result[];
}
