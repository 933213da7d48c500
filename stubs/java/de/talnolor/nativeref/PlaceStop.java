/* Stand-in for the offline kernel's Java binding (libtalnolor): a place (POI or position). The
 * stand-in kernel walks from its coordinates to the plan's stations within 2 km. */
package de.talnolor.nativeref;

public class PlaceStop extends StopRef {
	public PlaceStop(int x, int y, StationName name) {
		super(x, y, name);
	}
}
