/*
 * Exposes a local SQLite store of apps, their layouts, news, items, categories, about pages,
 * clinic records, chat and wall-post messages and photobooth rows as Android content URIs under
 * one authority. A single UriMatcher turns each path into an integer code, and every entry point
 * switches on that code. Queries go through buildExpandedSelection, which may join related tables.
 * Update and delete go through buildSimpleSelection, which stays on one table, and insert writes
 * its table directly. Each successful insert, update and delete notifies observers on the request
 * URI, and applyBatch wraps a list of operations in one database transaction.
 */
package com.talvavo.apps.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The single database helper lives in a static field, so every instance of this provider, and any
 * other class reading mOpenHelper, shares the helper that onCreate or deleteDatabase installed
 * last.
 */
public class ScheduleProvider extends ContentProvider {
    private static final String TAG = "ScheduleProvider";

    /**
     * Set by onCreate and replaced by deleteDatabase. Every read and write method fetches its
     * database from this field at call time, so none of them keeps a helper across a wipe.
     */
    public static ScheduleDatabase mOpenHelper;
    /**
     * Built once when the class loads. It is static so the isXxxUri helpers below can match URIs
     * without a provider instance.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private static final String MIME_XML = "text/xml";
    
    /**
     * These are table-qualified column names for WHERE clauses on joined tables, where a bare
     * app_id, item_id or layout_id exists on both sides.
     */
    private interface Qualified {
        /**
         * Each constant here is joined to "=?" in buildExpandedSelection, so the bound value is
         * compared with the named table's copy of the column.
         */
        String NEWS_ITEMS_NEWS_ID = "news_items.news_item_news_id";
        
        String APPS_LAYOUTS_APP_ID = "apps_layouts.app_id";
        
        String APPS_CATEGORIES_CATEGORY_ID = "apps_categories.category_id";
        
        String ITEM_PICTURES_ITEM_ID = "items_pictures.item_id";
        
        String ITEM_URLS_ITEM_ID = "items_urls.item_id";
        
        String ITEM_COMMENTS_ITEM_ID = "comments.item_id";
        
        /**
         * The about constants come in app_id and layout_id pairs because each of those three
         * queries filters on both columns of the about table on the left of the join.
         */
        String ABOUT_PICTURES_APP_ID = "abouts_pictures.app_id";
        String ABOUT_PICTURES_LAYOUT_ID = "abouts_pictures.layout_id";
        
        String ABOUT_URLS_APP_ID = "abouts_urls.app_id";
        String ABOUT_URLS_LAYOUT_ID = "abouts_urls.layout_id";
        
        String ABOUT_CONTACTS_APP_ID = "abouts_contacts.app_id";
        String ABOUT_CONTACTS_LAYOUT_ID = "abouts_contacts.layout_id";
        
    }

    /**
     * Match codes returned by sUriMatcher and used as case labels in getType, query, insert and
     * both selection builders. The values must stay distinct: two equal codes in one switch are
     * duplicate case labels, which Java rejects at compile time, and the matcher could no longer
     * tell the paths apart.
     */
    private static final int NEWS = 1000;
    private static final int NEWS_ID = 1002;
    private static final int NEWS_ID_ITEMS = 1003;
    
    private static final int ITEMS = 1200;
    private static final int ITEMS_STARRED = 1201;
    private static final int ITEMS_SEARCH = 1202;
    private static final int ITEMS_ID = 1203;
    private static final int ITEMS_ID_PICTURES = 1204;
    private static final int ITEMS_ID_COMMENTS = 1205;
    private static final int ITEMS_ALL_PICTURES = 1206;
    private static final int ITEMS_ID_URLS = 1207;
    
    private static final int CLINIC_ID_APOINTMENT_RECORD = 1301;
    private static final int CLINIC_ID_INFORM = 1302;
    private static final int CLINIC_ID_CHATROOM = 1303;
    private static final int CLINIC_ID_CHATROOM_ID = 1304;
    private static final int CLINIC_ID_APOINTMENT_SERVICE = 1305;
    private static final int CLINIC_ID_APOINTMENT_TIME = 1306;
    private static final int CLINIC_ID_APOINTMENT_RECORD_ID = 1307;
    private static final int CLINIC_ID_INFORM_ID = 1308;
    
    private static final int APP = 1500;
    private static final int APP_STARRED = 1501;
    private static final int APP_SEARCH = 1502;
    private static final int APP_LASTEST = 1503;
    private static final int APP_HOTEST = 1504;
    private static final int APP_ID = 1505;
    private static final int APP_ID_PREFERENCES = 1506;
    private static final int APP_ID_LAYOUTS = 1507;
    private static final int APP_ID_LAYOUTS_COMPONENT = 1508;
    
    private static final int APP_ID_LAYOUT_ID_NEWS = 1509;
    /**
     * 15091 sits outside the 15xx run, but only its distinctness matters. Codes are compared only
     * with == and switch, never by range.
     */
    private static final int APP_ID_LAYOUT_ID_NEWS_ID = 15091;
    private static final int APP_ID_LAYOUT_ID_ITEMS = 1510;
    private static final int APP_ID_LAYOUT_ID_ITEMS_ID = 1511;
    private static final int APP_ID_LAYOUT_ID_ITEMS_STARRED = 1512;
    private static final int APP_ID_LAYOUT_ID_CATEGORIES = 1513;
    private static final int APP_ID_LAYOUT_ID_CATEGORIES_ITEMS = 1514;
    private static final int APP_ID_LAYOUT_ID_ABOUTS = 1515;
    private static final int APP_ID_LAYOUT_ID_ABOUTS_PICTURES = 1516;
    private static final int APP_ID_LAYOUT_ID_ABOUTS_URLS = 1517;
    private static final int APP_ID_LAYOUT_ID_ABOUTS_CONTACTS = 1518;
    private static final int APP_ID_LAYOUT_ID_PHOTOBOOTH = 1519;
    private static final int APP_ID_LAYOUT_ID_CHATROOM = 1520;
    private static final int APP_ID_LAYOUT_ID_CHATROOM_ID = 1521;
    private static final int APP_ID_LAYOUT_ID_WALLPOST = 1522;
    private static final int APP_ID_LAYOUT_ID_WALLPOST_PICTURES = 1523;
    private static final int APP_ID_LAYOUT_ID_PHOTOBOOTH_ID = 1524;
    
