package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;

/**
 * Model for the app response.
 */
public class AppResponse extends GenericResponse {
    /**
     * Holds a single app object rather than an array of apps.
     */
    public App result;
}
