/* Stand-in for the offline kernel's Java binding (libtalnolor): a time packed as
 * day * 1000000 + hour * 10000 + minute * 100 + second. In results the day counts from 0, the date of
 * the connection; durations use the same layout. */
package de.talnolor.nativeref;

public class DateTime {
	private final int packed;

	public DateTime(int packed) {
		this.packed = packed;
	}

	public int getDay() {
		return packed / 1000000;
	}

	public int getHour() {
		return packed / 10000 % 100;
	}

	public int getMinute() {
		return packed / 100 % 100;
	}

	public void release() {
	}
}
