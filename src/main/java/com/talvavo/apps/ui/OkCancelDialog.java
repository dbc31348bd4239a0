/*
 * Shows one dialog of two kinds: a text prompt or a yes/no confirmation, picked by a type name
 * stored in the arguments. Each factory stores the title, the description, and either default text
 * or button string resources. onCreateView and onClick both read the type back with
 * DialogType.valueOf, so the arguments must come from a factory. The result goes to the host
 * activity through ConfirmDialogListener, and the dialog then dismisses itself. The host must
 * implement that listener or attaching fails.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavo.app.R;

public class OkCancelDialog extends DialogFragment implements
		TextView.OnEditorActionListener, Button.OnClickListener {
	// Use this instance of the interface to deliver action events
	private ConfirmDialogListener mCallback;

	private Button btnOk, btnCancel;

	private EditText mEditText;

	/**
	 * Casts the host to the listener here so that every later callback can assume it is set.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ConfirmDialogListener so we can send events to the
			// host
			mCallback = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnLoadFinishedListener");
		}
	}

	public interface ConfirmDialogListener {
		public void onFinishInputDialog(String inputText);

		public void onConfirmDialog(boolean isOK);
	}

	enum DialogType {
		TEXT_INPUT, YES_NO;
	}
	
	private static final String BUNDLE_LAYOUT_TYPE = "layout.type";
	private static final String BUNDLE_LAYOUT_TITLE = "layout.title.text";
	private static final String BUNDLE_LAYOUT_DESCRIPTION = "layout.descripotion";
	private static final String BUNDLE_LAYOUT_DEFAULT_TEXT = "layout.default.text";

	private static final String BUNDLE_BTN_POSITIVE = "layout.button.positive";
	private static final String BUNDLE_BTN_NEGATIVE = "layout.button.negative";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		final Bundle bundle = getArguments();

		// valueOf fails if the type string is missing or unknown, which is why the factories
		// always set it.
		final DialogType dialogType = DialogType.valueOf(bundle
				.getString(BUNDLE_LAYOUT_TYPE));

		switch (dialogType) {
		case TEXT_INPUT:
			view = inflater.inflate(R.layout.fragment_edit_text, container);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.tv_input_password);
			tvTitle.setText(bundle.getString(BUNDLE_LAYOUT_DESCRIPTION));
			mEditText = (EditText) view.findViewById(R.id.txt_your_name);
			mEditText.setText(bundle.getString(BUNDLE_LAYOUT_DEFAULT_TEXT));
			btnOk = (Button) view.findViewById(R.id.btnOk);
			// An empty or missing title leaves the dialog's default title untouched.
			if (!TextUtils.isEmpty(bundle.getString(BUNDLE_LAYOUT_TITLE))) {
				getDialog().setTitle(bundle.getString(BUNDLE_LAYOUT_TITLE));
			}

			// Show soft keyboard automatically and request focus to field
			mEditText.requestFocus();
			// Asks for the keyboard to be shown when the dialog window takes focus, together with
			// the focus request on the field.
			getDialog()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			// Both the keyboard's done action and the OK button finish the text prompt through
			// returnResult.
			mEditText.setOnEditorActionListener(this);
			btnOk.setOnClickListener(this);
			break;

		case YES_NO:
			view = inflater.inflate(R.layout.fragment_ok_cancel, container);
			TextView tvDescription = (TextView) view
					.findViewById(R.id.tv_title);
			tvDescription.setText(bundle.getString(BUNDLE_LAYOUT_DESCRIPTION));
			btnCancel = (Button) view.findViewById(R.id.btnCancel);
			// A resource id of 0 hides that button, e.g. newInstance(t, d, R.string.x, 0) shows OK
			// only; a non-zero value is used as a string resource.
			int res_cancel = bundle.getInt(BUNDLE_BTN_NEGATIVE);
			if (res_cancel == 0) {
				btnCancel.setVisibility(View.GONE);
			} else {
				btnCancel.setText(res_cancel);
			}

			btnOk = (Button) view.findViewById(R.id.btnOk);
			int res_ok = bundle.getInt(BUNDLE_BTN_POSITIVE);
			if (res_ok == 0) {
				btnOk.setVisibility(View.GONE);
			} else {
				btnOk.setText(res_ok);
			}

			if (!TextUtils.isEmpty(bundle.getString(BUNDLE_LAYOUT_TITLE))) {
				getDialog().setTitle(bundle.getString(BUNDLE_LAYOUT_TITLE));
			}

			btnOk.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			break;
		}

		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			returnResult();
			return true;
		}
		return false;
	}

	/**
	 * Sends the field's current text, then closes; dismiss runs after the callback returns.
	 */
	private void returnResult() {
		mCallback.onFinishInputDialog(mEditText.getText().toString());
		this.dismiss();
	}

	@Override
	public void onClick(View v) {
		DialogType dialogType = DialogType.valueOf(getArguments().getString(
				BUNDLE_LAYOUT_TYPE));

		switch (dialogType) {
		case TEXT_INPUT:
			returnResult();
			break;
		case YES_NO:
			// True only when the clicked view is the OK button; Cancel reports false.
			mCallback.onConfirmDialog(R.id.btnOk == v.getId());
			this.dismiss();
			break;
		}
	}

	/**
	 * Builds a text prompt; no button resources are stored because that layout's OK button keeps
	 * its own text.
	 */
	public static OkCancelDialog newInputTextInstance(String title,
			String description, String defaultText) {
		OkCancelDialog f = new OkCancelDialog();
		Bundle data = new Bundle();
		data.putString(BUNDLE_LAYOUT_TITLE, title);
		data.putString(BUNDLE_LAYOUT_DESCRIPTION, description);
		data.putString(BUNDLE_LAYOUT_DEFAULT_TEXT, defaultText);
		data.putString(BUNDLE_LAYOUT_TYPE, DialogType.TEXT_INPUT.name());
		f.setArguments(data);
		return f;
	}

	/**
	 * Uses the platform's ok and cancel strings, so both buttons are shown.
	 */
	public static OkCancelDialog newInstance(String title, String description) {
		return newInstance(title, description, android.R.string.ok,
				android.R.string.cancel);
	}

	public static OkCancelDialog newInstance(String title, String description,
			int resIdOk, int resIdCancel) {
		OkCancelDialog f = new OkCancelDialog();
		Bundle data = new Bundle();
		data.putString(BUNDLE_LAYOUT_TITLE, title);
		data.putString(BUNDLE_LAYOUT_DESCRIPTION, description);
		data.putString(BUNDLE_LAYOUT_TYPE, DialogType.YES_NO.name());
		data.putInt(BUNDLE_BTN_POSITIVE, resIdOk);
		data.putInt(BUNDLE_BTN_NEGATIVE, resIdCancel);
		f.setArguments(data);
		return f;
	}

}
