/*
 * Defines the content-provider contract: the authority, the base URI, the path-segment names, the
 * column-name interfaces and one nested class per table, with static methods that build content
 * URIs and read ids back out of them. Builders append segments in a fixed order and the matching
 * getters read fixed segment positions, so a builder and its getter must change together. Apps and
 * Clinic nest records under an app id, while Items and News also expose flat URIs whose getters
 * accept the Apps-shaped form too. A boolean query parameter marks URIs that carry the
 * sync-adapter flag. Items.getLayoutId is the one member that touches data, running a
 * ContentResolver query.
 */
package com.talvavo.apps.provider;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.ui.MessageFragment;
import com.talvavo.apps.util.LogUtils;

import java.util.List;

public class ScheduleContract {
    /**
     * Log tag used by Apps.getPhotoBoothIndex when it rejects a URI.
     */
    private static final String tag = "ScheduleContract";
    /**
     * Read once during class initialization. BASE_CONTENT_URI and every nested CONTENT_URI are
     * derived from this value, so all URIs in this contract share one authority.
     */
    public static final String CONTENT_AUTHORITY = TalvavoApplication.getContentAuthority();

    public static final Uri BASE_CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + CONTENT_AUTHORITY);

    /**
     * Segment names used by the builders below. The Apps getters compare segments against
     * PATH_APPS, PATH_SEARCH, PATH_CHATROOM and PATH_WALLPOST, and Clinic's against PATH_CLINIC,
     * so changing one of those values changes both the URIs that are built and the URIs those
     * getters recognise.
     */
    private static final String PATH_APPS = "apps";
    private static final String PATH_CATEGORIES = "categories";
    private static final String PATH_CHATROOM = "chatroom";
    private static final String PATH_NEWS = "news";
    private static final String PATH_STARRED = "starred";
    private static final String PATH_SEARCH = "search";
    private static final String PATH_SEARCH_SUGGEST = "search_suggest_query";
    private static final String PATH_PREFERENCES = "preferences";
    private static final String PATH_LAYOUTS = "layouts";
    private static final String PATH_LAYOUT_COMPONENTS = "layout_components";
    private static final String PATH_ITEMS = "items";
    private static final String PATH_PICTURES = "pictures";
    private static final String PATH_ITEMS_PICTURES = "items_pictures";
    private static final String PATH_ITEMS_URLS = "items_urls";

    private static final String PATH_COMMENTS = "comments";
    private static final String PATH_ABOUTS = "abouts";
    private static final String PATH_ABOUTS_PICTURES= "abouts_pictures";
    private static final String PATH_ABOUTS_URLS = "abouts_urls";
    private static final String PATH_ABOUTS_CONTACTS = "abouts_contacts";
    private static final String PATH_PHOTO_BOOTH = "photobooth";
    private static final String PATH_WALLPOST = "wallpost";

    private static final String PATH_APOINTMENT = "apointment";
    private static final String PATH_APOINTMENT_SERVICE = "apointment_service";
    private static final String PATH_APOINTMENT_TIME = "apointment_time";
    private static final String PATH_INFORM = "inform";
    private static final String PATH_CLINIC = "clinic";

    private static final String PATH_ALL_PICTURES = "all_pictures";

    private static final String PATH_LASTEST = "lastest";
    private static final String PATH_HOTEST = "hotest";


    /**
     * Columns mixed into every nested table class except Categories and SearchSuggest, so a name
     * such as Apps.APP_ID or News.LAYOUT_ID resolves to the same string.
     */
    public interface AppDataColumns{
        // App data
        String APP_ID = "app_id";
        String LAYOUT_ID = "layout_id";
    }


    /**
     * UPDATED is the column behind the UPDATED-based sort strings in Categories, Clinic, Items and
     * News.
     */
    public interface SyncColumns {
        /** Last time this entry was updated or synchronized. */
        String UPDATED = "updated";
    }

    // category col
    interface CategoriesColumns {
        String CAT_ID = "cat_id";
        String CAT_TITLE = "cat_title";
    }

    interface AppsColumns {
        String APP_NAME = "app_name";
        String APP_TYPE = "app_type";
        String APP_ICON = "app_icon";
        String APP_VERSION = "app_version";
        String APP_COUNTRY = "app_country";
        String APP_LATITUDE = "app_latitude";
        String APP_LONGITUDE = "app_longitude";
        String APP_DESCRIPTION = "app_description";
        String APP_ACTOR = "app_actor";
        String APP_DOWNLOAD = "app_download";

        String APP_IS_PUBLIC = "app_is_public";
        String APP_IS_FAV = "app_is_fav";
        String APP_SESSION_ID = "app_session_id";
        String APP_CARTLINK = "app_cartlink";
        String APP_POSTDATE = "app_postdate";
        String APP_CITY = "app_city";
        String APP_ADDRESS = "app_address";
        String APP_ALLOW_ANONYMOUS = "app_allow_anonymous";
        String APP_ITEM_COUNT = "app_item_count";
    }

    /**
     * NEWS_START and NEWS_END drive News.DATE_SORT, and NEWS_ORDER drives News.DEFAULT_SORT.
     */
    interface NewsColumns {
        String NEWS_ID = "news_id";
        String NEWS_POSTDATE = "news_postdate";
        String NEWS_START = "news_start_time";
        String NEWS_END = "news_end_time";
        String NEWS_TIMES = "news_times";

        String NEWS_TITLE = "news_title";
        String NEWS_DESC = "news_description";
        String NEWS_LINK = "news_link";
        String NEWS_IMG = "news_img";
        String NEWS_MAP = "news_map";
        String NEWS_ADDRESS = "news_address";
        String NEWS_TELEPHONE = "news_telephone";

        String NEWS_ORDER = "news_order";

        String NEWS_PLACE_NAME = "news_place_name";
        String NEWS_TYPE = "news_type";
    }

    interface PhotoBoothColumns {
        String BOOTH_IMAGE_URL = "booth_image_url";
    }

    interface AboutsColumns {
        String ABOUTS_NAME = "about_name";
        String ABOUTS_DESC = "about_description";
        String ABOUTS_SHOP_NAME = "about_shop_name";
    }

    interface ItemsColumns {
        String ITEM_ID = "item_id";
        String ITEM_CATEGORY = "item_category";
        String ITEM_NAME = "item_name";
        String ITEM_DESC = "item_description";
        String ITEM_ADDRESS = "item_address";

        String ITEM_TYPE = "item_type";
        String ITEM_THUMB_URL = "item_thumb_url";

        String ITEM_LATITUDE = "item_latitude";
        String ITEM_LONGITUDE = "item_longitude";
        String ITEM_PRICE = "item_price";
        String ITEM_BUYLINK = "item_buy_link";
        String ITEM_COUNTRY = "item_country";
        String ITEM_POSTDATE = "item_postdate";
        String ITEM_CARTLINK = "item_cart_link";
        String ITEM_STARRED = "item_starred";
        /**
         * This holds the same string as AppsColumns.APP_NAME. In SQL that reads both tables, the
         * column therefore needs a table prefix to stay unambiguous.
         */
        String APP_NAME = "app_name";
        String ITEM_DOCTOR = "item_is_doctor";
        String ITEM_END = "item_endtime";
        String ITEM_MORE_COMMENT = "item_more_comment";
        String ITEM_EXTERNAL_LINK = "item_external_link";
    }


    /**
     * Not instantiable; every member is static or a nested type.
     */
    private ScheduleContract() {
    }

    /**
     * Example: ".../apps" becomes ".../apps?caller_is_syncadapter=true". Because the builder
     * starts from the given URI, its path and any existing query parameters are kept.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ScheduleContract.CALLER_IS_SYNCADAPTER_PARAMETER, "true").build();
    }

    /**
     * TextUtils.equals tolerates null, so a URI without the parameter gives false. Only the exact
     * lowercase value "true" gives true.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter(ScheduleContract.CALLER_IS_SYNCADAPTER_PARAMETER));
    }

    private static final String CALLER_IS_SYNCADAPTER_PARAMETER = "caller_is_syncadapter";

    /**
     * Two distinct negative markers, -1 and -2, for the two states of the updated value.
     */
    public static final long UPDATED_UNKNOWN = -1;
    public static final long UPDATED_NEVER = -2;

    /**
     * Categories live at categories/{catId}, and the apps in a category at
     * categories/{catId}/apps.
     */
    public static class Categories implements CategoriesColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES)
                .build();

        /**
         * Follows the Android convention: the dir type describes a multi-row cursor and the item
         * type a single row.
         */
        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talvavo.apps.categories";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talvavo.apps.categories";

        public static final String DEFAULT_SORT = SyncColumns.UPDATED + " ASC";

        public static final String ALL_CATEGORY_ID = "all";

        public static Uri buildCategoryUri(String catId) {
            return CONTENT_URI.buildUpon().appendPath(catId).build();
        }

        /**
         * Example: buildAppsUri("7") gives categories/7/apps, and getCategoryId on that URI
         * returns "7".
         */
        public static Uri buildAppsUri(String catId) {
            return CONTENT_URI.buildUpon().appendPath(catId).appendPath(PATH_APPS).build();
        }

        /** Matches: /categories/[cat_id]/ */
        public static String getCategoryId(Uri uri) {
            // Index 1 is read with no size check, so a bare categories URI with one segment makes
            // List.get throw IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Most builders here share the prefix apps/{appId}/layouts/{layoutId}/{kind}, which puts the
     * app id at index 1, the layout id at 3, the kind at 4 and a record id at 5. The getters below
     * read those positions directly.
     */
    public static class Apps implements AppsColumns, AppDataColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPS)
                .build();

        /**
         * These fixed URIs have two segments beginning with apps, so isAppUri accepts them and
         * getAppId on apps/starred returns "starred".
         */
        public static final Uri CONTENT_STARRED_URI = CONTENT_URI.buildUpon().appendPath(PATH_STARRED).build();
        public static final Uri CONTENT_SEARCH_URI = CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).build();
        public static final Uri CONTENT_LASTEST_URI = CONTENT_URI.buildUpon().appendPath(PATH_LASTEST).build();
        public static final Uri CONTENT_HOTEST_URI = CONTENT_URI.buildUpon().appendPath(PATH_HOTEST).build();

        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talvavo.apps";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talvavo.apps";

        /**
         * MIME types for wall posts, preferences and chat rooms, which are addressed through Apps
         * URIs rather than through classes of their own.
         */
        public final static String CONTENT_TYPE_WALLPOST = "vnd.android.cursor.dir/vnd.talvavo.wallpost";
        public final static String CONTENT_ITEM_TYPE_APP_PREFERENCES = "vnd.android.cursor.item/vnd.talvavo.preferences";
        public final static String CONTENT_TYPE_CHATROOM = "vnd.android.cursor.dir/vnd.talvavo.chatroom";
        public final static String CONTENT_ITEM_TYPE_CHATROOM = "vnd.android.cursor.item/vnd.talvavo.chatroom";

        public final static String CATEORY_SELECTION = null;

        public final static String DEFAULT_SORT = BaseColumns._ID + " ASC";

        public static Uri buildAppUri(String appId) {
            return CONTENT_URI.buildUpon().appendPath(appId).build();
        }



        /** Matches: /apps/[app_id]/ */
        public static boolean isAppUri(Uri uri) {
            // Null or fewer than two segments gives false. Only segment 0 is checked, so
            // apps/search/x also counts as an app URI.
            if (uri == null || uri.getPathSegments().size() < 2) {
                return false;
            }
            final List<String> pathSegments = uri.getPathSegments();
            return PATH_APPS.equals(pathSegments.get(0));
        }

        /** Extract the app id from given URI */
        public static String getAppId(Uri uri) {
            if (uri == null || uri.getPathSegments().size() < 2) {
                return null;
            }

            return uri.getPathSegments().get(1);
        }

        public static String getLayoutId(Uri uri){
            // Requires four segments. apps/5/layouts/9 gives "9"; segment 2 is not checked to be
            // layouts.
            if (uri == null || uri.getPathSegments().size() < 4) {
                return null;
            }

            return uri.getPathSegments().get(3);
        }


        /**
         * Reads the category id from buildCategoryItemsUri output: apps/5/layouts/9/categories/3
         * gives "3". Index 5 is also what getItemId reads, so the caller must know which kind of
         * URI it holds.
         */
        public static String getItemCatId(Uri uri){
            List<String> segments = uri.getPathSegments();
            if(segments.size() < 6)return null;
            return uri.getPathSegments().get(5);
        }



        /**
         * Matches apps/search/{query}. Unlike isAppUri, this does not accept a null URI.
         */
        public static boolean isSearchUri(Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.size() >= 2 && PATH_SEARCH.equals(pathSegments.get(1));
        }


        /**
         * Uri.Builder.appendPath encodes the query, so spaces or slashes stay inside the single
         * segment after search.
         */
        public static Uri buildSearchUri(String query) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_SEARCH)
                    .appendPath(query)
                    .build();
        }

        public static Uri buildAppPreferencesUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_PREFERENCES)
                    .build();
        }



        public static Uri buildAppLayoutUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .build();
        }

        public static Uri buildLayoutComponentUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUT_COMPONENTS)
                    .build();
        }

        /**
         * apps/{appId}/layouts/{layoutId}/items; buildItemUri below adds the item id as segment 5.
         */
        public static Uri buildItemsUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ITEMS)
                    .build();
        }

        public static Uri buildItemUri(String appId, String layoutId, String itemId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ITEMS)
                    .appendPath(itemId)
                    .build();
        }

        public static Uri buildCategoriesUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_CATEGORIES)
                    .build();
        }

        public static Uri buildCategoryItemsUri(String appId, String layoutId, String catId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_CATEGORIES)
                    .appendPath(catId)
                    .build();
        }

        /**
         * Gives six segments ending in starred, so getItemId on this URI returns "starred".
         */
        public static Uri buildStarredUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ITEMS)
                    .appendPath(PATH_STARRED)
                    .build();
        }



        /**
         * apps/{appId}/news has no layout segment, so getLayoutId returns null for it because
         * three segments is fewer than four.
         */
        public static Uri buildMainNewsUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_NEWS)
                    .build();
        }

        public static Uri buildNewsListUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_NEWS)
                    .build();
        }

        /**
         * Extends buildNewsListUri, which places the news id at index 5 where getNewsId reads it.
         */
        public static Uri buildNewsUri(String appId, String layoutId, String newsId){
            return buildNewsListUri(appId, layoutId).buildUpon()
                    .appendPath(newsId)
                    .build();
        }



        public static Uri buildAboutsUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ABOUTS)
                    .build();
        }

        public static Uri buildAboutsPicturesUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ABOUTS_PICTURES)
                    .build();
        }


        public static Uri buildAboutsUrlsUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ABOUTS_URLS)
                    .build();
        }

        public static Uri buildAboutsContactUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_ABOUTS_CONTACTS)
                    .build();
        }

        /**
         * Five segments, which meets the minimum that getPhotoBoothAppId requires.
         */
        public static Uri buildBoothUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_PHOTO_BOOTH)
                    .build();
        }



        /**
         * Needs five segments even though it reads only index 1. apps/5 returns null here, while
         * getAppId returns "5".
         */
        public static String getPhotoBoothAppId(Uri uri){
            List<String> paths = uri.getPathSegments();
            if(paths.size() < 5 )return null;

            return uri.getPathSegments().get(1);
        }

        /**
         * Returns segment 5, the news id from buildNewsUri; apps/5/layouts/9/news/4 gives "4".
         */
        public static String getNewsId(Uri uri, String appId, String layoutId){
            List<String> paths = uri.getPathSegments();
            if(paths.size() < 6 )return null;

            return uri.getPathSegments().get(5);
        }


        public static String getItemId(Uri uri){
            List<String> paths = uri.getPathSegments();
            if(paths.size() < 6 )return null;

            return uri.getPathSegments().get(5);
        }

        public static Uri buildWallpostUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_WALLPOST)
                    .build();
        }



        public static Uri buildChatroomUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_CHATROOM)
                    .build();
        }

        /**
         * The chat id lands at index 5, where getChatroomId reads it.
         */
        public static Uri buildChatroomIdUri(String appId, String layoutId, String cid){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_CHATROOM)
                    .appendPath(cid)
                    .build();
        }

        public static String getChatroomId(Uri uri){
            List<String> paths = uri.getPathSegments();
            if(paths.size() < 6 )return null;

            return uri.getPathSegments().get(5);
        }




        /**
         * Needs an item-level URI of six or more segments. Example: apps/5/layouts/9/wallpost/12
         * maps to apps/5/layouts/9/chatroom, while a five-segment list URI gives null.
         */
        public static Uri getChatroomUri(Uri contentItemUri){
            Uri locationBasedChat = null;
            if(contentItemUri != null && contentItemUri.getPathSegments().size() >= 6){
                String appId = Apps.getAppId(contentItemUri);
                String layoutId = Apps.getLayoutId(contentItemUri);

                locationBasedChat = Apps.buildChatroomUri(appId, layoutId);
            }
            return locationBasedChat;
        }

        /**
         * Reads segment 4: chatroom gives CHAT, wallpost gives WALLPOST, and anything else or a
         * URI shorter than five segments gives null. buildWallpostPicturesUri output also yields
         * WALLPOST because only segment 4 is read.
         */
        public static MessageFragment.Type getMessageType(Uri uri){
            MessageFragment.Type type = null;
            if(uri != null && uri.getPathSegments().size() >= 5){
                List<String> paths = uri.getPathSegments();
                if(PATH_CHATROOM.equals(paths.get(4))){
                    type = MessageFragment.Type.CHAT;
                }else if(PATH_WALLPOST.equals(paths.get(4))){
                    type = MessageFragment.Type.WALLPOST;
                }
            }
            return type;
        }




        /**
         * The index becomes the last segment, which getPhotoBoothIndex parses back.
         */
        public static Uri buildBoothIndexUri(String appId, String layoutId, int idx){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_PHOTO_BOOTH)
                    .appendPath(String.valueOf(idx))
                    .build();
        }



        public static Uri buildWallpostPicturesUri(String appId, String layoutId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_LAYOUTS)
                    .appendPath(layoutId)
                    .appendPath(PATH_WALLPOST)
                    .appendPath(PATH_PICTURES)
                    .build();
        }

        /**
         * Example: apps/5/layouts/9/photobooth/3 gives 3. A URI with fewer than six segments, or a
         * last segment that is not an integer such as "x", logs a warning and gives 0. The value
         * is read from the last segment, not from index 5.
         */
        public static int getPhotoBoothIndex(Uri contentItemUri){
            int index = 0;
            List<String> uris = contentItemUri.getPathSegments();
            if(uris.size() < 6){
                LogUtils.LOGW(tag, contentItemUri + " is not valid photobooth uri");
            }else{
                try{
                    String idx = contentItemUri.getLastPathSegment();
                    // Integer.valueOf returns an Integer that is unboxed into index; a negative
                    // string such as "-1" parses without error.
                    index = Integer.valueOf(idx);
                }catch (NumberFormatException e){
                    LogUtils.LOGW(tag, e.toString());
                }
            }

            return index;
        }

    }


    /**
     * Clinic URIs are clinic/{appId}/{apointment|inform|chatroom}/{id}. The service and time URIs
     * instead put an item id at index 1.
     */
    public static class Clinic implements AppDataColumns, BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CLINIC)
                .build();

        /**
         * The table prefix qualifies updated, as an ORDER BY needs when more than one table in the
         * query has that column.
         */
        public static final String DEFAULT_SORT_INFORM = "clinic_inform." + SyncColumns.UPDATED + " ASC";
        public static final String ALL_INFORM = "all";

        public static final String DEFAULT_SORT_APOINTMENT = "clinic_apointment." + SyncColumns.UPDATED + " ASC";
        public static final String ALL_APOINTMENT = "all";

        public final static String CONTENT_TYPE_APOINTMENT_RECORD = "vnd.android.cursor.dir/vnd.talvavo.clinic.apointment.record";
        public final static String CONTENT_TYPE_APOINTMENT_AVAILABLE = "vnd.android.cursor.dir/vnd.talvavo.clinic.apointment.available";
        public final static String CONTENT_TYPE_INFORM = "vnd.android.cursor.dir/vnd.talvavo.clinic.inform";

        /**
         * Unqualified, unlike the inform and apointment sorts above.
         */
        public final static String DEFAULT_SORT_MESSAGE = SyncColumns.UPDATED + " ASC";
        public static final String ALL_CHATROOM = "all";


        public final static String CONTENT_TYPE_CHATROOM = "vnd.android.cursor.dir/vnd.talvavo.clinic.chatroom";
        public final static String CONTENT_ITEM_TYPE_CHATROOM = "vnd.android.cursor.item/vnd.talvavo.clinic.chatroom";



        public static Uri buildApointmentUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_APOINTMENT)
                    .build();
        }

        public static Uri buildApointmentIdUri(String appId, String itemId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_APOINTMENT)
                    .appendPath(itemId)
                    .build();
        }


        public static Uri buildInformUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_INFORM)
                    .build();
        }

        public static Uri buildInformIdUri(String appId, String itemid){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_INFORM)
                    .appendPath(itemid)
                    .build();
        }

        public static Uri buildChatroomUri(String appId){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_CHATROOM)
                    .build();
        }

        public static Uri buildChatroomIdUri(String appId, String cid){
            return CONTENT_URI.buildUpon()
                    .appendPath(appId)
                    .appendPath(PATH_CHATROOM)
                    .appendPath(cid)
                    .build();
        }

        /**
         * Gives clinic/{itemId}/apointment_service, so getItemId and getAppId both read index 1
         * and the URI kind decides what that segment means.
         */
        public static Uri buildApointmentServiceUri(String itemId){
            return CONTENT_URI.buildUpon()
                    .appendPath(itemId)
                    .appendPath(PATH_APOINTMENT_SERVICE)
                    .build();
        }

        public static Uri buildApointmentTimeUri(String itemId){
            return CONTENT_URI.buildUpon()
                    .appendPath(itemId)
                    .appendPath(PATH_APOINTMENT_TIME)
                    .build();
        }



        /**
         * These getters return null for a null URI or one that is too short, instead of throwing.
         */
        public static String getAppId(Uri uri) {
            return uri != null && uri.getPathSegments().size() >= 2 ? uri.getPathSegments().get(1) : null;
        }

        public static String getChatroomId(Uri uri){
            // Index 3 is read by getChatroomId, getApointmentId and getInformId alike; segment 2
            // is not checked, so clinic/5/inform/2 also gives "2" here.
            return uri != null && uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : null;
        }

        public static String getItemId(Uri uri){
            return uri != null && uri.getPathSegments().size() >= 2 ? uri.getPathSegments().get(1) : null;
        }

        public static String getApointmentId(Uri uri){
            return uri != null && uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : null;
        }

        public static String getInformId(Uri uri){
            return uri != null && uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : null;
        }



        /** Matches: /clinic/[app_id]/ */
        public static boolean isClinicUri(Uri uri) {
            // Needs at least two segments with clinic first, so the bare CONTENT_URI gives false.
            if (uri == null || uri.getPathSegments().size() < 2) {
                return false;
            }
            final List<String> pathSegments = uri.getPathSegments();
            return PATH_CLINIC.equals(pathSegments.get(0));
        }

        /**
         * Needs four segments: clinic/5/inform/2 maps to clinic/5/chatroom, while clinic/5/inform
         * gives null.
         */
        public static Uri getChatroomUri(Uri contentItemUri){
            Uri locationBasedChat = null;
            if(contentItemUri != null && contentItemUri.getPathSegments().size() >= 4){
                String appId = getAppId(contentItemUri);
                locationBasedChat = buildChatroomUri(appId);
            }
            return locationBasedChat;
        }

    }


    /**
     * Holds column names and MIME types only. It has no CONTENT_URI and no BaseColumns, and
     * Apps.buildBoothUri and buildBoothIndexUri build its URIs.
     */
    public static class PhotoBooth implements AppDataColumns, PhotoBoothColumns {
        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talvavo.photobooth";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talvavo.photobooth";
    }


    public static class Abouts implements AppDataColumns, AboutsColumns {
        /**
         * Abouts does not implement BaseColumns, so _ID is reached through BaseColumns directly.
         */
        public static final String DEFAULT_SORT = BaseColumns._ID + " ASC";
    }


    /**
     * Flat item URIs of the form items/{itemId}/{sub-path}. getItemsId also accepts the nested
     * Apps form.
     */
    public static class Items implements ItemsColumns, AppDataColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS)
                .build();
        public static final Uri CONTENT_STARRED_URI = CONTENT_URI.buildUpon().appendPath(PATH_STARRED).build();
        public static final Uri CONTENT_SEARCH_URI = CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).build();


        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talvavo.items";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talvavo.items";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = BaseColumns._ID + " ASC";
        /**
         * Table-qualified sorts for queries that read items together with items_pictures, where
         * updated or _id alone could be ambiguous.
         */
        public static final String DEFAULT_SORT_THIS = "items." + SyncColumns.UPDATED + " ASC";
        public static final String DEFAULT_SORT_PICTURES = "items_pictures." + BaseColumns._ID + " ASC";


        public static final String ALL_ITEM_ID = "all";

        public static Uri buildItemsUri(String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }

        public static Uri buildPicturesUri(String itemId){
            return CONTENT_URI.buildUpon().appendPath(itemId).appendPath(PATH_ITEMS_PICTURES).build();
        }

        public static Uri buildCommentsUri(String itemId){
            return CONTENT_URI.buildUpon().appendPath(itemId).appendPath(PATH_COMMENTS).build();
        }

        public static Uri buildUrlsUri(String itemId){
            return CONTENT_URI.buildUpon().appendPath(itemId).appendPath(PATH_ITEMS_URLS).build();
        }

        /** Matches: /items/[item_id]/ */
        public static String getItemsId(Uri uri) {
            // Example: apps/5/layouts/9/items/12 gives "12", and items/12/comments also gives
            // "12". apps/5 passes isAppUri but yields null because Apps.getItemId needs six
            // segments. A one-segment items URI throws from List.get.
            return Apps.isAppUri(uri)?Apps.getItemId(uri):uri.getPathSegments().get(1);
        }

        /**
         * Resolves the item id, then queries items/{id} projecting only layout_id and takes column
         * 0 of the first row. It returns null when there are no rows. The query runs on the
         * calling thread.
         */
        public static String getLayoutId(Context context, Uri uri){
            String itemId = getItemsId(uri);

            Uri item_uri = Items.buildItemsUri(itemId);

            Cursor cursor = context.getContentResolver().query(item_uri,
                    new String[]{Items.LAYOUT_ID}, null, null, null);

            String layout_id = null;

            if(cursor.moveToFirst()){
                layout_id = cursor.getString(0);
            }

            // The cursor is closed whether or not a row was found.
            cursor.close();
            return layout_id;
        }



        /**
         * Matches items/search/{keyword}; a null URI is not accepted.
         */
        public static boolean isSearchUri(Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.size() >= 2 && PATH_SEARCH.equals(pathSegments.get(1));
        }

        public static Uri buildSearchUri(String query) {
            return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
        }

        public static String getSearchKeyword(Uri uri) {
            // Index 2 with no size check. getPathSegments returns decoded segments, so a keyword
            // encoded by buildSearchUri comes back as it was passed in.
            return uri.getPathSegments().get(2);
        }


        public static Uri buildAllPicturesUri() {
            // Gives items/all_pictures; getItemsId on it returns "all_pictures", since that is
            // segment 1.
            return CONTENT_URI.buildUpon().appendPath(PATH_ALL_PICTURES).build();
        }


    }


    public static class News implements NewsColumns, AppDataColumns, SyncColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NEWS)
                .build();

        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talvavo.news";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talvavo.news";

        /**
         * Orders by start time, then by end time compared case-insensitively.
         */
        public static final String DATE_SORT = NewsColumns.NEWS_START + " ASC,"
                + NewsColumns.NEWS_END + " COLLATE NOCASE ASC";

        public static final String UPDATED_SORT = UPDATED + " ASC";

        /** Sorts by the {@link NewsColumns#NEWS_ORDER} column. */
        public static final String DEFAULT_SORT = NEWS_ORDER + " ASC";

        public static final String SEARCH_SNIPPET = "search_snippet";


        public static String getNewsId(Uri uri){
            // Same resolution as Items.getItemsId: the id at index 5 for Apps-shaped URIs,
            // otherwise segment 1, with the same throw on a one-segment URI.
            return Apps.isAppUri(uri)? Apps.getItemId(uri):uri.getPathSegments().get(1);
        }

        public static Uri buildNewsUri(String newsId){
            return CONTENT_URI.buildUpon().appendPath(newsId).build();
        }

        public static Uri buildItemsUri(String newsId) {
            return CONTENT_URI.buildUpon().appendPath(newsId).appendPath(PATH_ITEMS).build();
        }

        public static String getItemId(Uri uri){
            // Expects news/{newsId}/items/{itemId}. The three-segment output of buildItemsUri
            // gives null here.
            return uri != null && uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : null;
        }
    }


    public static class SearchSuggest {

        /**
         * The path search_suggest_query is a plain segment under the authority, not under apps or
         * items.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SEARCH_SUGGEST).build();

        /**
         * Sorts suggestions by the platform's primary suggestion-text column, case-insensitively.
         */
        public static final String DEFAULT_SORT = SearchManager.SUGGEST_COLUMN_TEXT_1
                + " COLLATE NOCASE ASC";

    }

}
