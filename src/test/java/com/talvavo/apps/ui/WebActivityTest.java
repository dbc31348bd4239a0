/*
 * Tests the in-app web screen under Robolectric, where the web view renders nothing. Each test
 * builds activities from tab intents and checks the URL the web view was told to load. It then
 * fetches that page itself with page() and acts as the page's links would, through the web view's
 * JavaScript interface or its WebViewClient. The sign-in test chains three activities: the cart
 * page, the sign-in screen it starts for a result, and the web screen it reopens on the redirect.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.NewsFragmentTest.idle;
import static com.talvavo.apps.ui.NewsFragmentTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.util.AppHelper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * In-app web pages of app 1001. The device's browser engine is not run: a test reads the page the
 * web view was given from the server and acts as the page's links would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Application context and app id, both set again in setUp before each test.
     */
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        // Runs the shared first-run helper for this app id before each test, because the tab
        // intents, session id and cart link the tests read all belong to that app.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /**
     * Does a real network fetch and returns the whole body as UTF-8 text; try-with-resources
     * closes the stream, and any I/O error fails the test.
     */
    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The cast only works while the fragment's root view is the WebView itself; any other root
     * would throw ClassCastException.
     */
    static WebView webView(WebActivity activity) {
        return (WebView) activity.getFragment().getView();
    }

    @Test
    public void calendarTabShowsItsPageWhoseNewsOpenInTheApp() throws Exception {
        Intent tab = openTab(mContext, mAppId, "Calendar");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, tab).setup().get();
        // The shadow records the last URL handed to loadUrl; nothing is actually fetched by the
        // WebView.
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertEquals("https://api.example/m3/app_news_cal.php?clientKey=CLIENT_KEY_PLACEHOLDER&app_id=" + mAppId, url);
        assertEquals("Calendar", web.getTitle().toString());
        // The page must hold the JavaScript link for news 4002, the same id invoked on the bridge
        // below.
        assertTrue(page(url).contains("javascript:app.onNewsSelected('4002')\">2024-05-10 14:00:00 - "
                + "2024-05-10 17:00:00: Baking class"));

        // Gets the object registered as "app" through addJavascriptInterface and calls it by
        // reflection; setAccessible lets the call through even when the interface's class is not
        // public.
        Object app = shadowOf(webView(web)).getJavascriptInterface("app");
        Method onNewsSelected = app.getClass().getMethod("onNewsSelected", String.class);
        onNewsSelected.setAccessible(true);
        onNewsSelected.invoke(app, "4002");
        // Lets posted work run, so the started activity exists before it is read.
        idle();

        Intent news = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        assertEquals("Baking class", news.getStringExtra(Intent.EXTRA_TITLE));
        // The news id must come back out of the intent's data URI, not from an extra.
        assertEquals("4002", ScheduleContract.News.getNewsId(news.getData()));
    }

    @Test
    public void signingInFromTheCartPageReopensOnTheRedirect() throws Exception {
        // As a guest the user put a loaf in the session's cart on the shop's pages.
        page("http://www.app-host.example/m3/cart.php?appdm_id=" + mAppId + "&add=2001&sid="
                + AppHelper.getSessionId(mContext, mAppId));
        // The cart menu item on the shop screen starts the WebActivity whose intent is taken next.
        SinglePaneActivity shop = Robolectric.buildActivity(SinglePaneActivity.class,
                openTab(mContext, mAppId, "Shop")).setup().get();
        shadowOf(shop).clickMenuItem(R.id.menu_view_cart__itemlist);
        WebActivity cart = Robolectric.buildActivity(WebActivity.class, shadowOf(shop).getNextStartedActivity())
                .setup().get();
        String link = "https://auth.example/m3/user_auth.php";
        assertTrue(page(shadowOf(webView(cart)).getLastLoadedUrl()).contains("<a href=\"" + link + "\">"));

        // Acts as the tap on the sign-in link: the client must claim the URL by returning true and
        // start the login screen for a result instead of loading it.
        assertTrue(shadowOf(webView(cart)).getWebViewClient().shouldOverrideUrlLoading(webView(cart), link));
        ShadowActivity.IntentForResult signIn = shadowOf(cart).getNextStartedActivityForResult();
        // This request code is what the cart matches when the result comes back.
        assertEquals(WebActivity.REQUEST_CODE_LOGIN, signIn.requestCode);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, signIn.intent)
                .setup().get();
        // The login-method button comes first, then the credentials, then connect.
        login.findViewById(R.id.btnTalvavo).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("demo@talvavo.example");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.connectbutton).performClick();
        // Login finishes itself once the server answers; this waits at most 300 idle rounds, and
        // if it never finishes, the asserts below fail on the partial result.
        for (int i = 0; i < 300 && !login.isFinishing(); i++) {
            idle();
        }
        // Hands the login's result code and intent to the cart under the recorded request, as
        // onActivityResult would receive them.
        shadowOf(cart).receiveResult(signIn.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // On that result the cart starts a fresh WebActivity and finishes itself.
        Intent reopened = shadowOf(cart).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(cart.isFinishing());
        String redirect = reopened.getStringExtra("items.id.from.items.fragment");
        // The redirect must be the cart link plus whatever follows.
        assertTrue(redirect.startsWith(AppHelper.getCartLink(mContext, mAppId)));
        // The signed-in page still shows the loaf added as a guest and no longer offers the
        // sign-in link, so the guest session's cart carried over.
        String signedIn = page(redirect);
        assertTrue(signedIn.contains("Sourdough loaf"));
        assertTrue(!signedIn.contains(link));
    }
}
