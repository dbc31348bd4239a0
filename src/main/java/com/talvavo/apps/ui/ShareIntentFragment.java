/*
 * Runs a compose screen for content shared into the app by other apps. It reads the incoming send
 * intent's text or images into the inner ShareContent draft and lets the user add a camera or
 * gallery picture, inline emotions or a sticker. The user can rotate or crop a picture and pick a
 * target ShareChannel. On send, the draft is packed into a Bundle and passed to the host activity
 * through ConfirmDialogListener. Camera, gallery, crop and emotion requests are started on the
 * activity, so the host must relay their results back through the public on… and
 * tryToReloadShareContent methods.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.ColorDrawableUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.ShareUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.gallery.app.CropImage;
import com.talvavo.gallery.common.BitmapUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ly.network.entities.LayoutType;

import org.apache.commons.io.FileUtils;

/**
 * Listens for clicks on every action view and watches the message field's text; the host activity
 * must implement ConfirmDialogListener or onAttach throws.
 */
public class ShareIntentFragment extends SherlockFragment implements View.OnClickListener, TextWatcher {

	private static final String TAG = "ShareIntentFragment";

	/**
	 * Receives the packed bundle on send; onDetach swaps it for the no-op sDummyCallbacks.
	 */
	private ConfirmDialogListener mCallback;
	private View mRootView;
	/**
	 * Created in onCreateView, so it is null before the view exists; tryToReloadShareContent
	 * checks for that.
	 */
	private ShareContent mShareContent;

	private Spinner mSpinner;
	/**
	 * Taken from the "_appid" argument; used as the key for every tracked event and for the
	 * empty-channel dialog title.
	 */
	private String mAppId;

	/**
	 * Recreated by showShareContent; for a multi-image share it already holds the extra pictures
	 * before packShareContent adds text, picture and channel.
	 */
	private Bundle mBundle;

	/**
	 * Draft state: the message view, at most one picture file or sticker id, a rotation not yet
	 * applied to the file, a pending emotion insert range and the chosen channel. The picWidth and
	 * picHeight initializers call getResources(), so it can only be built while the fragment is
	 * attached.
	 */
	class ShareContent {

		EditText wordView;
		ImageView imageView;
		/**
		 * The file that will be sent; null means no picture. The camera flow sets it before
		 * anything is written to it.
		 */
		File picture;
		/**
		 * Sampled preview decoded from picture and rotated in memory; cleanPictureContent recycles
		 * it.
		 */
		private Bitmap bm;
		String sticker;
		/**
		 * Degrees already shown in the preview but not yet written to the file; saveRotatedPicture
		 * applies them and resets to 0.
		 */
		int rotate;
		/**
		 * -1 in both means no emotion insert is pending; prepareEmotion sets them and
		 * insertEmotion resets them.
		 */
		int fromSelection = -1;
		int toSelection = -1;
		int picWidth = getResources().getDimensionPixelSize(R.dimen.share_intent_image_width);
		int picHeight = getResources().getDimensionPixelSize(R.dimen.share_intent_image_height);
		private View actionLayout;
		private View picturePanelLayout;
		private ShareChannel channel;

		public ShareContent(EditText word, ImageView img, View actionPanel, View picturePanel) {
			wordView = word;
			imageView = img;
			actionLayout = actionPanel;
			picturePanelLayout = picturePanel;
		}

		public void prepareChannel(ShareChannel c) {
			channel = c;
		}

		/**
		 * Allocates the file the camera app will write into and makes it the current picture
		 * straight away.
		 */
		public File prepareCapturePicture() {
			picture = HelpUtils.getPictureFile(getActivity(), 2);
			return picture;
		}

		/**
		 * Each tap turns the preview 90 degrees and adds 90 to rotate: 90, 180, 270, 360, then 450
		 * wraps to 90. The file itself is only rotated later, by saveRotatedPicture.
		 */
		public void rotatePicture() {
			rotate += 90;
			if (rotate > 360) {
				rotate -= 360;
			}
			bm = BitmapUtils.rotateBitmap(bm, 90, true);
			imageView.setImageBitmap(bm);
		}

