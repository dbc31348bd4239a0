/*
 * Clears the stored avatar and finishes at once with RESULT_OK and the reset extra, which
 * ProfileActivity's onActivityResult reads as a reset to send when it is destroyed.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvavo.apps.util.SharedPrefUtils;

public class ResetPhotoActivity extends Activity {
    public static final String BUNDLE_RESET_AVATAR = "resetPhotoActivity.reset.avatar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefUtils.deleteAvatar();
        Intent data = new Intent();
        data.putExtra(BUNDLE_RESET_AVATAR, true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
