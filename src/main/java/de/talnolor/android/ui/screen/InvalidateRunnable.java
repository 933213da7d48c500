/*
 * Posted by ViewScreen.invalidateView so the screen's view is invalidated on the UI thread.
 */
package de.talnolor.android.ui.screen;

class InvalidateRunnable implements Runnable {
  final ViewScreen screen;

  InvalidateRunnable(ViewScreen screen) {
    this.screen = screen;
  }

  public void run() {
    screen.getView().invalidate();
  }
}
