package de.talnolor.android.ui.screen;

/**
 * Observer-Interface fuer Actions
 */
public interface ActionListener
{
  /**
   * Callback, wird mit der Action des ausgeloesten Items aufgerufen.
   * @param c das Command, welches eine Aktion darstellt
   * @param source der Screen, auf dem die Aktion ausgeloest wurde
   */
  public void onAction(Command c, Screen source);
}
