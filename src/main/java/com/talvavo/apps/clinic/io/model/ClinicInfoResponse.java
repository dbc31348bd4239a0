/*
 * Maps the reply's "result" key to isDoctor and its "comment" key to cid, both read as strings.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.GenericResponse;
import com.google.gson.annotations.SerializedName;

public class ClinicInfoResponse extends GenericResponse {
	@SerializedName("result")
	public String isDoctor;
	@SerializedName("comment")
	public String cid;
}
