/*
 * A radio-button row that shares a Vector with the other items of its group. Selecting an item
 * clears the checked flag, tag and button of each member whose value differs, and sets each
 * matching member's tag to its value. The constructor adds the item to the group and selects it if
 * its value equals sel or it is the group's first member. createView builds the RadioButton from
 * the checked flag, so a selection made earlier shows up once the view exists.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;

import java.util.Vector;

public class RadioItem extends RouteItemView implements View.OnClickListener {

	private String label = null;
	private RadioButton radioButton = null;
	private String value = null;
	private boolean checked = false;
	private Vector group = null;
  
	public RadioItem(String s, String mode, String value, String sel, Vector group)
	{
		super(s);
		this.setStyleQuiet("NO_SELECT");
		label = s;
		this.setSelectMode(mode);
		this.value = value;
    
		// Gruppe setzen
		this.group = group;
		// group and value must not be null, otherwise this call or value.equals below throws.
		this.group.addElement(this);
		// Standard für Radiogruppe
		if ((value.equals(sel)) || (group.size() == 1)) {
			selectInGroup();
		}
	}
  
	@Override
	public LinearLayout createView(int id)
	{
		LinearLayout content = new LinearLayout(BaseMapActivity.currentActivity);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setId(id);

		radioButton = UiFactory.createRadioButton(label);
		radioButton.setOnClickListener(this);
		// The flag may have been set before any view existed, so the button starts from it.
		radioButton.setChecked(checked);

		LinearLayout.LayoutParams radioLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		content.addView(radioButton, radioLayout);

		setRowLayout(content);
    
		setRootView(content);
    
		return content;
	}
   
	@Override
	public boolean isSelectable() {
		return false;
	}
  
	public RadioButton getRadioButton() {
		return radioButton;
	}
	
	@Override
	public void onClick(View v) {
		this.selectInGroup();
	}
	
	void selectInGroup()
	{
		/*
		 * Andere Elemente in der Gruppe de-selektieren
		 */
		this.checked = true;
		for (int i = 0; i < group.size(); i++)
		{
			RadioItem curItem = (RadioItem) group.get(i);
			// Members are compared by value, not identity: members sharing this value all keep
			// their tag, but only this item gets checked set to true.
			if (!curItem.value.equals(this.value))
			{
				curItem.checked = false;
				// A null tag marks a member as not selected.
				curItem.setTag(null);
				// A member whose view has not been built yet has no button; only its flag and tag
				// change.
				if (curItem.getRadioButton() != null) {
					curItem.getRadioButton().setChecked(false);
				}
			}
			else
			{
				curItem.setTag(curItem.value);
			}
		}
	}
}
