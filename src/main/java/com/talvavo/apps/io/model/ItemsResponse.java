/*
 * Gson model of an item detail response. One Result holds descriptive text, price, external links,
 * one YouTube entry, captioned images, comments, a reserve list and cart and buy links.
 * ItemsResult reuses the SomeYoutube type.
 */
package com.talvavo.apps.io.model;

public class ItemsResponse extends GenericResponse {
    public static class SomeYoutube {
        public String url;
        public String thumb;
    }
    public static class SomeImages {
        public String caption;
        public String image;
    }
    public static class SomeComments {
        public String avatar;
        public String name;
        public String comment;
        public String post_time;
    }
    public static class Result {
        public String favorite;
        public String short_description;
        public String category;
        public String item_id;
        public String description;
        public String price;
        public ExternalUrl[] url;
        public SomeYoutube youtube;
        public String type;
        /**
         * Despite the field name small_image, each entry is a captioned image object, not a URL
         * string.
         */
        public SomeImages[] small_image;
        public String end_time;
        public String name;
        public SomeComments[] comments;
        public String postdate;
        public String isDoctor;
		public String cartlink;
		public String buylink;
		public String[] reserve_list;
		public String more_comment;
    }
    public Result result;
}
