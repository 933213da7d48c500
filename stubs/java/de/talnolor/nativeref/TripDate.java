/* Stand-in for the offline kernel's Java binding (libtalnolor): a calendar date packed as
 * day * 1000000 + month (1..12) * 10000 + year. */
package de.talnolor.nativeref;

public class TripDate {
	private final long packed;

	public TripDate(long packed) {
		this.packed = packed;
	}

	public int getDay() {
		return (int) (packed / 1000000);
	}

	public int getMonth() {
		return (int) (packed / 10000 % 100);
	}

	public int getYear() {
		return (int) (packed % 10000);
	}

	public void release() {
	}
}
