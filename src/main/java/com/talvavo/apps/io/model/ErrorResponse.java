/*
 * Top-level error body that holds an Errors object under error.
 */
package com.talvavo.apps.io.model;

public class ErrorResponse {
    public Errors error;
}
