package com.talvavo.apps.io.model;

/**
 * An error code and message with an array of detailed Error entries.
 */
public class Errors {
    public String code;
    public String message;
    public Error[] errors;
}
