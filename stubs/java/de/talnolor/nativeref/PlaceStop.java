/* Stand-in for the offline kernel's Java binding (libtalnolor): a place (POI or position). The
 * stand-in kernel searches stations only, so a slot holding a place finds no connection. */
package de.talnolor.nativeref;

public class PlaceStop extends StopRef {
	public PlaceStop(int x, int y, StationName name) {
		super(x, y, name);
	}
}