		/**
		 * Trims first, so text made only of spaces counts as no word.
		 */
		public boolean hasWord() {
			return wordView.getText().toString().trim().length() > 0;
		}

		public boolean hasSticker() {
			return !TextUtils.isEmpty(sticker);
		}

		public boolean hasPicture() {
			return picture != null;
		}

		/**
		 * Decides whether cancelling asks for confirmation.
		 */
		public boolean hasContent() {
			return hasPicture() || hasWord() || hasSticker();
		}

		public String getWord() {
			return wordView.getText().toString().trim();
		}

		public String getSticker() {
			return sticker;
		}

		public File getPicture() {
			return picture;
		}

		public void insertWord(String text) {
			wordView.setText(text);
		}

		/**
		 * Replaces the range saved by prepareEmotion with the emotion text, spanned with its icon.
		 * min and max allow for a selection made backwards. With no selection and the cursor at 5,
		 * both values are 5 and the emotion is inserted there. Calling it without a fresh
		 * prepareEmotion throws.
		 */
		public void insertEmotion(int emotionResId, String emotion) {
			if (fromSelection == -1 && toSelection == -1) {
				throw new RuntimeException("call insertEmotion without prepareEmotion()");
			}
			// Add the icon as an spannable
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), emotionResId);
			ImageSpan imageSpan = new ImageSpan(getActivity(), bitmap);
			SpannableString spannableString = new SpannableString(emotion);
			spannableString.setSpan(imageSpan, 0, emotion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Add the emotion sequence to the current cursor in edit_text
			wordView.getText().replace(Math.min(fromSelection, toSelection), Math.max(fromSelection, toSelection),
					spannableString, 0, spannableString.length());
			fromSelection = -1;
			toSelection = -1;
		}

		/**
		 * Shows the sticker in the picture panel, with rotate and crop hidden, and loads its image
		 * by id through Picasso.
		 */
		public void insertSticker(String emotionId) {
			onAddImageContent(false);
			sticker = emotionId;
			Picasso.with(getActivity()).load("http://www.sticker-host.example/images/sticker/" + emotionId + ".png")
					.into(imageView);
		}

