/*
 * Lets the user pick either a time of day or a calendar date for one TalnolorTime object, then
 * reports the outcome to an ActionListener. The constructor builds the picker and seeds it with
 * the current time, passing this panel as its listener. setSettings swaps in the object to edit
 * and pushes its fields into the picker. The picker's callbacks write the chosen fields back into
 * that object and then fire the success command, or fire the failure command on cancel.
 */
package de.talnolor.j2me;

import android.app.Dialog;
import android.view.View;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Calendar;

public final class DialogPanel extends Screen implements ChangeListener, SelectionChangeListener
{
	/**
	 * Fixed at construction, it decides which picker exists: only timePicker or only datePicker is
	 * non-null, so setSettings and getDialog must test the same value before dereferencing.
	 */
	private int mode;
	private TalnolorTime settings = null;
	private ActionListener listener = null;
	private Command onSuccessCommand = null;
	private Command onFailureCommand = null;
	private TimePickerDialog timePicker = null;
	private DateSelectDialog datePicker = null;

	public DialogPanel(int mode,String title,ActionListener listener,
		Command okCommand,Command failCommand)
	{
		this.mode = mode;
		this.listener = listener;
		onSuccessCommand = okCommand;
		onFailureCommand = failCommand;

		TalnolorTime time = new TalnolorTime();
		int year = time.getField(Calendar.YEAR);
		int month = time.getField(Calendar.MONTH);
		int day = time.getField(Calendar.DAY_OF_MONTH);
		int hour = time.getField(Calendar.HOUR_OF_DAY);
		int minute = time.getField(Calendar.MINUTE);

		// Mode 2 edits the time of day, any other mode edits the date
		if (mode == 2)
			timePicker = new TimePickerDialog(this,hour,minute);
		else
			datePicker = new DateSelectDialog(this,year,month,day);

		// Stores the same object that seeded the picker, so getSettings returns the current time
		// even if setSettings is never called.
		settings = time;
	}

	public TalnolorTime getSettings() { return settings; }

	/**
	 * Keeps the caller's reference, so later picker callbacks change the caller's object in place;
	 * a null argument fails on the first getField call.
	 */
	public void setSettings(TalnolorTime set)
    {
        settings = set;

		if (mode == 2) {
			int hour = settings.getField(Calendar.HOUR_OF_DAY);
			int minute = settings.getField(Calendar.MINUTE);

			timePicker.setTime(hour,minute);
		} else {
			int year = settings.getField(Calendar.YEAR);
			int month = settings.getField(Calendar.MONTH);
			int day = settings.getField(Calendar.DAY_OF_MONTH);

			datePicker.setDate(year,month,day);
		}
    }

	@Override
	public void onChange(boolean ok,int hour,int minute)
	{
		// On cancel the settings stay unchanged; the failure command fires only when both a
		// listener and a failure command were supplied.
		if (!ok) {
			if (listener != null && onFailureCommand != null)
				listener.onAction(onFailureCommand,this);
			return;
		}

		// Only hour and minute are overwritten, so the date part of the edited object is kept.
		settings.setField(Calendar.HOUR_OF_DAY,hour);
		settings.setField(Calendar.MINUTE,minute);

		if (listener != null && onSuccessCommand != null)
			listener.onAction(onSuccessCommand,this);
	}

	@Override
	public void onSelectionChanged(boolean ok,int day,int month,int year)
	{
		if (!ok) {
			if (listener != null && onFailureCommand != null)
				listener.onAction(onFailureCommand,this);
			return;
		}

		// Day, month and year mirror the ones read for the date picker in the constructor.
		settings.setField(Calendar.DAY_OF_MONTH,day);
		settings.setField(Calendar.MONTH,month);
		settings.setField(Calendar.YEAR,year);

		if (listener != null && onSuccessCommand != null)
			listener.onAction(onSuccessCommand,this);
	}

	/**
	 * No inline view is offered; the panel is shown only through getDialog.
	 */
	@Override
	public View getView() { return null; }

	@Override
	public Dialog getDialog() {
		// For mode 2 returns the time picker's dialog, for any other mode the date picker's.
		return mode == 2 ? timePicker.getDialog() : datePicker.getDialog();
	}
}
