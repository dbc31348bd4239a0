/*
 * Runs one account request off the main thread and reports the outcome to a listener. A builder
 * call such as register or loginWithGoogle writes an action code and its inputs into mArgs.
 * execute() then has doInBackground build the matching query URL, fetch JSON through Ly_Http and
 * parse it into a Response. onPostExecute shows toasts and passes a result Bundle to
 * OnGetActionCompleteListener, with success false for an error status. Make one builder call
 * before execute: doInBackground reads only the last action code written, while keys left by an
 * earlier builder stay in the Bundle.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.talvavo.app.R;
import com.talvavo.apps.store.TalvavoApplication;

import java.util.Locale;

import ly.network.Ly_Http;
import ly.network.entities.CommandAction;
import ly.network.entities.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServiceTask extends AsyncTask<Void, Integer, Response> {

	private static final String tag = "AuthServiceTask";
	private final Context mContext;

	/**
	 * Holds the action code and inputs for the one request this task sends; the builders write it,
	 * and doInBackground and onPostExecute read it, so it must be filled before execute().
	 */
	private Bundle mArgs;

	/**
	 * Stays null until doInBackground sets it from mArgs; onPostExecute reads it again to decide
	 * how the response becomes a result Bundle.
	 */
	private CommandAction mAction;
	private OnGetActionCompleteListener mListener;
	/**
	 * Compared with the result string of a string-style response: "1" means success for both a
	 * password login and verification, while "2" from a password login means the account still
	 * needs verification.
	 */
	private static final String LOGIN_OK="1";
	private static final String VERIFY_OK="1";
	private static final String NEED_VERIFY="2";
	/**
	 * Static, so all instances share it; each doInBackground branch overwrites it with its base
	 * address just before appending it to the request URL.
	 */
	private static String URL;
	 /**
	  * Called on the main thread from onPostExecute with the action that ran, whether it
	  * succeeded, and a result Bundle that is null on errors and on a null Response.
	  */
	 public interface OnGetActionCompleteListener {
	        public void onGetActionComplete(final CommandAction action, boolean success,Bundle result);
	    }
	 
	public AuthServiceTask(Context context,OnGetActionCompleteListener listener) {
		mContext = context;
		this.mListener = listener;
		mArgs = new Bundle();
	}
	/**
	 * Keeps the caller's Bundle itself instead of a fresh one, so the builder methods add their
	 * keys into that same object, and any keys it already held travel with the request.
	 */
	public AuthServiceTask(Context context,Bundle args, OnGetActionCompleteListener listener) {
		this(context,listener);
		this.mArgs = args;
	}
	/**
	 * register new user
	 * @param usernameRaw
	 * @param passwordRaw
	 * @param nick
	 * @return
	 */
	
	public AuthServiceTask register(String usernameRaw, String passwordRaw, String nick){
		// Like every builder here, it records the action code and inputs and returns this, so the
		// call can chain straight into execute(); the username and password keys are shared by all
		// actions that take credentials.
		mArgs.putInt("some.action.code.pass.to.command.task",CommandAction.REGISTER.index);
		mArgs.putBoolean("async.task.is.need.login.or.not",false);
		mArgs.putString("async.task.register.username", usernameRaw);
		mArgs.putString("async.task.register.password", passwordRaw);
		mArgs.putString("async.task.register.nickname", nick);
		LogUtils.LOGV(tag, "register with " + usernameRaw);
        return this;
	}
	/**
	 * request the encoded password from the server
	 * @param usernameRaw
	 * @param passwordRaw
	 * @return
	 */
	public AuthServiceTask sandpassword(String usernameRaw, String passwordRaw){

		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.SAND_PASSWORD.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", false);
		mArgs.putString("async.task.register.username", usernameRaw);
		mArgs.putString("async.task.register.password", passwordRaw);
        return this;
	}
	/**
	 * send verify after register
	 * 
	 * @param code
	 * @param usernameRaw
	 * @param passwordRaw
	 * @return
	 */
	public AuthServiceTask verifyCode(String code,String usernameRaw, String passwordRaw){
		// The code is appended to the URL exactly as given, without encoding, while the username
		// and password are Base64-encoded in doInBackground.
		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.VERIFY_CODE.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", true);
		mArgs.putString("registered.verify.now",code);
		mArgs.putString("async.task.register.username", usernameRaw);
		mArgs.putString("async.task.register.password", passwordRaw);
        return this;
	}
	/**
	 * resend code
	 * @param usernameRaw
	 * @param passwordRaw
	 * @return
	 */
	public AuthServiceTask resendCode(String usernameRaw, String passwordRaw) {
		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.RESEND_CODE.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", true);
		mArgs.putString("async.task.register.username", usernameRaw);
		mArgs.putString("async.task.register.password", passwordRaw);
        return this;
	}

	/**
	 * login using talvavo account
	 *
	 * @param usernameRaw
	 * @param passwordSanded
	 * @return
	 */
	public AuthServiceTask loginWithTalvavo(String usernameRaw, String passwordSanded
	){
		// The password stored here is sent percent-encoded rather than Base64-encoded, and a
		// successful login echoes it back under intent.key.password.
		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.LOGIN_TALVAVO.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", false);
        mArgs.putString("async.task.register.username", usernameRaw);
        mArgs.putString("async.task.register.password", passwordSanded);

		return this;
	}
	
	/**
	 * login using facebook account
	 * 
	 * @param token
	 * @return
	 */
	public AuthServiceTask loginWithFacebook(String token){
		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.LOGIN_FACEBOOK.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", false);
		mArgs.putString("async.task.login.token.facebook", token);
		return this;
	}
	/**
	 * login using google account
	 * 
	 * @param googletoken
	 * @return
	 */
	public AuthServiceTask loginWithGoogle(String googletoken){
		// Unlike the Facebook token, the Google token is both sent to the server and copied back
		// into the result Bundle on success.
		mArgs.putInt("some.action.code.pass.to.command.task", CommandAction.LOGIN_GOOGLE.index);
		mArgs.putBoolean("async.task.is.need.login.or.not", false);
		mArgs.putString("async.task.login.token.google", googletoken);
		return this;
	}
	@Override
	protected Response doInBackground(Void... params) {
		// The stored index is used directly as a position in CommandAction.values(); if no builder
		// ran, Bundle.getInt yields 0 and the first constant is chosen.
		mAction =CommandAction.values()[mArgs.getInt("some.action.code.pass.to.command.task")];
		Response response = null;
		// With no network, an error Response carrying the offline message is built and returned
		// without any request.
		if(!Utils.isNetworkConnected(mContext)){
			response=new Response();
			response.status="error";
			response.comment=mContext.getString(R.string.offline);
		}else if (isCancelled()) {
			return null;
		}else{
			try {
				// Shared query prefix of login info, client key and locale; only the VERIFY_CODE
				// and RESEND_CODE branches append it, directly after the base URL.
				StringBuilder commonUrl = new StringBuilder();
				commonUrl.append(AccountUtils.getUserLoginInfo());
				commonUrl.append("&clientKey=" + "YOUR_CLIENT_KEY");
				commonUrl.append("&lang="+Locale.getDefault().toString());

				StringBuilder url = new StringBuilder();
				switch (mAction) {
					case REGISTER:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						url.append("?mode=3");
						url.append("&p=" + Uri.encode(mArgs.getString("async.task.register.password")));
						// Spaces are stripped from the nickname, so "Ann Lee" is sent as u=AnnLee;
						// a null nickname throws here and ends in the general error Response.
						url.append("&u=" + Uri.encode(mArgs.getString("async.task.register.nickname").replace(" ","")));
	                    url.append("&lang="+ Locale.getDefault().toString());

						// The password above is percent-encoded, but the username goes as URL-safe
						// Base64, and always under e with no @ check.
						String registerId = Base64.encodeToString(mArgs.getString("async.task.register.username").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						url.append("&e=" + registerId);
						break;
					case SAND_PASSWORD:
						URL = "https://auth.example/m3/encrypt.php";
						url.append(URL);
						url.append("?clientKey=" + "YOUR_CLIENT_KEY");
						url.append("&lang="+ Locale.getDefault().toString());
						// Username and password both go as URL-safe Base64 without line breaks, so
						// they need no further escaping; "a@b" becomes YUBi.
						String id = Base64.encodeToString(mArgs.getString("async.task.register.username").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						String password = Base64.encodeToString(mArgs.getString("async.task.register.password").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						//check mobile or email
						if (mArgs.getString("async.task.register.username").contains("@")) {
							// Taken when the raw username contains an @, so "a@b" goes as e=YUBi;
							// a username like "123" takes the m branch as m=MTIz.
							url.append("&e=" + id);
						} else {
							url.append("&m=" + id);
						}
						url.append("&p=" + password);
						break;
					case LOGIN_TALVAVO:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						url.append("?mode=1");
	                    url.append("&lang="+Locale.getDefault().toString());
						// Password logins send the device ID and a session ID for the current app,
						// as the Facebook and Google branches also do.
						url.append("&deviceID=" + TalvavoApplication.getAndroidId());
						url.append("&sid=" + AppHelper.getSessionId(mContext, TemplateUtils.getAppId()));
						url.append("&p=" + Uri.encode(mArgs.getString("async.task.register.password")));
					    String loginId = Base64.encodeToString(mArgs.getString("async.task.register.username").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						//check mobile or email
						if (mArgs.getString("async.task.register.username").contains("@")) {
							url.append("&e="+loginId);
						}else{
							url.append("&m="+loginId);
						}

						break;
					case LOGIN_FACEBOOK:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						url.append("?mode=1");
						// The Facebook token is appended without encoding, and neither this branch
						// nor the Google one adds a locale parameter.
						url.append("&fat=" + mArgs.getString("async.task.login.token.facebook"));
					    url.append("&deviceID=" + TalvavoApplication.getAndroidId());
					    url.append("&sid=" +AppHelper.getSessionId(mContext, TemplateUtils.getAppId()));

						break;
					case LOGIN_GOOGLE:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						url.append("?mode=1");
						url.append("&gat="+mArgs.getString("async.task.login.token.google"));
					    url.append("&deviceID=" + TalvavoApplication.getAndroidId());
					    url.append("&sid=" +AppHelper.getSessionId(mContext, TemplateUtils.getAppId()));
						break;
					case VERIFY_CODE:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						// The shared prefix follows the base URL directly, so mode and code come
						// after the login info, client key and locale.
						url.append(commonUrl.toString());
						url.append("&mode=2");
						url.append("&code=" + mArgs.getString("registered.verify.now"));
						String uname = Base64.encodeToString(mArgs.getString("async.task.register.username").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						String upass = Base64.encodeToString(mArgs.getString("async.task.register.password").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						//check mobile or email
						if (mArgs.getString("async.task.register.username").contains("@")) {
							url.append("&e=" + uname);
						}else{
							url.append("&m=" + uname);
						}
						url.append("&p=" + upass);
						break;
					case RESEND_CODE:
						URL = "https://auth.example/m3/user_auth.php";
						url.append(URL);
						url.append(commonUrl.toString());
						// Resending uses mode 4 with the same Base64 identity and password
						// parameters as verification.
						url.append("&mode=4");

						String resendId = Base64.encodeToString(mArgs.getString("async.task.register.username").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						String npass = Base64.encodeToString(mArgs.getString("async.task.register.password").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
						//check mobile or email
						if (mArgs.getString("async.task.register.username").contains("@")) {
							//use email
							url.append("&e=" + resendId);
						}else{
							//use mobile
							url.append("&m=" + resendId);
						}
						url.append("&p=" + npass);
						break;
				}
				// Any exception from the request or the parsing below, including a runtime one
				// that is not a JSONException, lands in the catch and becomes a general error
				// Response.
				JSONObject json = Ly_Http.GetJSONObject_Compat(url.toString(),mContext);
				// Every action except RESEND_CODE reads result as a plain string; RESEND_CODE
				// falls to the default and expects result to be a JSON array.
				switch (mAction) {
                    case REGISTER:
                    case SAND_PASSWORD:
                    case LOGIN_TALVAVO:
                    case LOGIN_FACEBOOK:
                    case LOGIN_GOOGLE:
                    case VERIFY_CODE:
                        response = get_string_result(json);
                        break;
					default:
						response = get_result(json);
						break;
				}
			} catch (Exception e) {
				response=new Response();
				response.status="error";
				response.comment=mContext.getString(R.string.command_generalerror);
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(Response r) {
		if(r!=null){
			// Only the ok and error statuses are handled; any other status reaches neither branch,
			// so the listener is not called for it.
			if(r.status.equalsIgnoreCase("ok")){
				Bundle bundle = new Bundle();
				switch (mAction) {
				case REGISTER:
            		Toast.makeText(mContext, mContext.getString(R.string.register_success),Toast.LENGTH_SHORT).show();
                    break;
                case SAND_PASSWORD:
                    // The server's result string itself is handed back as the password value.
                    bundle.putString("intent.key.password",r.string);
                    break;
				case LOGIN_TALVAVO:
					// "2" only flags pending verification, and "1" adds the username and the
					// password that was sent; any other value adds neither, though a redirect is
					// still copied.
					if(r.string.equals(NEED_VERIFY)){
						bundle.putBoolean("registered.but.no.verify",true);
					}else if(r.string.equals(LOGIN_OK)) {
						bundle.putBoolean("registered.verified", true);
                        bundle.putString("intent.key.username", getUsername(r));
                        bundle.putString("intent.key.password", mArgs.getString("async.task.register.password"));
					}
                    if(!TextUtils.isEmpty(r.redirect)){
                        bundle.putString("intent.key.redirect", r.redirect);
                    }
					break;
				case LOGIN_FACEBOOK:
                    bundle.putString("intent.key.username", getUsername(r));
                    if(!TextUtils.isEmpty(r.redirect)){
                        bundle.putString("intent.key.redirect", r.redirect);
                    }
					break;
				case LOGIN_GOOGLE:
					bundle.putString("intent.key.username", getUsername(r));
					bundle.putString("async.task.login.token.google", mArgs.getString("async.task.login.token.google"));
                    if(!TextUtils.isEmpty(r.redirect)){
                        bundle.putString("intent.key.redirect", r.redirect);
                    }
					break;
				case VERIFY_CODE:
					if(r.string.equals(VERIFY_OK)){
						bundle.putBoolean("registered.verified", true);
                        bundle.putString("intent.key.username", getUsername(r));
					}
					break;
                default:
                    break;
				}
				// Success is reported with the Bundle even when the action put nothing in it, as
				// for REGISTER, which only shows a toast.
				if(mListener != null)
					mListener.onGetActionComplete(mAction, true, bundle);
			}else if(r.status.equalsIgnoreCase("error")){
				// A result of 101 shows a fixed message; otherwise the server's comment is shown,
				// with the result string as the fallback.
				if(!TextUtils.isEmpty(r.string) && "101".equals(r.string)){
					Toast.makeText(mContext, R.string.s1354693469_56,Toast.LENGTH_LONG).show();
				}else{
					if(TextUtils.isEmpty(r.comment)){
						Toast.makeText(mContext, r.string,Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, r.comment,Toast.LENGTH_LONG).show();
					}
				}
				if(mListener != null)
					mListener.onGetActionComplete(mAction, false, null);
			}
		}else{
			// A null Response still reports success, with a null Bundle, so a listener cannot
			// count on a Bundle whenever success is true.
			if(mListener != null)mListener.onGetActionComplete(mAction, true, null);
		}
	}
    /**
     * Parses the comment field as a JSON object and reads its username; returns null when comment
     * is null, is not valid JSON, or lacks that key.
     */
    private String getUsername(Response r) {
        String username=null;
        if(r.comment!=null){
            try {
                username=new JSONObject(r.comment).getString("username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return username;
    }

    /**
     * Used for RESEND_CODE; it wraps the result array in response.result as {"result": [...]}.
     * Status, result and comment are required, and a missing one stops parsing, leaving the later
     * fields unset.
     */
    private Response get_result(JSONObject json) {
		Response response=null;
		try {
			response = new Response();
			response.status=json.getString("status");
			JSONArray tmp=json.getJSONArray("result");
			response.result=new JSONObject().put("result", tmp);
			response.comment=json.getString("comment");
			// optString gives an empty string when redirect is absent, which onPostExecute treats
			// as no redirect.
			response.redirect = json.optString("redirect");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

    /**
     * Like get_result, but it keeps result as a string for onPostExecute to compare or pass on;
     * after a JSONException, the partly filled Response is still returned.
     */
    private Response get_string_result(JSONObject json) {
        Response response=null;
        try {
            response = new Response();
            response.status=json.getString("status");
            response.string=json.getString("result");
            response.comment=json.getString("comment");
            response.redirect = json.optString("redirect");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
