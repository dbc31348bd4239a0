/*
 * Lets the user book or cancel a time slot for one clinic item. Once the activity exists and the
 * network is up, a loader fetches the item's dates and time slots from a web service, stores them
 * in mApointments and marks them on a calendar. A calendar tap or the add menu leads to
 * chooseTime, which keeps the picked slot in lastApointment and passes it to confirm_book. On
 * confirmation a PostCommandTask posts the command, and its callback flips the slot's mode and
 * finishes the activity on success. The one progress dialog pd covers both the load and the post.
 */
package com.talvavo.apps.ui.phone.clinic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.clinic.io.ValidTime;
import com.talvavo.apps.clinic.io.model.Apointment;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.ShareUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ly.network.Ly_Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeApointmentFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<ValidTime>>,
		PostCommandTask.OnPostActionCompleteListener {

	private static final String TAG = "MakeApointmentFragment";
	/**
	 * Null until the loader delivers; chooseDateByList and chooseTime treat null as having no
	 * appointments.
	 */
	private List<ValidTime> mApointments;
	private CalendarPickerView mCalendarView;
	private ProgressDialog pd;
	/**
	 * Slot picked last, kept so the cancel menu can repost it; mode is true when the slot is the
	 * user's own booking, and onPostActionComplete inverts it after a successful post.
	 */
	protected Apointment lastApointment;
	/**
	 * Set only in onPostActionComplete, false before that; it decides which one of the add and
	 * cancel menu items is visible.
	 */
	private boolean hadApointment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar_picker, container, false);
		mCalendarView = (CalendarPickerView) v.findViewById(R.id.calendar_view);
		mCalendarView.setOnInvalidDateSelectedListener(null);
		// Created with the view so onDestroyView always has a dialog to dismiss; not cancelable,
		// so Back cannot hide it while a load or post is running.
		pd = new ProgressDialog(getActivity());
		pd.setCancelable(false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no network no loader starts and no progress is shown, so mApointments stays null
		// and both pickers only show a toast.
		if (Utils.isNetworkConnected(getSherlockActivity())) {
			getLoaderManager().initLoader(0, null, this);
			pd.setMessage(getString(R.string.load_doctor_time));
			pd.show();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		pd.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_make_apointment, menu);
		menuAddApointment = menu.findItem(R.id.menu_add_reserve);
		menuCancelApointment = menu.findItem(R.id.menu_cancel_reserve);
		// Exactly one of the two items is visible: cancel when the user holds a booking, add
		// otherwise.
		menuCancelApointment.setVisible(hadApointment);
		menuAddApointment.setVisible(!hadApointment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.menu_cancel_reserve:
				// Cancelling reposts the stored slot; after a successful booking its mode is true,
				// so confirm_book asks for removal. With nothing stored the item just hides
				// itself.
				if (lastApointment != null) {
					confirm_book(lastApointment.date, lastApointment.time, lastApointment.mode, lastApointment.reason,
							lastApointment.itemid);
				} else {
					item.setVisible(false);
				}
				return true;
			case R.id.menu_add_reserve:
				chooseDateByList();
				return false;
		}
		return false;
	}

	private MenuItem menuAddApointment;

	private MenuItem menuCancelApointment;

	/**
	 * Lists each loaded date string in load order; picking row which hands that same string to
	 * chooseTime.
	 */
	public void chooseDateByList() {
		if (mApointments == null) {
			Toast.makeText(getActivity(), R.string.none_availabe_apointment, Toast.LENGTH_SHORT).show();
			return;
		} else {
			final List<String> dates = new ArrayList<String>();
			for (ValidTime apointment : mApointments) {
				dates.add(apointment.date);
			}
			String[] items = dates.toArray(new String[0]);
			AlertDialog adb = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.choose_reserve_date)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							chooseTime(dates.get(which));
						}
					}).create();
			adb.show();
			// When the loaded list is empty the dialog has no rows and this toast is shown with
			// it.
			if (dates.size() == 0) {
				Toast.makeText(getActivity(), R.string.none_availabe_apointment, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public Loader<List<ValidTime>> onCreateLoader(int id, Bundle args) {
		// The item id is taken from the data URI of the intent rebuilt from the fragment
		// arguments, the same way chooseTime gets it, so the loaded slots and the posted booking
		// name the same item.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		String itemId = ScheduleContract.Clinic.getItemId(intent.getData());
		return new AvailableReserveLoader(getSherlockActivity(), itemId);
	}

	@Override
	public void onLoadFinished(Loader<List<ValidTime>> loader, List<ValidTime> data) {
		// Hidden rather than dismissed because the same dialog is shown again while a booking is
		// posted.
		pd.hide();
		mApointments = data;
		showLayout(data);
	}

	/**
	 * With a null or empty list, an alert offers only an exit button that finishes the activity.
	 * Otherwise the first and last entries bound the calendar, which relies on the list being in
	 * date order; one day is added to the last date, so a last date of the 10th gives a range end
	 * of the 11th.
	 */
	private void showLayout(List<ValidTime> dates) {
		if (dates == null || dates.size() == 0) {
			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.empty_apointment_date)
					.setPositiveButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									getActivity().finish();
								}
							})
					.create()
					.show();
		} else {
			try {
				ValidTime start = dates.get(0);
				Date minDate = Utils.TALVAVO_DATE_FORMAT.parse(start.date);
				ValidTime end = dates.get(dates.size() - 1);
				Calendar maxCalendar = Calendar.getInstance();
				maxCalendar.setTime(Utils.TALVAVO_DATE_FORMAT.parse(end.date));
				maxCalendar.add(Calendar.DATE, 1);
				Date maxDate = maxCalendar.getTime();

				final List<Date> selectableDates = new ArrayList<Date>();
				for (ValidTime d : dates) {
					selectableDates.add(Utils.TALVAVO_DATE_FORMAT.parse(d.date));
				}
				// In multiple mode every loaded date is pre-selected, marking the bookable days.
				mCalendarView.init(minDate, maxDate)
						.inMode(CalendarPickerView.SelectionMode.MULTIPLE)
						.withSelectedDates(selectableDates);
				// The filter serves as a tap handler: each tap sends the date, formatted back into
				// the service's string form, to chooseTime, and returning false leaves the
				// calendar's selection unchanged. A tapped day that was not loaded only gets the
				// toast from chooseTime.
				mCalendarView.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {

					@Override
					public boolean isDateSelectable(Date date) {
						chooseTime(Utils.TALVAVO_DATE_FORMAT.format(date));
						return false;
					}
				});
				mCalendarView.setVisibility(View.VISIBLE);
			} catch (ParseException e) {
				LogUtils.LOGW(TAG, e.toString());
				Toast.makeText(getActivity(), R.string.err_parse_format, Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<List<ValidTime>> loader) {

	}

	public void updateDescriptionView(String stringExtra) {

	}

	/**
	 * Uses the first loaded entry whose date string equals targetDate exactly and skips entries
	 * with an empty date. The times and the isMe flags are built as parallel arrays, so index
	 * which in the dialog picks both a slot's time and whether it is the user's own. No match, or
	 * no loaded list, ends in a toast.
	 */
	public void chooseTime(final String targetDate) {
		if (mApointments != null) {
			boolean validDate = false;
			for (final ValidTime apointment : mApointments) {
				if (TextUtils.isEmpty(apointment.date) || !apointment.date.equals(targetDate))
					continue;
				validDate = true;
				List<ValidTime.TimeSlot> slots = apointment.slot;
				final List<String> times = new ArrayList<String>();
				final List<Boolean> isMes = new ArrayList<Boolean>();
				for (ValidTime.TimeSlot slot : slots) {
					times.add(slot.time);
					isMes.add(slot.isMe);
				}
				final String[] items = times.toArray(new String[0]);
				final Boolean[] mes = isMes.toArray(new Boolean[0]);
				AlertDialog adb = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.choose_reserve_time, targetDate))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
								final String date = targetDate;
								final String time = items[which];
								// True for the user's own slot, so confirming posts a cancel
								// instead of a booking.
								final boolean mode = mes[which];
								final String reason = intent.getStringExtra(ClinicMakeApointmentActivity.ARG_SERVICE_NAME);
								final String itemid = ScheduleContract.Clinic.getItemId(intent.getData());
								// keep for cancel usage later.
								lastApointment = new Apointment(targetDate, time, mode, reason, itemid);
								confirm_book(date, time, mode, reason, itemid);
							}
						}).create();
				adb.show();
				break;
			}
			if (!validDate) {
				Toast.makeText(getActivity(), R.string.none_availabe_apointment, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.none_availabe_apointment, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * mode picks the wording: true gives the removal question, an alert icon, the cancel title and
	 * a fixed cancel progress text; false gives the add question, which also serves as the
	 * progress text. The message is formatted with date, time and reason. OK shows pd and starts
	 * the post with this fragment as listener; Cancel only closes the dialog.
	 */
	private void confirm_book(final String date, final String time, final boolean mode, final String reason,
			final String itemid) {
		int title_id = 0;
		if (mode) {
			title_id = R.string.ask_remove_apointment;
		} else {
			title_id = R.string.ask_add_apointment;
		}
		final String msg = getString(title_id, date, time, reason);
		final String progressMessage = mode ? getString(R.string.cancel_apointment) : msg;
		AlertDialog adb = new AlertDialog.Builder(getActivity())
				.setIcon(mode ? android.R.drawable.ic_dialog_alert : 0)
				.setTitle(mode ? R.string.cancel_apointment : R.string.description_make_apointment)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pd.setMessage(progressMessage);
						pd.show();
						Utils.executeAsyncTask(new PostCommandTask(getSherlockActivity().getApplicationContext(),
								getFragmentManager(), MakeApointmentFragment.this).apointment(date, time, mode,
								reason, itemid), (Void) null);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();

		adb.show();
	}

	@Override
	public void onPostActionComplete(boolean wasSuccessfull, Bundle mArgs) {
		if (wasSuccessfull && lastApointment != null) {
			lastApointment.mode = !lastApointment.mode;
			hadApointment = lastApointment.mode;
			// When the item type is "8", only a toast is shown, of the booking or of the cancel.
			// Otherwise the appointment list for this app is opened. The activity finishes in both
			// cases.
			boolean isDoctor = ShareUtils.ShareItems.TYPE_ITEM_RESERVE_ABLE.equals(ItemHelper.getItemType(mArgs
					.getString("clinic.apointment.doctor.item.id")));
			if (isDoctor) {
				Toast.makeText(getActivity(), lastApointment.mode ? R.string.apointment_add_success
						: R.string.apointment_cancel_success, Toast.LENGTH_LONG).show();
			} else {
				Uri uri = ScheduleContract.Clinic.buildApointmentUri(TemplateUtils.getAppId());
				HelpUtils.startUriActivity(getActivity(), uri);
			}
			getActivity().finish();
		} else {
			lastApointment = null;
		}
		pd.hide();
	}

	/**
	 * Fetches the slots for one item id and caches them in mResults, so a restarted loader returns
	 * the cache without a new request.
	 */
	public static class AvailableReserveLoader extends AsyncTaskLoader<List<ValidTime>> {
		private static final String tag = "AvailableReserveLoader";
		private List<ValidTime> mResults;
		private String JSON_URL = "https://service.example/m3/time_available.php";
		private Activity ctx;
		private String mItemId;
		JSONObject json;
		String errorResult;

		public AvailableReserveLoader(Activity context, String itemId) {
			super(context);
			ctx = context;
			mItemId = itemId;
		}

		@Override
		public List<ValidTime> loadInBackground() {
			List<ValidTime> validTime = new ArrayList<ValidTime>();
			// The query string is the login info, a client key and item_id, appended in that order
			// to the base URL.
			String url = JSON_URL + AccountUtils.getUserLoginInfo()
					+ "&clientKey=" + "YOUR_CLIENT_KEY" + "&item_id=" + mItemId;
			json = Ly_Http.GetJSONObject_Compat(url, ctx);
			// A failed request gives null, which showLayout handles like an empty list.
			if (json == null) {
				return null;
			}
			try {
				// Each result entry needs a "date" string and a "timeslot" array; if either is
				// missing, getString or getJSONArray throws and the entries parsed so far are
				// returned. For each slot only the string "1" counts as true for available and
				// isMe; any other or missing value is false.
				if (json.optString("status").equalsIgnoreCase("OK")) {
					JSONArray result = json.getJSONArray("result");
					for (int i = 0; i < result.length(); i++) {
						ValidTime vt = new ValidTime();
						JSONObject timeslot = result.getJSONObject(i);
						vt.date = timeslot.getString("date");
						JSONArray arrTimeslot = timeslot.getJSONArray("timeslot");
						int len = arrTimeslot.length();
						vt.slot = new ArrayList<ValidTime.TimeSlot>();
						for (int j = 0; j < len; j++) {
							JSONObject json = arrTimeslot.getJSONObject(j);
							ValidTime.TimeSlot ts = new ValidTime.TimeSlot();
							ts.time = json.optString("time");
							ts.available = json.optString("available").equals("1");
							ts.isMe = json.optString("isMe").equals("1");
							vt.slot.add(ts);
						}
						validTime.add(vt);
					}

				} else {
					// An ERROR status with a non-empty result text is shown as a toast posted to
					// the UI thread, because this method runs on a worker thread; an empty list is
					// still returned.
					if ("ERROR".equalsIgnoreCase(json.optString("status"))) {
						errorResult = json.optString("result");
						if (!TextUtils.isEmpty(errorResult)) {
							ctx.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ctx, errorResult, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
			} catch (JSONException e) {
				// Parse errors are only printed; the partly filled list is still returned.
				e.printStackTrace();
			}
			return validTime;
		}

		/* Runs on the UI thread */
		@Override
		public void deliverResult(List<ValidTime> results) {
			// Results arriving after a reset are released. The new list then replaces the cache
			// and is passed on only while the loader is started, and the replaced list is released
			// if it differs.
			if (isReset()) {
				// An async query came in while the loader is reset
				if (results != null) {
					onReleaseResources(results);
				}
			}
			List<ValidTime> oldResults = mResults;
			mResults = results;

			if (isStarted()) {
				super.deliverResult(results);
			}

			if (oldResults != null && oldResults != results) {
				onReleaseResources(oldResults);
			}
		}

		protected void onReleaseResources(List<ValidTime> results) {
			// For a simple List<> there is nothing to do. For something
			// like a Cursor, we would close it here.
		}

		/**
		 * Starts an asynchronous load of the AvailableReserveLoader. When the result is ready
		 * the callbacks will be called on the UI thread. If a previous load has been completed and is still valid the
		 * result may be passed to the
		 * callbacks immediately.
		 *
		 * <p/>
		 * Must be called from the UI thread
		 */
		@Override
		protected void onStartLoading() {
			if (mResults != null) {
				deliverResult(mResults);
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		@Override
		public void onCanceled(List<ValidTime> data) {
			super.onCanceled(data);
			// A cancelled load's results are released as well, since they are never delivered.
			onReleaseResources(data);
		}

		@Override
		protected void onReset() {
			// Stops any running load and drops the cache, so the next start forces a fresh
			// request.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			if (mResults != null) {
				onReleaseResources(mResults);
				mResults = null;
			}

		}

	}

}
