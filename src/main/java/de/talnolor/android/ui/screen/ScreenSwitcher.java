package de.talnolor.android.ui.screen;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.talnolor.android.base.BaseMapActivity;

/**
 * Runs on the UI thread. Hides the outgoing screen and prepares the incoming one, while
 * ShowScreenRunnable does the final show.
 */
class ScreenSwitcher implements Runnable {
  final ScreenController controller;
  final Screen screen;

  ScreenSwitcher(ScreenController controller, Screen screen) {
    this.controller = controller;
    this.screen = screen;
  }

  public void run() {
    // Switching to the screen that is already the target does nothing.
    if (screen != controller.targetScreen) {
      if (screen == null) {
        // null clears currentScreen and targetScreen, so a later switch to the old target shows it.
        controller.currentScreen = null;
        controller.targetScreen = null;
      } else {
        // true, falls der aktuelle Screen bereits der bisherige Ziel-Screen ist
        boolean currentIsTarget;

        // If an earlier switch has not finished, its target never became current, so that target
        // gets onHide now. Otherwise the current screen is hidden further down, through currentIsTarget.
        if (controller.currentScreen != controller.targetScreen) {
          currentIsTarget = false;
          if ((controller.targetScreen != null) && (controller.targetScreen instanceof ViewScreen)) {
            ((ViewScreen) controller.targetScreen).onHide();
          }
        } else {
          currentIsTarget = true;
        }

        controller.targetScreen = screen;

        // Hides the soft keyboard of the outgoing view's window.
        if (controller.currentScreen != null) {
          View v = controller.currentScreen.getView();
          if (v != null) {
            // Evtl. Tastatur verstecken
            InputMethodManager imm = (InputMethodManager) BaseMapActivity.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              // Window Token vom gegenwaertigen View
              imm.hideSoftInputFromWindow(controller.currentScreen.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
          }
        }

        BaseMapActivity.currentActivity.closeOptionsMenu();

        // The progress indicator stays on until ShowScreenRunnable has shown the new screen.
        BaseMapActivity.currentActivity.setProgressBarIndeterminateVisibility(true);

        // aktuellen Dialog schliessen
        if ((controller.currentScreen != null) && (controller.currentScreen.getDialog() != null)) {
          // The old dialog is dismissed before the new screen is shown.
          controller.currentScreen.getDialog().dismiss();
        }

        if (currentIsTarget) {
          if ((controller.currentScreen != null) && (controller.currentScreen instanceof ViewScreen)) {
            ((ViewScreen) controller.currentScreen).onHide();
          }
        }

        if (controller.targetScreen instanceof ViewScreen) {
          ((ViewScreen) controller.targetScreen).onShow();
        }

        // The thread only posts ShowScreenRunnable back to the UI thread. That way the show runs
        // after this method has returned.
        Thread thread = new Thread(new SwitchRunnable(this));
        thread.start();
      }
    }
  }
}
