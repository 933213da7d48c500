/*
 * Shows the countdown owner's hint as a short toast over BaseMapActivity.currentActivity.
 */
package de.talnolor.android;

import android.widget.Toast;

import de.talnolor.android.base.BaseMapActivity;

class ToastRunnable implements Runnable {
   final CountdownTask owner;

   ToastRunnable(CountdownTask owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      Toast.makeText(
            BaseMapActivity.currentActivity,
            owner.owner.hint, Toast.LENGTH_SHORT)
            .show();
   }
}
