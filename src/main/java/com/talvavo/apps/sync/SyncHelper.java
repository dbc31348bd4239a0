/*
 * Pulls app, layout, clinic and chatroom data from a remote API and stores it in the schedule
 * content provider as batches of ContentProviderOperations. performSync drives the app-level sync:
 * it builds or reuses the app's sync unit, can report a progress maximum to a listener, and syncs
 * the unit (and on first run each child). After a successful sync it stamps the app timestamps and
 * compares versions for an APK update. performSync_general fetches user-center data and, for
 * clinic apps, appointment, notice and chatroom data, in two separate batches. getSyncUnit maps a
 * provider uri to a unit held in SyncUnit's registry under the uri string, reading the layout's
 * type and base url from the layout table, and prepareLayoutUrl adds the query parameters for that
 * type.
 */
package com.talvavo.apps.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.ClinicApointmentHandler;
import com.talvavo.apps.clinic.io.ClinicInfoHandler;
import com.talvavo.apps.clinic.io.ClinicInformHandler;
import com.talvavo.apps.clinic.io.GeneralInfoHandler;
import com.talvavo.apps.io.ChatroomHandler;
import com.talvavo.apps.io.HandlerException;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleProvider;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.store.io.MessageHandler;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.UpdateHelper;
import com.talvavo.apps.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import ly.network.entities.LayoutType;

/**
 * Helper for pulling in data from an API and storing it in the content provider.
 */
public class SyncHelper {
    private static final String TAG = "SyncHelper";
    /**
     * Context given at construction; used for the content resolver, default preferences, string
     * resources and the connectivity service.
     */
    private Context mContext;
    /**
     * Read once in the constructor, so a later change to the template's app id is not seen by this
     * instance; app uris and urls in performSync and performSync_general are built from it.
     */
    private String mAppId;
    private String mAccountType;


    /**
     * Layout types accepted for items uris in getSyncUnit; an items uri whose layout type is not
     * in this set gets no unit. Every type here is also in the app_id case of prepareLayoutUrl.
     */
    public static EnumSet<LayoutType> sItemsLayoutTypeSet = EnumSet.of(LayoutType.INFO, LayoutType.ITEMS,
            LayoutType.GRID, LayoutType.ITEMS_GROUPBUY, LayoutType.ITEMS_PROMOTE, LayoutType.ITEMS_TIMER);

    /**
     * Flag indicating that the sync was first run
     */
    public static final int FLAG_SYNC_FIRST_RUN = 1;

    /**
     * Flag indicating a hard sync, which clears the cached sync units
     */
    public static final int FLAG_SYNC_HARD = 1 << 1;

    /**
     * No sync flags set
     */
    public static final int FLAG_SYNC_NONE = 0;



    /**
     * Resolves the app id and account type immediately, so the template and resources must be
     * readable when the helper is created.
     */
    public SyncHelper(Context context) {
        mContext = context;
        mAppId = TemplateUtils.getAppId(mContext);
        mAccountType = context.getString(R.string.account_type);
    }

