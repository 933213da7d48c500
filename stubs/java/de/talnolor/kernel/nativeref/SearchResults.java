/* Stand-in for the offline kernel's Java binding (libtalnolor): the kernel's current page of connections. */
package de.talnolor.kernel.nativeref;

import de.timetable.request.data.RequestList;
import de.timetable.request.data.RequestTask;

import java.util.List;

public class SearchResults extends RequestList {

	public SearchResults(List<RequestTask> tasks) {
		super(tasks);
	}

	public int getCount() {
		return size();
	}
}
