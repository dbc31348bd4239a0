/*
 * Reply model carrying an array of Message objects under result.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.io.model.Message;

public class ChatRoomMsgResponse extends GenericResponse {
	public Message[] result;
}
