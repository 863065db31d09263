/*
 * Shows a dialog with a date picker and a time picker and reports the chosen moment as a Date.
 * onCreate inflates the layout, keeps both pickers in fields, presets the time picker and fills an
 * AlertDialog.Builder, and onCreateDialog then only builds the dialog from that builder. The OK
 * button reads both pickers through getPickedDateTime and passes the result to the listener, while
 * Cancel notifies the listener and dismisses the fragment. The listener is optional, so both
 * buttons check it for null.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.datetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sap.mobile.healthcare.smartkeyboardextension.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends DialogFragment {

	private AlertDialog.Builder dateTimePickerDialogBuilder;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private DateTimePickerListener onDateTimeSetListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dateTimePickerDialogView = layoutInflater.inflate(
				R.layout.date_time_picker, null);
		datePicker = (DatePicker) dateTimePickerDialogView
				.findViewById(R.id.datePicker);
		timePicker = (TimePicker) dateTimePickerDialogView
				.findViewById(R.id.timePicker);

		initializeTimePickerWithCurrentTime();
		// The builder must be filled here, because onCreateDialog uses it without checking whether
		// it exists.
		prepareDateTimePickerDialog(dateTimePickerDialogView);
	}

	private void initializeTimePickerWithCurrentTime() {
		// The 12 or 24 hour display follows the device setting, and only the hour is taken from
		// the current time.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		Calendar now = Calendar.getInstance();
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
	}

	private void prepareDateTimePickerDialog(
			View dateTimePickerDialogView) {
		dateTimePickerDialogBuilder = new AlertDialog.Builder(getActivity());
		dateTimePickerDialogBuilder
				.setTitle(R.string.smartkeyboard_date_picker_heading);
		dateTimePickerDialogBuilder.setView(dateTimePickerDialogView);
		dateTimePickerDialogBuilder.setPositiveButton(
				R.string.smartkeyboard_date_picker_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Date dateAndTime = getPickedDateTime();
						if (onDateTimeSetListener != null) {
							onDateTimeSetListener.onDateTimePicked(dateAndTime);
						}
					}
				});
		dateTimePickerDialogBuilder.setNegativeButton(
				R.string.smartkeyboard_date_picker_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (onDateTimeSetListener != null) {
							onDateTimeSetListener.onDatePickingCanceled();
						}
						// The fragment is dismissed only after the listener has been told about
						// the cancel.
						DateTimePicker.this.dismiss();
					}
				});
	}

	private Date getPickedDateTime() {
		int year = datePicker.getYear();
		// DatePicker months count from zero, as Calendar months do, so the value is passed on
		// unchanged.
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();

		Integer hour = timePicker.getCurrentHour();
		Integer minute = timePicker.getCurrentMinute();

		// Calendar.set does not clear seconds or milliseconds, so picking 14:30 at 10:05:42.123
		// gives 14:30:42.123.
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(year, month, day, hour, minute);
		return getDateFromCalendar(calendar);
	}

	private Date getDateFromCalendar(java.util.Calendar calendar) {
		return new Date(calendar.getTimeInMillis());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dateTimePickerDialogBuilder.create();
	}

	public interface DateTimePickerListener {
		public void onDateTimePicked(Date dateTime);

		public void onDatePickingCanceled();
	}

	public void setDateTimePickerListener(DateTimePickerListener listener) {
		onDateTimeSetListener = listener;
	}
}
