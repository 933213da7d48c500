/* Stand-in for the offline kernel's Java binding (libtalnolor): one text section of a connection part,
 * a start/end text pair, read through the handle of a NativeRef. */
package de.talnolor.kernel.nativeref;

import de.talnolor.nativeref.StationName;

public class NativeSection {
	private final Long handle;
	private final String[] texts;

	/** The handle's entry is a String[] { start, end }. */
	public NativeSection(Long handle) {
		this.handle = handle;
		String[] entry = (String[]) HandleTable.get(handle);
		this.texts = entry == null ? new String[2] : entry;
	}

	public StationName getStart() {
		return new StationName(texts[0], -2);
	}

	public StationName getEnd() {
		return new StationName(texts[1], -2);
	}

	public void close() {
		HandleTable.remove(handle);
	}
}
