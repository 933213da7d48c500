package de.talnolor.android;

import java.util.TimerTask;

/**
 * Task which performs actual filtering.
 */
class DelayedFilterTask extends TimerTask {
	final DelayedAutoCompleteView owner;
	DelayedFilterTask(DelayedAutoCompleteView tv) {
		this.owner = tv;
	}
	@Override
	public void run() {
		// Runs on the timer thread. Text shorter than the threshold is not filtered. The timer is
		// cancelled either way so its thread ends.
		if (owner.getText().length()>=owner.getThreshold()) {
			owner.performFiltering(owner.getText(), 0);
		}
		owner.delayTimer.cancel();
	}
}
