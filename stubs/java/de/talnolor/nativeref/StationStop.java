/* Stand-in for the offline kernel's Java binding (libtalnolor): a station with its id. */
package de.talnolor.nativeref;

public class StationStop extends StopRef {
	private final int id;

	public StationStop(int id, int x, int y, StationName name) {
		super(x, y, name);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void release() {
	}
}
