/*
 * Wraps a DatePicker in an AlertDialog whose custom title shows an icon and the picked date as
 * text, and reports the outcome to a SelectionChangeListener. The label is redrawn whenever the
 * date is set from outside or changed in the picker. The dialog's OK and Cancel buttons and
 * cancelling the dialog are all routed through onAction with the matching Command. Each path
 * therefore calls the callback once, with true for OK and false otherwise.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateSelectDialog extends Screen implements OnCancelListener, OnClickListener,
        DatePicker.OnDateChangedListener, ActionListener {

    private DatePicker datePicker;
    private TextView infoView;

    /**
     * These commands are registered on the screen and also reused by the dialog handlers; onAction
     * tells them apart only by type, positive or negative.
     */
    private Command okButton = null;
    private Command abortButton = null;
    private SelectionChangeListener callback = null;
    private AlertDialog dialog = null;

    public DateSelectDialog(SelectionChangeListener callback, int year, int month, int day) {
        this.callback = callback;
        okButton = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.TYPE_POSITIVE, 1);
        addItem(okButton);
        abortButton = new Command(LocaleTimeUtil.translate("CMD_ABORT"), Command.TYPE_NEGATIVE, 2);
        addItem(abortButton);
        setActionListener(this);

        LinearLayout parent = new LinearLayout(BaseMapActivity.currentActivity);
        parent.setOrientation(LinearLayout.VERTICAL);

		// The month is zero-based as in Calendar, and this object also receives every date change
		// made in the picker.
		datePicker = new DatePicker(BaseMapActivity.currentActivity);
		datePicker.init(year, month, day, this);
		parent.addView(datePicker, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        DrawableImage img = null;
        // A missing icon image is ignored, and the icon view is left empty.
        try {
            img = DrawableImage.load("/ic_dialog_time.png");
        } catch (IOException e) {
        }

        LinearLayout title = new LinearLayout(BaseMapActivity.currentActivity);
        title.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(BaseMapActivity.currentActivity);
        if (img != null) {
            icon.setImageBitmap(img.getBitmap());
        }
        icon.setPadding(5, 5, 5, 5);
        title.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        infoView = new TextView(BaseMapActivity.currentActivity);
        infoView.setTextSize(2 * RouteItemView.getFontScale());
        infoView.setTextColor(Color.WHITE);
                infoView.setPadding(5, 5, 5, 5);
                // The label is filled before the dialog is created, so it shows the initial date
                // at once.
                updateLabel(year, month, day);
        title.addView(infoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(BaseMapActivity.currentActivity).setPositiveButton(LocaleTimeUtil.translate("CMD_OK"), this).
                setNegativeButton(LocaleTimeUtil.translate("CMD_ABORT"), this).
                setOnCancelListener(this).setCustomTitle(title).setView(parent).create();
    }

        private void updateLabel(int year, int month, int day) {

                Calendar c = Calendar.getInstance();
		c.set(year, month, day);

                String pattern;
                String timeString = null;

                // The user's system date format decides the label style; when none is set, the
                // app's own date formatting is used instead.
                pattern = Settings.System.getString(BaseMapActivity.currentActivity.getContentResolver(), Settings.System.DATE_FORMAT);

                if (pattern!= null && pattern.length()>0) {
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);

                    String intermed = new String();
                    // Monday maps to INT_WE0 and so on up to Sunday at INT_WE6; a non-empty
                    // weekday text is put in front of the date, followed by a comma.
                    switch (c.get(GregorianCalendar.DAY_OF_WEEK)) {
                    case GregorianCalendar.FRIDAY:intermed = LocaleTimeUtil.translate("INT_WE4");break;
                    case GregorianCalendar.MONDAY:intermed = LocaleTimeUtil.translate("INT_WE0");break;
                    case GregorianCalendar.SATURDAY:intermed = LocaleTimeUtil.translate("INT_WE5");break;
                    case GregorianCalendar.SUNDAY:intermed = LocaleTimeUtil.translate("INT_WE6");break;
                    case GregorianCalendar.THURSDAY:intermed = LocaleTimeUtil.translate("INT_WE3");break;
                    case GregorianCalendar.TUESDAY:intermed = LocaleTimeUtil.translate("INT_WE1");break;
                    case GregorianCalendar.WEDNESDAY:intermed = LocaleTimeUtil.translate("INT_WE2");break;
                    }
                    if (intermed.length()>0) intermed=intermed+", ";

                    // The old Date constructor counts years from 1900, so 1900 is taken off the
                    // year, while the month stays zero-based.
                    timeString = intermed+sdf.format(new Date(year-1900, month, day));
                }
                else {
                    timeString = LocaleTimeUtil.formatDate(new TalnolorTime(c.getTime()));
                }

                infoView.setText(timeString);
        }

	public void setDate(int year, int month, int day) {
		// Re-initialising the picker keeps this object as its change listener.
		datePicker.init(year, month, day, this);
                                updateLabel(year, month, day);
	}

    @Override
    public final void onAction(Command c, Screen source) {
        if (c.getType() == Command.TYPE_POSITIVE) {
                // The callback receives day, month and year, the reverse of the constructor's
                // order, and the month is still zero-based.
                callback.onSelectionChanged(true, datePicker.getDayOfMonth(), datePicker.getMonth(),
                                datePicker.getYear());
        } else if (c.getType() == Command.TYPE_NEGATIVE) {
                callback.onSelectionChanged(false, datePicker.getDayOfMonth(), datePicker.getMonth(),
                                datePicker.getYear());
        }
    }

    @Override
    public View getView()
    {
        // This screen has no view of its own; it is shown through the dialog that getDialog
        // returns.
        return null;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing the dialog without pressing a button counts as abort.
        onAction(abortButton, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which==DialogInterface.BUTTON_POSITIVE) {
                // Clearing focus makes the picker take any value still being edited in one of its
                // fields before that value is read.
                datePicker.clearFocus();
            onAction(okButton, this);
        } else
        if (which==DialogInterface.BUTTON_NEGATIVE) {
            onAction(abortButton, this);
        }
    }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                updateLabel(year, monthOfYear, dayOfMonth);
        }
}
