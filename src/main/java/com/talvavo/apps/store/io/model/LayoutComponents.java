/*
 * Gson model of one layout component, reached through App.AppLayout.layout.
 */
package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Model for the Layout Components response.
 */
public class LayoutComponents extends GenericResponse {
    public String cid;
    public String name;
    public String datasource;
    public String unread;
    public String webview;
    public String is_avail;
    public String tab_id;
    /**
     * Read from JSON key icon2x.
     */
    @SerializedName("icon2x")
    public String icon;
}
