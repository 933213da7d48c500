/*
 * Callback interface that receives the index of a selected list row.
 */
package de.talnolor.j2me;

public abstract interface ItemSelectListener
{
  public abstract void onSelect(int selectedIndex);
}
