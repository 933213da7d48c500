/* Stand-in for the offline kernel's Java binding (libtalnolor): origin and destination name of a connection. */
package de.nativeref.core.model;

import de.talnolor.nativeref.StationName;

public class RouteInfo {
	private final String origin;
	private final String destination;

	public RouteInfo(String origin, String destination) {
		this.origin = origin;
		this.destination = destination;
	}

	public StationName getOrigin() {
		return new StationName(origin, -2);
	}

	public StationName getDestination() {
		return new StationName(destination, -2);
	}

	public void close() {
	}
}