    private static final int CATEGORY = 1600;
    private static final int CATEGORY_ID = 1601;
    private static final int CATEGORY_ID_APPS = 1602;
    
    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH at the root, any unregistered path returns -1, which no case label equals.
        // Every switch therefore sends such URIs to its default branch, where they throw
        // UnsupportedOperationException, while the isXxxUri helpers simply return false.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = ScheduleContract.CONTENT_AUTHORITY;

        // A * segment matches any one path segment and # matches only digits. Each pattern is
        // registered under the authority from ScheduleContract, so a URI with another authority
        // never matches.
        matcher.addURI(authority, "news", NEWS);
        matcher.addURI(authority, "news/*", NEWS_ID);
        // news/ID/items sits under the news id segment, so the URI carries the news id that the
        // NEWS_ID_ITEMS selections filter on.
        matcher.addURI(authority, "news/*/items", NEWS_ID_ITEMS);
        
        matcher.addURI(authority, "items", ITEMS);
        matcher.addURI(authority, "items/starred", ITEMS_STARRED);
        matcher.addURI(authority, "items/search", ITEMS_SEARCH);
        matcher.addURI(authority, "items/all_pictures", ITEMS_ALL_PICTURES);
        matcher.addURI(authority, "items/*", ITEMS_ID);
        matcher.addURI(authority, "items/*/items_pictures", ITEMS_ID_PICTURES);
        matcher.addURI(authority, "items/*/items_urls", ITEMS_ID_URLS);
        matcher.addURI(authority, "items/*/comments", ITEMS_ID_COMMENTS);
        
        // Every clinic path carries the clinic id as its second segment. apointment, inform and
        // chatroom each also accept one further segment that addresses a single record, while
        // apointment_service and apointment_time are separate literal siblings.
        matcher.addURI(authority, "clinic/*/apointment", CLINIC_ID_APOINTMENT_RECORD);
        matcher.addURI(authority, "clinic/*/apointment/*", CLINIC_ID_APOINTMENT_RECORD_ID);
        matcher.addURI(authority, "clinic/*/inform", CLINIC_ID_INFORM);
        matcher.addURI(authority, "clinic/*/inform/*", CLINIC_ID_INFORM_ID);
        matcher.addURI(authority, "clinic/*/chatroom", CLINIC_ID_CHATROOM);
        matcher.addURI(authority, "clinic/*/chatroom/*", CLINIC_ID_CHATROOM_ID);
        matcher.addURI(authority, "clinic/*/apointment_service", CLINIC_ID_APOINTMENT_SERVICE);
        matcher.addURI(authority, "clinic/*/apointment_time", CLINIC_ID_APOINTMENT_TIME);
        
        matcher.addURI(authority, "apps", APP);
        matcher.addURI(authority, "apps/starred", APP_STARRED);
        matcher.addURI(authority, "apps/search", APP_SEARCH);
        matcher.addURI(authority, "apps/lastest", APP_LASTEST);
        matcher.addURI(authority, "apps/hotest", APP_HOTEST);
        matcher.addURI(authority, "apps/*", APP_ID);
        
        matcher.addURI(authority, "apps/*/layouts/*/news", APP_ID_LAYOUT_ID_NEWS);
        matcher.addURI(authority, "apps/*/layouts/*/news/*", APP_ID_LAYOUT_ID_NEWS_ID);

        matcher.addURI(authority, "apps/*/layouts/*/categories", APP_ID_LAYOUT_ID_CATEGORIES);
        matcher.addURI(authority, "apps/*/layouts/*/categories/*", APP_ID_LAYOUT_ID_CATEGORIES_ITEMS);

        matcher.addURI(authority, "apps/*/layouts/*/items", APP_ID_LAYOUT_ID_ITEMS);
        matcher.addURI(authority, "apps/*/layouts/*/items/starred", APP_ID_LAYOUT_ID_ITEMS_STARRED);
        matcher.addURI(authority, "apps/*/layouts/*/items/*", APP_ID_LAYOUT_ID_ITEMS_ID);
        
        matcher.addURI(authority, "apps/*/layouts/*/abouts", APP_ID_LAYOUT_ID_ABOUTS);
        matcher.addURI(authority, "apps/*/layouts/*/abouts_pictures", APP_ID_LAYOUT_ID_ABOUTS_PICTURES);
        matcher.addURI(authority, "apps/*/layouts/*/abouts_urls", APP_ID_LAYOUT_ID_ABOUTS_URLS);
        matcher.addURI(authority, "apps/*/layouts/*/abouts_contacts", APP_ID_LAYOUT_ID_ABOUTS_CONTACTS);
        
        matcher.addURI(authority, "apps/*/layouts/*/photobooth", APP_ID_LAYOUT_ID_PHOTOBOOTH);
        // # accepts digits only: photobooth/3 matches, while photobooth/abc returns NO_MATCH and
        // reaches the default branches.
        matcher.addURI(authority, "apps/*/layouts/*/photobooth/#", APP_ID_LAYOUT_ID_PHOTOBOOTH_ID);
        
        matcher.addURI(authority, "apps/*/layouts/*/chatroom", APP_ID_LAYOUT_ID_CHATROOM);
        matcher.addURI(authority, "apps/*/layouts/*/chatroom/*", APP_ID_LAYOUT_ID_CHATROOM_ID);
        
        matcher.addURI(authority, "apps/*/layouts/*/wallpost", APP_ID_LAYOUT_ID_WALLPOST);
        matcher.addURI(authority, "apps/*/layouts/*/wallpost/pictures", APP_ID_LAYOUT_ID_WALLPOST_PICTURES);

        matcher.addURI(authority, "apps/*/preferences", APP_ID_PREFERENCES);
        matcher.addURI(authority, "apps/*/layouts", APP_ID_LAYOUTS);
        matcher.addURI(authority, "apps/*/layout_components", APP_ID_LAYOUTS_COMPONENT);
        
        matcher.addURI(authority, "categories", CATEGORY);
        // The category id segment is shared, and CATEGORY_ID_APPS adds the apps suffix beneath it.
        matcher.addURI(authority, "categories/*", CATEGORY_ID);
        matcher.addURI(authority, "categories/*/apps", CATEGORY_ID_APPS);

