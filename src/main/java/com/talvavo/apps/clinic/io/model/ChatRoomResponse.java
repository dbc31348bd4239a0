/*
 * Reply model carrying an array of ChatroomEntry objects under result.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.ChatroomEntry;
import com.talvavo.apps.io.model.GenericResponse;

public class ChatRoomResponse extends GenericResponse {
	public ChatroomEntry[] result;
}
