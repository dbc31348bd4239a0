/*
 * Items list response holding category names plus item summaries.
 */
package com.talvavo.apps.io.model;

public class ItemsListResponse extends GenericResponse {
    public static class Result {
        public String[] category_list;
        public ItemsResult[] item_list;
    }
    public Result result;
}
