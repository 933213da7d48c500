package de.talnolor.android;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Task which performs actual filtering.
 */
class DelayedFilterTask extends TimerTask {
	final DelayedAutoCompleteView owner;
	// The timer that schedules this task, set on the owner just before the task is made.
	final Timer timer;
	DelayedFilterTask(DelayedAutoCompleteView tv) {
		this.owner = tv;
		this.timer = tv.delayTimer;
	}
	@Override
	public void run() {
		// Runs on the timer thread. Text shorter than the threshold is not filtered. Its own timer is
		// cancelled either way so its thread ends; a newer timer keeps its task.
		if (owner.getText().length()>=owner.getThreshold()) {
			owner.performFiltering(owner.getText(), 0);
		}
		timer.cancel();
	}
}
