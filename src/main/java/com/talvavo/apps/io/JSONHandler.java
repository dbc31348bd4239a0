package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Turns a JSON response into {@link ContentProviderOperation}s: {@link #deserializes(String)}
 * reads the body into the handler's model, then {@link #parse()} builds the batch from it.
 */
public abstract class JSONHandler {
    private static final String TAG = "JSONHandler";

    protected final Context mContext;

    public JSONHandler(Context context) {
        mContext = context;
    }

    /** Reads the body into the model; false when it is empty or not a valid response. */
    public abstract boolean deserializes(String json);

    /** Builds the batch from the last successful {@link #deserializes(String)}. */
    public abstract ArrayList<ContentProviderOperation> parse() throws IOException;

    public abstract int getCount();

    public Collection<? extends ContentProviderOperation> parse(String json) throws IOException {
        return deserializes(json) ? parse() : Lists.<ContentProviderOperation>newArrayList();
    }

    public GenericResponse getResult() {
        return null;
    }

    /**
     * GETs the url and hands the body to the handler; an invalid body gives an empty batch.
     * HTTP 401 throws {@link HandlerException.UnauthorizedException}, other failures IOException.
     */
    public static ArrayList<ContentProviderOperation> executeGet(String url, JSONHandler handler)
            throws IOException {
        LogUtils.LOGD(TAG, "executeGet " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            final int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HandlerException.UnauthorizedException("Unauthorized: " + url);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HandlerException("Unexpected status " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new ArrayList<ContentProviderOperation>(handler.parse(out.toString("UTF-8")));
        } finally {
            conn.disconnect();
        }
    }
}
