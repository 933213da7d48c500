/* Stand-in for the offline kernel's Java binding (libtalnolor): a native text used as search input. */
package de.talnolor.kernel.nativeref;

public class NativeLocation {
	/** The text this location stands for; StationSearch reads it. */
	protected String text;

	protected NativeLocation(String text) {
		this.text = text;
	}

	public void free() {
	}
}
