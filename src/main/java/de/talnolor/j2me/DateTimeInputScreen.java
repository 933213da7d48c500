/*
 * Shows a date field, a time field and an accept row, with two header rows passed to setCommands.
 * When OK is pressed while the accept row is selected, onAction copies the hour and minute held by
 * the time field into the date field's value. It then calls TalnolorTime.syncOffset on that value
 * and returns to the screen given to the constructor. Back returns there without changing
 * anything, and OK on any other row does nothing.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Calendar;
import java.util.Vector;

/**
 * A screen displaying a "Date" and "Time" field.
 */
public final class DateTimeInputScreen extends TextInputScreen implements
		ActionListener {

	/**
	 * Serves both as the translation key for the accept row's text and as that row's select mode,
	 * which onAction compares to tell the row apart from the two input fields.
	 */
	private final String acceptLabel = "ACCEPT";

	private Screen listener;

	private CalendarDateScreen dateField;

	private TimeInputForm timeField;

	public DateTimeInputScreen(Screen listener) {
		this.listener = listener;
		this.addItem(okCommand);
		this.addItem(backCommand);
		this.setActionListener(this);

		Vector items = new Vector();

		dateField = new CalendarDateScreen(LocaleTimeUtil.translate(
				"CAL_DATE"), "inputDate", "", "", "", this);
		timeField = new TimeInputForm(LocaleTimeUtil.translate("CAL_TIME"),
				"inputTime", "", "", "", this);

		items.addElement(dateField);
		items.addElement(timeField);

		RouteItemView item;

		item = new RouteItemView(LocaleTimeUtil.translate(acceptLabel));
		item.setSelectMode(acceptLabel);
		items.addElement(item);

		RouteItemView[] arr = new RouteItemView[items.size()];
		items.copyInto(arr);

		this.setItems(arr, 2);

		RouteItemView[] commands = new RouteItemView[2];

		commands[0] = new RouteItemView(new IconSprite(
				Talnolor.logoImage), LocaleTimeUtil.translate("CNF_TIMEZONE"));

		commands[0].setSingleLine(true);
		commands[0].setAlignments(new String[] { "B" });

		commands[1] = new RouteItemView(LocaleTimeUtil.translate("TF_CHKTIME"));
		commands[1].setSingleLine(true);

		this.setCommands(commands);
	}

	@Override
	public void onAction(Command c, Screen screen) {

		if (c == backCommand) {

			Talnolor.pushScreen(listener);

		} else if (c == okCommand
				&& this.getSelectedItem().getSelectMode().equals(acceptLabel)) {

			// The field tags hold TalnolorTime values. Hour and minute are copied from the time field
			// into the date object, which keeps its own day.
			TalnolorTime date = (TalnolorTime) dateField.getTag();
			TalnolorTime time = (TalnolorTime) timeField.getTag();

			date.setField(Calendar.HOUR_OF_DAY, time
					.getField(Calendar.HOUR_OF_DAY));
			date.setField(Calendar.MINUTE, time
					.getField(Calendar.MINUTE));

			// Called only after both fields are copied in, so it acts on the merged date and time.
			TalnolorTime.syncOffset(date);

			Talnolor.pushScreen(listener);
		}
	}
}
