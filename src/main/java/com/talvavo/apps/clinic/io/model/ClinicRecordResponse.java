/*
 * Models a reply whose result is an array of appointment records, each with doctor id and name,
 * date, time and reason.
 */
package com.talvavo.apps.clinic.io.model;

import com.talvavo.apps.io.model.GenericResponse;

public class ClinicRecordResponse extends GenericResponse {
	public ClinicRecord[] result;
	public static class ClinicRecord {
		public String doctorID;
		public String doctorName;
		public String date;
		public String time;
		public String reason;
	}
}
