/*
 * Defines the SQLite schema for a local cache of apps, items, news, about pages, chat and clinic
 * data, and manages its creation and upgrade through Android's SQLiteOpenHelper. The helper opens
 * one file under a fixed name and schema version. The framework calls onCreate on first open,
 * which issues one CREATE TABLE per table, and onUpgrade when the stored version is older, which
 * drops every table and runs onCreate again. Table names, join expressions and column-name
 * constants are exposed as nested interfaces so that query code can use the same strings the DDL
 * uses. deleteDatabase removes the whole file through the Context.
 */
package com.talvavo.apps.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvavo.apps.util.LogUtils;

/**
 * Helper for managing the {@link SQLiteDatabase} that stores the app's data.
 */
public class ScheduleDatabase extends SQLiteOpenHelper {
    /**
     * Log tag used by the debug and warning messages in onUpgrade.
     */
    private static final String TAG = "ScheduleDatabase";
    
    /**
     * The helper constructor and deleteDatabase both use this file name, so they always act on the
     * same file. If the name changes, the helper creates a fresh file and leaves the old one on
     * disk.
     */
    private static final String DATABASE_NAME = "schedule.db";
    
	private static final int VER_SESSION_TYPE = 51;

	/**
	 * The schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
	 * on existing installs, and onUpgrade then throws away all cached data. For example, moving
	 * from 51 to 52 empties every table.
	 */
	private static final int DATABASE_VERSION = VER_SESSION_TYPE;
	
	/**
	 * Physical table names, plus join expressions that can be passed wherever a FROM clause or
	 * table string is expected. The join strings spell out table and column names literally rather
	 * than using these constants, so a rename in onCreate must be repeated by hand in the matching
	 * join.
	 */
	public interface Tables {
        String NEWS = "news";
        String NEWS_ITEMS = "news_items";
        
        String ITEMS = "items";
        String ITEMS_CATEGORIES = "items_categories";
        String ITEMS_PICTURES = "items_pictures";
        /**
         * The constant name differs from the table it names, which is "comments".
         * ITEMS_JOIN_ITEMS_COMMENTS also hard-codes "comments", so the two must stay in step.
         */
        String ITEMS_COMMENTS = "comments";
        String ITEMS_URLS = "items_urls";
        
        String ABOUTS = "abouts";
        String ABOUTS_PICTURES = "abouts_pictures";
        String ABOUTS_URLS = "abouts_urls";
        String ABOUTS_CONTACTS = "abouts_contacts";
        String PHOTO_BOOTH = "photobooth";
        String CHAT_MESSAGE = "message";
        String CLINIC_APOINTMENT = "clinic_apointment";
        String CLINIC_INFORM = "clinic_inform";
        String CHATROOM_LIST = "chatroomlist";
        String CLINIC_APOINTMENT_SERVICE = "clinic_apointment_service";
        String CLINIC_APOINTMENT_TIME = "clinic_apointment_time";
        
        
        String APPS = "apps";
        String APPS_PREFERENCES = "apps_preferences";
        String APPS_LAYOUTS = "apps_layouts";
        String LAYOUT_COMPONENTS = "layout_components";
        String APPS_CATEGORIES = "apps_categories";
        String CATEGORIES = "categories";
        
        String SEARCH_ITEMS = "search_items";
        String SEARCH_APPS = "search_apps";
        String LASTEST_APPS = "lastest_apps";
        String HOTEST_APPS = "hotest_apps";
        
        
        /**
         * LEFT OUTER JOIN keeps every news_items row even when no item matches, and the item
         * columns come back null. items has no unique constraint on item_id, so a link row can
         * match several item rows and appear once per match.
         */
        String NEWS_ITEMS_JOIN_ITEMS = "news_items "
            + " LEFT OUTER JOIN items ON news_items.news_item_item_id=items.item_id";
        
        /**
         * Joins each item to its app. apps has UNIQUE(app_id), so each item row matches at most
         * one app.
         */
        String ITEMS_JOIN_APPS = "items "
            + "LEFT OUTER JOIN apps ON items.app_id=apps.app_id";
        
        /**
         * Yields one row per picture. An item with three pictures produces three rows, and an item
         * with none still produces one row with null picture columns.
         */
        String ITEMS_JOIN_ITEMS_PICTURES = "items "
            + " LEFT OUTER JOIN items_pictures ON items_pictures.item_id=items.item_id";
        
        String ITEMS_JOIN_ITEMS_URLS = "items "
            + " LEFT OUTER JOIN items_urls ON items_urls.item_id=items.item_id";
        
