/*
 * Checks the share screen of the app. The QR code it shows must decode to the app link, and the
 * copy button must put that link on the clipboard. A share to an app that is not installed must
 * show a toast, and the chooser text must carry the link, plus the plain password for a private
 * app. Every test starts from the first-run state set up before it, and sharedText reads what the
 * chooser offers.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.ui.MessageFragmentTest.open;
import static com.talvavo.apps.ui.MessageFragmentTest.openTab;
import static com.talvavo.apps.ui.MessageFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.ui.phone.ShareActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.Utils;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The share tab of app 1001 against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFragmentTest {
    /**
     * The link that the QR code, the clipboard and the share text are all expected to carry.
     */
    private static final String LINK = "http://app-share.example/app_v4.php?id=1001";
    private Context mContext;
    private String mAppId;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        // Runs before each test, so both tests start from the first-run state of this app id.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
    }

    /** The text the "more" chooser offers to other apps. */
    private static String sharedText(Activity share) {
        share.findViewById(R.id.imgMore).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The first initial intent must carry the same words under sms_body, so a messaging target
        // and the generic chooser share one text.
        assertEquals(text, ((Intent) first[0]).getStringExtra("sms_body"));
        return text;
    }

    @Test
    public void shareTabShowsTheQrCodeOfTheAppLinkAndSharesIt() throws Exception {
        Activity share = openTab(mContext, mAppId, "Share");
        final ImageView qr = (ImageView) share.findViewById(R.id.ivShareDM);
        // The callable returns null while the image is missing, empty or not yet readable as a QR
        // code, and the decoded text once it is.
        String code = waitFor(new Callable<String>() {
            public String call() {
                Drawable shown = qr.getDrawable();
                // An intrinsic width of zero or less means no picture is loaded yet, and a bitmap
                // of that size can't be created.
                if (shown == null || shown.getIntrinsicWidth() <= 0) {
                    return null;
                }
                // Renders the drawable into an ARGB bitmap at its own size, so its pixels can be
                // read whatever drawable type the view holds.
                Bitmap b = Bitmap.createBitmap(shown.getIntrinsicWidth(), shown.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                shown.setBounds(0, 0, b.getWidth(), b.getHeight());
                shown.draw(new Canvas(b));
                // ZXing takes packed ARGB ints, one per pixel, row by row; a 200 by 200 code gives
                // 40,000 entries.
                int[] pixels = new int[b.getWidth() * b.getHeight()];
                b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                try {
                    // HybridBinarizer turns luminance into black and white before QRCodeReader
                    // searches for the code; any decoding exception is treated as not drawn yet.
                    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
                } catch (Exception notYet) {
                    return null;
                }
            }
        });
        assertEquals(LINK, code);

        // The button with id mainQRcode_Scanner copies the link rather than scanning, as the
        // clipboard check shows.
        share.findViewById(R.id.mainQRcode_Scanner).performClick();
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Like a device, the host refuses to start an app that is not installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share.findViewById(R.id.imgWhatsapp).performClick();
        assertEquals(mContext.getString(R.string.s1343643452_4), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // share_url is formatted with the app name and then the link.
        assertEquals(mContext.getString(R.string.share_url, mContext.getString(R.string.app_name), LINK),
                sharedText(share));
    }

    @Test
    public void privateAppShareTextCarriesItsPassword() throws Exception {
        // Marks the app private and stores the encrypted password; the share text is expected to
        // include the password in plain form.
        AppHelper.updatePrivacy(mContext, mAppId, false);
        AppHelper.updatePassword(mContext, mAppId, Utils.encryptPassword("2024"));
        // Opens ShareActivity directly with the app id extra instead of going through the tab.
        Activity share = open(new Intent(mContext, ShareActivity.class).putExtra("this.app.id", mAppId));

        assertEquals(mContext.getString(R.string.share_url_password, LINK, "2024"), sharedText(share));
    }
}
