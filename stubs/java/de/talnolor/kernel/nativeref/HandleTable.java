/* Stand-in for the offline kernel's Java binding (libtalnolor): the table behind the native handles
 * (the Long that NativeRef and StationName wrap), mapping each handle to the Java object it stands for. */
package de.talnolor.kernel.nativeref;

import java.util.HashMap;
import java.util.Map;

public final class HandleTable {
	private static final Map<Long, Object> objects = new HashMap<Long, Object>();
	private static long next = 1;

	private HandleTable() {
	}

	public static synchronized Long put(Object value) {
		Long handle = Long.valueOf(next++);
		objects.put(handle, value);
		return handle;
	}

	public static synchronized Object get(Long handle) {
		return objects.get(handle);
	}

	public static synchronized Object remove(Long handle) {
		return objects.remove(handle);
	}
}
