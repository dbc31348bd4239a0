// Stand-in for Google Play services' LocationClient (not served): the last location comes from the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationClient implements GooglePlayServicesClient {

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private LocationManager mLocationManager;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (status == ConnectionResult.SUCCESS) {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Here onConnected runs synchronously inside connect() with a null hint, while Play
            // services' LocationClient connects asynchronously and calls back later.
            mCallbacks.onConnected(null);
        } else {
            mFailedListener.onConnectionFailed(new ConnectionResult(status));
        }
    }

    public void disconnect() {
        mLocationManager = null;
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation() {
        if (mLocationManager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
