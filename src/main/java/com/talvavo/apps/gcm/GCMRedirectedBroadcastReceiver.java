/*
 * Points the GCM broadcast receiver at GCMIntentService by its canonical class name, so pushes
 * reach that service.
 */
package com.talvavo.apps.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMRedirectedBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
