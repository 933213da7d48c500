/*
 * Form row that keeps a time as its tag and opens a DialogPanel to change it. The constructor
 * turns the bound strings into minTime and maxTime with parseTime and toTimeValue. setTag takes a
 * TalnolorTime or a time string and stores it only if it lies within those bounds, refreshing the
 * title each time. setCompact opens the picker, and onAction passes its OK result back through
 * setTag after returning to the parent screen.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Calendar;

/**
 * Form item for a time, picked in a DialogPanel and limited to minTime..maxTime.
 */
public class TimeInputForm extends RouteItemView implements
        ActionListener {
    private Screen callback;
    private Command cmdBack = new Command(LocaleTimeUtil.translate("CMD_BACK"), Command.TYPE_BACK, 1);
    private Command cmdOk = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.TYPE_OK, 0);
    private DialogPanel calendarPicker;
    private int minTime = 0;
    private int maxTime = 0;

    public TimeInputForm(String title, String mode, String hint, String lowerBound, String upperBound, Screen parent) {
        super(title);

        setStyleQuiet("TA_TIME");
        setSelectMode(mode);

        // lowerBound gives minTime, upperBound maxTime. Parse failures are swallowed; bounds set
        // before the failure stay.
        try {
            if ((lowerBound != null) && (lowerBound.length() != 0)) {
                TalnolorTime rawData = parseTime(lowerBound);
                this.minTime = LocaleTimeUtil.toTimeValue(rawData);
            }
            if ((upperBound != null) && (upperBound.length() != 0)) {
                TalnolorTime rawData = parseTime(upperBound);
                this.maxTime = LocaleTimeUtil.toTimeValue(rawData);
            }
            // Inverted bounds clear both to 0, which means unbounded.
            if (this.maxTime < this.minTime) {
                this.minTime = (this.maxTime = 0);
            }
            // An empty hint goes to setTag, which stores a new TalnolorTime and shows its time. A
            // non-empty hint is used only when no lower bound was set; otherwise the lower bound
            // string becomes the title.
            if ((hint != null) && ((hint.length() == 0) || (this.minTime == 0))) {
                setTag(hint);
            } else
                setTitle(lowerBound);
        } catch (Exception localException) {
        }

        this.callback = parent;

        IconSprite icon = null;
        try {
            icon = new IconSprite("buttons", "TIME");
        } catch (Exception localException1) {
        }
        // The icon stays null if loading failed and is passed that way.
        setIconState(new IconSprite[]{icon}, null, new int[]{0});
    }

    public static TalnolorTime parseTime(String data) {
        TalnolorTime date = new TalnolorTime();
        // Needs at least an hour part and a minute part: if the separator were ":", "8:30" would
        // give 8 and 30. A missing part or a non-number throws.
        String[] parts = TextUtils.split(data,
                LocaleTimeUtil.translate("INT_ZEITSEP"));

        date.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        date.setField(Calendar.MINUTE, Integer.parseInt(parts[1]));

        TalnolorTime result = new TalnolorTime();
        result.setMillis(date.getMillis());

        return result;
    }

    @Override
    public void onAction(Command command, Screen screen) {
        if ((command == this.cmdBack) && (screen == this.calendarPicker)) {
            Talnolor.pushScreen(getCallback());
        } else if ((command == this.cmdOk) && (screen == this.calendarPicker)
                && (this.calendarPicker.getSettings() != null)) {
            Talnolor.pushScreen(getCallback());
            setTag(this.calendarPicker.getSettings());
        }
    }

    @Override
    public void setTag(Object data) {
        Object result = getTag();
        TalnolorTime date = null;

        if ((data instanceof TalnolorTime))
            date = (TalnolorTime) data;
        else if (((data instanceof String)) && (((String) data).length() > 0)) {
            date = parseTime((String) data);
        }
        // only take the new time if it lies within the configured bounds (0 = no bound)
        boolean accept = false;
        if (date != null) {
            // A bound of 0 leaves that side open. Otherwise the time value must satisfy minTime ≤
            // value ≤ maxTime, with both ends included.
            if (((this.minTime == 0) && (this.maxTime == 0))
                    || ((this.minTime != 0) && (this.maxTime == 0) && (LocaleTimeUtil
                    .toTimeValue(date) >= this.minTime))
                    || ((this.minTime == 0) && (this.maxTime != 0) && (LocaleTimeUtil
                    .toTimeValue(date) <= this.maxTime))
                    || ((this.minTime != 0) && (this.maxTime != 0)
                    && (LocaleTimeUtil.toTimeValue(date) >= this.minTime) && (LocaleTimeUtil
                    .toTimeValue(date) <= this.maxTime))) {
                accept = true;
            }
        }
        if (accept) {
            // A copy is stored. A rejected or unparsable input keeps the previous tag, and the
            // title is redrawn from it.
            result = new TalnolorTime(date);
        }
        // Without any earlier tag, a fresh TalnolorTime keeps title and tag non-null.
        if (result == null) {
            result = new TalnolorTime();
        }

        setTitle(LocaleTimeUtil.formatTime((TalnolorTime) result));
        super.setTag(result);
    }

    @Override
    public void setCompact(boolean selected) {
        // Each call builds a new picker, seeded with the current tag time.
        this.calendarPicker = new DialogPanel(2, LocaleTimeUtil
                .translate("CAL_TIME"), this, this.cmdOk, this.cmdBack);

        this.calendarPicker.setSettings((TalnolorTime) getTag());
        this.calendarPicker.setActionListener(this);
        this.calendarPicker.addItem(this.cmdBack);
        this.calendarPicker.addItem(this.cmdOk);

        Talnolor.pushScreen(this.calendarPicker);
    }

    protected Screen getCallback() {
        return this.callback;
    }
}
