/*
 * Shows a share dialog for one app id: a QR code image for that id, a copy-link button, and
 * buttons that send a share text to two chat apps by explicit component, to a Facebook feed
 * dialog, or through ItemHelper's general share flow. The id comes from the fragment arguments in
 * onCreateView, and onActivityCreated, which runs after it, uses the id to load the QR image.
 * Every URL and share text is built from mAppId, and getShareText picks between a public text and
 * a password text. The static Facebook object is kept across instances, so a still valid session
 * is reused instead of asking for authorization again.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.FBUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.squareup.picasso.Picasso;

public class ShareFragment extends SherlockDialogFragment {
	private static final String tag = "ShareFragment";
	private String mAppId;
	/**
	 * Static, so one object is shared by every instance of this fragment and outlives a recreated
	 * fragment; share_through_facebook replaces it only when it is null or its session is no
	 * longer valid.
	 */
	public static Facebook shareFacebook;
	private Button scanner;
	private String appName;
	public ImageView imgQRcode;
	View mEmptyView;
	TextView mStandardEmptyView;

	/**
	 * Stores the id under "this.app.id", the key onCreateView reads back after converting the
	 * arguments to an intent.
	 */
	public static ShareFragment newInstance(String appid) {
		ShareFragment f = new ShareFragment();
		Bundle args = new Bundle();
		args.putString("this.app.id", appid);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment host attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_share, container, false);

		appName = getResources().getString(R.string.app_name);
		imgQRcode = (ImageView) v.findViewById(R.id.ivShareDM);
		scanner = (Button) v.findViewById(R.id.mainQRcode_Scanner);
		scanner.setOnClickListener(scanner_c);

		ImageView btnWhatsapp = (ImageView) v.findViewById(R.id.imgWhatsapp);
		btnWhatsapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fireTrackerEvent("Sharebtn_whatsapp");
				share_through_whatsapp();
			}
		});
		// line
		ImageView btnLine = (ImageView) v.findViewById(R.id.imgLine);
		btnLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fireTrackerEvent("Sharebtn_line");
				share_through_line();
			}
		});
		// facebook
		ImageView btnFacebook = (ImageView) v.findViewById(R.id.imgFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fireTrackerEvent("Sharebtn_facebook");
				share_through_facebook();
			}
		});
		// More
		Button btnMore = (Button) v.findViewById(R.id.imgMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireTrackerEvent("Sharebtn_more");
				share_through_intent();
			}
		});
		// mAppId must be set here, before onActivityCreated builds the QR URL from it; without
		// arguments from newInstance it stays null and string concatenation puts "null" into every
		// URL.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mAppId = intent.getStringExtra("this.app.id");
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The QR image is requested only while a network is connected; Picasso shows the
		// placeholder until the image arrives.
		if (Utils.isNetworkConnected(getSherlockActivity())) {
			Picasso.with(getActivity())
					.load("http://app-share.example/m3/qrcode.php?output=png&id=" + mAppId)
					.placeholder(R.drawable.person_image_empty).into(imgQRcode);
		}

		// getDialog() is null when the fragment is embedded in a layout rather than shown as a
		// dialog, so the title is set only in dialog mode.
		if (getDialog() != null) {
			getDialog().setTitle(R.string.action_bar_share);
		}

		// This later call overrides the one above, so the fragment adds no options menu items.
		setHasOptionsMenu(false);
	}

	/**
	 * Takes one of three paths: with a Facebook login, post through the shared FBUtils.facebook
	 * object; otherwise reuse the cached shareFacebook if its session is valid; otherwise
	 * authorize for "publish_stream" first and open the feed dialog only in onComplete.
	 * Authorization errors and cancels do nothing, so the user gets no message.
	 */
	protected void share_through_facebook() {
		// share through Facebook
		if (AccountUtils.isLoggedInWithFacebook()) {
			confirm_share_on_post(FBUtils.facebook);
		} else {
			if (shareFacebook == null || !shareFacebook.isSessionValid()) {
				shareFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				shareFacebook.authorize(getActivity(),
						new String[] { "publish_stream" },
						new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								confirm_share_on_post(shareFacebook);
							}

							@Override
							public void onFacebookError(FacebookError e) {
							}

							@Override
							public void onError(DialogError e) {
							}

							@Override
							public void onCancel() {
							}
						});
			} else {
				confirm_share_on_post(shareFacebook);
			}
		}
	}

	/**
	 * Builds the feed dialog parameters, with the link taken from url_facebook_share formatted
	 * with mAppId and the app name as the title; UpdateStatusListener reports the outcome.
	 */
	private void confirm_share_on_post(Facebook facebook) {
		Bundle params = new Bundle();
		params.putString("link",
				getString(R.string.url_facebook_share, mAppId));
		params.putString("name", getString(R.string.app_name));

		facebook.dialog(getActivity(), "feed", params,
				new UpdateStatusListener());
	}

	/**
	 * Sends the share text to one chat app by naming its activity; if that app is not installed,
	 * startActivityForResult throws ActivityNotFoundException and a toast is shown instead.
	 */
	protected void share_through_whatsapp() {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		String url = "http://app-share.example/?a=" + mAppId;
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("com.whatsapp",
				"com.whatsapp.ContactPicker");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.s1343643452_4, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same steps as share_through_whatsapp, aimed at another chat app's chat selector and with its
	 * own not-installed message.
	 */
	protected void share_through_line() {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		String url = "http://app-share.example/?a=" + mAppId;
		intent.putExtra(Intent.EXTRA_TEXT, getShareText());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("jp.naver.line.android",
				"jp.naver.line.android.activity.selectchat.SelectChatActivity");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.s1343643455_18, Toast.LENGTH_LONG).show();
		}
	}

	protected void share_through_intent() {
		ItemHelper helper = new ItemHelper(getActivity());

		helper.shareApp(getActivity(), getShareText(), true);
	}

	/**
	 * For an app that AppHelper says is not public, the text carries the app_v4 URL and the app's
	 * raw password; otherwise it carries the app name and the same URL. For example, id "42" gives
	 * the URL ending in "app_v4.php?id=42" in both cases.
	 */
	private String getShareText() {
		if (!AppHelper.isPublicApp(getActivity(), mAppId)) {
			String specURL = "http://app-share.example/app_v4.php?id=" + mAppId;
			String appPwd = Utils.getRawPassword(AppHelper.getPassword(mAppId));
			return getString(R.string.share_url_password, specURL, appPwd);
		} else {
			return getString(R.string.share_url, appName, "http://app-share.example/app_v4.php?id=" + mAppId);
		}
	}

	// onClick Scanner
	public View.OnClickListener scanner_c = new View.OnClickListener() {

		// Copies the app_v4 link to the clipboard, labelled with the app's name from
		// TemplateUtils, then records a "Copylink" click event for this app.
		@Override
		public void onClick(View v) {
			
			Utils.copyToClipBoard(getActivity()
					.getApplicationContext(),"http://app-share.example/app_v4.php?id="
							+ mAppId,
					TemplateUtils.getAppName(getActivity(),mAppId));
			HelpUtils.trackEvent(mAppId, "Click", "Copylink");
		}
	};

	/**
	 * The positive button opens a market search URI for a scanner package through the given
	 * activity; the negative button only closes the dialog.
	 */
	private void showDownloadDialog(final Activity activity, int stringTitle,
			int stringMessage, int stringButtonYes, int stringButtonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(stringTitle);
		downloadDialog.setMessage(stringMessage);
		downloadDialog.setPositiveButton(stringButtonYes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Uri uri = Uri
								.parse("market://search?q=pname:com.google.zxing.client.android");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				});
		downloadDialog.setNegativeButton(stringButtonNo,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
		downloadDialog.show();
	}

	/**
	 * Handles the outcome of the feed dialog opened in confirm_share_on_post and reports it with
	 * short toasts.
	 */
	public class UpdateStatusListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// A completed dialog that returns no post_id is reported with the same cancel message
			// as onCancel.
			final String postId = values.getString("post_id");
			if (postId != null) {
				toast_check_share_facebook(postId);
			} else {
				Toast toast = Toast.makeText(getActivity()
						.getApplicationContext(), R.string.cancel_facebook_share,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		/**
		 * The toast text uses appName only; postId does not appear in it.
		 */
		private void toast_check_share_facebook(String postId) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.shared_facebook, appName),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			// The SDK error message is appended to a fixed string resource.
			Toast.makeText(
					getActivity().getApplicationContext(),
					getString(R.string.s1343643460_39)
							+ error.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					R.string.cancel_facebook_share, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onError(DialogError e) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getString(R.string.s1343643462_59) + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void fireTrackerEvent(String label) {
	}

}
