/* Stand-in for the offline kernel's Java binding (libtalnolor): a found connection as handed out by a
 * RequestList. */
package de.timetable.request.data;

import de.nativeref.core.model.RoutePart;

public class RequestTask extends de.nativeref.core.model.RequestTask {

	public RequestTask(long date, int departure, int arrival, int duration, int changes, RoutePart[] parts,
			String origin, String destination) {
		super(date, departure, arrival, duration, changes, parts, origin, destination);
	}

	public void release() {
	}
}
