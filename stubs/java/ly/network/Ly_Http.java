// The project's network library (ly.network): a plain HTTP(S) GET whose UTF-8 body is parsed as JSON.
package ly.network;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class Ly_Http {

    private static final String TAG = "Ly_Http";

    /**
     * Returns the parsed body of a GET on url, or null when the request, the HTTP status or the
     * JSON fails. Characters a URL can't carry are quoted here (spaces, non-ASCII as UTF-8, a lone
     * '%'), while a percent-escape the caller already wrote ('%' and two hex digits) is kept as it is.
     */
    public static JSONObject GetJSONObject_Compat(String url, Context context) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            u = new URL(new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(),
                    u.getRef()).toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return new JSONObject(IOUtils.toString(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "GET failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
