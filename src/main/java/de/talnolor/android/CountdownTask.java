/*
 * Timer task that counts down to an end time and, on every run, posts an update with the time left
 * to the current activity's UI thread.
 */
package de.talnolor.android;

import de.talnolor.android.base.BaseMapActivity;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
	final long endTime;
	final CountdownDialog owner;
	
	CountdownTask(CountdownDialog countdownDialog, long endTime) {
		this.owner = countdownDialog;
		this.endTime = endTime;
	}

	@Override
	public void run() {
		long delta = endTime - System.currentTimeMillis();
		// At or past the end, the dialog's timer is cancelled and the negative listener fires with
		// the secondary button. The update below still runs, with the zero or negative delta.
		if (delta<=0) {
			owner.countdownTimer.cancel();
			if (owner.hint!=null) {
				BaseMapActivity.currentActivity.runOnUiThread(new ToastRunnable(this));
			}
			owner.negativeListener.onClick(owner.secondaryButton);
		}
		BaseMapActivity.currentActivity.runOnUiThread(new CountdownUpdater(this, delta));
	}
}
