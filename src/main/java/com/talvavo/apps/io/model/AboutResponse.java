/*
 * Gson model of an about-page response. A single Result holds the shop and app texts, link
 * text/URL pairs, contact entries with address, phone and map coordinates as strings, and shop
 * images in three variants.
 */
package com.talvavo.apps.io.model;

public class AboutResponse extends GenericResponse {
	
	public static class SomeUrl {
		public String text;
		public String url;
	}
	
	public static class AboutsContact {
		public String address;
		public String addr_title;
		public String tel;
		public String wed_date;
		public String lat;
		public String lng;
		public String staticmap;
		public String restaurant;
	}
	public static class SomeImages {
		public String image;
		public String thumb;
		public String square;
	}
	public static class Result {
		public String shopname;
		public String appname;
		public String description;
		public SomeUrl[] urls;
		public String shop360;
		public String people_desc;
		public String icon_url;
		public String fontColor;
		public String t66logoshow;
		public AboutsContact[] addr_set;
		public SomeImages[] shop_image;
	}
	
	public Result result;
	
}
