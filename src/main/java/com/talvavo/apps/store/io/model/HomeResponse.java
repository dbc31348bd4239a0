/*
 * Gson model of a home response whose result holds app and news lists.
 */
package com.talvavo.apps.store.io.model;

import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.io.model.NewsResult;

/**
 * Model for the Home response.
 */
public class HomeResponse extends GenericResponse {
    public Result result;

    public static class Result {
        public App[] app_list;
        public NewsResult[] news_list;
    }
}
