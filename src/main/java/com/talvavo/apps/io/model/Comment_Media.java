/*
 * An image URL and a thumbnail URL attached to a comment or message.
 */
package com.talvavo.apps.io.model;

public class Comment_Media {
    public String image;
    public String thumb;
}
