/* Stand-in for the offline kernel's Java binding (libtalnolor): one part of a connection; a trip leg
 * (RouteList), a change (Transfer) or a walk (Segment). */
package de.nativeref.core.model;

import de.talnolor.kernel.nativeref.NativeConnection;
import de.talnolor.nativeref.RoutePoint;

public class RoutePart extends NativeConnection {

	public RoutePart(RoutePoint departure, RoutePoint arrival, int minutes, String[][][] sections) {
		super(departure, arrival, minutes, sections);
	}

	public void close() {
	}
}
