package com.talvavo.apps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.talvavo.app.R;
import com.talvavo.apps.authenticator.AuthenticatorActivity;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password screen InitActivity opens for a private app, against the replacement server, whose
 * private app is 1003 with the password 2024.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateActivityTest {
    private Context mContext;
    private String mAppId;
    private PrivateActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        Intent intent = new Intent(mContext, PrivateActivity.class)
                .putExtra(AuthenticatorActivity.EXTRA_FINISH_INTENT, AppHelper.getHomeIntent(mContext, mAppId));
        mActivity = Robolectric.buildActivity(PrivateActivity.class, intent).setup().get();
    }

    private void enter(String code) throws InterruptedException {
        ((EditText) mActivity.findViewById(R.id.txt_your_name)).setText(code);
        Button ok = (Button) mActivity.findViewById(R.id.btnOk);
        ok.performClick();
        for (int i = 0; i < 300 && !ok.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        TemplateUtils.setAppId("1003");
        enter("1234");

        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
        assertNull(AppHelper.getPassword(mAppId));
    }

    @Test
    public void rightPasswordIsStoredAndTheAppStartsAgain() throws Exception {
        TemplateUtils.setAppId("1003");
        enter("2024");

        Intent init = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        assertTrue(init.getBooleanExtra("com.talvavo.apps.RESULT_OK", false));
        assertTrue(mActivity.isFinishing());
        assertEquals(Utils.encryptPassword("2024"), AppHelper.getPassword(mAppId));
        assertTrue(Utils.isPasswordCorrect(AppHelper.getPassword(mAppId)));
    }
}
