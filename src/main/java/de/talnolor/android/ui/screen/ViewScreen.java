package de.talnolor.android.ui.screen;

import android.view.KeyEvent;
import android.view.View;

import de.talnolor.android.base.BaseMapActivity;

/**
 * A Screen backed by a View. ScreenSwitcher calls onShow and onHide around each switch.
 */
public abstract class ViewScreen extends Screen {
  // Haupt-View des Screens
  private View view = null;

  /**
   * Standard-Konstruktor
   */
  protected ViewScreen() {
  }

  /**
   * Zeigt den Screen
   */
  protected void onShow() {
  }

  /**
   * Returns the Base-View.
   *
   * @return the Base-View
   */
  public View getView() {
    return view;
  }

  /**
   * Versteckt den Screen
   */
  protected void onHide() {
  }

  /**
   * Mapped KeyCodes auf DeviceKey-Konstanten
   *
   * @param keyCode
   *            zu mappender KeyCode
   * @return gemappten KeyCode
   */
  public int mapKeyCode(int keyCode) {
    // Keys not listed here map to 0, so callers must read 0 as no key.
    int ret = 0;

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        ret = 1;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        ret= 6;
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        ret = 2;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        ret = 5;
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        ret = 8;
        break;
      case KeyEvent.KEYCODE_0:
        ret = 7;
        break;
      case KeyEvent.KEYCODE_1:
        ret = 10;
        break;
      case KeyEvent.KEYCODE_2:
        ret = 11;
        break;
      case KeyEvent.KEYCODE_3:
        ret = 12;
        break;
    }

    return ret;
  }

  /**
   * Zum Pruefen, ob der Screen auf Tastatur-Eingaben reagieren will.
   *
   * @return true, falls Tastatur-Eingaben erwuenscht sind
   */
  public boolean acceptsInput() {
    return true;
  }

  /**
   * Erzwingt ein erneutes Painting
   */
  public void invalidateView() {
    // Posted to the UI thread, so this can be called from any thread.
    BaseMapActivity.currentActivity.runOnUiThread(new InvalidateRunnable(this));
  }

  /**
   * Liefert die Komponente, die Focus haben sollte.
   *
   * @return View-Objekt
   */
  public View getFocusView() {
    return null;
  }

  /**
   * gibt eine Moeglichkeit, onShow anzustossen
   */
  public void triggerShow() {
    // Calls the hook directly; the controller's screens stay unchanged.
    onShow();
  }

  /**
   * gibt eine Moeglichkeit, onHide anzustossen
   */
  public void triggerHide() {
    // Calls the hook directly; the controller's screens stay unchanged.
    onHide();
  }
}
