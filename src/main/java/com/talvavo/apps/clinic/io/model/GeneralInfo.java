/*
 * User details from a reply; nickname is read from the "username" key.
 */
package com.talvavo.apps.clinic.io.model;

import com.google.gson.annotations.SerializedName;

public class GeneralInfo {
	@SerializedName("username")
	public String nickname;
	public String avatar;
	public boolean isDoctor;
	public String cid;

	
}