        /**
         * Like the pictures join, this repeats each item once per comment. Callers that need one
         * row per item must group or deduplicate.
         */
        String ITEMS_JOIN_ITEMS_COMMENTS = "items "
            + " LEFT OUTER JOIN comments ON items.item_id=comments.item_id";
        
        /**
         * abouts holds at most one row per app_id because of its UNIQUE constraint, so each
         * picture row joins to at most one about row.
         */
        String ABOUT_PICTURES_JOIN_ABOUT = "abouts_pictures "
        	+ "LEFT OUTER JOIN abouts ON abouts_pictures.app_id=abouts.app_id";
        
        String ABOUT_URLS_JOIN_ABOUT = "abouts_urls "
        	+ "LEFT OUTER JOIN abouts ON abouts_urls.app_id=abouts.app_id";
        
        String ABOUT_CONTACTS_JOIN_ABOUT = "abouts_contacts "
        	+ "LEFT OUTER JOIN abouts ON abouts_contacts.app_id=abouts.app_id";
        
        /**
         * apps_layouts is unique on app_id, so this join returns each app at most once.
         */
        String APPS_JOIN_APPS_LAYOUTS = "apps "
        	+ "LEFT OUTER JOIN apps_layouts ON apps.app_id=apps_layouts.app_id";
        
        /**
         * Each apps_categories row maps to at most one app, since apps is unique on app_id. An app
         * listed under several categories appears once per category.
         */
        String APPS_CATEGORIES_JOIN_APPS = "apps_categories "
        	+ "LEFT OUTER JOIN apps ON apps_categories.app_id=apps.app_id";
    }

    /**
     * REFERENCES fragments that are appended after a column's type in the CREATE TABLE statements.
     * SQLite checks such clauses only when foreign-key enforcement is switched on for the
     * connection, and this class does not switch it on.
     */
    private interface References {
    	String APP_ID = "REFERENCES " + Tables.APPS + "(app_id)";
    	String NEWS_ID = "REFERENCES " + Tables.NEWS + "(news_id)";
    	String ITEM_ID = "REFERENCES " + Tables.ITEMS + "(item_id)";
    	String CATEGORY_ID = "REFERENCES " + Tables.CATEGORIES + "(cat_id)";
    	String ABOUT_APP_ID = "REFERENCES " + Tables.ABOUTS + "(app_id)";
    	String ABOUT_LAYOUT_ID = "REFERENCES " + Tables.ABOUTS + "(layout_id)";
    }
    
