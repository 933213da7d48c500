/*
 * Runs on the UI thread to finish a switch started by ScreenSwitcher. It shows the target's
 * dialog, or else sets its view as content and moves focus into it. It then starts any pending
 * action and hides the progress indicator that ScreenSwitcher turned on.
 */
package de.talnolor.android.ui.screen;

import android.view.View;

import de.talnolor.android.base.BaseMapActivity;

class ShowScreenRunnable implements Runnable {
  final SwitchRunnable switcher;

  ShowScreenRunnable(SwitchRunnable switcher) {
    this.switcher = switcher;
  }

  public void run() {
    if (switcher.switcher.controller.targetScreen != null) {
      if (switcher.switcher.controller.targetScreen.getDialog() != null) {
        switcher.switcher.controller.targetScreen.getDialog().show();

        // The pending action runs on its own thread only after the dialog is shown. It is cleared
        // so that it runs only once.
        if (switcher.switcher.controller.pendingAction != null) {
          Thread thread =
              new Thread(switcher.switcher.controller.pendingAction);
          thread.start();
          switcher.switcher.controller.pendingAction = null;
        }

        BaseMapActivity.currentActivity.setProgressBarIndeterminateVisibility(false);
      } else if (switcher.switcher.controller.targetScreen.getView() != null) {
        View v = switcher.switcher.controller.targetScreen.getView();
        BaseMapActivity.currentActivity.setContentView(v);

        if (switcher.switcher.controller.pendingAction != null) {
          Thread thread =
              new Thread(
                  switcher.switcher.controller.pendingAction);
          thread.start();
          switcher.switcher.controller.pendingAction = null;
        }

        // Clearing and then requesting focus moves focus into the new content. A ViewScreen's
        // focus view, if it has one, takes focus last.
        switcher.switcher.controller.targetScreen.getView().clearFocus();
        switcher.switcher.controller.targetScreen.getView().requestFocus();
        if (switcher.switcher.controller.targetScreen instanceof ViewScreen) {
          ViewScreen vs =
              (ViewScreen) switcher.switcher.controller.targetScreen;
          switcher.switcher.controller.targetScreen.getView().requestFocus();
          if (vs.getFocusView() != null) {
            vs.getFocusView().requestFocus();
          }
        }

        BaseMapActivity.currentActivity.setProgressBarIndeterminateVisibility(false);
      }
    }

    // This runs even when the target is null or shows nothing. As a result, isCurrent becomes true
    // and the next ScreenSwitcher run treats this switch as finished.
    switcher.switcher.controller.currentScreen = switcher.switcher.controller.targetScreen;
  }
}
