/*
 * Response listing check-ins, each holding coordinates and a post date as strings.
 */
package com.talvavo.apps.io.model;

public class CheckInListResponse extends GenericResponse {
	public static class CheckIn {
		public String lat;
		public String lng;
		public String postdate;
		
		/**
		 * Prints longitude before latitude: lat 1 and lng 2 give "location: (2, 1)".
		 */
		public String toString() {
			//TODO format date accordingly
			return "Time: " + postdate + ", location: (" + lng + ", " + lat + ")";
		}
	}
	
	public CheckIn[] result;
}