    /**
     * A null CursorFactory selects the default cursor type. Nothing is opened or created here; the
     * file is created and onCreate runs on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public ScheduleDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Runs only when the file has no schema yet, or from onUpgrade after every table is
    	// dropped. Under ON CONFLICT REPLACE, inserting a news row whose news_id already exists
    	// deletes the old row and inserts the new one. The new row gets a fresh _id, for example 7
    	// instead of 3.
    	db.execSQL("CREATE TABLE " + Tables.NEWS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "layout_id INTEGER,"
                + "app_id TEXT,"
                + "news_id TEXT NOT NULL,"
                + "news_type TEXT NOT NULL,"
                + "news_description TEXT,"
                + "news_title TEXT,"
                + "news_start_time TEXT,"
                + "news_end_time TEXT,"
                + "news_img TEXT,"
                + "news_link TEXT,"
                + "news_address TEXT,"
                + "news_times TEXT,"
                + "news_place_name TEXT,"
                + "news_telephone TEXT,"
                + "news_map TEXT,"
                + "news_postdate TEXT,"
                + "news_order INTEGER,"
                + "UNIQUE (news_id) ON CONFLICT REPLACE)");
    	
        // items has no UNIQUE clause, so inserting the same item_id twice keeps two rows. Refresh
        // logic has to delete old rows first or accept duplicates. item_starred and item_is_doctor
        // default to 0 when an insert leaves them out.
        db.execSQL("CREATE TABLE " + Tables.ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "layout_id INTEGER NOT NULL,"
                + "app_id TEXT,"
                + "item_id TEXT NOT NULL,"
                + "item_type TEXT,"
                + "item_name TEXT,"
                + "item_description TEXT,"
                + "item_category TEXT,"
                + "item_price TEXT,"
                + "item_endtime TEXT,"
                + "item_starred INTEGER NOT NULL DEFAULT 0,"
                + "item_is_doctor INTEGER NOT NULL DEFAULT 0,"
                + "item_thumb_url TEXT,"
                + "item_external_link TEXT,"
                + "item_buy_link TEXT,"
                + "item_cart_link TEXT,"
                + "item_address TEXT,"
                + "item_latitude TEXT,"
                + "item_longitude TEXT,"
                + "item_country TEXT,"
                + "item_more_comment TEXT,"
                + "item_postdate TEXT,"
                + "app_name TEXT)");
        
        // At most one about row per app_id. A second insert for the same app replaces the first,
        // and any column not supplied reverts to null.
        db.execSQL("CREATE TABLE " + Tables.ABOUTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "layout_id INTEGER NOT NULL,"
                + "app_id TEXT,"
                + "about_name TEXT,"
                + "about_shop_name TEXT,"
                + "about_description TEXT,"
                + "UNIQUE (app_id) ON CONFLICT REPLACE)");  
        
        // Link table between news and items, with no uniqueness, so the same pair can be stored
        // more than once. Its column names come from NewsItems and are prefixed so they do not
        // clash with items columns in NEWS_ITEMS_JOIN_ITEMS.
        db.execSQL("CREATE TABLE " + Tables.NEWS_ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NewsItems.NEWS_ID + " TEXT NOT NULL "
                + References.NEWS_ID + ","
                + NewsItems.ITEMS_ID + " TEXT"
                + ")");
     
        // Category rows carry layout_id and app_id alongside the item link, and have no REFERENCES
        // clause.
        db.execSQL("CREATE TABLE " + Tables.ITEMS_CATEGORIES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "layout_id INTEGER NOT NULL,"
                + "app_id TEXT,"
                + ItemCategories.ITEM_CATEGORY_ID + " TEXT,"
                + ItemCategories.ITEM_CATEGORY_ITEM_ID + " TEXT,"
                + ItemCategories.ITEM_CATEGORY_TITLE + " TEXT)");
        
        // The child column is named item_id, the same as in items. ITEMS_JOIN_ITEMS_PICTURES
        // depends on that name.
        db.execSQL("CREATE TABLE " + Tables.ITEMS_PICTURES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemsPictures.ITEM_ID + " TEXT NOT NULL "
                + References.ITEM_ID + ","
                + ItemsPictures.IMAGE_CAPTION + " TEXT,"
                + ItemsPictures.IMAGE_URL + " TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.ITEMS_URLS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemsUrls.ITEM_ID + " TEXT NOT NULL "
                + References.ITEM_ID + ","
                + ItemsUrls.ITEM_URL_TEXT + " TEXT,"
                + ItemsUrls.ITEM_URL_LINK + " TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.ITEMS_COMMENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemsComments.ITEM_ID + " TEXT NOT NULL "
                + References.ITEM_ID + ","
                + ItemsComments.COMMENT_NAME + " TEXT,"
                + ItemsComments.COMMENT_AVATAR + " TEXT,"
                + ItemsComments.COMMENT_MSG + " TEXT,"
                + ItemsComments.COMMENT_TIMESTAMP + " TEXT)");
        
        // Rows are keyed to an about page by both app_id and layout_id, and both columns are
        // mandatory. ABOUTS_URLS and ABOUTS_CONTACTS below follow the same pattern.
        db.execSQL("CREATE TABLE " + Tables.ABOUTS_PICTURES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL "
                + References.ABOUT_APP_ID + ","
                + "layout_id INTEGER NOT NULL "
                + References.ABOUT_LAYOUT_ID + ","
                + AboutsPictures.IMAGE_URL + " TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.ABOUTS_URLS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL "
                + References.ABOUT_APP_ID + ","
                + "layout_id INTEGER NOT NULL "
                + References.ABOUT_LAYOUT_ID + ","
                + AboutsUrls.TEXT + " TEXT,"
                + AboutsUrls.URL + " TEXT)");
        
        // Contact details are all free text, including latitude and longitude, so any numeric use
        // has to parse them.
        db.execSQL("CREATE TABLE " + Tables.ABOUTS_CONTACTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL "
                + References.ABOUT_APP_ID + ","
                + "layout_id INTEGER NOT NULL "
                + References.ABOUT_LAYOUT_ID + ","
                + AboutsContacts.ABOUTS_CONTACT_NAME + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_TELEPHONE + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_TIMES + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_LATITUDE + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_LONGITUDE + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_MAP + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_ADDRESS + " TEXT,"
                + AboutsContacts.ABOUTS_CONTACT_PLACE_NAME + " TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.PHOTO_BOOTH + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "layout_id INTEGER NOT NULL,"
                + "app_id TEXT,"
                + "booth_image_url TEXT)");
        
        // msg_is_me defaults to 1, so an insert that omits it records the message as the user's
        // own. Only app_id and updated are required.
        db.execSQL("CREATE TABLE " + Tables.CHAT_MESSAGE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "layout_id INTEGER,"
                + ChatMessage.APP_ID + " TEXT NOT NULL,"
                + ChatMessage.MSG_ID + " TEXT,"
                + ChatMessage.MSG_CID + " TEXT,"
                + ChatMessage.MSG_AVATAR + " TEXT,"
                + ChatMessage.MSG_NAME + " TEXT,"
                + ChatMessage.MSG_WORD + " TEXT,"
                + ChatMessage.MSG_URL + " TEXT,"
                + ChatMessage.MSG_TYPE + " TEXT,"
                + ChatMessage.MSG_IS_ME + " INTEGER NOT NULL DEFAULT 1,"
                + ChatMessage.MSG_TIMESTAMP + " TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.CLINIC_APOINTMENT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + ClinicApointment.APP_ID + " TEXT NOT NULL,"
                + ClinicApointment.APOINTMENT_DOCTOR_ID + " TEXT NOT NULL,"
                + ClinicApointment.APOINTMENT_DOCTOR_NAME + " TEXT,"
                + ClinicApointment.APOINTMENT_DOCTOR_DATE + " TEXT,"
                + ClinicApointment.APOINTMENT_DOCTOR_TIME + " TEXT,"
                + ClinicApointment.APOINTMENT_DOCTOR_REASON + " TEXT)");
        
        // inform_has_read defaults to 0, so newly inserted notices start unread.
        db.execSQL("CREATE TABLE " + Tables.CLINIC_INFORM + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + ClinicInform.APP_ID + " TEXT NOT NULL,"
                + ClinicInform.INFORM_ID + " TEXT NOT NULL,"
                + ClinicInform.INFORM_HAS_READ + " INTEGER NOT NULL DEFAULT 0,"
                + ClinicInform.INFORM_MESSAGE + " TEXT,"
                + ClinicInform.INFORM_POST_DATE + " TEXT)");
        
        // Unlike most tables here, layout_id is TEXT. UNIQUE on chatroom_cid with REPLACE keeps
        // one row per room: reinserting a room with a new last message replaces the old row.
        db.execSQL("CREATE TABLE " + Tables.CHATROOM_LIST + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + Chatroom.APP_ID + " TEXT NOT NULL,"
                + "layout_id TEXT,"
                + Chatroom.CHATROOM_ID + " TEXT NOT NULL,"
                + Chatroom.CHATROOM_TITLE + " TEXT,"
                + Chatroom.CHATROOM_THUMB + " TEXT,"
                + Chatroom.CHATROOM_LAST_MSG + " TEXT,"
                + Chatroom.CHATROOM_TIMESTAMP + " TEXT,"
                + "UNIQUE (" + Chatroom.CHATROOM_ID + ") ON CONFLICT REPLACE)");
        
        db.execSQL("CREATE TABLE " + Tables.CLINIC_APOINTMENT_SERVICE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClinicApointmentService.ITEM_ID + " TEXT NOT NULL,"
                + ClinicApointmentService.APOINTMENT_SERVICE_NAME + " TEXT)");
        
        // All four of date, time, is_me and is_available are non-null. The two flags default to 0
        // when an insert leaves them out, while date and time must be supplied or the insert
        // fails.
        db.execSQL("CREATE TABLE " + Tables.CLINIC_APOINTMENT_TIME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ClinicApointmentTime.ITEM_ID + " TEXT NOT NULL,"
                + ClinicApointmentTime.APOINTMENT_TIME_IS_ME + " INTEGER NOT NULL DEFAULT 0,"
                + ClinicApointmentTime.APOINTMENT_TIME_IS_AVAILABLE + " INTEGER NOT NULL DEFAULT 0,"
                + ClinicApointmentTime.APOINTMENT_TIME_DATE + " TEXT NOT NULL,"
                + ClinicApointmentTime.APOINTMENT_TIME + " TEXT NOT NULL)");
        
        // UNIQUE(app_id) ON CONFLICT REPLACE means inserting an app that already exists swaps the
        // whole row. app_item_count and app_version fall back to 0 if the new insert leaves them
        // out.
        db.execSQL("CREATE TABLE " + Tables.APPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "app_id TEXT NOT NULL,"
                + "app_icon TEXT,"
                + "app_type TEXT,"
                + "app_actor TEXT,"
                + "app_name TEXT,"
                + "app_postdate TEXT,"
                + "app_download TEXT,"
                + "app_latitude TEXT,"
                + "app_longitude TEXT,"
                + "app_city TEXT,"
                + "app_country TEXT,"
                + "app_address TEXT,"
                + "app_description TEXT,"
                + "app_is_fav TEXT,"
                + "app_is_public TEXT,"
                + "app_allow_anonymous TEXT,"
                + "app_cartlink TEXT,"
                + "app_session_id TEXT,"
                + "app_item_count INTEGER NOT NULL DEFAULT 0,"
                + "app_version INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE (app_id) ON CONFLICT REPLACE)");
        
        // One preference row per app. Because the conflict rule is REPLACE, an insert that carries
        // only some columns resets all the others to their defaults. Those defaults are 1 for the
        // splash, background and notify flags, 0 for splash_is_shown and clinic_is_doctor, and -1
        // for the init timestamp. Partial changes therefore need UPDATE rather than INSERT.
        db.execSQL("CREATE TABLE " + Tables.APPS_PREFERENCES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AppsPreferences.APP_ID + " TEXT NOT NULL "
                + References.APP_ID + ","
                + AppsPreferences.APP_PREFERENCES_SPLASH + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_BACKGROUND + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_SPLASH_IS_SHOWN + " INTEGER NOT NULL DEFAULT 0, "
                + AppsPreferences.APP_PREFERENCES_SOUND + " TEXT, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY_NEWS + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY_ITEMS + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY_ABOUTS + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY_WALLPOST + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_NOTIFY_CHATROOM + " INTEGER NOT NULL DEFAULT 1, "
                + AppsPreferences.APP_PREFERENCES_PASSWORD + " TEXT, "
                + AppsPreferences.APP_PREFERENCES_INIT_PROCESS_TIMESTAMP + " INTEGER NOT NULL DEFAULT -1,"
                + AppsPreferences.CLINIC_IS_DOCTOR + " INTEGER NOT NULL DEFAULT 0, "
                + AppsPreferences.CLINIC_PATIENT_ID + " TEXT, "
                + "UNIQUE (" + AppsPreferences.APP_ID + ") ON CONFLICT REPLACE)");
        
        // One layout row per app, replaced whole on conflict like apps_preferences.
        db.execSQL("CREATE TABLE " + Tables.APPS_LAYOUTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AppsLayouts.APP_ID + " TEXT NOT NULL "
                + References.APP_ID + ","
                + AppsLayouts.APP_LAYOUT_FONT_COLOR + " TEXT,"
                + AppsLayouts.APP_LAYOUT_SPLASH + " TEXT,"
                + AppsLayouts.APP_LAYOUT_BACKGROUND + " TEXT, "
                + AppsLayouts.APP_LAYOUT_VENDOR_LOGO + " TEXT, "
                + AppsLayouts.APP_LAYOUT_TYPES + " TEXT, "
                + "UNIQUE (" + AppsLayouts.APP_ID + ") ON CONFLICT REPLACE)");
        
        // Components are not unique on any column, so repeated inserts accumulate rows.
        // layout_component_unread is the only numeric column and has no default, so it stays null
        // when omitted.
        db.execSQL("CREATE TABLE " + Tables.LAYOUT_COMPONENTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LayoutComponents.APP_ID + " TEXT NOT NULL "
                + References.APP_ID + ","
                + LayoutComponents.LAYOUT_COMPONENT_ID + " TEXT NOT NULL,"
                + LayoutComponents.LAYOUT_COMPONENT_LID + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_NAME + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_ICON + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_URL + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_CID + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_AUTH + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_AUTH_URL + " TEXT,"
                + LayoutComponents.LAYOUT_COMPONENT_UNREAD + " INTEGER)");
        
        // Pure link table between apps and categories. Both ids are required, and duplicates are
        // allowed.
        db.execSQL("CREATE TABLE " + Tables.APPS_CATEGORIES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL "
                + References.APP_ID + ","
                + AppsCategories.CATEGORY_ID + " TEXT NOT NULL "
                + References.CATEGORY_ID
                + ")");
        
        // cat_id is not unique, so the same category can be stored more than once if it is
        // inserted twice.
        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "cat_id TEXT NOT NULL,"
                + "cat_title TEXT"
                + ")");
        
        // Holds a copy of a subset of the items columns. Unlike items, item_type is required here
        // and there is no layout_id.
        db.execSQL("CREATE TABLE " + Tables.SEARCH_ITEMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "app_id TEXT NOT NULL,"
                + "item_id TEXT NOT NULL,"
                + "item_type TEXT NOT NULL,"
                + "item_name TEXT,"
                + "item_description TEXT,"
                + "item_category TEXT,"
                + "item_price TEXT,"
                + "item_endtime TEXT,"
                + "item_thumb_url TEXT,"
                + "app_name TEXT)");
        
        // SEARCH_APPS, LASTEST_APPS and HOTEST_APPS share one column list, which is a subset of
        // apps ending at app_is_fav. None of them is unique on app_id, so each refresh by insert
        // appends rather than replaces.
        db.execSQL("CREATE TABLE " + Tables.SEARCH_APPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "app_id TEXT NOT NULL,"
                + "app_icon TEXT,"
                + "app_type TEXT,"
                + "app_actor TEXT,"
                + "app_name TEXT,"
                + "app_postdate TEXT,"
                + "app_download TEXT,"
                + "app_latitude TEXT,"
                + "app_longitude TEXT,"
                + "app_city TEXT,"
                + "app_country TEXT,"
                + "app_address TEXT,"
                + "app_is_fav TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.LASTEST_APPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "app_id TEXT NOT NULL,"
                + "app_icon TEXT,"
                + "app_type TEXT,"
                + "app_actor TEXT,"
                + "app_name TEXT,"
                + "app_postdate TEXT,"
                + "app_download TEXT,"
                + "app_latitude TEXT,"
                + "app_longitude TEXT,"
                + "app_city TEXT,"
                + "app_country TEXT,"
                + "app_address TEXT,"
                + "app_is_fav TEXT)");
        
        db.execSQL("CREATE TABLE " + Tables.HOTEST_APPS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "app_id TEXT NOT NULL,"
                + "app_icon TEXT,"
                + "app_type TEXT,"
                + "app_actor TEXT,"
                + "app_name TEXT,"
                + "app_postdate TEXT,"
                + "app_download TEXT,"
                + "app_latitude TEXT,"
                + "app_longitude TEXT,"
                + "app_city TEXT,"
                + "app_country TEXT,"
                + "app_address TEXT,"
                + "app_is_fav TEXT)");
        
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework calls this only when the stored version is older than DATABASE_VERSION. It
        // runs inside the transaction SQLiteOpenHelper opens, so a failing statement rolls back
        // the whole upgrade.
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // version is never advanced before the check below. Since oldVersion is always lower than
        // DATABASE_VERSION here, every upgrade takes the destroy-and-recreate path; for example,
        // an old version of 50 against 51 wipes everything.
        int version = oldVersion;

        LogUtils.LOGD(TAG, "after upgrade logic, at version " + version);
        // Any other version drops all tables and recreates them empty
        if (version != DATABASE_VERSION) {
            LogUtils.LOGW(TAG, "Destroying old data during upgrade");

            // Every table created in onCreate has a drop here. A table added to onCreate without a
            // matching drop would make the recreate step fail, because CREATE TABLE errors on an
            // existing table. IF EXISTS lets older files that lack some of these tables pass
            // without error.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NEWS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NEWS_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS_CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS_PICTURES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS_COMMENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEMS_URLS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ABOUTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ABOUTS_PICTURES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ABOUTS_URLS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.ABOUTS_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.PHOTO_BOOTH);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CHAT_MESSAGE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CLINIC_APOINTMENT);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CLINIC_INFORM);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CHATROOM_LIST);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CLINIC_APOINTMENT_SERVICE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CLINIC_APOINTMENT_TIME);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APPS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APPS_PREFERENCES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APPS_LAYOUTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LAYOUT_COMPONENTS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APPS_CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH_APPS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LASTEST_APPS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.HOTEST_APPS);
            
            
            // Rebuilds the empty schema inside the same upgrade transaction. After commit the
            // framework records DATABASE_VERSION as the file's version.
            onCreate(db);
        }
    }
    
    /**
     * Column names for news_items. Both carry a news_item_ prefix, which keeps them distinct from
     * the items columns in the joined result.
     */
    public interface NewsItems{
    	String NEWS_ID = "news_item_news_id";
    	String ITEMS_ID = "news_item_item_id";
    }
    
