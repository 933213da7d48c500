/*
 * Shows a titled row as a single check box and keeps its checked state in two places: the boolean
 * field and the second slot of the tag array ("1" checked, "0" not), whose first slot holds the
 * state string from the constructor. createView builds the widget from the stored flag. setCompact
 * changes the flag and the tag, and touches the widget only after createView has built it. Clicks
 * copy the widget's state back into both.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;

public class CheckBoxItem extends RouteItemView implements View.OnClickListener {

    private CheckBox checkBox = null;
    private boolean checked = false;
    private String itemName;

    public CheckBoxItem(String title, String description, String state) {
        super(title);
        setStyleQuiet("NO_SELECT"); // disable selectable
        itemName = title;
        setSubtitle(description);
        // The tag is a two-slot String array. The methods below rewrite slot 1 in place, so both
        // slots must exist from the start.
        setTag(new String[]{
                    state, "0" // not selected
                });
    }

    @Override
    public LinearLayout createView(int id) {
        LinearLayout l = new LinearLayout(BaseMapActivity.currentActivity);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setId(id);
        checkBox = UiFactory.createCheckBox(itemName);
        checkBox.setOnClickListener(this);
        checkBox.setChecked(checked);
        l.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setRowLayout(l);
        setRootView(l);
        return l;
    }

    @Override
    public void setCompact(boolean compact) {
        // Acts only on a real change, so setting the same value twice leaves the tag and the
        // widget untouched.
        if (this.checked != compact) {
            this.checked = compact;
            String[] data = (String[]) getTag();
            data[1] = compact ? "1" : "0";
            setTag(data);
            // checkBox stays null until createView runs. Before that, only the flag and the tag
            // change, and createView later applies the flag.
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void onClick(View v) {
        String[] data = (String[]) getTag();
        // The box is the only thing this listener is registered on, so checkBox is always set when
        // this runs.
        data[1] = checkBox.isChecked() ? "1" : "0";
        setTag(data);
        checked = checkBox.isChecked();
    }
}
