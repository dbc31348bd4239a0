/*
 * Static helpers that look up settings for the current app through the ScheduleContract content
 * provider, using an app id that is passed around and stored. The id travels in bundles under
 * "this.app.id". getAppIdFromIntent and setAppId save it through SharedPrefUtils, and getAppId
 * reads it back for the theme, tab, photobooth and share-channel lookups. Most lookups build an
 * app, layout, preferences or layout-component URI for the id, query one or two columns, read only
 * the first row and close the cursor. The template type from the app_type column picks the home
 * menu and the Holo theme. A static flag records whether the tabs need updating.
 */
package com.talvavo.apps.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.ui.ShareIntentFragment;

import java.util.ArrayList;
import java.util.List;

import ly.network.entities.LayoutType;

public class TemplateUtils {

    
    private static final String tag = TemplateUtils.class.getSimpleName();

    /**
     * The ctx argument is not used; the type always comes from a provider query. The comparison
     * ignores case, and a missing row gives a null type, so the result is false.
     */
    public static boolean
    isShopTemplate(Context ctx,String app_id){

        String lastType = getAppType(app_id);
        return Type.SHOP.name().equalsIgnoreCase(lastType) ;

    }

    public static boolean
    isClinicTemplate(Context ctx, String app_id ){
        String lastType = getAppType(app_id);

        return Type.CLINIC.name().equalsIgnoreCase(lastType) ;
    }

    public static boolean
    isWeddingTemplate(Context ctx, String app_id ){
        String lastType = getAppType(app_id);

        return Type.WEDDING.name().equalsIgnoreCase(lastType) ;
    }




    /**
     * Adds one tab per layout component name, in cursor order, all with the same listener. Returns
     * the first title, or null when the app has no components.
     */
    public static String
    setActionBarText(Context context, String app_id, final ActionBar actionBar, final ActionBar.TabListener listener){

        String [] actionBarTitles = getAppActionbarText(context, app_id);

        for (int i = 0; i < actionBarTitles.length; i++) {
            actionBar.addTab(actionBar.newTab().setText(actionBarTitles[i]).setTabListener(listener));
        }


        return actionBarTitles == null || actionBarTitles.length ==0 ? null : actionBarTitles[0] ;
    }


    /*

        Shop Theme.Holo vs Clinic Theme.Holo.Light

     */

    public static String
    getAppIdFromIntent(Context ctx, Intent intent){
        String app_id = null;

        // With no extras, app_id stays null. setAppId then stores nothing, so the earlier stored
        // id is kept, but this method still returns null.
        if (intent.getExtras() != null) {

            app_id =  intent.getExtras().getString("this.app.id");

        }

        setAppId(app_id);
        return app_id;

    }

    public static Bundle
    putAppId(String app_id) {
        Bundle bundle = new Bundle();
        bundle.putString("this.app.id", app_id);

        return bundle;


    }






    public static void
    setAppId(String app_id){
        // Null or empty ids are skipped, so they never overwrite the id already stored.
        if (!TextUtils.isEmpty(app_id)) {

            SharedPrefUtils.putString("this.app.id", app_id);

        }
    }


    /**
     * Uses the application context. The Context overload ignores its argument and reads the value
     * straight from SharedPrefUtils.
     */
    public static String getAppId(){

        return getAppId(TalvavoApplication.getAppContext());

    }

    public static String getAppId(Context ctx ){

        return SharedPrefUtils.getString("this.app.id");

    }

    public enum Type {
        SHOP,CLINIC, WEDDING
    }




    /**
     * Shop and clinic share activity_home, and wedding gets activity_home_wedding. An unknown or
     * missing type returns 0. Each isXTemplate call runs its own provider query, so a wedding app
     * costs three queries.
     */
    public static int
    getHomeMenu(Context context, String app_id) {
        int rtn = 0;


        if (isShopTemplate(context, app_id) || isClinicTemplate(context, app_id) ){

            rtn = R.menu.activity_home;

        } else if ( isWeddingTemplate(context, app_id) ) {
            rtn = R.menu.activity_home_wedding;
        }

        return rtn;

    }



