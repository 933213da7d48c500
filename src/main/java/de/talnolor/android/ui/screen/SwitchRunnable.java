/*
 * Runs on a worker thread started by ScreenSwitcher and posts ShowScreenRunnable back to the UI
 * thread, so showing happens after the switcher returns.
 */
package de.talnolor.android.ui.screen;

import de.talnolor.android.base.BaseMapActivity;

class SwitchRunnable implements Runnable {
  final ScreenSwitcher switcher;

  SwitchRunnable(ScreenSwitcher switcher) {
    this.switcher = switcher;
  }

  public void run() {
    BaseMapActivity.currentActivity.runOnUiThread(new ShowScreenRunnable(this));
  }
}
