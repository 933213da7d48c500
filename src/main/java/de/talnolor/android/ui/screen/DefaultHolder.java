/*
 * Provides one shared, stateless instance through INSTANCE.
 */
package de.talnolor.android.ui.screen;

public class DefaultHolder
{
  /**
   * Gemeinsame Instanz.
   */
  public static final DefaultHolder INSTANCE = new DefaultHolder();
}
