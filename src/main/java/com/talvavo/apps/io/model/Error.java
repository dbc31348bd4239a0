/*
 * One error detail, made of domain, message and reason strings.
 */
package com.talvavo.apps.io.model;

public class Error {
    public String domain;
    public String message;
    public String reason;
}
