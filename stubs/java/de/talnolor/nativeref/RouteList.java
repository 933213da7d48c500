/* Stand-in for the offline kernel's Java binding (libtalnolor): a trip leg with its stops from boarding
 * to alighting. */
package de.talnolor.nativeref;

import de.nativeref.core.model.RoutePart;

public class RouteList extends RoutePart {
	private final RoutePoint[] points;

	public RouteList(RoutePoint[] points, int minutes, String[][][] sections) {
		super(points[0], points[points.length - 1], minutes, sections);
		this.points = points;
	}

	public int getCount() {
		return points.length;
	}

	public RoutePoint getPoint(int index) {
		return points[index];
	}
}
