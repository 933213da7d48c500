package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

import java.util.Calendar;

/**
 * Date field whose tag is a TalnolorTime kept within minDate..maxDate; a bound of 0 leaves that side
 * open.
 */
public class CalendarDateScreen extends RouteItemView implements ActionListener {
	private Command backCommand = new Command(LocaleTimeUtil.translate("CMD_BACK"),
			Command.BACK, 1);
	private Command okCommand = new Command(LocaleTimeUtil.translate("CMD_OK"),
			Command.OK, 0);

	private int minDate = 0;
	private int maxDate = 0;
	private Screen resultHandler;
	private DialogPanel dialog;

	public CalendarDateScreen(String title, String tag, String name,
			String firstDateText, String lastDateText, Screen nextScreen) {
		super(title);
		setStyleQuiet("TA_DATE");
		setSelectMode(tag);
		try {
			if (firstDateText != null && (firstDateText.length() != 0)) {
				minDate = LocaleTimeUtil.toDayNumber(parseDate(firstDateText, "-"));
			}
			if (lastDateText != null && (lastDateText.length() != 0)) {
				maxDate = LocaleTimeUtil.toDayNumber(parseDate(lastDateText, "-"));
			}
			// Inverted bounds are dropped together, so the range becomes open on both sides.
			if (maxDate < minDate) {
				minDate = maxDate = 0;
			}

			// The name is used only when no lower bound is set; otherwise the field starts
			// at the lower bound. A parse failure keeps whatever bounds were already set.
			if ((name != null) && (minDate == 0)) {
				setTag(name);
			} else {
				setTag(LocaleTimeUtil.fromDayNumber(minDate));
			}
		} catch (Exception ex) {
			// reicht dummer Wert
		}
		resultHandler = nextScreen;
		IconSprite icon = null;
		try {
			icon = new IconSprite("buttons", "CALENDAR");
		} catch (Exception ex) {
			// reicht kein Icon
		}
		setIconState(new IconSprite[] { icon },
							null,
							new int[] { 0 });
	}

	public static TalnolorTime parseDate(String date, String sep) {
		TalnolorTime sdate = new TalnolorTime();
		// Datum steht hinter dem ersten Leerzeichen, falls vorhanden
		date = date.substring(date.indexOf(' ') + 1);
		String[] elem = TextUtils.split(date, sep);
		int y;
		int d;
		if (elem[0].length() == 4) { // yyyy-mm-dd
			y = Integer.parseInt(elem[0]);
			d = Integer.parseInt(elem[2]);
		} else { // dd-mm-yyyy
			d = Integer.parseInt(elem[0]);
			y = Integer.parseInt(elem[2]);
		}
		// Rejects years with fewer than four digits.
		if (y < 1000) { // nur vierstellige Jahre
			throw new RuntimeException();
		}
		sdate.setField(Calendar.YEAR, y); // Jahr
		sdate.setField(Calendar.DAY_OF_MONTH, d); // Tag
		sdate.setField(Calendar.MONTH, Integer.parseInt(elem[1]) - 1); // Monat, 0-basiert
		TalnolorTime res = new TalnolorTime();
		res.setMillis(sdate.getMillis());
		return res;
	}

	@Override
	public void onAction(Command c, Screen s) {
		// Only commands from the dialog built by the latest setCompact count; OK also needs a
		// chosen date.
		if ((c == backCommand) && (s == dialog)) {
			Talnolor.pushScreen(getResultHandler());
		} else if ((c == okCommand) && (s == dialog)
				&& (dialog.getSettings() != null)) {
			Talnolor.pushScreen(getResultHandler());
			setTag(dialog.getSettings());
		}
	}

	protected Screen getResultHandler() {
		return resultHandler;
	}

	@Override
	public void setTag(Object tag) {
		// A date outside the range is ignored and the previous tag kept; with no previous tag a
		// new TalnolorTime is used.
		Object o = getTag();
		TalnolorTime sdate = null;
		if (tag instanceof TalnolorTime) {
			sdate = (TalnolorTime) tag;
		} else if (tag instanceof String) {
			String s = (String) tag;
			if (s.length() > 0) {
				// The separator argument joins the localized date separator with "-".
				sdate = parseDate(s, LocaleTimeUtil.translate("INT_DATSEP") + "-");
			}
		}
		if (sdate != null) {
			// im zugelassenen Intervall
			if (((minDate == 0) && (maxDate == 0))
					|| ((minDate != 0) && (maxDate == 0) && (LocaleTimeUtil.toDayNumber(sdate) >= minDate))
					|| ((minDate == 0) && (maxDate != 0) && (LocaleTimeUtil.toDayNumber(sdate) <= maxDate))
					|| ((minDate != 0) && (maxDate != 0)
						&& (LocaleTimeUtil.toDayNumber(sdate) >= minDate)
						&& (LocaleTimeUtil.toDayNumber(sdate) <= maxDate))) {
				o = new TalnolorTime(sdate);
			}
		}
		if (o == null) {
			o = new TalnolorTime();
		}
		setTitle(LocaleTimeUtil.formatDate((TalnolorTime) o));
		super.setTag(o);
	}

	@Override
	public void setCompact(boolean compact) {
		// The compact flag is not read; every call builds a new dialog seeded with the current
		// tag.
		dialog = new DialogPanel(1, LocaleTimeUtil.translate("CAL_DATE"),
				this, okCommand, backCommand);
		dialog.setSettings((TalnolorTime) getTag());
		dialog.setActionListener(this);
		dialog.addItem(backCommand);
		dialog.addItem(okCommand);
		Talnolor.pushScreen(dialog);
	}

}
