// Stands in for the device's sync manager, which Robolectric lacks: sync status listeners, pending
// and active syncs, and runSync, which runs a requested sync through the app's declared sync
// service the way the system does (bind, ISyncAdapter.startSync, wait for onFinished).
package com.talvavo.launch;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {
    private static final List<SyncStatusObserver> sListeners = new ArrayList<>();
    private static final Set<String> sActive = new HashSet<>();
    /** Requests not run yet, in order ({account/authority, extras}): the system runs each one. */
    private static final List<Object[]> sQueue = new ArrayList<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // Only queues the request in this stub, while the device schedules and starts the sync
        // itself; here nothing runs until runSync is called.
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (sQueue) {
            sQueue.add(new Object[] {account + "/" + authority, extras});
        }
    }

    /**
     * The mask is ignored in this stub, so every listener hears every change, while
     * ContentResolver passes an observer only the changes its mask names.
     */
    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        synchronized (sListeners) {
            sListeners.add(callback);
        }
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        synchronized (sListeners) {
            sListeners.remove(handle);
        }
    }

    /** Requested and not run yet. */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        synchronized (sActive) {
            return sActive.contains(account + "/" + authority);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sListeners.clear();
        sActive.clear();
        sQueue.clear();
    }

    /**
     * Runs the requested syncs of the account and authority in order, if any, and returns the
     * result of the last (null when none was requested).
     */
    public static SyncResult runSync(Context context, Account account, String authority) throws Exception {
        Status status = getStatus(account, authority);
        if (status == null || status.syncRequests == 0) {
            return null;
        }
        status.syncRequests = 0;
        String key = account + "/" + authority;
        List<Bundle> requests = new ArrayList<>();
        synchronized (sQueue) {
            for (int i = 0; i < sQueue.size(); i++) {
                if (key.equals(sQueue.get(i)[0])) {
                    requests.add((Bundle) sQueue.remove(i--)[1]);
                }
            }
        }
        SyncResult result = null;
        for (Bundle extras : requests) {
            result = runSync(context, account, authority, extras);
        }
        return result;
    }

    private static SyncResult runSync(Context context, Account account, String authority, Bundle extras)
            throws Exception {
        String key = account + "/" + authority;
        synchronized (sActive) {
            sActive.add(key);
        }
        // Only active changes are announced in this stub, while the device also tells observers
        // when a sync becomes pending or stops pending.
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);

        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                .create().get();
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The adapter takes sync requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, authority, account, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        done.await(60, TimeUnit.SECONDS);

        synchronized (sActive) {
            sActive.remove(key);
        }
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        return result[0];
    }

    private static void notifyListeners(int which) {
        List<SyncStatusObserver> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (SyncStatusObserver listener : listeners) {
            listener.onStatusChanged(which);
        }
    }
}
