package de.talnolor.android.ui.screen;

import de.talnolor.android.base.BaseMapActivity;

/**
 *
 * <p>Title:         Controller</p>
 * <p>Description:   Kapselt den Screen-Wechsel</p>
 * @stereotype singleton
 */
public final class ScreenController {
  // Instanz auf sich selbst
  private static ScreenController instance = null;

  // aktueller Screen
  /*package*/ Screen currentScreen = null;
  // Ziel-Screen
  /*package*/ Screen targetScreen = null;
  // auszufuehrende Aktion nach dem naechsten Screen-Wechsel
  /*package*/ Runnable pendingAction = null;

  /**
   * Private, so getInstance is the only way to get a ScreenController.
   */
  private ScreenController()
  {
  }

  /**
   * Liefert die Instanz auf sich selbst
   *
   * @return der ScreenController
   */
  public static ScreenController getInstance(BaseMapActivity application)
  {
    // The activity argument is not used. The first call creates the single instance and every
    // later call returns that same one.
    if (instance == null)
      instance = new ScreenController();

    return instance;
  }

  /**
   * Navigiert zu einem nativen Dialog mit dem angegebenen Ziel-Screen
   *
   * @param dialog der Dialog
   * @param s Ziel
   */
  public void navigate(NativeDialog dialog, Screen s)
  {
    dialog.setScreen(s);
    switchTo(dialog.getDialog());
  }

  /**
   * Wechselt den aktuellen Screen zum angegebenen Ziel-Screen
   *
   * @param s der neue Screen
   */
  public void switchTo(Screen s)
  {
    // ScreenSwitcher does the switch on the UI thread. The new screen only becomes currentScreen
    // later, in ShowScreenRunnable.
    BaseMapActivity.runOnUiThreadAndWait(new ScreenSwitcher(this, s));
  }

  /**
   * Setzt eine auszufuehrende Aktion
   *
   * @param r
   */
  public void setPendingAction(Runnable r)
  {
    pendingAction = r;
  }

  /**
   * Returns the current Screen
   */
  public Screen getCurrentScreen() {
    return currentScreen;
  }

  /**
   * Returns true if the current screen is the target screen
   *
   * @return flag if the target Screen is shown
   */
  public boolean isCurrent() {
    // False while a switch is still in flight. Also true when both screens are null.
    return currentScreen==targetScreen;
  }
  
}
