package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Vector;

/**
 * Lets the user pick a date and a time of day, then hands the combination to the owning dialog.
 */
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
		
		Vector tmp = new Vector ();
		
		tmp.addElement (dateField);
		tmp.addElement (timeField);
		tmp.addElement (continueButton);
		
		RouteItemView[] allItems = new RouteItemView [tmp.size ()];
		tmp.copyInto (allItems);
		
		setItems2 (allItems, 2);
		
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
			// Back returns to the owner without calling selectTime.
			Talnolor.pushScreen (owner);
		}
		else
		if (cmd == okCommand && rv != null)
		{
			// OK on the date or time field does nothing here; only the continue item applies the
			// choice.
			if (rv == continueButton)
			{
				// The date field's value is changed in place, and that same object goes to the
				// owner.
				TalnolorTime date = (TalnolorTime) dateField.getTag ();
				TalnolorTime time = (TalnolorTime) timeField.getTag ();
				
				//Take the time of day from the time field
				date.setField (11, time.getField (11));
				date.setField (12, time.getField (12));
				
				owner.selectTime (date);
			}
		}
	}
}
