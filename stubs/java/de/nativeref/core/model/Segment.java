/* Stand-in for the offline kernel's Java binding (libtalnolor): a walk between two stations. */
package de.nativeref.core.model;

import de.talnolor.nativeref.RoutePoint;

public class Segment extends RoutePart {

	public Segment(RoutePoint departure, RoutePoint arrival, int minutes, String[][][] sections) {
		super(departure, arrival, minutes, sections);
	}
}
