/*
 * A Message with a buyer flag; the JSON key private maps to strPrivate.
 */
package com.talvavo.apps.io.model;

import com.google.api.client.util.Key;

public class ChatMessage extends Message {

	public String isBuyer;
	
	@Key("private")
	public String strPrivate;
	
}
