/*
 * Item summary as it appears in list and news responses: id, name, price, location, image, YouTube
 * entry and type, all as strings. NewsHandler reads only item_id.
 */
package com.talvavo.apps.io.model;

public class ItemsResult {
    public String item_id;
    public String favorite;
    public String lng;
    public String big_image;
    public String price;
    public String lat;
    public String short_description;
    /**
     * Reuses the item detail response's YouTube type, so both parse the same url/thumb shape.
     */
    public ItemsResponse.SomeYoutube youtube;
    public String addr;
    public String name;
    public String url;
    public String postdate;
    public String category;
    public String type;
    public String end_time;
    public String country;
}