    /**
     * Column names for items_categories. The DDL adds layout_id and app_id as literal strings.
     */
    public interface ItemCategories{
    	String ITEM_CATEGORY_ID = "item_category_id";
    	String ITEM_CATEGORY_ITEM_ID = "item_category_item_id";
    	String ITEM_CATEGORY_TITLE = "item_category_title";
    }
    
    /**
     * ITEM_ID deliberately matches the items column name, and the pictures join relies on that.
     */
    public interface ItemsPictures{
    	String ITEM_ID = "item_id";
    	String IMAGE_CAPTION = "image_caption";
    	String IMAGE_URL = "image_url";
    }
    
    /**
     * The constant names differ from the stored names: COMMENT_NAME maps to comment_author and
     * COMMENT_TIMESTAMP to post_time. Raw SQL has to use the values.
     */
    public interface ItemsComments{
    	String ITEM_ID = "item_id";
    	String COMMENT_NAME = "comment_author";
    	String COMMENT_AVATAR = "comment_avatar";
    	String COMMENT_MSG = "comment_msg";
    	String COMMENT_TIMESTAMP = "post_time";
    }
    
    public interface ItemsUrls{
    	String ITEM_ID = "item_id";
    	String ITEM_URL_TEXT = "item_url_text";
    	String ITEM_URL_LINK = "item_url_link";
    }
    
