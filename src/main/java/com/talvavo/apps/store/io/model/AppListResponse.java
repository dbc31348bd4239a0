package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;

/**
 * Model for the app list response.
 */
public class AppListResponse extends GenericResponse {
    /**
     * SearchTalvavoHandler.deserializes returns false when this array is absent.
     */
    public App[] result;
}
