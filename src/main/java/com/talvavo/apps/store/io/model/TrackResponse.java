package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;

/**
 * Model for a response holding an app list and an item list.
 */
public class TrackResponse extends GenericResponse {
    public Result result;

    /**
     * TrackHandler needs both arrays. SearchHandler accepts either one missing.
     */
    public static class Result {
        public App[] app_list;
        public AppItem[] item_list;
    }
}
