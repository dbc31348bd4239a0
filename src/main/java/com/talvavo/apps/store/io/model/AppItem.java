/*
 * Gson model of one item in a list, with fields bound to JSON keys of the same name.
 */
package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.ItemsResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Model for an item/product in the list.
 */
public class AppItem  {
    public String item_id;
    public String name;
    public String short_description;
    public String price;
    public String auction_type;
    public String end_time;
    public String category;
    /**
     * Read from JSON key favorite, and stored by TrackHandler as item_starred.
     */
    @SerializedName("favorite")
    public String favourite;
    public String small_image;
    public String app_id;
    public String appname;
    public String layout_id;
    public ItemsResponse.SomeYoutube youtube;

}
