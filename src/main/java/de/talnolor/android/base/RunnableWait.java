/*
 * Runs the wrapped task, then notifies a thread waiting on this wrapper.
 */
package de.talnolor.android.base;

class RunnableWait implements Runnable {
	final Runnable task;
	
	RunnableWait(final Runnable task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.run();
		synchronized (this) {
			notify();
		}
	}
}
