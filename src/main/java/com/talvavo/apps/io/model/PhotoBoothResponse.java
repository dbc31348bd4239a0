/*
 * Booth image list response; Gson reads each entry's image from the JSON key Android.
 */
package com.talvavo.apps.io.model;

import com.google.gson.annotations.SerializedName;

public class PhotoBoothResponse extends GenericResponse {

	public class BoothResult {
		@SerializedName("Android")
		public String image;
	}

	public BoothResult[] result;

}
