package de.talnolor.j2me;

/**
 * Receives selection update events of another component.
 */
public interface SelectionChangeListener {

	/**
	 * Notifies the listener about a selection update event of another 
	 * component. 
	 */
	public void onSelectionChanged(boolean committed, int selectionMode, int id, int index);
}
