/* Stand-in for the offline kernel's Java binding (libtalnolor): a stop given to or returned by the
 * kernel (station, place or address) with its coordinates (lon/lat x 1e6) and name. */
package de.talnolor.nativeref;

public abstract class StopRef {
	protected final int x;
	protected final int y;
	protected final String name;

	protected StopRef(int x, int y, StationName name) {
		this.x = x;
		this.y = y;
		this.name = name == null ? null : name.getText(-2);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public StationName getName() {
		return new StationName(name, -2);
	}

	public void close() {
	}
}
