package de.talnolor.j2me;

import android.app.Dialog;
import android.view.View;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

/**
 * Wraps either a time picker or a date picker. Which one is chosen by mode. A confirmed pick is
 * written into settings and reported with the success command. A cancelled pick is reported with
 * the failure command.
 */
public final class DialogPanel extends Screen implements ChangeListener, SelectionChangeListener
{
	private int mode;
	private TalnolorTime settings = null;
	private ActionListener listener = null;
	private Command onSuccessCommand = null;
	private Command onFailureCommand = null;
	private TimePickerDialog routeDialog = null;
	private DateSelectDialog timeDialog = null;

	public DialogPanel(int mode,String title,ActionListener listener,
		Command okCommand,Command failCommand)
	{
		this.mode = mode;
		this.listener = listener;
		onSuccessCommand = okCommand;
		onFailureCommand = failCommand;

		// The current time seeds whichever picker is built and also becomes the initial settings.
		TalnolorTime time = new TalnolorTime();
		int year = time.getField(1);
		int month = time.getField(2);
		int day = time.getField(5);
		int hour = time.getField(11);
		int minute = time.getField(12);

		// Mode 2 edits the time of day, any other mode edits the date
		if (mode == 2)
			routeDialog = new TimePickerDialog(this,hour,minute);
		else
			timeDialog = new DateSelectDialog(this,year,month,day);

		settings = time;
	}

	public TalnolorTime getSettings() { return settings; }

	public void setSettings(TalnolorTime set)
    {
        settings = set;

		// Only the picker chosen by mode in the constructor exists; the other stays null. set must
		// not be null.
		if (mode == 2) {
			int hour = settings.getField(11);
			int minute = settings.getField(12);

			routeDialog.setTime(hour,minute);
		} else {
			int year = settings.getField(1);
			int month = settings.getField(2);
			int day = settings.getField(5);

			timeDialog.setDate(year,month,day);
		}
    }

	@Override
	public void onChange(boolean ok,int hour,int minute)
	{
		// A cancelled pick leaves settings unchanged. Each command fires only when both it and the
		// listener are non-null.
		if (!ok) {
			if (listener != null && onFailureCommand != null)
				listener.onAction(onFailureCommand,this);
			return;
		}

		settings.setField(11,hour);
		settings.setField(12,minute);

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

		// Fields 5, 2 and 1 mirror the ones read for the date picker in the constructor.
		settings.setField(5,day);
		settings.setField(2,month);
		settings.setField(1,year);

		if (listener != null && onSuccessCommand != null)
			listener.onAction(onSuccessCommand,this);
	}

	@Override
	public View getView() { return null; }

	@Override
	public Dialog getDialog() {
		return mode == 2 ? routeDialog.getDialog() : timeDialog.getDialog();
	}
}
