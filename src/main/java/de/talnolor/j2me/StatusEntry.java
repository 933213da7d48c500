/*
 * The three values are set once by the constructor and only read back through the getters; the
 * delay code's range is not checked here.
 */
package de.talnolor.j2me;

/**
 * Realtime result for one train at one station, as parsed by RealtimeBoard: the status code (-3
 * none, -2 cancelled, -1 unknown, 0 on time, above 0 minutes late), the info text and the new
 * platform (null when unchanged).
 */
final class StatusEntry {
	private int delay;
	private String info;
	private String platform;

	public StatusEntry(int delay, String info, String platform) {
		this.delay = delay;
		this.info = info;
		this.platform = platform;
	}

	public int getDelay() {
		return delay;
	}

	public String getInfo() {
		return info;
	}

	public String getPlatform() {
		return platform;
	}
}
