/*
 * Gathers device, app, time and network details when the screen is created and shows a screenshot
 * whose path arrives as an intent extra. It also offers a spinner of sender addresses, with an
 * anonymous entry first. Nothing is sent until the send menu item is chosen. Then the comment and
 * the gathered details go to FeedbackIntentService as two parallel arrays, together with the
 * screenshot path, and the screen closes. Cancel closes at once when the comment is empty and asks
 * for confirmation otherwise. The spinner listener keeps uemail in step with the chosen entry, and
 * that field is read at send time.
 */
package com.talvavo.apps.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.FeedbackIntentService;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.PhoneStateUtils;
import com.talvavo.apps.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;

public class FeedbackformActivity extends SherlockFragmentActivity implements View.OnClickListener {

	protected static final String tag = FeedbackformActivity.class.getSimpleName();
	protected static final String EmailBuilder = null;  
	boolean isValid;
	Context context;
	EditText feedback;
	Spinner email;
	private String applicationName;
	private String packageName;
	private String nowTime;
	private String versionName;
	private String device;
	private String operatorName;
	private String networkType;
	private String filename;
	/**
	 * uemail holds the address sent with the feedback; Release, Manufacturer and Model are filled
	 * from Build in onCreate.
	 */
	String app_name,uemail,Model,Manufacturer,Release;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The screenshot path is kept both to show the preview and to pass on to the service when
		// sending.
		filename = getIntent().getStringExtra("wallpost.picture.path.string");
		// Blurs whatever lies behind this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.activity_feedback);

		Release = Build.VERSION.RELEASE;//the user-visible version string. E.g., "1.0" or "3.4b5".
		Manufacturer = Build.MANUFACTURER;//the manufacturer of the product/hardware
		Model = Build.MODEL;//the end-user-visible name for the end product.
		device = Manufacturer +" "+ Model;

		final PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		applicationName = "unknown";
		// Falls back to "unknown" when the package lookup failed and ai is null.
		applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "unknown");
		packageName = getPackageName();
		versionName = Utils.getVersion(this);
		try {
			// Appends a dash and the trimmed text of the raw git resource to the version. If
			// reading that resource fails, versionName stays the bare version.
			versionName += "-" + Utils.loadResourceJson(this, R.raw.git).trim();
		}catch (final IOException ignored){			}

		// Time, operator and network type are captured once here, so the values sent are those
		// from when the screen opened, not from when send was pressed.
		nowTime = Utils.getTimeNow();

		operatorName = PhoneStateUtils.getNetworkOperatorName(this);
		networkType = PhoneStateUtils.getNetworkType(this);

		ImageView ivScreenshot = (ImageView) findViewById(R.id.iv_screenshot);
		ivScreenshot.setImageURI(Uri.fromFile(new File(filename)));

		email = (Spinner) findViewById(R.id.spinner_email);
		// get emails
		final AccountManager accManager = AccountManager.get(this);
		final Account[] accGoogles;

		// Only accounts of the "com.google" type are offered, and their names fill emailGoogle in
		// account order.
		accGoogles = accManager.getAccountsByType("com.google");
		final String[] emailGoogle;
		emailGoogle = new String[accGoogles.length];
		for (int i = 0; i < accGoogles.length; i++) 
			emailGoogle[i] = accGoogles[i].name;

		// The Talvavo id is decoded from Base64. Other login modes use the username.
		String emailTalvavo = AccountUtils.isLoggedIn() 
							&& AccountUtils.getLoginMode() == AccountUtils.LoginMode.TALVAVO
							? new String(Base64.decode(AccountUtils.getTalvavoId().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)) 
						: AccountUtils.getUsername();
		
		final String[] emails;

		// Slot 0 is kept free for the anonymous entry in both branches. A non-empty Talvavo
		// address replaces the Google list entirely and gives two entries. Otherwise, two Google
		// accounts give three entries: anonymous, first account, second account.
		if (!TextUtils.isEmpty(emailTalvavo))
		{
			emails = new String[2];
			emails[1] = emailTalvavo;
		}
		else
		{
			emails = new String[emailGoogle.length + 1];
			for (int i = 0; i < emailGoogle.length; i++)
				emails[i + 1] = emailGoogle[i];
		}
		// Anonymous stays the sender until the listener reports a selection.
		uemail = emails[0] = getString(R.string.anonymous);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, emails);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		email.setAdapter(adapter);
		email.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> arg0,
					View arg1, int position, long id) 
			{
				// Stores the chosen entry alone: the anonymous entry or the address picked.
				uemail = adapter.getItem(position); 
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Preselects the first real address whenever one exists, so the user must pick anonymous
		// on purpose.
		if (emails.length > 1)
			email.setSelection(1);

		feedback =(EditText)findViewById(R.id.comment);
	}
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The tracked view name includes the application label found in onCreate.
		HelpUtils.trackView("Feedback: " + applicationName);
	}

	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart.
		EasyTracker.getInstance().activityStop(this);
	}
	
	
	public void showAlert(String text)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(text);
		// Discard closes the screen and loses the comment, while cancel only dismisses the dialog.
		builder.setPositiveButton(R.string.discard
			, new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog,int whichButton) 
				{
                	finish();
				}
			});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();

	}
	
	@Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_feedback, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Stays true for send and cancel; for any other item, the superclass result is returned.
        boolean success = true;
        Intent intent = new Intent();
		// The text is trimmed, so a comment of only spaces counts as empty in the cancel check
		// below.
		final String strFeedback = feedback.getText().toString().trim();		

		switch (item.getItemId())
		{
		case R.id.menu_send:			
			final String[] keys ={
					"time",
					"email",
					"comment",
					"osversion",
					"device",
					"applicationname",
					"package_name",
					"version_name",
					"operator_name",
					"network_type"
			};
			// values[i] belongs to keys[i], and the two arrays travel as separate extras. A new
			// key therefore needs its value at the same index.
			final String[] values = new String[keys.length ];
			values[0] = nowTime;
			values[1] = uemail;
			values[2] = strFeedback;
			values[3] = Release;
			values[4] = device;
			values[5] = applicationName;
			values[6] = packageName;
			values[7] = versionName;
			values[8] = operatorName;
			values[9] = networkType;

			intent.setClass(this, FeedbackIntentService.class);
			intent.putExtra("wallpost.picture.path.string", filename);
			intent.putExtra("com.talvavo.mapp.shop.KEY_POST", keys);
			intent.putExtra("com.talvavo.mapp.shop.VALUE_POST", values);
			context.startService(intent);			

			// finish only schedules the close, so the tracking call after it still runs.
			finish();
			HelpUtils.trackEvent(this.getString(R.string.app_id), 
					"Feedback", applicationName);
			break;
			
		case R.id.menu_cancel:
			if (strFeedback.length() > 0)
				showAlert(this.getString(R.string.description_confirm_cancel_feedback));
			else
				finish();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}
}