		/**
		 * Copies the chosen file into a new temporary media file, which becomes picture, then
		 * decodes the preview from that copy. Any IOException clears all image content, sticker
		 * included, and shows a toast.
		 */
		public void insertPicture(Uri uri) {
			onAddImageContent(true);

			picture = HelpUtils.getTemporaryMediaFile(getActivity(), 2);
			try {
				File source = new File(HelpUtils.getRealPathFromURI(getActivity(), uri));
				// Refuses to copy files from this app's own data directory. The thrown
				// FileNotFoundException falls into the IOException catch below, which drops the
				// picture and shows the file-not-found toast.
				if (isAppPrivateFile(source)) {
					throw new FileNotFoundException(source.getPath());
				}
				FileUtils.copyFile(source, picture.getAbsoluteFile());
				reloadPictureContent();
			} catch (IOException e) {
				e.printStackTrace();
				cleanPictureContent();
				Toast.makeText(getActivity(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Writes the pending rotation into the file, takes the returned file as the picture and
		 * resets rotate so the rotation is not applied twice. Runs before cropping and before
		 * packing.
		 */
		public void saveRotatedPicture() {
			if (rotate != 0 && picture != null) {
				picture = new com.talvavo.gallery.photoeditor.BitmapUtils(getActivity()).rotatePicture(picture, rotate);
				rotate = 0;
				HelpUtils.trackEvent(mAppId, "Rotate Picture", "Post");
			}
		}

		/**
		 * Re-decodes the preview from the picture file, sampled to picWidth by picHeight. The host
		 * calls it after the camera or crop activity has written the file. It throws if no picture
		 * is set.
		 */
		public void reloadPictureContent() {
			if (picture == null) {
				throw new RuntimeException("call reloadPictureContent without prepare picture");
			}
			onAddImageContent(true);
			bm = com.talvavo.gallery.photoeditor.BitmapUtils.decodeSampledBitmapFromFile(picture.getPath(), picWidth,
					picHeight);
			imageView.setImageBitmap(bm);
		}

		/**
		 * Detaches the bitmap from the view before recycling it, so the view never draws a
		 * recycled bitmap. It also resets picture, sticker and rotation and brings the action
		 * panel back.
		 */
		public void cleanPictureContent() {
			imageView.setImageBitmap(null);
			if (bm != null) {
				bm.recycle();
				bm = null;
			}
			picture = null;
			rotate = 0;
			sticker = null;
			imageView.setImageResource(0);

			onRemoveImageContent();
		}

		/**
		 * Saves the selection at the time the emotion picker opens, so the picked emotion is
		 * inserted at that spot.
		 */
		public void prepareEmotion() {
			fromSelection = wordView.getSelectionStart();
			toSelection = wordView.getSelectionEnd();
		}

		/**
		 * Returns null when there is no picture, which makes onCropAction do nothing.
		 */
		public File prepareCropPicture() {
			saveRotatedPicture();
			return picture;
		}

		/**
		 * Fills the bundle with whatever content exists plus channel keys that depend on the type.
		 * WALLPOST gets only the layout id. QNA_LIST and QNA get the chatroom and layout ids.
		 * ITEMS and COMPAT_CLINIC get only the chatroom id. A channel must have been prepared
		 * first.
		 */
		public void packShareContent(Bundle bundle) {
			if (hasWord()) {
				bundle.putString("wallpost.share.text.outside", getWord());
			}
			if (hasSticker()) {
				bundle.putString("wallpost.share.STICKER", getSticker());
			}
			if (hasPicture()) {
				// Applies the pending rotation first, so the sent file matches the preview.
				saveRotatedPicture();
				bundle.putParcelable("wallpost.share.picture.outside", Uri.fromFile(getPicture()));
			}
			switch (LayoutType.valueOf(channel.channelType)) {
			case WALLPOST:
				bundle.putString("wallpost.share.CHANNEL", MessageFragment.Type.WALLPOST.name());
				bundle.putString("layout_component_lid", channel.layoutId);
				break;
			case QNA_LIST:
				bundle.putString("wallpost.share.CHANNEL", MessageFragment.Type.ADMIN_CHAT.name());
				bundle.putString("layout_component_cid", channel.chatroomId);
				bundle.putString("layout_component_lid", channel.layoutId);
				break;
			case QNA:
				bundle.putString("wallpost.share.CHANNEL", MessageFragment.Type.CHAT.name());
				bundle.putString("layout_component_cid", channel.chatroomId);
				bundle.putString("layout_component_lid", channel.layoutId);
				break;
			case ITEMS:
				bundle.putString("wallpost.share.CHANNEL", MessageFragment.Type.ITEM_COMMENTS.name());
				bundle.putString("layout_component_cid", channel.chatroomId);
				break;
			case COMPAT_CLINIC:
				bundle.putString("wallpost.share.CHANNEL", MessageFragment.Type.CLINIC_CHAT.name());
				bundle.putString("layout_component_cid", channel.chatroomId);
				break;

			default:
				LogUtils.LOGW(TAG, "INVALID mode while packShareContent()");
				break;
			}
		}

		/**
		 * Swaps the action panel for the picture panel; rotate and crop are shown for real
		 * pictures (true) and hidden for stickers (false).
		 */
		private void onAddImageContent(boolean hasImageAction) {
			actionLayout.setVisibility(View.GONE);
			picturePanelLayout.setVisibility(View.VISIBLE);

			mRootView.findViewById(R.id.iv_share_rotate).setVisibility(hasImageAction ? View.VISIBLE : View.GONE);
			mRootView.findViewById(R.id.iv_share_crop).setVisibility(hasImageAction ? View.VISIBLE : View.GONE);
		}

		private void onRemoveImageContent() {
			actionLayout.setVisibility(View.VISIBLE);
			picturePanelLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * The host must implement ConfirmDialogListener; otherwise attaching fails with
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLoadFinishedListener");
		}
	}

	/**
	 * Frees the preview bitmap and draft picture, and points the callback at the no-op listener so
	 * nothing reaches the departed activity.
	 */
	@Override
	public void onDetach() {
		mShareContent.cleanPictureContent();
		mCallback = sDummyCallbacks;
		super.onDetach();
	}

	/**
	 * Builds the ShareContent draft over the inflated views and routes every action view's clicks
	 * to onClick.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_share_intent, container, false);

		ColorDrawableUtils.setHoloLightIcon(mRootView, R.id.iv_share_rotate, R.drawable.ic_action_rotate);
		ColorDrawableUtils.setHoloLightIcon(mRootView, R.id.iv_share_crop, R.drawable.ic_action_crop);

		EditText edtMessage = (EditText) mRootView.findViewById(R.id.et_message);
		edtMessage.addTextChangedListener(this);

		// The same message field gets the text watcher above, which drives the indicator icon in
		// afterTextChanged.
		mShareContent = new ShareContent((EditText) mRootView.findViewById(R.id.et_message),
				(ImageView) mRootView.findViewById(R.id.iv_share_image),
				mRootView.findViewById(R.id.action_panel_layout),
				mRootView.findViewById(R.id.picture_panel_layout));
		mSpinner = (Spinner) mRootView.findViewById(R.id.spinner_channel);
		mRootView.findViewById(R.id.iv_share_rotate).setOnClickListener(this);
		mRootView.findViewById(R.id.iv_share_crop).setOnClickListener(this);

		mRootView.findViewById(R.id.iv_content_remove).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_action_camera).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_action_gallery).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_action_mood).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_action_share).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_action_cancel).setOnClickListener(this);
		mRootView.findViewById(R.id.tv_share_name).setOnClickListener(this);
		return mRootView;
	}

	/**
	 * Refreshes the name each time the fragment resumes, so a login finished in the flow started
	 * by onChangeNickname shows up. Guests see their guest nick in a formatted string.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AccountUtils.isLoggedIn()) {
			UIUtils.setTextMaybeEmpty((TextView) mRootView.findViewById(R.id.tv_share_name), AccountUtils.getUsername());
		} else {
			UIUtils.setTextMaybeEmpty(getResources(), (TextView) mRootView.findViewById(R.id.tv_share_name),
					R.string.description_guest_nick, AccountUtils.getGuestNick());
		}
	}

	/**
	 * Content is read first; then the channel is either fixed by the arguments or chosen from the
	 * spinner list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showShareContent();
		if (!prepareOptionalChannel()) {
			buildAvailableChannel();
		}
	}

	/**
	 * Returns true only when the arguments carry a QNA_LIST, ITEMS or COMPAT_CLINIC channel, which
	 * then becomes the fixed target. QNA_LIST gets a single locked spinner entry, with a missing
	 * label filled in. ITEMS and COMPAT_CLINIC hide the action, recipient and picture panels,
	 * leaving text only. Any other type returns false, so the full list is shown.
	 */
	private boolean prepareOptionalChannel() {
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		if (intent.hasExtra("wallpost.share.CHANNEL")) {
			ShareChannel c = (ShareChannel) intent.getSerializableExtra("wallpost.share.CHANNEL");
			LayoutType layoutType = LayoutType.valueOf(c.channelType);
			if (LayoutType.QNA_LIST == layoutType) {
				if (TextUtils.isEmpty(c.label)) {
					c.setLabel(ItemHelper.getCustomerName(getActivity(), c.layoutId, c.chatroomId));
				}
				mShareContent.prepareChannel(c);
				showChannelAdapter(Lists.newArrayList(c));
				mSpinner.setEnabled(false);
			} else if (LayoutType.ITEMS == layoutType || LayoutType.COMPAT_CLINIC == layoutType) {
				mShareContent.prepareChannel(c);
				mRootView.findViewById(R.id.action_panel_layout).setVisibility(View.GONE);
				mRootView.findViewById(R.id.card_compose_to).setVisibility(View.GONE);
				mRootView.findViewById(R.id.picture_panel_layout).setVisibility(View.GONE);
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * An empty channel list leads to a dialog that can only exit. Otherwise the first channel
	 * whose type matches the argument's is preselected. For an argument of type QNA and a list of
	 * WALLPOST, QNA, QNA, index 1 is chosen.
	 */
	private void buildAvailableChannel() {
		final List<ShareChannel> channels = TemplateUtils.getChannelList();
		if (channels.size() == 0) {
			warnEmptyChannel();
		} else {
			showChannelAdapter(channels);

			Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
			if (intent.hasExtra("wallpost.share.CHANNEL")) {
				ShareChannel c = (ShareChannel) intent.getSerializableExtra("wallpost.share.CHANNEL");
				for (int index = 0; index < channels.size(); index++) {
					if (c.channelType.equals(channels.get(index).channelType)) {
						mSpinner.setSelection(index, true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Labels keep the same index as channels, so the listener maps a spinner position straight
	 * back to its channel. The spinner also reports its initial selection here, so a channel is
	 * prepared without any user choice.
	 */
	private void showChannelAdapter(final List<ShareChannel> channels) {
		ArrayList<String> labels = new ArrayList<String>();
		for (ShareChannel c : channels) {
			labels.add(c.getLabel());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mShareContent.prepareChannel(channels.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Fills the compose view from the share intent's action and MIME type. Of multiple images the
	 * first is previewed; the others go straight into the outgoing bundle.
	 */
	private void showShareContent() {
		mBundle = new Bundle();
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		// "_action", "_type" and "_appid" carry the original share intent's action, MIME type and
		// app id inside the fragment arguments.
		String action = intent.getStringExtra("_action");
		String type = intent.getStringExtra("_type");
		mAppId = intent.getStringExtra("_appid");

		// For plain text, the subject (if present) and a space come before the text: subject "Hi"
		// and text "there" give "Hi there".
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				StringBuilder sb = new StringBuilder();
				if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) {
					sb.append(intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
					sb.append(" ");
				}
				sb.append(intent.getStringExtra(android.content.Intent.EXTRA_TEXT));
				mShareContent.insertWord(sb.toString());
				HelpUtils.trackEvent(mAppId, "Share Intent: Text", "Post");
			} else if (type.startsWith("image/")) {
				Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				mShareContent.insertPicture(uri);
				HelpUtils.trackEvent(mAppId, "Share Intent: Image", "Post");
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				// The first picture is shown and sent as one shared picture is; the others go with it.
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				mShareContent.insertPicture(uris.remove(0));
				mBundle.putParcelableArrayList("wallpost.share.pictures.outside", uris);
			}
		} else {
			// Any other action still uses EXTRA_TEXT as the message, if present.
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				mShareContent.insertWord(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to one handler per action view registered in onCreateView.
		switch (v.getId()) {
		case R.id.iv_share_rotate:
			onRotateAction();
			break;

		case R.id.iv_share_crop:
			onCropAction();
			break;

		case R.id.tv_action_cancel:
			onCancelAction();
			break;

		case R.id.tv_action_share:
			onShareAction();
			break;

		case R.id.tv_share_name:
			onChangeNickname();
			break;

		case R.id.tv_action_camera:
			onCameraAction();
			break;

		case R.id.tv_action_gallery:
			onGalleryAction();
			break;

		case R.id.tv_action_mood:
			onMoodAction();
			break;

		case R.id.iv_content_remove:
			onRemovePictureContent();
			break;
		}
	}

	/**
	 * Asks for confirmation only when the draft has text, a picture or a sticker; an empty draft
	 * just closes the activity.
	 */
	public void onCancelAction() {
		if (mShareContent.hasContent()) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(R.string.description_cancel_share)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
							HelpUtils.trackEvent(mAppId, "Cancel", "Keyboard");
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} else {
			getActivity().finish();
		}
	}

	private void onMoodAction() {
		// The insert position must be saved before the picker opens; insertEmotion throws without
		// it.
		mShareContent.prepareEmotion();
		HelpUtils.showEmotion(getActivity(), ShareUtils.RequestCode.SHAREINTENT_EMOTION);
		
		HelpUtils.trackEvent(mAppId, "Click", "Smile");
		HelpUtils.trackEvent(mAppId, "Mood", "Post");
	}

	private void onGalleryAction() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Started on the activity, so the result arrives in the activity's onActivityResult; the
		// host then passes the Uri to onGallerySelected.
		getActivity().startActivityForResult(intent, ShareUtils.RequestCode.SHAREINTENT_GALLERY);
		
		HelpUtils.trackEvent(mAppId, "Click", "Gallery");
		HelpUtils.trackEvent(mAppId, "Gallery", "Post");
	}

	private void onCameraAction() {
		// Take picture using camera.
		File file = mShareContent.prepareCapturePicture();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		getActivity().startActivityForResult(intent, ShareUtils.RequestCode.SHAREINTENT_CAPTURE_IMAGE);
		
		HelpUtils.trackEvent(mAppId, "Click", "Camera");
		HelpUtils.trackEvent(mAppId, "Camera", "Post");
	}

	private void onRemovePictureContent() {
		mShareContent.cleanPictureContent();
	}

	private void onCropAction() {
		// Applies any pending rotation first, so the crop works on the rotated file. The crop
		// output goes to the same Uri, overwriting the picture file in place.
		File f = mShareContent.prepareCropPicture();
		if (f != null) {
			Uri uri = Uri.fromFile(f);
			Intent intent = new Intent();
			intent.setClass(getActivity(), CropImage.class);
			intent.setData(uri);
			intent.putExtra("crop", true);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
			getActivity().startActivityForResult(intent, ShareUtils.RequestCode.SHAREINTENT_CROP_PIC);
		}
	}

	private void onRotateAction() {
		mShareContent.rotatePicture();
	}

	/**
	 * mBundle may already carry the extra pictures from a multi-image share.
	 */
	private void onShareAction() {
		mShareContent.packShareContent(mBundle);
		mCallback.onConfirmDialog(mBundle);
		HelpUtils.trackEvent(mAppId, "Click", "Send");
	}

	/**
	 * Guests start the login flow, passing whether the current channel is WALLPOST; logged-in
	 * users only get a toast.
	 */
	private void onChangeNickname() {
		if (!AccountUtils.isLoggedIn()) {
			// Reads the prepared channel, so a channel must be set before the name is tapped.
			AccountUtils.startLoginFlow(getActivity(), LayoutType.WALLPOST == LayoutType.valueOf(mShareContent.channel.channelType), null);
			HelpUtils.trackEvent(mAppId, "Click Nickname", "Post");
		} else {
			Toast.makeText(getActivity(), R.string.description_username, Toast.LENGTH_SHORT).show();
			HelpUtils.trackEvent(mAppId, "Click Username", "Post");
		}
	}

	/**
	 * Tints the compose indicator with a fixed colour when the message is non-empty and shows the
	 * plain icon otherwise.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		Drawable dw;
		if (editable.length() > 0) {
			dw = ColorDrawableUtils.setActionIconColor(R.drawable.ic_action_compose_light, 0xFF489935);
		} else {
			dw = ColorDrawableUtils.getHoloIcon(R.drawable.ic_action_compose_light);
		}
		((ImageView) mRootView.findViewById(R.id.iv_indicator_word)).setImageDrawable(dw);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * The type field selects an inline emotion (icon plus text in the message) or a sticker (image
	 * panel); other types are ignored.
	 */
	public void onEmotionSelected(Bundle bundle) {
		int type = bundle.getInt("wallpost.emotion.sticker.type");
		int rid = bundle.getInt("wallpost.emotion.sticker.rid");
		String strEmotion = bundle.getString("wallpost.emotion.sticker.string");

		switch (type) {
		case EmotionActivity.TYPE_EMOTION: {
			// inline emotion icon
			mShareContent.insertEmotion(rid, strEmotion);
			break;
		}
		case EmotionActivity.TYPE_STICKER: {
			// sticker image
			mShareContent.insertSticker(strEmotion);
			break;
		}
		}
	}

	public void onGallerySelected(Uri data) {
		mShareContent.insertPicture(data);
	}

	public void onCancelCamera() {
		mShareContent.cleanPictureContent();
	}

	/**
	 * Guards against being called before onCreateView has created the draft.
	 */
	public void tryToReloadShareContent() {
		if (mShareContent != null) {
			mShareContent.reloadPictureContent();
		}
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to receive the packed share
	 * content.
	 */
	public interface ConfirmDialogListener {
		/**
		 * Callback for when the share content has been confirmed.
		 */
		public void onConfirmDialog(Bundle bundle);
	}

	/**
	 * A dummy implementation of the {@link ConfirmDialogListener} interface
	 * that does nothing. Used only when this fragment is not attached to an
	 * activity.
	 */
	private static ConfirmDialogListener sDummyCallbacks = new ConfirmDialogListener() {
		@Override
		public void onConfirmDialog(Bundle bundle) {
		}
	};

	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved first. If the data
	 * directory resolves to /x/app, then /x/app/files/a.jpg matches, but /x/app2/a.jpg does not,
	 * because of the appended separator.
	 */
	private boolean isAppPrivateFile(File file) throws IOException {
		String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}

	/**
	 * The dialog cannot be dismissed; its only button closes the activity.
	 */
	private void warnEmptyChannel() {
		new AlertDialog.Builder(getActivity()).setTitle(AppHelper.getAppName(mAppId))
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.err_empty_chat_channel)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getActivity().finish();
					}
				}).setCancelable(false).create().show();
	}

	/**
	 * Serializable so it can travel as the "wallpost.share.CHANNEL" extra. The factories set the
	 * type and the ids that packShareContent reads for it; ITEMS stores its item id in chatroomId.
	 */
	public static class ShareChannel implements Serializable {
		private static final long serialVersionUID = -3895902528216245676L;
		public String chatroomId;
		private String label;
		public String channelType;
		public String layoutId;

		/**
		 * Private, so channels are built only through the typed factories.
		 */
		private ShareChannel(String ch) {
			channelType = ch;
		}

		public static ShareChannel newChatroom(String cid, String lid) {
			return new ShareChannel(LayoutType.QNA.name()).setChatId(cid).setLayoutId(lid);
		}

		public static ShareChannel newAdminChatroom(String cid, String lid) {
			return new ShareChannel(LayoutType.QNA_LIST.name()).setChatId(cid).setLayoutId(lid);
		}

		public static ShareChannel newWallpost(String lid) {
			return new ShareChannel(LayoutType.WALLPOST.name()).setLayoutId(lid);
		}

		public static ShareChannel newItemComments(String itemId) {
			return new ShareChannel(LayoutType.ITEMS.name()).setItemId(itemId);
		}

		public static ShareChannel newClinicChatroom(String cid) {
			return new ShareChannel(LayoutType.COMPAT_CLINIC.name()).setChatId(cid);
		}

		public String getLabel() {
			return label;
		}

		private ShareChannel setItemId(String itemId) {
			chatroomId = itemId;
			return this;
		}

		private ShareChannel setChatId(String cid) {
			chatroomId = cid;
			return this;
		}

		private ShareChannel setLayoutId(String lid) {
			layoutId = lid;
			return this;
		}

		public ShareChannel setLabel(String lbl) {
			label = lbl;
			return this;
		}
	}

}
