package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;

/**
 * Model for the app categories response.
 */
public class AppCategoryResponse extends GenericResponse {
    /**
     * Stays null when the JSON has no result key.
     */
    public Category[] result;
}
