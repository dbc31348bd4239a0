/*
 * Gson model of one app. Fields bind to JSON keys of the same name unless a SerializedName gives
 * another key. All values are strings except item_number and the nested app_layout.
 */
package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Model for an app in the app list.
 */
public class App extends GenericResponse {
    public String city;
    public String download;
    public String country;
    public String latitude;
    public String postdate;
    public String longitude;
    public String addr;
    public String session_id;
    public String category_id;
    /**
     * The handlers skip any app whose id is null or empty.
     */
    public String id;
    public String username;
    public String appname;
    public String type;
    @SerializedName("app_desc")
    public String description;
    public String cart_link;
    @SerializedName("icon1024")
    public String icon;
    @SerializedName("splash_raw")
    public String splash;
    @SerializedName("csplash_raw")
    public String vendor_logo;
    @SerializedName("bg_raw")
    public String background;
    @SerializedName("display")
    public String isPublic;
    @SerializedName("version_code")
    public String versionCode;
    @SerializedName("anonymous_comment")
    public String allowAnonymous;
    public String fontColor;
    public String isfav;
    public AppLayout app_layout;
    public String home_icon;
    public int item_number;
    /**
     * Holds a layout type and its array of components.
     */
    public class AppLayout {
        public String type;
        public LayoutComponents[] layout;
    }
}
