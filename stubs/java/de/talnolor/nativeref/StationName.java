/* Stand-in for the offline kernel's Java binding (libtalnolor): a native string (names, platforms,
 * version texts). The encoding argument is ignored; texts are Java strings. */
package de.talnolor.nativeref;

import de.talnolor.kernel.nativeref.HandleTable;
import de.talnolor.kernel.nativeref.NativeLocation;

public class StationName extends NativeLocation {

	public StationName(String text, int encoding) {
		super(text);
	}

	/** A name behind a native handle; the handle's entry is a String (or null). */
	public StationName(Long handle) {
		super((String) HandleTable.get(handle));
	}

	public String getText(int encoding) {
		return text;
	}

	public void release() {
	}
}
