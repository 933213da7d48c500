/*
 * Fills a ProgressScreen's shared fields when run. It builds a CountdownDialog with a back button
 * and, when a message is given, a timed secondary button, then stores the dialog and its
 * controller on the screen. It also registers the screen's OK and cancel commands and the
 * callback, creates a fresh log and toast, and resets state and level.
 */
package de.talnolor.j2me;

import de.talnolor.android.CountdownDialog;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Vector;

class ShowProgressTask implements Runnable {
  final ProgressScreen target;
  final String message;
  final long timeout;
  final DialogInterface.OnCancelListener cancelListener;
  final ActionListener callback;

  ShowProgressTask(ProgressScreen target, String message, long timeout, DialogInterface.OnCancelListener cancelListener, ActionListener callback) {
    this.target = target;
    this.message = message;
    this.timeout = timeout;
    this.cancelListener = cancelListener;
    this.callback = callback;
  }

  @Override
  public void run() {
    final ProgressScreen screen = this.target;
    // show dialog
    screen.controller = new CountdownDialog(BaseMapActivity.currentActivity);
    screen.controller.setPrimary(LocaleTimeUtil.translate("CMD_BACK"), new PrevClickListener(this));
    // Without a message the dialog gets only the back button, and timeout is unused.
    if (message != null) {
      screen.controller.setSecondary(this.message, new NextClickListener(this), timeout,
          LocaleTimeUtil.translate("TOAST_FORCE_OFFLINE_TIMEOUT"));
    }
    screen.controller.setContentView(screen.container);
    screen.dialog = screen.controller.build();
    screen.dialog.setTitle(screen.title);
    screen.dialog.setOnCancelListener(this.cancelListener);

    screen.addItem(screen.okCommand);
    screen.addItem(screen.cancelCommand);
    screen.setActionListener(this.callback);
    screen.log = new Vector<>(5);
    // setSize(5) fills the new vector with five null entries, so indexes 0 to 4 can be set
    // directly instead of only appended.
    screen.log.setSize(5);
    screen.toast = Toast
        .makeText(BaseMapActivity.currentActivity, "", Toast.LENGTH_SHORT);
    screen.state = 0;
    screen.setLevel(1);
  }
}
