package de.talnolor.j2me;

/**
 * A StatusSink receives messages about the current status of
 * a process.
 */
public interface StatusSink extends MessageSink {

	/**
	 * Implementations report here whether they are active; reset below is declared apart from the
	 * inherited clear.
	 */
	public boolean isActive();

	/**
	 * Set the overall total steps/amount of work to do in the
	 * process displayed
	 * @param total the total steps/amount of work
	 */
	public void setTotal(int total);

	/**
	 * Set the progress of the current process
	 * @param level the (new) current progress level
	 */
	public void setLevel(int level);

	/**
	 * Reset a sink to it's initial state
	 */
	public void reset();
}
