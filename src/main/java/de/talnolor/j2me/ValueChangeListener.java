/*
 * Callback that reports an integer value together with the isAdd flag.
 */
package de.talnolor.j2me;

public interface ValueChangeListener
{
	public void onValueChanged (boolean isAdd, int val);
}
