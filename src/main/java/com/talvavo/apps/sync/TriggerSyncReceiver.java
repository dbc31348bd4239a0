/*
 * On any broadcast, asks the system to sync the stored account under the schedule content
 * authority. The account is built from the stored name and the app's account type, and the extras
 * bundle is empty.
 */
package com.talvavo.apps.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.AccountUtils;

public class TriggerSyncReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String talvavoAccount = AccountUtils.getTalvavoAccount(context);
        // When no account name is stored, no sync is requested.
        if (!TextUtils.isEmpty(talvavoAccount)) {
            ContentResolver.requestSync(new Account(talvavoAccount, context.getString(R.string.account_type)), ScheduleContract.CONTENT_AUTHORITY, new Bundle());
        }
    }
}
