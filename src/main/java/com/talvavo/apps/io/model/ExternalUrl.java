/*
 * Link text paired with its URL; item details list these.
 */
package com.talvavo.apps.io.model;

public class ExternalUrl {
    public String text;
    public String url;
}
