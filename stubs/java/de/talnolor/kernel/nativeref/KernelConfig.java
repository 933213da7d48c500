/* Stand-in for the offline kernel's Java binding (libtalnolor): the kernel's one request configuration
 * (stops, product bits, date and time, paging direction), read by NativeKernel.calculate/recalculate. */
package de.talnolor.kernel.nativeref;

import de.talnolor.nativeref.DateTime;
import de.talnolor.nativeref.StopRef;
import de.talnolor.nativeref.TripDate;

public class KernelConfig {
	/** Highest product bit index of group 0: the stand-in kernel knows 16 product classes. */
	private static final int PRODUCT_BITS = 16;

	/** slot 0 = start, 1 = target, 2 = via */
	final StopRef[] stops = new StopRef[3];
	final boolean[] productBits = new boolean[PRODUCT_BITS];
	int requestType;
	TripDate date;
	DateTime time;
	/** 0 = later page, 1 = earlier page */
	int kernelIndex;

	KernelConfig() {
		reset();
	}

	public static int getProductBitCount() {
		return PRODUCT_BITS - 1;
	}

	/** Clears the stops, date, time and paging direction; every product class is allowed again. */
	public synchronized void reset() {
		for (int i = 0; i < stops.length; i++)
			stops[i] = null;
		for (int i = 0; i < productBits.length; i++)
			productBits[i] = true;
		requestType = 0;
		date = null;
		time = null;
		kernelIndex = 0;
	}

	public synchronized void setRequestType(int type) {
		requestType = type;
	}

	public synchronized void setStop(int slot, StopRef stop) {
		stops[slot] = stop;
	}

	/** Clears the slot (the value stands for a null native stop). */
	public synchronized void setStop(int slot, long none) {
		stops[slot] = null;
	}

	/** Only group 0 exists. */
	public synchronized void setProductBit(int group, int bit, boolean on) {
		if (group == 0 && bit >= 0 && bit < productBits.length)
			productBits[bit] = on;
	}

	public synchronized void setDate(TripDate date) {
		this.date = date;
	}

	public synchronized void setTime(DateTime time) {
		this.time = time;
	}

	public synchronized void setKernelIndex(int index) {
		kernelIndex = index;
	}
}
