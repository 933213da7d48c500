/*
 * Reports a button click to the screen's action listener as the screen's search command, if a
 * listener is set, then always clears the cancel button's pressed state.
 */
package de.talnolor.j2me;

import android.view.View;
import de.talnolor.android.ui.screen.ActionListener;

class ButtonClickListener implements View.OnClickListener
{
	final StationListScreen screen;
	
	ButtonClickListener (
		StationListScreen screen
	)
	{
		this.screen = screen;
	}
	
	@Override
	public void
	onClick (
		View view
	) 
	{
		ActionListener l = screen.getActionListener ();
		if (l != null)
		{
			l.onAction 
				(
						screen.searchCommand,
						screen
				);
		}
		screen.cancelButton.setPressed (false);
	}
}
