/*
 * Screen that wraps an Android AlertDialog holding a TimePicker, with a custom title that shows
 * the chosen time as text. The dialog's buttons and its cancellation are routed into onAction
 * through okCommand and abortCommand. onAction reports to the ChangeListener with true for OK or
 * false for abort, plus the picker's current hour and minute. onTimeChanged and setTime keep the
 * title label in step with the picker.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;

import java.io.IOException;

public final class TimePickerDialog extends Screen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener, ActionListener {

    /**
     * Commands are matched by type in onAction, so OK and CANCEL commands from elsewhere act the
     * same way.
     */
    private Command okCommand = null;
    private Command abortCommand = null;
    private ChangeListener listener = null;
    private AlertDialog dialog = null;
    private TimePicker timePicker;
    private TextView timeLabel;

    public TimePickerDialog(ChangeListener l, int hour, int minute) {
        this.listener = l;
        okCommand = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.OK, 1);
        addItem(okCommand);
        abortCommand = new Command(LocaleTimeUtil.translate("CMD_ABORT"), Command.CANCEL, 2);
        addItem(abortCommand);
        setActionListener(this);

        LinearLayout layout = new LinearLayout(BaseMapActivity.currentActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        timePicker = new TimePicker(BaseMapActivity.currentActivity);
        String str = Settings.System.getString(BaseMapActivity.currentActivity.getContentResolver(), Settings.System.TIME_12_24);
        // The 24-hour view is used unless the system setting is exactly "12"; an unset (null)
        // setting counts as 24-hour.
        timePicker.setIs24HourView(str == null || str.compareTo("12") != 0);
        timePicker.setCurrentHour(new Integer(hour));
        timePicker.setCurrentMinute(new Integer(minute));
        timePicker.setOnTimeChangedListener(this);
        layout.addView(timePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        DrawableImage icon = null;
        try {
            // A missing icon leaves the title image empty.
            icon = DrawableImage.load("/ic_dialog_time.png");
        } catch (IOException e) {
        }

        LinearLayout titleLayout = new LinearLayout(BaseMapActivity.currentActivity);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView img = new ImageView(BaseMapActivity.currentActivity);
        if (icon != null) {
            img.setImageBitmap(icon.getBitmap());
        }
        img.setPadding(5, 5, 5, 5);
        titleLayout.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        timeLabel = new TextView(BaseMapActivity.currentActivity);
        // Text size scales with the shared route font scale.
        timeLabel.setTextSize(2.0f * RouteItemView.getFontScale());
        timeLabel.setTextColor(0xffffffff);
        timeLabel.setPadding(5, 5, 5, 5);
        updateTimeLabel(timePicker, hour, minute);
        titleLayout.addView(timeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog is built once here, and getDialog always returns this same instance.
        dialog = new AlertDialog.Builder(BaseMapActivity.currentActivity).setPositiveButton(LocaleTimeUtil.translate("CMD_OK"), this).
                setNegativeButton(LocaleTimeUtil.translate("CMD_ABORT"), this).setOnCancelListener(this).setCustomTitle(titleLayout).setView(layout).create();
    }

    /**
     * hh is in 0 to 23. In 12-hour mode, 0 gives "12:mm AM", 12 gives "12:mm PM" and 15:05 gives
     * "03:05 PM"; in 24-hour mode 15:05 stays "15:05".
     */
    private void updateTimeLabel(TimePicker view, int hh, int mm) {
        String str;
        if (!view.is24HourView()) {
            String am_pm = "AM";
            if (hh == 12) {
                am_pm = "PM";
            }
            if (hh == 0) {
                hh = 12;
            }
            if (hh > 12) {
                hh -= 12;
                am_pm = "PM";
            }
            str = new String(String.format("%02d:%02d %s", hh, mm, am_pm));
        } else {
            str = new String(String.format("%02d:%02d", hh, mm));
        }
        timeLabel.setText(str);
    }

    @Override
    public final void onAction(Command cmd, Screen disp) {
        if (cmd.getCommandType() == Command.OK) {
            listener.onChange(true, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        } else if (cmd.getCommandType() == Command.CANCEL) {
            listener.onChange(false, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    /**
     * The label is updated explicitly along with the picker.
     */
    public void setTime(int hh, int mm) {
        timePicker.setCurrentHour(hh);
        timePicker.setCurrentMinute(mm);
        updateTimeLabel(timePicker, hh, mm);
    }

    @Override
    public View getView() {
        // No inline view; the content lives in the AlertDialog returned by getDialog.
        return null;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onAction(abortCommand, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // Clearing focus first commits a value still being typed in the picker's text field
            // before the hour and minute are read.
            timePicker.clearFocus();
            onAction(okCommand, this);
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            onAction(abortCommand, this);
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hh, int mm) {
        updateTimeLabel(view, hh, mm);
    }
}