    /**
     * Only the picture URL is named here. app_id and layout_id are written literally in the CREATE
     * TABLE.
     */
    public interface AboutsPictures{
    	String IMAGE_URL = "image_url";
    }
    
    /**
     * Label and link columns of abouts_urls, stored alongside the literal app_id and layout_id.
     */
    public interface AboutsUrls{
    	String TEXT = "text";
    	String URL = "url";
    }
    
    /**
     * Contact columns are stored with an about_ prefix, without the contact_ part that the
     * constant names carry. For example, ABOUTS_CONTACT_TELEPHONE maps to about_telephone.
     */
    public interface AboutsContacts{
    	String ABOUTS_CONTACT_NAME = "about_contact_name";
    	String ABOUTS_CONTACT_TELEPHONE = "about_telephone";
    	String ABOUTS_CONTACT_TIMES = "about_times";
    	String ABOUTS_CONTACT_LATITUDE = "about_latitude";
    	String ABOUTS_CONTACT_LONGITUDE = "about_longitude";
    	String ABOUTS_CONTACT_MAP = "about_map";
    	String ABOUTS_CONTACT_ADDRESS = "about_address";
    	String ABOUTS_CONTACT_PLACE_NAME = "about_place_name";
    }
    
    /**
     * Column names for the message table. APP_ID is the only one declared NOT NULL.
     */
    public interface ChatMessage {
    	String APP_ID = "app_id";
    	String MSG_ID = "msg_id";
    	String MSG_CID = "msg_cid";
    	String MSG_AVATAR = "msg_avatar";
    	String MSG_NAME = "msg_name";
    	String MSG_WORD = "msg_word";
    	String MSG_URL = "msg_url";
    	String MSG_TYPE = "msg_type";
    	String MSG_IS_ME = "msg_is_me";
    	String MSG_TIMESTAMP = "msg_timestamp";
    }
    
