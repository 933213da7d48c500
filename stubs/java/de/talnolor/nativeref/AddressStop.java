/* Stand-in for the offline kernel's Java binding (libtalnolor): an address. The stand-in kernel
 * walks from its coordinates to the plan's stations within 2 km. */
package de.talnolor.nativeref;

public class AddressStop extends StopRef {
	public AddressStop(int x, int y, StationName name) {
		super(x, y, name);
	}
}
