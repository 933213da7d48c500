/*
 * Lets the user enter a date and a time of day in two fields. When OK is pressed on the continue
 * row, the two are combined and handed to the owning dialog. Back pushes the owner again without
 * calling selectTime.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Calendar;
import java.util.Vector;

public final class SetTimeScreen extends TextInputScreen implements ActionListener
{
	private TimeSelectionDialog owner;
	private CalendarDateScreen dateField;
	private TimeInputForm timeField;
	private RouteItemView continueButton;
	
	public
	SetTimeScreen (
		TimeSelectionDialog owner,
		TalnolorTime date
	)
	{
		this.owner = owner;
		
		dateField = new CalendarDateScreen (LocaleTimeUtil.translate ("CAL_DATE"), "inputDate", "", "", "", this);
		dateField.setTag (date);
	
		timeField = new TimeInputForm (LocaleTimeUtil.translate ("CAL_TIME"), "inputTime", "", "", "", this);
		timeField.setTag (date);
		
		continueButton = new RouteItemView (new IconSprite ("buttons", "WEITER"), LocaleTimeUtil.translate ("CMD_CONTINUE"));
		continueButton.setStyleQuiet ("TA_NEXT");
		
		addItem (okCommand);
		addItem (backCommand);
		
		setActionListener (this);
		
		Vector items = new Vector ();
		
		items.addElement (dateField);
		items.addElement (timeField);
		items.addElement (continueButton);
		
		RouteItemView[] allItems = new RouteItemView [items.size ()];
		items.copyInto (allItems);
		
		setItems (allItems, 2);
		
		setSingleItem (
			new RouteItemView (
				new IconSprite (Talnolor.logoImage), 
					LocaleTimeUtil.translate ("TIM_SETTIME")
				)
			);
	}
	
	@Override
	public void
	onAction (
		Command cmd, 
		Screen src
	)
	{
		RouteItemView rv = getSelectedItem ();
		
		if (cmd == backCommand)
		{
			Talnolor.pushScreen (owner);
		}
		else
		if (cmd == okCommand && rv != null)
		{
			if (rv == continueButton)
			{
				// The result keeps the date field's day and takes hour and minute from the time
				// field's value, so a date of the 3rd and a time of 14:25 give the 3rd at 14:25.
				// The date field's tag object is the one changed and passed to selectTime.
				TalnolorTime date = (TalnolorTime) dateField.getTag ();
				TalnolorTime time = (TalnolorTime) timeField.getTag ();
				
				//Take the time of day from the time field
				date.setField (Calendar.HOUR_OF_DAY, time.getField (Calendar.HOUR_OF_DAY));
				date.setField (Calendar.MINUTE, time.getField (Calendar.MINUTE));
				
				owner.selectTime (date);
			}
		}
	}
}