    /**
     * APOINTMENT_DOCTOR_TIME maps to apointment_time, the same string as
     * ClinicApointmentTime.APOINTMENT_TIME. The two live in different tables, so they only collide
     * if both tables are joined.
     */
    public interface ClinicApointment {
    	String APP_ID = "app_id";
    	String APOINTMENT_DOCTOR_ID = "apointment_doctor_id";
    	String APOINTMENT_DOCTOR_NAME = "apointment_doctor_name";
    	String APOINTMENT_DOCTOR_DATE = "apointment_date";
    	String APOINTMENT_DOCTOR_TIME = "apointment_time";
    	String APOINTMENT_DOCTOR_REASON = "apointment_reason"; 
    }
    
    /**
     * Column names for clinic_inform. INFORM_HAS_READ is stored as an integer flag.
     */
    public interface ClinicInform {
    	String APP_ID = "app_id";
    	String INFORM_ID = "inform_id";
    	String INFORM_HAS_READ = "inform_has_read";
    	String INFORM_MESSAGE = "inform_message";
    	String INFORM_POST_DATE = "inform_post_date";
    }
    
    /**
     * CHATROOM_ID maps to chatroom_cid, which is the unique column of chatroomlist.
     */
    public interface Chatroom {
    	String APP_ID = "app_id";
    	String CHATROOM_ID = "chatroom_cid";
    	String CHATROOM_TITLE = "chatroom_title";
    	String CHATROOM_THUMB = "chatroom_thumb";
    	String CHATROOM_LAST_MSG = "chatroom_last_msg";
    	String CHATROOM_TIMESTAMP = "chatroom_timestamp";
    }
    
