package com.talvavo.apps.store.io.model;

/**
 * Model for a app category.
 */
public class Category {
    /**
     * Plain model, unlike the response classes, which extend GenericResponse.
     */
    public String id;
    public String title;
}