    /**
     * The type and name are read from the provider when this is called. Either can be null if the
     * app row is missing, while the id is copied as given.
     */
    public static Bundle
    putAppIdTypeName(Context ctx, String app_id) {
        Bundle bundle = new Bundle();
        bundle.putString("this.app.id", app_id);
        bundle.putString("this.app.TYPE", getAppType(app_id));
        bundle.putString("this.app.NAME", getAppName(ctx, app_id));
        return bundle;


    }


    /**
     * Saves through SharePref, a different helper from the SharedPrefUtils used for the app id.
     * The key matches the one used in putAppIdTypeName.
     */
    public static void
    setAppType(Context ctx, String  type){
        SharePref.save(ctx, "this.app.TYPE", type);

    }
    public static void
    setAppName(Context ctx, String name){
        SharePref.save(ctx, "this.app.NAME", name);
    }




    /**
     * Unlike the other lookups, this takes no Context and queries through the application context,
     * so it can be called without one. It returns null when no row matches.
     */
    public static String
    getAppType( String app_id ){
      String rtn = null;

        Uri uri = ScheduleContract.Apps.buildAppUri(app_id);


        final ContentResolver cr = TalvavoApplication.getAppContext().getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_type"}, null, null, null);
        // Only the first matching row is read; any further rows are ignored.
        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }
        cursor.close();
        return rtn;
    }



    /**
     * Resolves the name of the stored current app, not of an app given by the caller.
     */
    public static String getAppName(Context ctx) {
        return getAppName(ctx, getAppId(ctx));
    }



    public static String
    getAppName( Context ctx , String app_id  ){
      String rtn = null;

        Uri uri = ScheduleContract.Apps.buildAppUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_name"}, null, null, null);
        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }
        cursor.close();
        return rtn;
    }


    public static String
    getAppIcon(Context ctx, String app_id){
      String rtn = null;

        Uri uri = ScheduleContract.Apps.buildAppUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_icon"}, null, null, null);

        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }

        cursor.close();

        return rtn;
    }

    public static String
    getAppBackground(Context ctx, String app_id){
      String rtn = null;

        // Background, splash and vendor logo come from the app's layout URI rather than the app
        // URI used for type, name and icon.
        Uri uri = ScheduleContract.Apps.buildAppLayoutUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_layout_background"}, null, null, null);

        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }

        cursor.close();
        return rtn;
    }

    public static String
    getAppSplash(Context ctx, String app_id){
      String rtn = null;

        Uri uri = ScheduleContract.Apps.buildAppLayoutUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_layout_splash"}, null, null, null);

        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }

        cursor.close();
        return rtn;
    }


    public static String
    getVendorSplash(Context ctx, String app_id){
      String rtn = null;

        Uri uri = ScheduleContract.Apps.buildAppLayoutUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(uri, new String[]{"app_layout_vendor_logo"}, null, null, null);

        if (cursor.moveToFirst() ) {
            rtn = cursor.getString(0);

         }

        cursor.close();
        return rtn;
    }





    /**
     * Returns {splash, background}. The flags are stored as shorts and only exactly 1 counts as
     * true, so 0 or 2 both give false. With no preferences row, both flags default to true.
     */
    public static boolean[]
    getAppSplashBackgroundPref(Context ctx, String app_id){
        boolean [] rtn ;

        Uri uri = ScheduleContract.Apps.buildAppPreferencesUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(
                uri
                , new String[]{
                        "app_pref_splash"
                        , "app_pref_background"
            }
                , null
                , null
                , null
        );

        if (cursor.moveToFirst() ) {
            rtn = new boolean[]{cursor.getShort(0) == 1,    cursor.getShort(1) ==1  };

         } else {
          // default flags to true
            rtn = new boolean [] {true, true};
        }

        cursor.close();
        return rtn;
    }



    public static String[]
    getAppActionbarText(Context ctx, String app_id){

        String [] rtn;

        Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(app_id);


        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(
                uri
                , new String[]{
                        "layout_component_name"
            }
                , null
                , null
                , null
        );

        // The array is sized to the row count, so an app without components gets a zero-length
        // array. A slot stays null if moveToPosition fails.
        int mCursorCount = cursor.getCount();
        rtn = new String[mCursorCount];

        for (int i = 0; i < mCursorCount; i++) {
            if (cursor.moveToPosition(i)) {
                rtn[i] = cursor.getString(0);
            }
        }
        cursor.close();
        return rtn;

    }




    /**
     * Shop and wedding apps use Holo. Clinic, unknown types and a missing app row all fall through
     * to Holo Light by negation. This reads the stored app id, not an id from the caller.
     */
    public static boolean
    isHoloTheme(Context context) {

        String appId = TemplateUtils.getAppId(context);

        return isShopTemplate(context, appId) || isWeddingTemplate(context, appId);
    }
    
    public static boolean
    isHoloLightTheme(Context context){
        
        return  ! isHoloTheme(context);
    }


    /**
     * A process-wide flag that starts false. It is only read and written through the accessors
     * below, by callers that share it.
     */
    private static boolean mUpdateForTabsNeeded = false;

    public static boolean
    isUpdateForTabsNeeded() {
        return mUpdateForTabsNeeded;
    }

    public static void
    setUpdateForTabsNeeded(boolean mUpdateForTabsNeeded) {
        TemplateUtils.mUpdateForTabsNeeded = mUpdateForTabsNeeded;
    }

    /**
     * Returns every column of the stored app's layout components, and the cursor is left open. The
     * caller must close it, as getChannelList does.
     */
    public static Cursor
    getAppTabsCursor() {

        Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(getAppId());
        ContentResolver cr = TalvavoApplication.getAppContext().getContentResolver();
        return cr.query(uri, null, null, null, null);
    }


    /**
     * Picks the component whose layout_component_id equals the PHOTOBOOTH name and returns its
     * lid. It returns "" rather than null when there is none, unlike the other lookups.
     */
    public static String
    getPhotoBoothLayoutId() {
        String rtn = "";

        Uri uri = ScheduleContract.Apps.buildLayoutComponentUri(getAppId());
        ContentResolver cr = TalvavoApplication.getAppContext().getContentResolver();
        String selection = "layout_component_id"  + "=?";
        String [] selectionArgs = {LayoutType.PHOTOBOOTH.name()};
        Cursor cursor = cr.query( uri
                , new String[]{"layout_component_lid"}
                , selection, selectionArgs, null   );

        if (cursor.moveToFirst()) {

            rtn = cursor.getString(0);

        }
        cursor.close();


        return rtn;
    }




    /**
     * Builds share channels from the stored app's tabs. A QNA tab becomes a chat room from its cid
     * and lid, and a WALLPOST tab becomes a wall post from its lid alone. Both take their label
     * from the component name, and other layout types are skipped.
     */
    public static List<ShareIntentFragment.ShareChannel>
    getChannelList() {

        List<ShareIntentFragment.ShareChannel> types = new ArrayList<ShareIntentFragment.ShareChannel>();
        Cursor cursor = getAppTabsCursor();
        // An app with no tabs skips the loop and gets an empty list.
        if (cursor.moveToFirst()) {
            String layoutType = "";


            do {

                // Every layout_component_id must be the exact name of a LayoutType constant.
                // Otherwise LayoutType.valueOf throws before the switch, and the cursor is not
                // closed.
                layoutType = cursor.getString(cursor.getColumnIndex("layout_component_id"));
                
                // QNA (chat room), Wallpost
                switch (LayoutType.valueOf(layoutType)) {

                    case QNA:

                        ShareIntentFragment.ShareChannel chQ = ShareIntentFragment.ShareChannel.newChatroom(
                                cursor.getString(cursor.getColumnIndex("layout_component_cid"))
                                , cursor.getString(cursor.getColumnIndex("layout_component_lid"))

                        );

                        chQ.setLabel(cursor.getString(cursor.getColumnIndex("layout_component_name")));

                        types.add(chQ);

                        break;

                    case WALLPOST:

                        ShareIntentFragment.ShareChannel ch = ShareIntentFragment.ShareChannel.newWallpost(
                                cursor.getString(cursor.getColumnIndex("layout_component_lid"))
                        );


                        ch.setLabel(cursor.getString(cursor.getColumnIndex("layout_component_name")));


                        types.add(ch);

                        break;

                    default:
                        break;
                }

            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not any rows were found.
        cursor.close();

        return types;
    }





}
