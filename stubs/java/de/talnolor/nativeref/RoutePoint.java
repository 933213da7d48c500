/* Stand-in for the offline kernel's Java binding (libtalnolor): one stop of a connection part, with
 * its station, arrival/departure platform (name 0 / 1) and arrival/departure time (index 0 / 1). */
package de.talnolor.nativeref;

public class RoutePoint {
	private final StationStop stop;
	private final String[] platforms;
	private final int[] times;

	/** times are packed as in DateTime, -1 where the point has none. */
	public RoutePoint(StationStop stop, String arrivalPlatform, String departurePlatform, int arrival, int departure) {
		this.stop = stop;
		this.platforms = new String[] { arrivalPlatform == null ? "" : arrivalPlatform,
				departurePlatform == null ? "" : departurePlatform };
		this.times = new int[] { arrival, departure };
	}

	public StopRef getStop() {
		return stop;
	}

	public StationName getName(int index) {
		return new StationName(platforms[index], -2);
	}

	public boolean hasIndex(int index) {
		return times[index] != -1;
	}

	public DateTime getIndex(int index) {
		return times[index] == -1 ? null : new DateTime(times[index]);
	}

	public void release() {
	}
}
