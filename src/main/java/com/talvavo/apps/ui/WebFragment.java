/*
 * Loads one URL into a JavaScript-enabled WebView. Any navigation whose URL begins with the login
 * address is stopped, and the login activity is started for a result on the host activity. Page
 * script calls on the "app" object are sent on to the host's Callbacks on the UI thread. Back
 * steps through the page history before the host handles it.
 */
package com.talvavo.apps.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.apps.authenticator.AuthenticatorActivity;

/**
 * Shows the URL handed over under "items.id.from.items.fragment" in a WebView. Pages call back
 * through the JavaScript object "app" (onMapItemSelected, onNewsSelected), and a link to the
 * login service starts the app's login; WebActivity then reopens on the redirect it returns.
 */
public class WebFragment extends SherlockFragment implements FragmentCallbacks {

    /**
     * Matched as a prefix, so this address with any query string or path after it is caught.
     */
    private static final String LOGIN_URL = "https://auth.example/m3/user_auth.php";

    private WebView mWebView;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onMapItemSelected(String itemId) {
        }

        @Override
        public void onNewsSelected(String newsId) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    public static WebFragment newInstance() {
        return new WebFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // MultiPaneActivity shows pages too but takes no callbacks.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference here keeps later script calls away from a detached host.
        mCallbacks = sDummyCallbacks;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // Needed for the pages' own script, including the calls into the "app" object.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(LOGIN_URL)) {
                    // Started on the activity so the result lands in the activity and not in this
                    // fragment.
                    getActivity().startActivityForResult(
                            new Intent(getActivity(), AuthenticatorActivity.class),
                            WebActivity.REQUEST_CODE_LOGIN);
                    // Returning true cancels the WebView's own load of the login page.
                    return true;
                }
                // Every other URL loads inside this WebView.
                return false;
            }
        });
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onMapItemSelected(final String itemId) {
                // Script-interface methods run on a WebView background thread, so the callback is
                // posted to the UI thread.
                mWebView.post(new Runnable() {
                    public void run() {
                        mCallbacks.onMapItemSelected(itemId);
                    }
                });
            }

            @JavascriptInterface
            public void onNewsSelected(final String newsId) {
                mWebView.post(new Runnable() {
                    public void run() {
                        mCallbacks.onNewsSelected(newsId);
                    }
                });
            }
        }, "app");

        // newInstance sets no arguments, so the host must supply a Bundle with the URL under this
        // key, or getArguments() is null.
        mWebView.loadUrl(getArguments().getString("items.id.from.items.fragment"));
        return mWebView;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes Back while there is page history; false lets the activity handle it.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public interface Callbacks {
        public void onMapItemSelected(String itemId);

        public void onNewsSelected(String newsId);
    }
}