    public interface ClinicApointmentService {
    	String ITEM_ID = "item_id";
    	String APOINTMENT_SERVICE_NAME = "apointment_service_name";
    }
    
    /**
     * APOINTMENT_TIME_IS_AVAILABLE maps to apointment_time_available, without the is_ in its
     * constant name.
     */
    public interface ClinicApointmentTime {
    	String ITEM_ID = "item_id";
    	String APOINTMENT_TIME_IS_ME = "apointment_time_is_me";
    	String APOINTMENT_TIME_IS_AVAILABLE = "apointment_time_available";
    	String APOINTMENT_TIME_DATE = "apointment_time_date";
    	String APOINTMENT_TIME = "apointment_time";
    }
    
    /**
     * Per-app settings stored as a single row keyed by app_id. The flag columns hold integers that
     * are created as 0 or 1, and the init timestamp defaults to -1.
     */
    public interface AppsPreferences {
    	String APP_ID = "app_id";
    	String APP_PREFERENCES_SPLASH = "app_pref_splash";
    	String APP_PREFERENCES_BACKGROUND = "app_pref_background";
    	String APP_PREFERENCES_SPLASH_IS_SHOWN = "app_pref_splash_is_shown";
    	String APP_PREFERENCES_SOUND = "app_pref_sound";
    	String APP_PREFERENCES_NOTIFY = "app_pref_notify";
    	String APP_PREFERENCES_NOTIFY_NEWS = "app_pref_notify_news";
    	String APP_PREFERENCES_NOTIFY_ITEMS = "app_pref_notify_items";
    	String APP_PREFERENCES_NOTIFY_ABOUTS = "app_pref_notify_abouts";
    	String APP_PREFERENCES_NOTIFY_WALLPOST = "app_pref_notify_wallpost";
    	String APP_PREFERENCES_NOTIFY_CHATROOM = "app_pref_notify_chatroom";
    	String APP_PREFERENCES_PASSWORD = "app_pref_password";
    	String APP_PREFERENCES_INIT_PROCESS_TIMESTAMP = "app_pref_init_timestamp";
    	String CLINIC_IS_DOCTOR = "clinic_is_doctor";
    	String CLINIC_PATIENT_ID = "clinic_patient_id";
    }
    
