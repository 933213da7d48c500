/* Stand-in for the offline kernel's Java binding (libtalnolor): a change between two trips at one station. */
package de.nativeref.core.model;

import de.talnolor.nativeref.RoutePoint;

public class Transfer extends RoutePart {

	public Transfer(RoutePoint departure, RoutePoint arrival, int minutes, String[][][] sections) {
		super(departure, arrival, minutes, sections);
	}
}
