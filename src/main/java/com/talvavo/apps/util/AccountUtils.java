/*
 * Static helpers for the user's sign-in state, which is kept in three places: an AccountManager
 * account of the app's own type, a named preference file reached through SharedPrefUtils (login
 * mode, ids, password, tokens, guest nickname), and an auth token in the default shared
 * preferences. The login methods store a mode together with its credentials. getLoginMode reads
 * the mode back and falls back to ANONYMOUS. getUserLoginInfo and postUserLoginInfo turn the
 * current mode into request parameters, as a query string or as name-value pairs. signOut clears
 * the account, the preference file and the content provider, then returns to the home screen; the
 * remaining methods launch the login activities.
 */
package com.talvavo.apps.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.ui.AccountActivity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountUtils {


    private static final String TAG = "AccountUtils";
    /**
     * Name of the SharedPrefUtils file holding the login state; signOut clears this whole file.
     */
    private static final String PREFS_NAME_ACCOUNT = "lyly.setting";

    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/developerssite"
            + " https://www.googleapis.com/auth/developerssite.readonly ";

    public static final String AUTH_TALVAVO_TOKEN = "oauth2:https://www.googleapis.com/auth/userinfo.email"+" "+
    		"https://www.googleapis.com/auth/userinfo.profile";

    /**
     * Lives in the default shared preferences, not in PREFS_NAME_ACCOUNT, so clearing that file
     * does not touch it; only invalidateAuthToken resets it.
     */
    private static final String PREF_AUTH_TOKEN = "auth_token";

    /**
     * Goes through getTalvavoAccount, so the check can itself add the fixed-name account. The
     * result is false only when the first account's name is empty.
     */
    public static boolean isAuthenticated(Context context) {
        String accountName = getTalvavoAccount(context);
        boolean ret = true;
        if (TextUtils.isEmpty(accountName)) {
            ret = false;
        }
        
        return ret;
    }

    /**
     * Returns the name of the app account, creating a placeholder account if none exists.
     */
    public static String getTalvavoAccount(Context context) {
        String accountType = context.getString(R.string.account_type);
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accounts = am.getAccountsByType(accountType);

        // With no account of this type, one is added under a fixed name with the Android ID as its
        // password, then the list is fetched again. When several accounts exist, the first one
        // listed is used.
        if(accounts.length <= 0) {
            android.accounts.Account newAccount = new android.accounts.Account("Talvavo",
                    accountType);
            am.addAccountExplicitly(newAccount, TalvavoApplication.getAndroidId(), null);
            accounts = am.getAccountsByType(accountType);
        }

        return accounts[0].name;
    }

    public static String getAuthToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_AUTH_TOKEN, null);
    }

    private static void setAuthToken(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_AUTH_TOKEN, token).commit();
    }

    /**
     * Invalidates the auth token for the account and removes the account.
     */
    public static void invalidateAuthToken(Context context) {
        
        String accountType = context.getString(R.string.account_type);
        AccountManager am = AccountManager.get(context);
        // The stored token is handed to AccountManager before the preference is cleared, because
        // clearing first would pass null instead.
        am.invalidateAuthToken(accountType, getAuthToken(context));
        setAuthToken(context, null);
        android.accounts.Account[] accounts = am.getAccountsByType(accountType);
        if (accounts.length > 0) {
            // Only the first account of the type is removed, with no callback, so removal finishes
            // in the background.
            am.removeAccount(accounts[0],null,null);
        }
        
    }

    /**
     * Order: drop the token and the account, wipe the login preference file (so the next
     * getLoginMode rewrites ANONYMOUS), delete the provider rows under the base content URI, reset
     * the SyncUnit map, then launch the home intent with the quit extra.
     */
    public static void signOut(Context context, String appId) {
        AccountUtils.invalidateAuthToken(context);

        SharedPrefUtils.clearSharedPreferences(PREFS_NAME_ACCOUNT);
        context.getContentResolver().delete(ScheduleContract.BASE_CONTENT_URI, null, null);
        SyncUnit.cleanUnitMap();
        
        SyncUnit.cleanUnitMap();
        Intent intent = AppHelper.getHomeIntent(context, appId);
        intent.putExtra("intent.key.QUIT_APP", true);
        context.startActivity(intent);
    }

    /**
     * Check if Google Account exists on the device
     */
    public static boolean hasGoogleAccountAvailable(Context ctx) {
    	android.accounts.Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        int count = accounts.length;
        if (count > 0){
            return true;
        }else{
        	return false;
        }
    }
    
    /**
     * Asks the account manager to let the user add a Google account.
     */
    public static void askGoogleLogin(Context ctx) {
        AccountManager am = AccountManager.get(ctx);
        try {
        	// The context is cast to Activity; a non-Activity context throws ClassCastException,
        	// which the catch absorbs, so the call then does nothing.
        	am.addAccount("com.google", "ah", null, new Bundle(), (Activity) ctx, null, null);
        } catch (Exception e) {
        	// either the user canceled the request, or it failed for
        	// some other reason.
        }
    }

    /**
     * Removes the placeholder "Talvavo" account, if present.
     */
    public static void removeMaybeTempAccount(Context ctx, AccountManager mAccountManager){
    	String accountType = ctx.getString(R.string.account_type);
    	android.accounts.Account[] accounts = mAccountManager.getAccountsByType(accountType);
    	// Removes every account of this type that carries the fixed name and keeps the others.
    	for(android.accounts.Account acc : accounts){
    		if("Talvavo".equals(acc.name)){
    			mAccountManager.removeAccount(acc, null, null);
    		}
    	}
    }
    
    /**
     * Launches the login flow when a login is required.
     * @param context
     */
    public static void startAuthenticationFlow(Context context) {
        startLoginFlow(context, false, null);
    }

    /**
     * Launches the login flow when a login is required.
     * @param context
     */
    public static void startLoginFlow(Context context, boolean registerLater, Intent finishIntent) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        // NEW_TASK lets a non-Activity context start the login activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        Bundle mBundle = new Bundle();
        intent.putExtra("com.talvavo.apps.extra.REGISTER_LATER", registerLater);
        // finishIntent may be null; it travels in the same extras as the REGISTER_LATER flag set
        // above.
        mBundle.putParcelable("com.talvavo.apps.extra.FINISH_INTENT", finishIntent);

        intent.putExtras(mBundle);
        context.startActivity(intent);
    }

    public static void startLoginWithGoogleFlow(Activity context, Intent finishIntent) {
        Intent intent = new Intent(context, AccountActivity.class);
        // The result comes back to the calling activity's onActivityResult under the
        // ACCOUNT_UTILS_GOOGLE_LOGIN request code.
        context.startActivityForResult(intent, ShareUtils.RequestCode.ACCOUNT_UTILS_GOOGLE_LOGIN);
    }

    public static enum LoginMode {
        FACEBOOK, GOOGLE, TALVAVO, ANONYMOUS,
    }

    /**
     * Any mode other than ANONYMOUS counts as logged in. A guest is ANONYMOUS with a nickname, so
     * isLoggedInOrGuest covers both cases.
     */
    public static boolean isLoggedIn() {
        return getLoginMode() != LoginMode.ANONYMOUS;
    }

    public static boolean isLoggedInOrGuest() {
        return isLoggedIn() || isGuest();
    }

    /**
     * The id is stored raw and returned Base64-encoded (URL-safe, no line wrap, platform default
     * charset). An unset id returns "". Example: "a@b" returns "YUBi".
     */
    public static String getTalvavoId() {
        String id = SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID);
        if (TextUtils.isEmpty(id)) {
            return "";
        } else {
            return Base64.encodeToString(id.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
    }

    private static void setTalvavoId(String id) {
        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID, id);
    }

    public static String getTalvavoPassword() {
        return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_PWD);
    }

    private static void setTalvavoPassword(String pwd) {
        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_PWD, pwd);
    }

    /**
     * An empty or unrecognised stored value is overwritten with ANONYMOUS and read again; the
     * second read succeeds because valueOf("ANONYMOUS") is valid. Example: a stored "TWITTER"
     * throws IllegalArgumentException, so ANONYMOUS is stored and returned.
     */
    public static LoginMode getLoginMode() {
        String pref = SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE);
        LoginMode ret;
        if (TextUtils.isEmpty(pref)) {
            setLoginMode(LoginMode.ANONYMOUS);
            ret = getLoginMode();
        } else {
            try {
                ret = LoginMode.valueOf(SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE));
            } catch (IllegalArgumentException ex) {
                setLoginMode(LoginMode.ANONYMOUS);
                ret = getLoginMode();
            }
        }
        return ret;
    }

    public static void setLoginMode(LoginMode mode) {
        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE, mode.name());
    }

    public static void setFbToken(String token) {
        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_FACEBOOK_TOKEN, token);
    }

    public static String getFbToken() {
        return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_FACEBOOK_TOKEN);
    }

    public static void setGoogleToken(String token) {
        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_GOOGLE_TOKEN, token);
    }

    public static String getGoogleToken() {
        return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_GOOGLE_TOKEN);
    }

    private static void setIdMode(String mode) {
    	SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_MODE, mode);
    }

    public static String getIdMode() {
    	return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_MODE);
    }
    
    public static void setUsername(String name){
    	SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_USERNAME, name);
    }
    
    public static String getUsername(){
    	return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, MappPreferences.KEY_LOGIN_USERNAME);
    }
    
    /**
     * With asGuest true, at least one nickname must be given and only the first is used. With
     * false, only the nickname is cleared and the login mode is left as it was, which makes
     * isGuest false.
     */
    public static void setAsGuest(Boolean asGuest, String... nickname) {
        if (asGuest) {
            setLoginMode(LoginMode.ANONYMOUS);
            setGuestNick(nickname[0]);
        } else {
            setGuestNick("");
        }
    }

    /**
     * Copies the current nickname to the last-nick key before overwriting it. Example: setting
     * "amy" and then "" leaves getGuestNick "" and getLastGuestNick "amy".
     */
    private static void setGuestNick(String nick) {
        setLastGuestNick(getGuestNick());

        SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, "com.talvavo.mapp.shop_PREF_GUEST_NICK", nick);
    }
    
    private static void setLastGuestNick(String nick){
    	SharedPrefUtils.putString(PREFS_NAME_ACCOUNT, "com.talvavo.mapp.shop_PREF_LAST_GUEST_NICK", nick);
    }
    
    public static String getGuestNick() {
        return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, "com.talvavo.mapp.shop_PREF_GUEST_NICK");
    }
    
    public static String getLastGuestNick(){
    	return SharedPrefUtils.getString(PREFS_NAME_ACCOUNT, "com.talvavo.mapp.shop_PREF_LAST_GUEST_NICK");
    }

    public static boolean isGuest() {
        return getLoginMode() == LoginMode.ANONYMOUS 
                && !TextUtils.isEmpty(getGuestNick());
    }

    public static void loginWithFacebook(String token) {
        setLoginMode(LoginMode.FACEBOOK);
        setFbToken(token);
    }
    
    public static void loginWithGoogle(String token) {
        setLoginMode(LoginMode.GOOGLE);
        setGoogleToken(token);
    }

    /**
     * An id containing "@" is recorded as email, anything else as phone. This choice decides
     * whether the id is later sent as "e" or "m". The mode is written last, after the credentials.
     */
    public static void loginWithTalvavo(String id, String password) {
        setTalvavoId(id);
        if(id.contains("@")){
        	setIdMode(MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_EMAIL);
        }else{
        	setIdMode(MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_PHONE);
        }
        setTalvavoPassword(password);
        setLoginMode(LoginMode.TALVAVO);
    }

    public static boolean isLoggedInWithFacebook() {
        return isLoggedIn() && LoginMode.FACEBOOK == getLoginMode();
    }

    /**
     * Key names inside PREFS_NAME_ACCOUNT. ID_EMAIL and ID_PHONE are not keys but the two values
     * stored under ID_MODE.
     */
    public class MappPreferences {
        public static final String KEY_LOGIN_MODE = "login.with.which.mode";
        public static final String KEY_LOGIN_MODE_MIIROAD_ID = "login.with.miiroad.id";
        public static final String KEY_LOGIN_MODE_MIIROAD_ID_MODE = "login.id.is.email.or.phone";
        public static final String KEY_LOGIN_MODE_MIIROAD_ID_EMAIL = "login.id.is.email";
        public static final String KEY_LOGIN_MODE_MIIROAD_ID_PHONE = "login.id.is.phone";
        public static final String KEY_LOGIN_MODE_MIIROAD_PWD = "login.with.miiroad.pwd";
        public static final String KEY_LOGIN_MODE_FACEBOOK_TOKEN = "login.with.facebook.token";
        public static final String KEY_LOGIN_USERNAME = "login.username";
        public static final String KEY_LOGIN_MODE_GOOGLE_TOKEN = "login.with.google.token";
    }

    public static String getUserLoginInfo() {
        return getUserLoginInfo(true);
    }

    /**
     * Builds a suffix to append to a request URL, starting with "?" when it is the first parameter
     * and "&" otherwise. Example: TALVAVO mode, email id "a@b", password "p w", first parameter
     * gives "?p=p%20w&e=YUBi". Only the password goes through Uri.encode; tokens and the Base64 id
     * are appended as stored.
     */
    public static String getUserLoginInfo(boolean isFirstParameter) {
        StringBuilder sb = new StringBuilder();
        String ret;
        switch (getLoginMode()) {
            case FACEBOOK:
                sb.append((isFirstParameter ? "?fat=" : "&fat=") + getFbToken());
                ret = sb.toString();
                break;
            case GOOGLE:
                sb.append((isFirstParameter ? "?gat=" : "&gat=") + getGoogleToken());
                ret = sb.toString();
                break;
            case TALVAVO:
                sb.append((isFirstParameter ? "?p=" : "&p=") + Uri.encode(getTalvavoPassword()));
                if (getIdMode().equals(MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_EMAIL)) {
                    sb.append("&e=" + getTalvavoId());
                } else {
                    sb.append("&m=" + getTalvavoId());
                }
                ret = sb.toString();
                break;
            case ANONYMOUS:
            default:
                // Anonymous users, guests included, are identified only by the device's Android
                // ID.
                ret = isFirstParameter ?
                        "?DID=" + TalvavoApplication.getAndroidId() :
                        "&DID=" + TalvavoApplication.getAndroidId();
                break;
        }
        return ret;
    }
    
    /**
     * Same per-mode fields as getUserLoginInfo, but as name-value pairs and with the password
     * unencoded. In ANONYMOUS mode a guest's nickname is added before the device id, which the
     * query-string form does not send.
     */
    public static Collection<NameValuePair> postUserLoginInfo() {
        Collection<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
        switch (getLoginMode()) {
            case FACEBOOK:
                nvps.add(new BasicNameValuePair("fat", getFbToken()));
                break;
            case GOOGLE:
            	nvps.add(new BasicNameValuePair("gat", getGoogleToken()));
            	break;
            case TALVAVO:
                String id = getTalvavoId();
                if (getIdMode().equals(MappPreferences.KEY_LOGIN_MODE_MIIROAD_ID_EMAIL)) {
                	nvps.add(new BasicNameValuePair("e",id));
                } else {
                	nvps.add(new BasicNameValuePair("m",id));
                }
                nvps.add(new BasicNameValuePair("p", getTalvavoPassword()));
                break;
            case ANONYMOUS:
                if (isGuest()) {
                	nvps.add(new BasicNameValuePair("nickname", getGuestNick()));
                }
                nvps.add(new BasicNameValuePair("DID", TalvavoApplication.getAndroidId()));
                break;
            
            default:
            	nvps.add(new BasicNameValuePair("DID", TalvavoApplication.getAndroidId()));
            break;
        }
        return nvps;
    }
}
