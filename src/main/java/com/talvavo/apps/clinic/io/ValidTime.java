/*
 * Holds one date and its time slots, each slot with two flags, available and isMe.
 */
package com.talvavo.apps.clinic.io;

import java.util.List;

public class ValidTime {
	public String date;
	public List<TimeSlot> slot;
	
	public static class TimeSlot {
		public String time;
		public boolean available;
		public boolean isMe;
	}
	
}