    static {
        // Disable HTTP keep-alive on pre-Froyo devices.
        if (!UIUtils.hasFroyo()) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * TextUtils.isEmpty treats null and a zero-length string alike, so either one gives false
     * here.
     */
    public boolean containValidAppId() {
        return !TextUtils.isEmpty(mAppId);
    }

    /**
     * Same as the three-argument form with a null listener, so no progress maximum is set and no
     * listener is registered on SyncUnit.
     */
    public void performSync(SyncResult syncResult, int flags) throws IOException {
        performSync(syncResult, flags, null);
    }

    /**
     * Perform a sync of the app and its layouts.
     *
     * @param syncResult receives the sync statistics, may be null
     */
    public void performSync(SyncResult syncResult, int flags, OnSyncListener listener) throws IOException {
        // When offline the method does nothing at all: no exception, no stats, no timestamp
        // update.
        if (isOnline()) {
            try {
                // Parse flags
                boolean firstRun = (flags & FLAG_SYNC_FIRST_RUN) != 0;
                // Flags are bits: 1 means first run and 2 means hard sync, so flags 3 sets both
                // and 0 (FLAG_SYNC_NONE) sets neither.
                boolean syncHard = (flags & FLAG_SYNC_HARD) != 0;

                if (syncHard) {
                    // Empties the unit registry, so the getSyncUnit call below builds a fresh app
                    // unit instead of returning a registered one.
                    SyncUnit.cleanUnitMap();
                }

                // For an app id uri getSyncUnit builds an AppSyncUnit, and the only unit
                // registered under this uri string is the one registered on the next line, which
                // is what the cast relies on.
                AppSyncUnit mainSyncUnit = (AppSyncUnit) getSyncUnit(mContext,
                        ScheduleContract.Apps.buildAppUri(mAppId));

                // getSyncUnit does not register app units itself, so it happens here; the next
                // lookup by this uri string then returns this same unit.
                SyncUnit.addSyncUnit(mainSyncUnit, ScheduleContract.Apps.buildAppUri(mAppId).toString());

                if (listener != null) {
                    // Registered through a static call on SyncUnit rather than on this unit alone.
                    SyncUnit.setOnSyncListener(listener);
                    // A normal run takes the maximum from the app unit's getCount(); a first run
                    // adds getCount(false) of the app unit and of each child, e.g. 1 for the app
                    // plus children reporting 4 and 3 gives 8.
                    int max = 0;
                    if (!firstRun) {
                        max = mainSyncUnit.getCount();
                    } else {
                        max = mainSyncUnit.getCount(false);
                        for (SyncUnit syncUnit : mainSyncUnit.getChildren()) {
                            max += syncUnit.getCount(false);
                        }
                    }
                    listener.setProgressMax(max);
                }

                // The app unit swallows its own fetch and batch errors and only returns false.
                if (!firstRun) {
                    // A normal run leaves any further work to the app unit's sync(); a first run
                    // calls sync(false) on the app unit, then on each child in turn, and only the
                    // app unit's result can fail the sync.
                    if (!mainSyncUnit.sync()) throw new IOException("Cannot sync app " + mAppId);
                } else {
                    if (!mainSyncUnit.sync(false)) throw new IOException("Cannot sync app " + mAppId);
                    for (SyncUnit syncUnit : mainSyncUnit.getChildren()) {
                        syncUnit.sync(false);
                    }
                }

                if (syncResult != null) {
                    // One update and one entry are counted per successful app sync, however many
                    // children ran.
                    syncResult.stats.numUpdates++;
                    syncResult.stats.numEntries++;
                }
            } catch (Exception e) {
                // A failed sync is no auth failure: it goes to the caller as an IOException, which
                // the sync adapter counts, and the app is not stamped as synced below.
                Log.w(TAG, "App sync failed.", e);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // This runs only after the block above succeeded, so a failed sync leaves the app
            // timestamp as it was. It is skipped when offline too.
            ContentProviderUtils.updateAppTimestamp(mContext, ScheduleContract.Apps.buildAppUri(mAppId));
            // Only a first run stamps the cookie init timestamp, using the current wall-clock time
            // in milliseconds.
            if ((flags & FLAG_SYNC_FIRST_RUN) != 0) {
                updateAppCookieTimestamp(mContext, mAppId, System.currentTimeMillis());
            }

            // check if we need to update our APK
            UpdateHelper.setHasUpdate(AppHelper.getVersion(mAppId) > Utils.getVersionCode(mContext));
        }
    }

    /**
     * Delegates to JSONHandler.executeGet with the given handler and returns the operations it
     * produced; nothing is applied here, callers add the result to a batch.
     */
    private ArrayList<ContentProviderOperation> executeGet(String url, JSONHandler handler, boolean isUserSchedule)
            throws IOException {
        return JSONHandler.executeGet(url, handler);
    }

    /**
     * Returns true if there is an active data connection on any network
     * interface. This may be mobile data or Wi-Fi.
     *
     * @return true if there is an active data connection, false if it is either
     * not present or not connected.
     */
    private boolean isOnline() {
        // No active network gives false; a connecting network already counts as online.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }


    /**
     * Delegates to the store package's SyncHelper; an IOException there is printed and swallowed,
     * so neither the caller nor syncResult sees a failure from this method.
     */
    public void performSync_track(SyncResult syncResult, int flags) {

        try {
            com.talvavo.apps.store.sync.SyncHelper sh = new com.talvavo.apps.store.sync.SyncHelper(mContext);
            sh.performSync_track(syncResult, flags);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delegation as performSync_track, passing the keyword through unchanged; I/O failures
     * are only printed.
     */
    public void performSync_search(SyncResult syncResult, int flags, String keyword) {

        try {
            com.talvavo.apps.store.sync.SyncHelper sh = new com.talvavo.apps.store.sync.SyncHelper(mContext);
            sh.performSync_search(syncResult, flags, keyword);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delegation as performSync_track; I/O failures are only printed.
     */
    public void performSync_miiStore(SyncResult syncResult, int flags) {

        try {
            com.talvavo.apps.store.sync.SyncHelper sh = new com.talvavo.apps.store.sync.SyncHelper(mContext);
            sh.performSync_miiStore(syncResult, flags);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two batch passes. The first collects user-center data and, when isClinic, clinic info,
     * then applies them; the second, only for clinic apps, gathers appointment records, notices
     * and the patient's chatroom, or else the chatroom list, and applies those. Any fetch
     * exception other than UnauthorizedException leaves the method before the first batch is
     * applied.
     */
    public void performSync_general(SyncResult syncResult, int flags, boolean isClinic) throws IOException {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int localVersion = prefs.getInt("local_data_version", 0);
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        LogUtils.LOGI(TAG, "Performing sync");

        // True only off Google TV with an authenticated account; handed to executeGet on every
        // fetch below.
        boolean isUserSchedule = !UIUtils.isGoogleTV(mContext)
                && AccountUtils.isAuthenticated(mContext);

        // Offline, nothing is fetched and the first applyBatch below receives an empty list.
        if (isOnline()) {
            try {
                final long startRemote = System.currentTimeMillis();
                LogUtils.LOGI(TAG, "Remote syncing home (news, items list)");

                // Request general info
                batchOperations.addAll(executeGet("https://api.example/m3/user_center.php?clientKey=YOUR_CLIENT_KEY" + AccountUtils.getUserLoginInfo(false)
                        , new GeneralInfoHandler(mContext), isUserSchedule));

                // Clinic info is appended after the general info, so both land in the same first
                // batch.
                if (isClinic) {
                    LogUtils.LOGI(TAG, "Remote syncing home (news, items list)");
                    batchOperations.addAll(executeGet("https://api.example/m3/isms_isdoctor.php?clientKey=YOUR_CLIENT_KEY&aid=" + mAppId + AccountUtils.getUserLoginInfo(false)
                            , new ClinicInfoHandler(mContext, mAppId), isUserSchedule));

                    LogUtils.LOGI(TAG, "finish Remote syncing clinic (reserve, qna, notice)");
                }
                LogUtils.LOGD(TAG, "Remote sync took " + (System.currentTimeMillis() - startRemote) + "ms");

                if (syncResult != null) {
                    syncResult.stats.numUpdates++;
                    syncResult.stats.numEntries++;
                }
            } catch (HandlerException.UnauthorizedException e) {
                // Operations gathered before the auth failure stay in the list and are still
                // applied below; the stored auth token is invalidated through AccountUtils.
                LogUtils.LOGI(TAG, "Unauthorized; getting a new auth token.", e);
                if (syncResult != null) {
                    syncResult.stats.numAuthExceptions++;
                }
                AccountUtils.invalidateAuthToken(mContext);
            }
        }

        // Consolidate all the local database batch operations into one array, then
        // apply them all at once.
        try {
            // This runs outside the online check, whether or not anything was fetched; provider
            // errors come back as RuntimeException.
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }


        // fetch apointment records, chatroom, notices
        if(isClinic){
        // A fresh list, so the operations applied in the first batch are not applied a second
        // time.
        batchOperations = new ArrayList<ContentProviderOperation>();
            // clinic patients get their apointment records, notices and chatroom
        if(AppHelper.isClinicPatient(mContext,mAppId) && isOnline()){
            // Clinic patients who are online get appointment records and notices; their chatroom
            // comes from a clinic chatroom sync unit below.
            batchOperations.addAll(executeGet("https://api.example/m3/reserve_record.php?clientKey=YOUR_CLIENT_KEY&aid=" + mAppId + AccountUtils.getUserLoginInfo(false)
                    , new ClinicApointmentHandler(mContext), isUserSchedule));

            batchOperations.addAll(executeGet("https://api.example/m3/notification_list.php?clientKey=YOUR_CLIENT_KEY&appdm_id=" + mAppId + AccountUtils.getUserLoginInfo(false)
                    , new ClinicInformHandler(mContext), isUserSchedule));

            //fetch chatroom(QnA)
            String cid = AppHelper.getClinicCid(mContext,mAppId);
            // getSyncUnit matches this clinic chatroom uri to a unit built with the COMPAT_CLINIC
            // url form, returning a registered one if it has one.
            SyncUnit u = getSyncUnit(mContext, ScheduleContract.Clinic.buildChatroomIdUri(mAppId,cid));
            // fetch is called before parse, and the operations parse returns join the appointment
            // and notice operations in the second batch.
            u.fetch();

            batchOperations.addAll(u.parse());

        }else{
            // everyone else gets the chatroom list
            batchOperations.addAll(executeGet("https://api.example/m3/chatroom_list.php?clientKey=YOUR_CLIENT_KEY&aid=" + mAppId + AccountUtils.getUserLoginInfo(false)
                    , new ChatroomHandler(mContext).clinic(mAppId), isUserSchedule));
        }
        // Consolidate all the local database batch operations into one array, then
        // apply them all at once.
        try {
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

        }
    }


    /**
     * Deletes the one appointment row addressed by app id and doctor item id; a null for either
     * makes it a no-op, and provider failures are rethrown unchecked.
     */
    public static void removeApointmentRecord(Context context, String aid, String number) {

        if(aid == null || number == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        try {
            // Delete apointment_record
            Uri deleteUri = ScheduleContract.Clinic.buildApointmentIdUri(aid, number);
            batchOperations.add(ContentProviderOperation.newDelete(deleteUri).build());
            // Apply the batch operations
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Inserts one appointment row built from the bundle; the doctor item id is also the row's uri
     * key, so removeApointmentRecord with the same aid and number addresses it. A null aid or
     * bundle writes nothing.
     */
    public static void addApointmentRecord(Context context, String aid, Bundle data) {
        if(aid == null || data == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        try {
            // Insert apointment entry
            String number = data.getString("clinic.apointment.doctor.item.id");
            String date = data.getString("clinic.apointment.date.string");
            String time = data.getString("clinic.apointment.time.string");
            String reason = data.getString("clinic.apointment.reason.string");
            // The doctor name is looked up from the stored items by the same id rather than taken
            // from the bundle.
            String doctor_name = ItemHelper.getItemTitle(context, number);

            Uri uri = ScheduleContract.Clinic.buildApointmentIdUri(aid, number);
            // The uri carries the caller-is-sync-adapter parameter; updated holds the insert time
            // in milliseconds.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ScheduleContract.addCallerIsSyncAdapterParameter(uri))
                    .withValue("updated", System.currentTimeMillis())
                    .withValue("app_id", aid)
                    .withValue("apointment_doctor_id", number)
                    .withValue("apointment_doctor_name", doctor_name)
                    .withValue("apointment_date", date)
                    .withValue("apointment_time", time)
                    .withValue("apointment_reason", reason);

            batchOperations.add(builder.build());

            // Apply the batch operations
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    /**
     * Refetches appointment records for aid and applies them in one batch. If the fetch throws
     * IOException it is printed and nothing is applied, since applyBatch follows the fetch in the
     * same try block.
     */
    public void refreshApointmentRecord(String aid) {

        if(aid == null)
            return;

        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        boolean isUserSchedule = !UIUtils.isGoogleTV(mContext)
                && AccountUtils.isAuthenticated(mContext);

        try {

            batchOperations.addAll(executeGet("https://api.example/m3/reserve_record.php?clientKey=YOUR_CLIENT_KEY&aid=" + aid + AccountUtils.getUserLoginInfo(false)
                    , new ClinicApointmentHandler(mContext), isUserSchedule));
            // Apply the batch operations
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
        catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

    }


    /**
     * Update the cookie timestamp for the app.
     *
     * @param context the context
     * @param appId   the app whose preferences are updated
     * @param time    the new init timestamp
     */
    public void updateAppCookieTimestamp(Context context, String appId, long time) {
        // Builds an update, not an insert, on the app's preferences uri that sets the init
        // timestamp and app id, and applies it at once through localSync.
        Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(appId);
        ContentValues values = new ContentValues();
        values.put("app_pref_init_timestamp", time);
        values.put("app_id", appId);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri).withValues(values);

        localSync(builder.build());

    }

    /**
     * Copies the given operations into a new list and applies that list; RemoteException and
     * OperationApplicationException come back wrapped in RuntimeException.
     */
    private void sync(ArrayList<ContentProviderOperation> batchOperations) {
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations_local = new ArrayList<ContentProviderOperation>();

        // Consolidate all the local database batch operations into one array, then
        // apply them all at once.
        try {
            batchOperations_local.addAll(batchOperations);
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batchOperations_local);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }

    }

    /**
     * Wraps one operation in a single-element list and applies it through sync.
     */
    private void localSync(ContentProviderOperation batchOperation) {
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        batchOperations.add(batchOperation);
        sync(batchOperations);
    }

    /**
     * Returns the lid from the first WALLPOST layout component of the app, or null when there is
     * none or the query throws; failures are not logged.
     */
    public static String getWallPostLayoutId(String appId) {

        String layout_id = null;
        try {
            Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(appId);
            Cursor c = TalvavoApplication.getAppContext().getContentResolver().query(uri, new String[]{"layout_component_lid"}, "layout_component_id=?", new String[]{LayoutType.WALLPOST.name()}, null);
            if (c.moveToFirst())
                layout_id = c.getString(0);
            c.close();
        } catch (Exception ex) {
        }

        return layout_id;
    }

    // get qna or qna_list, first qna than qna_list
    public static String getChatroomLayoutId(String appId) {

        // Prefers a QNA component; only when the QNA query returns zero rows is the QNA_LIST query
        // run, and the first row of whichever cursor remains gives the lid, or null if it is
        // empty.
        String layout_id = null;
        Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(appId);
        Cursor c = TalvavoApplication.getAppContext().getContentResolver().query(uri, new String[]{"layout_component_lid"}, "layout_component_id=?", new String[]{LayoutType.QNA.name()}, null);
        if (c.getCount() == 0) {
            c = TalvavoApplication.getAppContext().getContentResolver().query(uri, new String[]{"layout_component_lid"}, "layout_component_id=?", new String[]{LayoutType.QNA_LIST.name()}, null);
            }

        if (c.moveToFirst())
                layout_id = c.getString(0);
            c.close();

        return layout_id;
    }

    /**
     * Inserts a chatroom list row for the layout with the current time, the user's avatar, and the
     * last message prefixed by the nickname, e.g. nickname Ann and message hi give "Ann: hi". A
     * null chatroom id writes nothing.
     */
    public void updateChatroomlist(String aid, String layout_id, String chatroom_cid, String lastMsg) {
        if(chatroom_cid != null){
            String datetime = Utils.getTimeNow();

            Uri uri = ScheduleContract.Apps.buildChatroomUri(aid, layout_id);
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ScheduleContract.addCallerIsSyncAdapterParameter(uri))
                    .withValue("updated", System.currentTimeMillis())
                    .withValue("app_id", aid)
                    .withValue("layout_id", layout_id)
                    .withValue("chatroom_cid", chatroom_cid)
                    .withValue("chatroom_timestamp", datetime)
                    .withValue("chatroom_thumb", SharedPrefUtils.getAvatar())
                    .withValue("chatroom_last_msg", SharedPrefUtils.getNickname()+": "+lastMsg);
            localSync(builder.build());
        }
    }

    /**
     * Same row shape for the clinic chatroom, with no layout id; the app_id column takes this
     * helper's app id, while aid only selects the uri.
     */
    public void updateClinicChatroomLastMessage(String aid, String chatroom_cid, String lastMsg) {
        if(chatroom_cid != null){
            String datetime = Utils.getTimeNow();

            Uri uri = ScheduleContract.Clinic.buildChatroomUri(aid);
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ScheduleContract.addCallerIsSyncAdapterParameter(uri))
                    .withValue("updated", System.currentTimeMillis())
                    .withValue("app_id", mAppId)
                    .withValue("chatroom_cid", chatroom_cid)
                    .withValue("chatroom_timestamp", datetime)
                    .withValue("chatroom_thumb", SharedPrefUtils.getAvatar())
                    .withValue("chatroom_last_msg", SharedPrefUtils.getNickname()+": "+lastMsg);
            localSync(builder.build());
        }
    }

    /**
     * Looks up a registered unit by the uri string first and builds one only when that returns
     * null. App id uris get an AppSyncUnit that is left unregistered here; layout uris read the
     * layout's type and base url from the layout table and get a unit only when the type fits the
     * uri kind. A uri that matches no branch, or fails its type check, yields null.
     */
    public static SyncUnit getSyncUnit(Context context, Uri uri) {
        SyncUnit unit = SyncUnit.getSyncUnitByTag(uri.toString());

        if (unit == null) {

            if (ScheduleProvider.isAppIdUri(uri)) {
                String appId = ScheduleContract.Apps.getAppId(uri);
                // The default locale's string form, e.g. en_US, is sent as the lang parameter.
                String url = "https://api.example/m3/app.php?id=" + appId + "&clientKey=YOUR_CLIENT_KEY" + AccountUtils.getUserLoginInfo(false) + "&lang=" + Locale.getDefault().toString();
                unit = new AppSyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, appId);
            } else {
                if (ScheduleProvider.isNewsUri(uri)) {
                    String appId = ScheduleContract.Apps.getAppId(uri);
                    String layoutId = ScheduleContract.Apps.getLayoutId(uri);
                    // Null when the layout row is missing or its type name is unknown, which fails
                    // the NEWS check and leaves the unit null.
                    LayoutType layoutType = getLayoutType(appId, layoutId);
                    if (layoutType == LayoutType.NEWS) {
                        String url = prepareLayoutUrl(layoutType, getUrl(appId, layoutId), appId);
                        unit = new NewsSyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, appId, layoutId);
                    } else
                        LogUtils.LOGW(TAG, "News uri not from news layout");
                } else if (ScheduleProvider.isItemsUri(uri)) {
                    String appId = ScheduleContract.Apps.getAppId(uri);
                    String layoutId = ScheduleContract.Apps.getLayoutId(uri);
                    LayoutType layoutType = getLayoutType(appId, layoutId);
                    // EnumSet.contains returns false for null, so a missing layout gets no unit
                    // here either.
                    if (sItemsLayoutTypeSet.contains(layoutType)) {
                        String url = prepareLayoutUrl(layoutType, getUrl(appId, layoutId), appId);
                        unit = new ItemListSyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, appId, layoutId);
                    } else
                        LogUtils.LOGW(TAG, "Items uri not from items alike layout");

                } else if (ScheduleProvider.isWallpostUri(uri)) {
                    String appId = ScheduleContract.Apps.getAppId(uri);
                    String layoutId = ScheduleContract.Apps.getLayoutId(uri);
                    LayoutType layoutType = getLayoutType(appId, layoutId);
                    if (layoutType == LayoutType.WALLPOST) {
                        String url = prepareLayoutUrl(layoutType, getUrl(appId, layoutId), appId);
                        unit = new SyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, new MessageHandler(context).wallpost(appId, layoutId));
                    } else
                        LogUtils.LOGW(TAG, "Wallpost uri not from wallpost layout");

                } else if (ScheduleProvider.isChatroomIdUri(uri)) {
                    String appId = ScheduleContract.Apps.getAppId(uri);
                    String layoutId = ScheduleContract.Apps.getLayoutId(uri);
                    String chatroomId = ScheduleContract.Apps.getChatroomId(uri);
                    LayoutType layoutType = getLayoutType(appId, layoutId);
                    if (layoutType == LayoutType.QNA) {
                        // QNA passes the chatroom id to prepareLayoutUrl, which adds it as cid;
                        // QNA_LIST instead uses a fixed chatroom endpoint with the cid appended
                        // directly.
                        String url = prepareLayoutUrl(layoutType, getUrl(appId, layoutId), chatroomId);
                        unit = new SyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, new MessageHandler(context).chatroom(appId, layoutId, chatroomId));
                    } else if(layoutType == LayoutType.QNA_LIST) {
                        String url= "https://api.example/m3/chatroom.php?clientKey=YOUR_CLIENT_KEY" + AccountUtils.getUserLoginInfo(false) + "&cid=" + chatroomId;
                        unit = new SyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, new MessageHandler(context).chatroom(appId, layoutId, chatroomId));
                    }
                    else
                        LogUtils.LOGW(TAG, "Chatroom id uri not from qna or gna_list layout");
                } else if (ScheduleProvider.isClinicChatroomIdUri(uri)) {
                    String appId = ScheduleContract.Clinic.getAppId(uri);
                    String chatroomId = ScheduleContract.Clinic.getChatroomId(uri);
                    // Clinic chatrooms have no layout row to read, so the base url is fixed and
                    // the COMPAT_CLINIC case adds the cid.
                    String url = prepareLayoutUrl(LayoutType.COMPAT_CLINIC, "https://api.example/m3/chatroom.php", chatroomId);
                    unit = new SyncUnit(context, ScheduleContract.CONTENT_AUTHORITY, url, new MessageHandler(context).clinicChatroom(appId, chatroomId));
                }

                // the app unit is registered by its caller, all others here
                if (unit != null) {
                    // Registered under the same uri string that was used for the lookup above, so
                    // the next call returns this unit.
                    SyncUnit.addSyncUnit(unit, uri.toString());
                } else {
                    Log.w(TAG, "Unknown uri");
                }
            }
        }

        return unit;
    }

    /**
     * Returns layout_component_url from the first component whose lid equals layoutId, or null
     * when none matches or the query throws; the cursor is closed in finally on every path.
     */
    public static String getUrl(String appId, String layoutId) {
        String url = null;
        Cursor c = null;
        try {
            Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(appId);
            c = TalvavoApplication.getAppContext().getContentResolver().query(uri, new String[]{"layout_component_url"}, "layout_component_lid=?", new String[]{layoutId}, null);

            if (c.moveToFirst())
                url = c.getString(0);
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, "Cannot get the url of the layout: " + layoutId, ex);
        } finally {
            if (c != null)
                c.close();
        }

        return url;
    }

    /**
     * Reads the stored type name and maps it with LayoutType.valueOf. A name with no matching
     * constant makes valueOf throw IllegalArgumentException, which is caught and logged, so the
     * result is null, as it is when no row matches.
     */
    public static LayoutType getLayoutType(String appId, String layoutId) {
        String layoutTypeStr = null;
        Cursor c = null;
        try {
            Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(appId);
            c = TalvavoApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{"layout_component_id"},
                    "layout_component_lid=?", new String[]{layoutId}, null);

            if (c.moveToFirst()) {
                layoutTypeStr = c.getString(0);
                // The return inside try still runs the finally block, so the cursor is closed.
                return LayoutType.valueOf(layoutTypeStr);
            } else
                return null;
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, "Cannot get the layout type of the layout: " + layoutId, ex);
            return null;
        } finally {
            if (c != null)
                c.close();
        }

    }

    /**
     * Prepare the url for accessing layout related data.
     * It will automatically add the required parameters according to the layout type.
     *
     * @param layoutType the type of the layout
     * @param layoutUrl  the base url of the layout
     * @param args       the id appended for the layout type
     * @return the url with the client key, login info and id parameters
     */
    public static String prepareLayoutUrl(LayoutType layoutType, String layoutUrl, String... args) {
        // Base url, client key and login info come first. Only args[0] is read, and only for the
        // types in the switch, which therefore need at least one arg or the indexing throws; other
        // types get no id parameter, and a null layoutType makes the switch throw. Example:
        // WALLPOST with base u and arg a1 gives u, the client key query, the login info, then
        // &aid=a1.
        String result = layoutUrl + "?clientKey=YOUR_CLIENT_KEY" + AccountUtils.getUserLoginInfo(false);

        // News, info, grid and items types identify the app by app_id, as ABOUT does; wallpost,
        // photobooth and chatroom lists use aid; single chatrooms, QNA and COMPAT_CLINIC, use cid.
        switch (layoutType) {
            case NEWS:
            case INFO:
            case GRID:
            case ITEMS:
            case ITEMS_GROUPBUY:
            case ITEMS_PROMOTE:
            case ITEMS_TIMER:
                result += "&app_id=" + args[0];
                break;
            case WALLPOST:
                result += "&aid=" + args[0];
                break;
            case PHOTOBOOTH:
                result += "&aid=" + args[0];
                break;
            case QNA:
                result += "&cid=" + args[0];
                break;
            case QNA_LIST:
                result += "&aid=" + args[0];
                break;
            case ABOUT:
                result += "&app_id=" + args[0];
                break;
            case COMPAT_CLINIC:
                result += "&cid=" + args[0];
                break;
        }

        LogUtils.LOGD(TAG, "prepareLayoutUrl, url: " + layoutUrl);
        return result;
    }

    /**
     * Handles Sync Progress update events.
     */
    public interface OnSyncListener {

        /**
         * Called on progress from sub tasks
         */
        public void progress();

        /**
         * Called with the estimate range when sync starts
         *
         * @param max the number of expected progress steps
         */
        public void setProgressMax(int max);
    }
}
