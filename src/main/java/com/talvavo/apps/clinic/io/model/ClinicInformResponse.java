/*
 * Models a reply whose result object wraps a list array of messages, each with an id, a read flag,
 * text and a post date as strings.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.GenericResponse;

public class ClinicInformResponse extends GenericResponse {
	public Result result;
	public static class Result {
		public ClinicInformResult[] list;
	}
	public static class ClinicInformResult {
		public String msg_id;
		public String read;
		public String message;
		public String post_date;
	}
}
