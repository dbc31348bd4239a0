/*
 * Shows a clinic's profile actions and passes each button press to the host activity through
 * Callbacks. onCreateView inflates the layout, keeps the four action buttons and tints their
 * icons. showClinicLayout must run after that: for a doctor it shows only the chatroom-list
 * button, and for a patient it wires the record, chatroom and inform buttons. onActivityCreated
 * closes the host activity when there is no network.
 */
package com.talvavo.apps.ui.clinic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.ColorDrawableUtils;
import com.talvavo.apps.util.Utils;

/**
 * Shows the clinic profile actions for a patient or a doctor.
 */
public class ClinicProfileFragment extends SherlockFragment {
	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
	private static final String tag = "ClinicProfileFragment";
	CharSequence mEmptyText;
	View mProgressContainer;
	View mListContainer;
	TextView mStandardEmptyView;
	View mEmptyView;
	ListView mList;
	boolean mListShown;
	/**
	 * Holds the stub until onAttach and gets it back in onDetach, so a press after detaching does
	 * nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private View btnApointmentRecord;
	private View btnChatroom;
	private View btnChatroomList;
	private View btnInform;
	final private Handler mHandler = new Handler();

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_clinic_profile,
				container, false);
		btnApointmentRecord = v.findViewById(R.id.btn_reserve_record);
		btnChatroom = v.findViewById(R.id.btn_qna);
		btnChatroomList = v.findViewById(R.id.btn_qna_list);
		btnInform = v.findViewById(R.id.btn_inform);
		ColorDrawableUtils.setHoloIcon(v, R.id.ic_action_reserve_record,
				R.drawable.ic_action_reserve_record);
		ColorDrawableUtils.setHoloIcon(v, R.id.ic_action_qna,
				R.drawable.ic_action_qna);
		ColorDrawableUtils.setHoloIcon(v, R.id.ic_action_qna_list,
				R.drawable.ic_action_qna);
		ColorDrawableUtils.setHoloIcon(v, R.id.ic_action_inform,
				R.drawable.ic_action_inform);
		return v;
	}

	/**
	 * Only click listeners are set here; visibility stays as the layout defines it. The chatroom
	 * listener keeps clinicId and passes it on each press.
	 */
	private void show_layout_patient(final String clinicId) {
		btnApointmentRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCallbacks.onApointmentRecordSelected();
			}
		});
		btnChatroom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCallbacks.onChatroomSelected(clinicId);
			}
		});
		btnInform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCallbacks.onInformSelected();
			}
		});
	}

	/**
	 * Hides the three patient buttons, then shows and wires only the chatroom-list button.
	 */
	private void show_layout_doctor() {
		btnChatroomList.setVisibility(View.VISIBLE);
		btnApointmentRecord.setVisibility(View.GONE);
		btnChatroom.setVisibility(View.GONE);
		btnInform.setVisibility(View.GONE);
		btnChatroomList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mCallbacks.onChatroomListSelected();
			}
		});
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// A host without Callbacks fails at the cast, and the error is rethrown with the
		// activity's text in its message.
		try {
			mCallbacks = (Callbacks) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement callbacks");
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(
				false);
		setHasOptionsMenu(true);
		// When offline, a short message appears and the host activity is finished, so the profile
		// never stays on screen without a network.
		if (!Utils.isNetworkConnected(getSherlockActivity())) {
			Toast.makeText(getActivity(), R.string.offline, Toast.LENGTH_SHORT)
					.show();
			getActivity().finish();
		}
	}

	/**
	 * This uses the button fields, which onCreateView sets, so calling it before the view exists
	 * would throw a NullPointerException.
	 */
	public void showClinicLayout(final boolean is_doctor, final String clinicId) {
		if (is_doctor)
			show_layout_doctor();
		else
			show_layout_patient(clinicId);
	}

	public interface Callbacks {
		public boolean onChatroomSelected(String chatroomId);

		public void onApointmentRecordSelected();

		public void onInformSelected();

		public void onChatroomListSelected();
	}

	/**
	 * The stub accepts every chatroom selection by returning true; its other methods do nothing.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onApointmentRecordSelected() {
		}

		@Override
		public boolean onChatroomSelected(final String chatroomId) {
			return true;
		}

		@Override
		public void onInformSelected() {
			return;
		}

		@Override
		public void onChatroomListSelected() {
			return;
		}
	};

}
