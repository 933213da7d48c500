/* Stand-in for the offline kernel's Java binding (libtalnolor): the common part of a connection part
 * (trip leg, walk or change): its first and last stop, its duration and its text sections per category
 * (3 = title, 2 = product short name, 1 = direction, others = notes). */
package de.talnolor.kernel.nativeref;

import de.talnolor.nativeref.NativeRef;
import de.talnolor.nativeref.RoutePoint;

public class NativeConnection {
	private final RoutePoint departure;
	private final RoutePoint arrival;
	private final int minutes;
	/** [category][index] = { start, end } */
	private final String[][][] sections;

	public NativeConnection(RoutePoint departure, RoutePoint arrival, int minutes, String[][][] sections) {
		this.departure = departure;
		this.arrival = arrival;
		this.minutes = minutes;
		this.sections = sections;
	}

	public RoutePoint getDeparture() {
		return departure;
	}

	public RoutePoint getArrival() {
		return arrival;
	}

	/** The duration as a DateTime: days, hours and minutes. */
	public de.talnolor.nativeref.DateTime getDuration() {
		return new de.talnolor.nativeref.DateTime(minutes / 1440 * 1000000 + minutes % 1440 / 60 * 10000 + minutes % 60 * 100);
	}

	public int getSectionCount(int category) {
		return category < sections.length && sections[category] != null ? sections[category].length : 0;
	}

	public NativeRef getSection(int category, int index) {
		return new NativeRef(HandleTable.put(sections[category][index]));
	}
}
