/*
 * One item as it appears in a category listing: id, name, price, location, image, type, auction
 * type and favorite flag, all held as strings.
 */
package com.talvavo.apps.io.model;

public class ItemCategoriesResult {
    public String short_description;
    public String type;
    public String end_time;
    public String item_id;
    public String lng;
    public String price;
    public String lat;
    public String small_image;
    public String addr;
    public String name;
    public String url;
    public String category;
    public String favorite;
    public String auction_type;
    public String country;
}
