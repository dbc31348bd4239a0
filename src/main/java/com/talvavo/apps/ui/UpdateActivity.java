/*
 * Installs an update through UpdateHelper as soon as it is created, then finishes without showing
 * any content.
 */
package com.talvavo.apps.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvavo.apps.util.UpdateHelper;

public class UpdateActivity extends SherlockFragmentActivity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UpdateHelper.installUpdate();
    finish();
  };
}
