/*
 * Passes each key event to the spinner, then reports it handled only when the spinner lacks focus.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Spinner;

public class KeySpinner extends Spinner 
{
	public KeySpinner(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		super.dispatchKeyEvent(event);
		return isFocused() ? false : true;
	}
}
