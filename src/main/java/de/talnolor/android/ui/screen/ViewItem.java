package de.talnolor.android.ui.screen;

import android.view.View;

/**
 * An entry of a ButtonBarScreen. createView is called once, when the item is added.
 */
public abstract class ViewItem
{
  private String label = "";

  /**
   * Liefert eine UI-Komponente
   *
   * @return UI-Komponente
   */
  protected abstract View createView();
}
