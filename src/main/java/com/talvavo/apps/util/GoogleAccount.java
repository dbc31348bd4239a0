package com.talvavo.apps.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccount {

    /**
     * Names of the Google accounts on the device; empty when there is none.
     */
    public static String[] get(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }
}
