package com.talvavo.apps.io.model;

/**
 * A class representing the data from the news API response body.
 */
public class NewsResponse extends GenericResponse {
    /**
     * A single object, unlike the array in NewsListResponse.
     */
    public NewsResult result;
}
