/* Stand-in for the offline kernel's Java binding (libtalnolor): an address. The stand-in kernel
 * searches stations only, so a slot holding an address finds no connection. */
package de.talnolor.nativeref;

public class AddressStop extends StopRef {
	public AddressStop(int x, int y, StationName name) {
		super(x, y, name);
	}
}
