/*
 * Hash key combining a stop, a day, a stop index and a departure flag.
 */
package de.talnolor.j2me;

final class RequestKey {
	private boolean departure;

	private int day;

	private int stopIndex;

	private Departure stop;

	public RequestKey(Departure s, int day, int idx, boolean departure) {
		stop = s;
		this.day = day;
		stopIndex = idx;
		this.departure = departure;
	}

	@Override
	public boolean equals(Object o) {
		try {
			RequestKey rk = (RequestKey) o;

			// The stop is compared by identity, so two keys match only when they hold the same
			// Departure object.
			return stop == rk.stop && departure == rk.departure
					&& day == rk.day && stopIndex == rk.stopIndex;
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 15 * 255 * day + 255 * stopIndex + 255 * 15 * 7
				* (departure ? 0 : 1) + stop.hashCode();
	}
}
