/* Stand-in for the offline kernel's Java binding (libtalnolor): a list of found connections. */
package de.timetable.request.data;

import java.util.ArrayList;
import java.util.List;

public class RequestList {
	private final List<RequestTask> tasks;

	public RequestList(List<RequestTask> tasks) {
		this.tasks = new ArrayList<RequestTask>(tasks);
	}

	public int size() {
		return tasks.size();
	}

	public RequestTask get(int index) {
		return tasks.get(index);
	}
}
