/*
 * A route list row that combines a time field and a date field into one date-time value.
 * createView stacks a header line above a row holding the time field, an optional vertical
 * divider, the date field and a dropdown button. The time and date sub-rows route their clicks
 * through this row, which uses their fixed view ids 61 and 62 to open the matching compact picker.
 * The value lives in the date field's tag: setTag copies it into the time field, and getTag merges
 * the time field's hour and minute into it.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.dbcairo.R;

import java.util.Calendar;

public class DateTimeRow extends RouteItemView implements View.OnClickListener, TimeSetListener
{
	private TimeInputForm timeField = null;
	private CalendarDateScreen dateField = null;
  
	private ImageView dropdownButton = null;

	/**
	 * Receives clicks and focus changes from the dropdown button if it implements those
	 * interfaces, and is pushed back as the current screen after a time is chosen.
	 */
	private Screen listener = null;
  
	private int extraId = 0;

	public DateTimeRow(String label, String labelA, String labelB, String labelC, String labelD, Screen listener)
	{
		super(label);
		this.setStyleQuiet("TA_DATE_TIME");
    
		timeField = new TimeInputForm(null, labelA, labelB, labelC, labelD, listener);
		timeField.setStyleQuiet("TA_DT_TIME");
    
		dateField = new CalendarDateScreen(null, labelA, labelB, labelC, labelD, listener);
		dateField.setStyleQuiet("TA_DT_DATE");
    
		this.listener = listener;
	}
  
	@Override
	public LinearLayout createView(int rowId) {
		
		// Kept so the dropdown button can carry the same id.
		this.rowId = rowId;
		
		LinearLayout content = new LinearLayout(BaseMapActivity.currentActivity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setId(rowId);

		// Zero means no background was found, as when LayoutManager has no drawable for this style
		// name.
		if(getBackgroundRes() != 0) {
			content.setBackgroundResource(getBackgroundRes());
		}

		/*
		 * Zeilenüberschrift
		 */
		LinearLayout headerView = new LinearLayout(BaseMapActivity.currentActivity);
		headerView.setGravity(Gravity.CENTER_VERTICAL);
		setTextRow(headerView);
		refreshTextRow();
		content.addView(headerView);

		LinearLayout contentView = new LinearLayout(BaseMapActivity.currentActivity);
		contentView.setGravity(Gravity.CENTER_VERTICAL);

		// Time and date both get weight 1.0 and share the free width equally; the divider and
		// button use weight 0 and keep their natural width.
		LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f);
		
		// Id 61 must match the check in onClick, otherwise the time picker never opens.
		contentView.addView(timeField.createView(61), timeLayout);
		LinearLayout rl = timeField.getRowLayout();
		rl.setClickable(true);
		rl.setOnClickListener(this);
		rl.setFocusable(true);

		/*
		 * Trennelement
		 */

		int state = getState();
		// The state holds a vertical divider image id, which LayoutManager stores through
		// setState; zero means no divider is added.
		if(state != 0) {
			ImageView divider = new ImageView(BaseMapActivity.currentActivity);
			divider.setImageResource(state);
			divider.setScaleType(ImageView.ScaleType.FIT_XY);

			LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.0f);
			
			contentView.addView(divider, dividerLayout);
		}

		LinearLayout.LayoutParams dateLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f);
		
		// Id 62 must match the date branch in onClick.
		contentView.addView(dateField.createView(62), dateLayout);
		LinearLayout rlt = dateField.getRowLayout();
		rlt.setClickable(true);
		rlt.setOnClickListener(this);
		rlt.setFocusable(true);

		dropdownButton = new ImageView(BaseMapActivity.currentActivity);
		// The button carries the row id, so listener can tell which row was clicked.
		dropdownButton.setId(this.rowId);
		dropdownButton.setBackgroundResource(R.drawable.button_dropdown);

		// The button is only made clickable or focusable for the interfaces the listener
		// implements; otherwise it stays a plain image.
		if(this.listener instanceof View.OnClickListener) {
			dropdownButton.setClickable(true);
			dropdownButton.setOnClickListener((View.OnClickListener)listener);
		}
    
		if(this.listener instanceof View.OnFocusChangeListener) {
			dropdownButton.setFocusable(true);
			dropdownButton.setOnFocusChangeListener((View.OnFocusChangeListener)listener);
		}

		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.0f);
		
		contentView.addView(dropdownButton, buttonLayout);
		content.addView(contentView);

		ImageView split = new ImageView(BaseMapActivity.currentActivity);
		split.setScaleType(ImageView.ScaleType.FIT_XY);
		split.setImageResource(getIconRes());

		// The split image stays in the layout but is GONE when hidden, so it takes no space.
		if(isIconVisible()) {
			split.setVisibility(View.VISIBLE);
		} else {
			split.setVisibility(View.GONE);
		}

		content.addView(split);
		setIconView(split);
    
		setRowLayout(content);
    
		setRootView(content);
    
		return content;
	}
  
	@Override
	public Object getTag() {
    
		// The date field's own object is changed and returned. For example, a date value on day D
		// at 00:00 and a time value of 14:35 give D at 14:35. Both tags must be TalnolorTime and
		// not null, otherwise the cast or the setField calls fail.
		TalnolorTime datetime = (TalnolorTime) dateField.getTag();
		TalnolorTime time = (TalnolorTime)timeField.getTag();
		datetime.setField(Calendar.HOUR_OF_DAY, time.getField(Calendar.HOUR_OF_DAY));
		datetime.setField(Calendar.MINUTE, time.getField(Calendar.MINUTE));
     
		// Writing the merged value back keeps the time field in step with it.
		setTag((Object) datetime);
     
		return datetime;
	}
   
	@Override
	public void onTimeSet(TalnolorTime sd)
	{
		// After a time is picked, the row returns to the listener screen.
		setTag((Object) sd);
		// Returns to the listener screen once the picked value is stored.
		Talnolor.pushScreen(listener);
	}
   
	@Override
	public void setTag(Object val)
	{
		dateField.setTag(val);
		// The time field takes the date field's stored tag rather than val itself, so both fields
		// hold the same object.
		timeField.setTag(dateField.getTag());
	}

	@Override
	public void setCompact(boolean b)
	{
		// The flag is ignored: every call opens a time selection screen that receives this row,
		// which implements onTimeSet.
		Talnolor.pushScreen(new TimeSelectionDialog(this, listener));
	}
  
	@Override
	public boolean isSelectable() {
		// Reports the row as not selectable; interaction goes through the click listeners set up
		// in createView.
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Other view ids, such as the dropdown button's row id, fall through and do nothing here.
		if(id == 61) {
			timeField.setCompact(true);
		} else if(id == 62) {
			dateField.setCompact(true);
		}   
	} 
	
}
