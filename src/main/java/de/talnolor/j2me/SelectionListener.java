package de.talnolor.j2me;

/**
 * Listener for changes of the selection state of a stop.
 */
public interface SelectionListener {

  /**
   * Notifies a listener of a changed selection state.
   *
   * @param item the affected stop
   * @param selection new selection state
   */
  public void onSelected(StopLocation item, int selection);

}
