/*
 * One news entry. NewsListHandler stores small_image and url from it, and NewsHandler stores
 * big_image, tel, staticmap and the item_list links.
 */
package com.talvavo.apps.io.model;

public class NewsResult {
    public String news_id;
    public String tel;
    public String end_date;
    public String start_date;
    public String addr;
    public String big_image;
    public String small_image;
    public String title;
    public String type;
    public String wed_date;
    public String staticmap;
    public String description;
    public String postdate;
    public ItemsResult[] item_list;
    public String restaurant;
    public String url;
}
