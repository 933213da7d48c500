/* Stand-in for the offline kernel's Java binding (libtalnolor): one found connection. Times are packed
 * as in DateTime with day 0 = the connection's date (getRequestTime). */
package de.nativeref.core.model;

import de.talnolor.nativeref.DateTime;
import de.talnolor.nativeref.TripDate;

public class RequestTask {
	private final long date;
	private final int departure;
	private final int arrival;
	private final int duration;
	private final int changes;
	private final RoutePart[] parts;
	private final String origin;
	private final String destination;

	public RequestTask(long date, int departure, int arrival, int duration, int changes, RoutePart[] parts,
			String origin, String destination) {
		this.date = date;
		this.departure = departure;
		this.arrival = arrival;
		this.duration = duration;
		this.changes = changes;
		this.parts = parts;
		this.origin = origin;
		this.destination = destination;
	}

	/** The connection's date (TripDate layout). */
	public TripDate getRequestTime() {
		return new TripDate(date);
	}

	/** The departure time. */
	public DateTime getLastTime() {
		return new DateTime(departure);
	}

	public DateTime getArrivalTime() {
		return new DateTime(arrival);
	}

	/** The total travel time. */
	public DateTime getDepartureTime() {
		return new DateTime(duration);
	}

	/** The number of changes. */
	public long getDuration() {
		return changes;
	}

	public int getPartCount() {
		return parts.length;
	}

	public RoutePart getPart(int index) {
		return parts[index];
	}

	public RouteInfo getRouteInfo() {
		return new RouteInfo(origin, destination);
	}
}
