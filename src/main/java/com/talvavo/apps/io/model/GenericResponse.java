/*
 * Base response: a status string, plus an error kept as raw JSON of any shape.
 */
package com.talvavo.apps.io.model;

import com.google.gson.JsonElement;

public class GenericResponse {
    public String status;
    public JsonElement error;
}
