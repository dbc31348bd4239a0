/*
 * Holds one appointment; the five-argument constructor sets every field but doctorName, which
 * stays null unless assigned.
 */
package com.talvavo.apps.clinic.io.model;

public class Apointment {
	public String date;
	public String time;
	public boolean mode;
	public String reason;
	public String itemid;
	public String doctorName;
	
	public Apointment(String date, String time, boolean mode, String reason, String item_id) {
		this.date = date;
		this.time = time;
		this.mode = mode;
		this.reason = reason;
		this.itemid = item_id;
	}

	public Apointment() {}

}