        return matcher;
    }
    
    /** Returns true if {@code uri} is for a single app. */
    public static boolean isAppIdUri(Uri uri) {
        // Matches only the exact apps/ID pattern. apps/starred and the longer apps/ID/... paths
        // return false because they map to other codes.
        return sUriMatcher.match(uri) == APP_ID;
    }
    
    /** Returns true if {@code uri} is for app news. */
    public static boolean isNewsUri(Uri uri) {
        // Only the layout-scoped news list counts. The top-level news path and a single layout
        // news entry return false.
        return sUriMatcher.match(uri) == APP_ID_LAYOUT_ID_NEWS;
    }
    
    public static boolean isItemsUri(Uri uri) {
        // True only for the layout-scoped items list, not for top-level items or for a single item
        // under a layout.
        return sUriMatcher.match(uri) == APP_ID_LAYOUT_ID_ITEMS;
    }
    
    public static boolean isWallpostUri(Uri uri) {
        // True for the wall-post list only. The wallpost/pictures path has its own code and
        // returns false here.
        return sUriMatcher.match(uri) == APP_ID_LAYOUT_ID_WALLPOST;
    }

    /** Returns true if {@code uri} is for a chatroom id. */
    public static boolean isChatroomIdUri(Uri uri) {
        // Matches apps/ID/layouts/ID/chatroom/ID. The clinic chatroom path is checked separately
        // below.
        return sUriMatcher.match(uri) == APP_ID_LAYOUT_ID_CHATROOM_ID;
    }
    
    /** Returns true if {@code uri} is for a clinic chatroom id. */
    public static boolean isClinicChatroomIdUri(Uri uri) {
        // Matches clinic/ID/chatroom/ID only.
        return sUriMatcher.match(uri) == CLINIC_ID_CHATROOM_ID;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is constructed here. Each access method asks it for a database later,
        // and returning true tells the platform the provider loaded.
        mOpenHelper = new ScheduleDatabase(getContext());
        return true;
    }

    private void deleteDatabase() {
        // Closing first releases the open connection before ScheduleDatabase.deleteDatabase
        // removes the store. A fresh helper then goes into the static field, so later queries and
        // writes use a helper created after the wipe.
        mOpenHelper.close();
        Context context = getContext();
        ScheduleDatabase.deleteDatabase(context);
        mOpenHelper = new ScheduleDatabase(getContext());
    }

    @Override
    public String getType(Uri uri) {
        // Returns the dir type for list URIs and the item type for single-record URIs. Codes
        // without a case here, such as APP_ID_PREFERENCES, reach the default and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
        case APP:
        case APP_STARRED:
        case APP_SEARCH:
        case APP_LASTEST:
        case APP_HOTEST:
            return "vnd.android.cursor.dir/vnd.talvavo.apps";
        case APP_ID:
            return "vnd.android.cursor.item/vnd.talvavo.apps";
        case APP_ID_LAYOUT_ID_NEWS:
            return "vnd.android.cursor.dir/vnd.talvavo.news";
        case APP_ID_LAYOUT_ID_NEWS_ID:
            return "vnd.android.cursor.item/vnd.talvavo.news";
        // A category's item list reports the same dir type as any other items list.
        case APP_ID_LAYOUT_ID_CATEGORIES_ITEMS:
            return "vnd.android.cursor.dir/vnd.talvavo.items";
        case APP_ID_LAYOUT_ID_ITEMS:
            return "vnd.android.cursor.dir/vnd.talvavo.items";
        case APP_ID_LAYOUT_ID_ITEMS_ID:
            return "vnd.android.cursor.item/vnd.talvavo.items";
        case APP_ID_LAYOUT_ID_PHOTOBOOTH:
            return "vnd.android.cursor.dir/vnd.talvavo.photobooth";
        case APP_ID_LAYOUT_ID_PHOTOBOOTH_ID:
            return "vnd.android.cursor.item/vnd.talvavo.photobooth";
        case APP_ID_LAYOUT_ID_CHATROOM:
            return "vnd.android.cursor.dir/vnd.talvavo.chatroom";
        case APP_ID_LAYOUT_ID_CHATROOM_ID:
            return "vnd.android.cursor.item/vnd.talvavo.chatroom";
            
        case NEWS:
            return "vnd.android.cursor.dir/vnd.talvavo.news";
        case NEWS_ID:
            return "vnd.android.cursor.item/vnd.talvavo.news";
        case NEWS_ID_ITEMS:
            return "vnd.android.cursor.dir/vnd.talvavo.items";
        case ITEMS:
        case ITEMS_STARRED:
        case ITEMS_SEARCH:
            return "vnd.android.cursor.dir/vnd.talvavo.items";
        // Picture and comment lists of one item report the items dir type rather than a type of
        // their own.
        case ITEMS_ID_PICTURES:
        case ITEMS_ID_COMMENTS:
            return "vnd.android.cursor.dir/vnd.talvavo.items";
        case ITEMS_ID:
            return "vnd.android.cursor.item/vnd.talvavo.items";
        // Both wall-post codes report the same dir type because both list rows of the message
        // table.
        case APP_ID_LAYOUT_ID_WALLPOST:
        case APP_ID_LAYOUT_ID_WALLPOST_PICTURES:
            return "vnd.android.cursor.dir/vnd.talvavo.wallpost";
        case CATEGORY:
            return "vnd.android.cursor.dir/vnd.talvavo.apps.categories";
        case CATEGORY_ID:
            return "vnd.android.cursor.item/vnd.talvavo.apps.categories";
        case CATEGORY_ID_APPS:
            return "vnd.android.cursor.dir/vnd.talvavo.apps";
        case CLINIC_ID_APOINTMENT_RECORD:
            return "vnd.android.cursor.dir/vnd.talvavo.clinic.apointment.record";
        case CLINIC_ID_INFORM:
            return "vnd.android.cursor.dir/vnd.talvavo.clinic.inform";
        case CLINIC_ID_APOINTMENT_TIME:
            return "vnd.android.cursor.dir/vnd.talvavo.clinic.apointment.available";
        case CLINIC_ID_CHATROOM:
            return "vnd.android.cursor.dir/vnd.talvavo.clinic.chatroom";
        case CLINIC_ID_CHATROOM_ID:
            return "vnd.android.cursor.item/vnd.talvavo.clinic.chatroom";
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // This is logged before the database is opened, so the line appears even when matching
        // later fails.
        LogUtils.LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        // A readable handle is enough, since every branch below only selects.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);
        LogUtils.LOGV(TAG, "match: "+match);
        
        // The selection is built before the switch, so an unknown URI throws
        // UnsupportedOperationException before any SQL runs. The builder already holds the table
        // or join and the URI-derived filters, and the caller's selection is added to them below.
        SelectionBuilder builder = buildExpandedSelection(uri, match);

        Cursor retVal;
        switch (match) {
            // Return a join between the requested table and the table for which joined columns were
            // requested (joins are specified in the builder for each distinct URI)
            case NEWS_ID_ITEMS:
                // "item_id" sits in the group-by position of this six-argument query. The joined
                // rows therefore collapse to one per item_id value, so an item linked twice to the
                // same news entry appears once.
                retVal = builder
                        .where(selection, selectionArgs)
                        .query(db, projection, "item_id", null, sortOrder, null);
                break;
            // Picture lists honour an optional "limit" query parameter
            case ITEMS_ID_PICTURES:
            case APP_ID_LAYOUT_ID_WALLPOST_PICTURES: {
                    // getQueryParameter returns null when the URI has no limit, which leaves the
                    // result unbounded; a URI ending in ?limit=5 caps it at five rows. The value
                    // is passed on as text.
                    final String limit = uri.getQueryParameter("limit");
                    retVal = builder
                            .where(selection, selectionArgs)
                            .query(db, projection, null, null, sortOrder, limit);
                break;
            }
            default:
                // Every other code runs the builder's table or join with no grouping and no limit.
                retVal = builder
                        .where(selection, selectionArgs)
                        .query(db, projection, sortOrder);
                break;
        }

        return retVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow below throws SQLException on a constraint failure. A failed insert
        // therefore neither notifies observers nor returns a URI.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri retVal;
        final int match = sUriMatcher.match(uri);
        // This is false when the URI carries the sync-adapter caller parameter. Writes made by the
        // sync adapter then notify observers without asking for another network sync, and update
        // and delete follow the same rule.
        boolean syncToNetwork = !ScheduleContract.hasCallerIsSyncAdapterParameter(uri);

        switch (match) {
            // Both the list and the single-news URIs insert into news. The returned URI comes from
            // news_id in values, not from the request path.
            case NEWS:
            case NEWS_ID:
                db.insertOrThrow("news", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.News.buildNewsUri(values.getAsString("news_id"));
                break;
            // The new link row is reported as the items URI of the news entry named by
            // news_item_news_id.
            case NEWS_ID_ITEMS:
                db.insertOrThrow("news_items", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.News.buildItemsUri(values
                        .getAsString("news_item_news_id"));
                break;
            case ITEMS:
            case ITEMS_ID:
                db.insertOrThrow("items", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Items.buildItemsUri(values.getAsString("item_id"));
                break;
            // Search results are stored in their own search_items table, apart from items.
            case ITEMS_SEARCH:
                db.insertOrThrow("search_items", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Items.buildSearchUri(values.getAsString("item_id"));
                break;
            case ITEMS_ID_PICTURES:
                db.insertOrThrow("items_pictures", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Items.buildPicturesUri(values.getAsString("item_id"));
                break;
            case ITEMS_ID_URLS:
                db.insertOrThrow("items_urls", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Items.buildUrlsUri(values.getAsString("item_id"));
                break;
            case ITEMS_ID_COMMENTS:
                db.insertOrThrow("comments", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Items.buildCommentsUri(values.getAsString("item_id"));
                break;
                
            // Appointment service and time rows return URIs built from their item_id value.
            case CLINIC_ID_APOINTMENT_SERVICE:
                db.insertOrThrow("clinic_apointment_service", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildApointmentServiceUri(
                        values.getAsString("item_id"));
                break;
            case CLINIC_ID_APOINTMENT_TIME:
                db.insertOrThrow("clinic_apointment_time", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildApointmentTimeUri(
                        values.getAsString("item_id"));
                break;
                
            // The list and single-record appointment codes share clinic_apointment. The single
            // form returns a URI built from app_id and apointment_doctor_id, the same pair that
            // buildSimpleSelection filters on.
            case CLINIC_ID_APOINTMENT_RECORD:
                db.insertOrThrow("clinic_apointment", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildApointmentUri(
                        values.getAsString("app_id"));
                break;
            case CLINIC_ID_APOINTMENT_RECORD_ID:
                db.insertOrThrow("clinic_apointment", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildApointmentIdUri(
                        values.getAsString("app_id"),
                        values.getAsString("apointment_doctor_id"));
                break;
            case CLINIC_ID_INFORM:
                db.insertOrThrow("clinic_inform", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildInformUri(
                        values.getAsString("app_id"));
                break;
            // Clinic chatrooms share chatroomlist with layout chatrooms. Clinic messages share the
            // message table with layout chatrooms and wall posts.
            case CLINIC_ID_CHATROOM:
                db.insertOrThrow("chatroomlist", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildChatroomUri(
                        values.getAsString("app_id"));
                break;
            case CLINIC_ID_CHATROOM_ID:
                db.insertOrThrow("message", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Clinic.buildChatroomIdUri(values
                        .getAsString("app_id"), values
                        .getAsString("msg_cid"));
                break;

            case APP:
            case APP_ID:
                db.insertOrThrow("apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAppUri(
                        values.getAsString("app_id"));
                break;
            // Starring has no table of its own: the row goes into apps like a plain app insert,
            // and the app URI is returned.
            case APP_STARRED:
                db.insertOrThrow("apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAppUri(
                        values.getAsString("app_id"));
                break;
            case APP_SEARCH:
                db.insertOrThrow("search_apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildSearchUri(
                        values.getAsString("app_id"));
                break;
            // The latest and hottest lists have fixed URIs, so no value is read back from the
            // inserted row.
            case APP_LASTEST:
                db.insertOrThrow("lastest_apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.CONTENT_LASTEST_URI;
                break;
            case APP_HOTEST:
                db.insertOrThrow("hotest_apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.CONTENT_HOTEST_URI;
                break;
                
            case APP_ID_PREFERENCES:
                db.insertOrThrow("apps_preferences", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAppPreferencesUri(
                        values.getAsString("app_id"));
                break;
            case APP_ID_LAYOUTS:
                db.insertOrThrow("apps_layouts", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAppLayoutUri(values.getAsString(
                        "app_id"));
                break;
            case APP_ID_LAYOUTS_COMPONENT:
                db.insertOrThrow("layout_components", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildLayoutComponentUri(values.getAsString(
                        "app_id"));
                break;
                
            // Both layout news codes insert into news, the same table the top-level news path
            // uses. app_id and layout_id from values form the returned list URI.
            case APP_ID_LAYOUT_ID_NEWS:
            case APP_ID_LAYOUT_ID_NEWS_ID:
                db.insertOrThrow("news", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildNewsListUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            case APP_ID_LAYOUT_ID_CATEGORIES:
                db.insertOrThrow("items_categories", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildCategoriesUri(
                        values.getAsString("layout_id"),
                        values.getAsString("app_id"));
                break;
            case APP_ID_LAYOUT_ID_ITEMS:
            case APP_ID_LAYOUT_ID_ITEMS_ID:
                db.insertOrThrow("items", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildItemsUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
                
            case APP_ID_LAYOUT_ID_ABOUTS:
                db.insertOrThrow("abouts", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAboutsUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            case APP_ID_LAYOUT_ID_ABOUTS_PICTURES:
                db.insertOrThrow("abouts_pictures", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAboutsPicturesUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            case APP_ID_LAYOUT_ID_ABOUTS_URLS:
                db.insertOrThrow("abouts_urls", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAboutsUrlsUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            case APP_ID_LAYOUT_ID_ABOUTS_CONTACTS:
                db.insertOrThrow("abouts_contacts", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildAboutsContactUri(
                        values.getAsString("layout_id"),
                        values.getAsString("app_id"));
                break;

            case APP_ID_LAYOUT_ID_CHATROOM:
                db.insertOrThrow("chatroomlist", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildChatroomUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            case APP_ID_LAYOUT_ID_CHATROOM_ID:
                db.insertOrThrow("message", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildChatroomIdUri(values
                        .getAsString("app_id"), values
                        .getAsString("layout_id"), values
                        .getAsString("msg_cid"));
                break;

            // Wall posts, picture posts included, are rows of the message table. Whether a post
            // counts as a picture is decided at query time by msg_url, not here.
            case APP_ID_LAYOUT_ID_WALLPOST:
            case APP_ID_LAYOUT_ID_WALLPOST_PICTURES:
                db.insertOrThrow("message", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildWallpostUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;
            // A photobooth row is inserted without an index, and the URI returned is the layout's
            // photobooth list.
            case APP_ID_LAYOUT_ID_PHOTOBOOTH:
            case APP_ID_LAYOUT_ID_PHOTOBOOTH_ID:
                db.insertOrThrow("photobooth", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Apps.buildBoothUri(
                        values.getAsString("app_id"),
                        values.getAsString("layout_id"));
                break;

            case CATEGORY:
                db.insertOrThrow("categories", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Categories.buildCategoryUri(
                        values.getAsString("cat_id"));
                break;
            // Linking an app to a category inserts into apps_categories and returns the category
            // URI built from cat_id.
            case CATEGORY_ID_APPS:
                db.insertOrThrow("apps_categories", null, values);
                getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
                retVal = ScheduleContract.Categories.buildCategoryUri(
                        values.getAsString("cat_id"));
                break;
            // Codes with no insert case, such as ITEMS_STARRED, ITEMS_ALL_PICTURES, CATEGORY_ID
            // and CLINIC_ID_INFORM_ID, throw here.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // buildSimpleSelection limits the update to one table and to the rows the URI names. The
        // caller's selection narrows them further.
        SelectionBuilder builder = buildSimpleSelection(uri);
        // retVal is the number of rows changed, and zero is a normal result.
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        // Notify observers of the change.
        final boolean syncToNetwork = !ScheduleContract.hasCallerIsSyncAdapterParameter(uri);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");
        // Any Uri equal to BASE_CONTENT_URI wipes the database. The wipe always reports 1, whatever
        // was stored, and notifies without asking for a network sync.
        if (ScheduleContract.BASE_CONTENT_URI.equals(uri)) {
            // Handle whole database deletes
            deleteDatabase();
            getContext().getContentResolver().notifyChange(uri, null, false);
            return 1;
        } else {
            // Apart from the full wipe, deletion follows the same path as update: one table, the
            // URI filters plus the caller's selection, and the count of deleted rows returned.
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            SelectionBuilder builder = buildSimpleSelection(uri);
            int retVal = builder.where(selection, selectionArgs).delete(db);
            getContext().getContentResolver().notifyChange(uri, null,
                    !ScheduleContract.hasCallerIsSyncAdapterParameter(uri));
            return retVal;
        }
    }
    
    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Operations run through this provider's insert, update and delete, which fetch their
        // database from mOpenHelper as this line does. Their writes therefore fall inside the
        // transaction opened below.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            // results is passed in so an operation can read values from earlier results by index,
            // such as the URI of a row inserted before it.
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // This is reached only when every operation has returned. Any exception skips it, and
            // endTransaction in finally then rolls back the whole batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Each operation has already notified observers as it ran, before this commit or
            // rollback.
            db.endTransaction();
        }
    }
    
    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually enough to support {@link #insert},
     * {@link #update}, and {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Used by update and delete. Every branch names exactly one table, since SQLite UPDATE and
        // DELETE statements act on a single table and cannot target a join.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        
        // Both ids are read for every URI, including ones that are not app paths; only the app and
        // layout branches use them.
        final String app_id = ScheduleContract.Apps.getAppId(uri);
        final String layout_id = ScheduleContract.Apps.getLayoutId(uri);
        
        // Each case returns at once, so no branch falls through to an unrelated table. The two
        // shared cases below choose their extra filter from match.
        switch (match) {
            case NEWS: {
                return builder.table("news");
            }
            case NEWS_ID: {
                final String newsId = ScheduleContract.News.getNewsId(uri);
                return builder.table("news").where("news_id=?", newsId);
            }
            case NEWS_ID_ITEMS: {
                final String newsId = ScheduleContract.News.getNewsId(uri);
                return builder.table("news_items").where("news_item_news_id=?",
                        newsId);
            }
            case CLINIC_ID_APOINTMENT_SERVICE: {
                final String id = ScheduleContract.Clinic.getItemId(uri);
                return builder.table("clinic_apointment_service").where(
                        "item_id=?", id);
            }
            case CLINIC_ID_APOINTMENT_TIME: {
                final String id = ScheduleContract.Clinic.getItemId(uri);
                return builder.table("clinic_apointment_time").where(
                        "item_id=?", id);
            }
            // Clinic lists are scoped by the id from Clinic.getAppId, which is compared with the
            // app_id column.
            case CLINIC_ID_APOINTMENT_RECORD: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("clinic_apointment").where(
                        "app_id=?", id);
            }
            // Each chained where adds one condition, so a single appointment must match both
            // app_id and apointment_doctor_id.
            case CLINIC_ID_APOINTMENT_RECORD_ID: {
                final String appid = ScheduleContract.Clinic.getAppId(uri);
                final String itemid = ScheduleContract.Clinic.getApointmentId(uri);
                return builder.table("clinic_apointment").where(
                        "app_id=?", appid)
                        .where("apointment_doctor_id=?", 
                                itemid);
            }
            case CLINIC_ID_INFORM: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("clinic_inform").where(
                        "app_id=?", id);
            }
            case CLINIC_ID_INFORM_ID: {
                final String appid = ScheduleContract.Clinic.getAppId(uri);
                final String itemid = ScheduleContract.Clinic.getInformId(uri);
                return builder.table("clinic_inform").where(
                        "app_id=?", appid)
                        .where("inform_id=?", 
                                itemid);
            }
            case CLINIC_ID_CHATROOM: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("chatroomlist").where("app_id=?",
                        id);
            }
            case CLINIC_ID_CHATROOM_ID: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                final String cid = ScheduleContract.Clinic.getChatroomId(uri);
                return builder.table("message").where("app_id=?",
                        id).where("msg_cid=?", cid);
            }
            
            
            case ITEMS: {
                return builder.table("items");
            }
            case ITEMS_STARRED: {
                // A literal item_starred=1 with no argument. The layout-scoped starred case binds
                // "1" as an argument instead.
                return builder.table("items").where("item_starred=1");
            }
            case ITEMS_SEARCH: {
                return builder.table("search_items");
            }
            case ITEMS_ID: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                return builder.table("items").where("item_id=?", itemsId);
            }
            case ITEMS_ID_PICTURES: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                return builder.table("items_pictures").where(
                        "item_id=?", itemsId);
            }
            case ITEMS_ID_COMMENTS: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                return builder.table("comments").where("item_id=?", itemsId);
            }
            // No item filter is added, so an update or delete through all_pictures reaches every
            // items_pictures row.
            case ITEMS_ALL_PICTURES: {
                return builder.table("items_pictures");
            }
            case ITEMS_ID_URLS: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                return builder.table("items_urls").where(
                        "item_id=?", itemsId);
            }
            case APP:{
                return builder.table("apps");
            }
            // Starred apps are the apps rows with app_is_fav=1, in the same table that APP_STARRED
            // inserts into.
            case APP_STARRED:{
                return builder.table("apps").where("app_is_fav=1");
            }
            case APP_SEARCH:{
                return builder.table("search_apps");
            }
            case APP_LASTEST:{
                return builder.table("lastest_apps");
            }
            case APP_HOTEST:{
                return builder.table("hotest_apps");
            }
            // Unlike the query side, there is no join with apps_layouts here, so an update or
            // delete through an app URI acts on the apps table only.
            case APP_ID: {
                return builder.table("apps").where("app_id=?", app_id);
            }
            case APP_ID_PREFERENCES: {
                return builder.table("apps_preferences").where("app_id=?", app_id);
            }
            case APP_ID_LAYOUTS: {
                return builder.table("apps_layouts").where("app_id=?", app_id);
            }
            case APP_ID_LAYOUTS_COMPONENT: {
                return builder.table("layout_components").where("app_id=?",
                        app_id);
            }
            
            case APP_ID_LAYOUT_ID_NEWS: {
                return builder.table("news").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            // The news id comes from Apps.getNewsId, which is given the uri and both ids already
            // read. All three filters must hold.
            case APP_ID_LAYOUT_ID_NEWS_ID: {
                final String newsId = ScheduleContract.Apps.getNewsId(uri, app_id, layout_id);
                return builder.table("news").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id)
                                                .where("news_id=?", newsId);
            }
            
            case APP_ID_LAYOUT_ID_ITEMS: {
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ITEMS_ID: {
                final String itemsId = ScheduleContract.Apps.getItemId(uri);
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id).where(
                                                        "item_id=?", itemsId);
            }
            case APP_ID_LAYOUT_ID_ITEMS_STARRED: {
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id).where(
                                                        "item_starred=?", "1");
            }
            case APP_ID_LAYOUT_ID_CATEGORIES: {
                return builder.table("items_categories").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS: {
                return builder.table("abouts").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_PICTURES: {
                return builder.table("abouts_pictures").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_URLS: {
                return builder.table("abouts_urls").where("app_id=?", app_id)
                                                    .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_CONTACTS: {
                return builder.table("abouts_contacts").where("app_id=?", app_id)
                                                        .where("layout_id=?", layout_id);
            }
            
            case APP_ID_LAYOUT_ID_PHOTOBOOTH:
            // photobooth/<n> is the index that buildBoothIndexUri writes, so an update or delete
            // through it reaches only the n-th row of that app and layout in _id order.
            case APP_ID_LAYOUT_ID_PHOTOBOOTH_ID:{
                // For photobooth/2, the subquery sorts that layout's rows by _id and skips two, so
                // only the third row's _id qualifies; photobooth/0 reaches the first. The three
                // values after the condition fill its placeholders in order: app_id, layout_id,
                // then the last path segment as the OFFSET.
                return builder.table("photobooth").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id)
                                                  .where(match == APP_ID_LAYOUT_ID_PHOTOBOOTH_ID ? "_id=(SELECT _id FROM photobooth WHERE app_id=? AND layout_id=? ORDER BY _id LIMIT 1 OFFSET ?)" : null,
                                                          app_id, layout_id, uri.getLastPathSegment());
            }
            case APP_ID_LAYOUT_ID_CHATROOM:{
                return builder.table("chatroomlist").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_CHATROOM_ID:{
                final String cid = ScheduleContract.Apps.getChatroomId(uri);
                return builder.table("message").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id)
                                                  .where("msg_cid=?", cid);
            }
            case APP_ID_LAYOUT_ID_WALLPOST:
            // As in the query, the pictures URI adds the msg_url filter, so an update or delete
            // through it reaches only the picture messages of the layout.
            case APP_ID_LAYOUT_ID_WALLPOST_PICTURES:{
                //duplicate wallpost_pictures case to filter string in query
                return builder.table("message").where("app_id=?", app_id)
                                                    .where("layout_id=?", layout_id)
                                                    .where(match == APP_ID_LAYOUT_ID_WALLPOST_PICTURES ? "msg_url!=''" : null);
            }
            case CATEGORY: {
                return builder.table("categories");
            }
            case CATEGORY_ID: {
                final String cateId = ScheduleContract.Categories.getCategoryId(uri);
                return builder.table("categories").where("cat_id=?", cateId);
            }
            case CATEGORY_ID_APPS: {
                final String cateId = ScheduleContract.Categories.getCategoryId(uri);
                // Going through categories/ID/apps acts on the link rows in apps_categories, not
                // on the apps table.
                return builder.table("apps_categories").where("category_id=?", cateId);
            }
            default: {
                // APP_ID_LAYOUT_ID_CATEGORIES_ITEMS has no case here, so an update or delete
                // through it throws along with unknown codes.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Build a {@link SelectionBuilder} for queries, joining related tables
     * where the requested {@link Uri} needs them.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // Called only from query, which has already computed match. Unlike buildSimpleSelection,
        // some branches name a LEFT OUTER JOIN as the table and pair columns such as _id with one
        // side through mapToTable; the other branches mirror the simple builder.
        final SelectionBuilder builder = new SelectionBuilder();
        final String app_id = ScheduleContract.Apps.getAppId(uri);
        final String layout_id = ScheduleContract.Apps.getLayoutId(uri);
        
        switch (match) {
            case NEWS: {
                return builder.table("news");
            }
            case NEWS_ID: {
                final String newsId = ScheduleContract.News.getNewsId(uri);
                return builder.table("news").where("news_id=?", newsId);
            }
            case NEWS_ID_ITEMS: {
                final String newsId = ScheduleContract.News.getNewsId(uri);
                // Each news_items link row is joined to its item through news_item_item_id. The
                // filter is on the link table's news id, so one row comes back per link, with NULL
                // item columns when the linked item is absent.
                return builder
                        .table("news_items  LEFT OUTER JOIN items"
                        + " ON news_items.news_item_item_id=items.item_id")
                        .mapToTable("_id", "items")
                        .mapToTable("item_id", "items")
                        .where(Qualified.NEWS_ITEMS_NEWS_ID + "=?", newsId);
            }
            case CLINIC_ID_APOINTMENT_SERVICE: {
                final String id = ScheduleContract.Clinic.getItemId(uri);
                return builder.table("clinic_apointment_service").where(
                        "item_id=?", id);
            }
            case CLINIC_ID_APOINTMENT_TIME: {
                final String id = ScheduleContract.Clinic.getItemId(uri);
                return builder.table("clinic_apointment_time").where(
                        "item_id=?", id);
            }
            case CLINIC_ID_APOINTMENT_RECORD: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("clinic_apointment").where(
                        "app_id=?", id);
            }
            case CLINIC_ID_APOINTMENT_RECORD_ID: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                final String itemid = ScheduleContract.Clinic.getApointmentId(uri);
                return builder.table("clinic_apointment").where(
                        "app_id=?", id)
                        .where("apointment_doctor_id=?", 
                                itemid);
            }
            case CLINIC_ID_INFORM: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("clinic_inform").where(
                        "app_id=?", id);
            }
            case CLINIC_ID_CHATROOM: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                return builder.table("chatroomlist").where("app_id=?",
                        id);
            }
            case CLINIC_ID_CHATROOM_ID: {
                final String id = ScheduleContract.Clinic.getAppId(uri);
                final String cid = ScheduleContract.Clinic.getChatroomId(uri);
                return builder.table("message").where("app_id=?",
                        id).where("msg_cid=?", cid);
            }
            
            
            case ITEMS: {
                return builder.table("items");
            }
            case ITEMS_STARRED: {
                return builder.table("items").where("item_starred=1");
            }
            case ITEMS_SEARCH: {
                return builder.table("search_items");
            }
            case ITEMS_ID: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                return builder.table("items").where("item_id=?", itemsId);
            }
            case ITEMS_ID_PICTURES: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                // The where on items_pictures.item_id drops an item that has no picture, because
                // its joined item_id is NULL. An item with three pictures yields three rows, each
                // repeating the item's columns.
                return builder.table("items  LEFT OUTER JOIN items_pictures"
                        + " ON items_pictures.item_id=items.item_id")
                        .mapToTable("_id", "items")
                        .mapToTable("item_id", "items")
                        .where(Qualified.ITEM_PICTURES_ITEM_ID + "=?", itemsId);
            }
            case ITEMS_ID_COMMENTS: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                // Filtered on comments.item_id, so an item without comments yields no rows, and
                // one with five comments yields five.
                return builder.table("items  LEFT OUTER JOIN comments"
                        + " ON items.item_id=comments.item_id")
                        .mapToTable("_id", "items")
                        .mapToTable("item_id", "items")
                        .where(Qualified.ITEM_COMMENTS_ITEM_ID + "=?", itemsId);
            }
            case ITEMS_ALL_PICTURES: {
                // There is no filter here. Every item appears at least once, with NULL picture
                // columns when it has none, and once per picture otherwise.
                return builder.table("items  LEFT OUTER JOIN items_pictures"
                        + " ON items_pictures.item_id=items.item_id")
                        .mapToTable("_id", "items")
                        .mapToTable("item_id", "items");
            }
            case ITEMS_ID_URLS: {
                final String itemsId = ScheduleContract.Items.getItemsId(uri);
                // Same shape as the pictures case: one row per url of the item, and none when it
                // has no url.
                return builder.table("items  LEFT OUTER JOIN items_urls"
                        + " ON items_urls.item_id=items.item_id")
                        .mapToTable("_id", "items")
                        .mapToTable("item_id", "items")
                        .where(Qualified.ITEM_URLS_ITEM_ID + "=?", itemsId);
            }
            case APP:{
                return builder.table("apps");
            }
            case APP_STARRED:{
                return builder.table("apps").where("app_is_fav=1");
            }
            case APP_SEARCH:{
                return builder.table("search_apps");
            }
            case APP_LASTEST:{
                return builder.table("lastest_apps");
            }
            case APP_HOTEST:{
                return builder.table("hotest_apps");
            }
            case APP_ID: {
                // The filter is on apps_layouts.app_id, so the cursor holds one row per layout of
                // the app, each repeating the app's columns. An app with no layouts returns an
                // empty cursor.
                return builder.table("apps LEFT OUTER JOIN apps_layouts"
                        + " ON apps.app_id=apps_layouts.app_id")
                        .mapToTable("_id", "apps")
                        .mapToTable("app_id", "apps")
                        .where(Qualified.APPS_LAYOUTS_APP_ID +"=?", app_id);
            }
            case APP_ID_PREFERENCES: {
                return builder.table("apps_preferences").where("app_id=?", app_id);
            }
            case APP_ID_LAYOUTS: {
                return builder.table("apps_layouts").where("app_id=?", app_id);
            }
            case APP_ID_LAYOUTS_COMPONENT: {
                return builder.table("layout_components").where("app_id=?",
                        app_id);
            }
            
            case APP_ID_LAYOUT_ID_NEWS: {
                return builder.table("news").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_NEWS_ID: {
                final String newsId = ScheduleContract.Apps.getNewsId(uri, app_id, layout_id);
                return builder.table("news").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id)
                                                .where("news_id=?", newsId);
            }
            
            case APP_ID_LAYOUT_ID_ITEMS: {
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ITEMS_ID: {
                final String itemsId = ScheduleContract.Apps.getItemId(uri);
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id).where(
                                                        "item_id=?", itemsId);
            }
            case APP_ID_LAYOUT_ID_ITEMS_STARRED: {
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id).where(
                                                        "item_starred=?", "1");
            }
            case APP_ID_LAYOUT_ID_CATEGORIES: {
                return builder.table("items_categories").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            // Items of one category are the layout's items rows whose item_category equals the id
            // from Apps.getItemCatId. There is no join with items_categories.
            case APP_ID_LAYOUT_ID_CATEGORIES_ITEMS: {
                final String catId = ScheduleContract.Apps.getItemCatId(uri);
                return builder.table("items").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id).where(
                                                        "item_category=?", catId);
            }
            case APP_ID_LAYOUT_ID_ABOUTS: {
                return builder.table("abouts").where("app_id=?", app_id)
                                                .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_PICTURES: {
                // About-picture rows are joined to abouts on app_id. Both filters use the
                // abouts_pictures copies of app_id and layout_id.
                return builder.table("abouts_pictures"
                        + " LEFT OUTER JOIN " 
                        + "abouts ON "+ Qualified.ABOUT_PICTURES_APP_ID + "=" 
                        + "abouts.app_id")
                        .mapToTable("_id", "abouts")
                        .mapToTable("app_id", "abouts")
                        .mapToTable("layout_id", "abouts")
                        .where(Qualified.ABOUT_PICTURES_APP_ID + "=?", app_id)
                        .where(Qualified.ABOUT_PICTURES_LAYOUT_ID + "=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_URLS: {
                // Same shape as the pictures case, with abouts_urls on the left of the join.
                return builder.table("abouts_urls"
                        + " LEFT OUTER JOIN " 
                        + "abouts ON "+ Qualified.ABOUT_URLS_APP_ID + "=" 
                        + "abouts.app_id")
                        .mapToTable("_id", "abouts")
                        .mapToTable("app_id", "abouts")
                        .mapToTable("layout_id", "abouts")
                        .where(Qualified.ABOUT_URLS_APP_ID + "=?", app_id)
                        .where(Qualified.ABOUT_URLS_LAYOUT_ID + "=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_ABOUTS_CONTACTS: {
                // Same shape again, with abouts_contacts on the left of the join.
                return builder.table("abouts_contacts"
                        + " LEFT OUTER JOIN " 
                        + "abouts ON "+ Qualified.ABOUT_CONTACTS_APP_ID + "=" 
                        + "abouts.app_id")
                        .mapToTable("_id", "abouts")
                        .mapToTable("app_id", "abouts")
                        .mapToTable("layout_id", "abouts")
                        .where(Qualified.ABOUT_CONTACTS_APP_ID + "=?", app_id)
                        .where(Qualified.ABOUT_CONTACTS_LAYOUT_ID + "=?", layout_id);
            }
            
            // The index segment of photobooth/N is not read here, so both codes return the
            // layout's whole photobooth list. Only update and delete pick out the N-th row.
            case APP_ID_LAYOUT_ID_PHOTOBOOTH:
            case APP_ID_LAYOUT_ID_PHOTOBOOTH_ID:{
                return builder.table("photobooth").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_CHATROOM:{
                return builder.table("chatroomlist").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id);
            }
            case APP_ID_LAYOUT_ID_CHATROOM_ID:{
                final String cid = ScheduleContract.Apps.getChatroomId(uri);
                return builder.table("message").where("app_id=?", app_id)
                                                  .where("layout_id=?", layout_id)
                                                  .where("msg_cid=?", cid);
            }
            case APP_ID_LAYOUT_ID_WALLPOST:{
                return builder.table("message").where("app_id=?", app_id)
                                                    .where("layout_id=?", layout_id);
            }
            // msg_url!='' keeps rows whose msg_url is a non-empty string. Rows with a NULL msg_url
            // are dropped too, because the comparison yields NULL rather than true.
            case APP_ID_LAYOUT_ID_WALLPOST_PICTURES:{
                return builder.table("message").where("app_id=?", app_id)
                                                    .where("layout_id=?", layout_id).
                                                    where("msg_url!=''");
            }
            case CATEGORY: {
                return builder.table("categories");
            }
            case CATEGORY_ID: {
                final String cateId = ScheduleContract.Categories.getCategoryId(uri);
                return builder.table("categories").where("cat_id=?", cateId);
            }
            case CATEGORY_ID_APPS: {
                final String cateId = ScheduleContract.Categories.getCategoryId(uri);
                // Membership rows are joined to their apps, and the filter on
                // apps_categories.category_id returns one row per app linked to the category. An
                // absent linked app gives NULL app columns.
                return builder.table("apps_categories"
                        + " LEFT OUTER JOIN " 
                        + "apps ON apps_categories.app_id=apps.app_id")
                        .mapToTable("_id", "apps")
                        .mapToTable("app_id", "apps")
                        .where(Qualified.APPS_CATEGORIES_CATEGORY_ID + "=?", cateId);
            }
            // A single clinic inform URI has no case here, so querying it throws, while update and
            // delete accept it.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every URI, matched or not, reaches the default branch and throws
        // UnsupportedOperationException, so the provider hands out no file descriptors.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
