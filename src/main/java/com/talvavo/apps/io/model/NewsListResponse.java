package com.talvavo.apps.io.model;

/**
 * A class representing the data from the news list API response body.
 */
public class NewsListResponse extends GenericResponse {
    /**
     * An array. NewsListHandler stores each index as news_order.
     */
    public NewsResult[] result;
}