    /**
     * Column names for apps_layouts. The table keeps one row per app_id.
     */
    public interface AppsLayouts {
    	String APP_ID = "app_id";
    	String APP_LAYOUT_FONT_COLOR = "app_layout_font_color";
    	String APP_LAYOUT_SPLASH = "app_layout_splash";
    	String APP_LAYOUT_BACKGROUND = "app_layout_background";
    	String APP_LAYOUT_VENDOR_LOGO = "app_layout_vendor_logo";
    	String APP_LAYOUT_TYPES = "app_layout_types";
    }
    
    /**
     * Column names for layout_components. LAYOUT_COMPONENT_ID is required, while LID, CID and the
     * auth fields are optional text.
     */
    public interface LayoutComponents {
    	String APP_ID = "app_id";
    	String LAYOUT_COMPONENT_ID = "layout_component_id";
    	String LAYOUT_COMPONENT_LID = "layout_component_lid";
    	String LAYOUT_COMPONENT_NAME = "layout_component_name";
    	String LAYOUT_COMPONENT_ICON = "layout_component_icon";
    	String LAYOUT_COMPONENT_URL = "layout_component_url";
    	String LAYOUT_COMPONENT_CID = "layout_component_cid";
    	String LAYOUT_COMPONENT_AUTH = "layout_component_auth";
    	String LAYOUT_COMPONENT_AUTH_URL = "layout_component_auth_url";
    	String LAYOUT_COMPONENT_UNREAD = "layout_component_unread";
    }
    
    /**
     * Only the category column is named here. The app_id column of apps_categories is written
     * literally in the DDL.
     */
    public interface AppsCategories {
    	String CATEGORY_ID = "category_id";
    }
    
    /**
     * Context.deleteDatabase removes the file named by DATABASE_NAME together with its journal
     * files, and its boolean result is ignored here. The next time a helper opens the database,
     * onCreate builds the schema again.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
