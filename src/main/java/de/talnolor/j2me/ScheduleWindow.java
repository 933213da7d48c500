/*
 * Holds one schedule response with its departure set and the time span it covers. The second
 * constructor builds the DepartureSchedule from the reader and takes its earliest and latest
 * departures. It moves the start back to the given time when that time is earlier in minutes.
 */
package de.talnolor.j2me;

public final class ScheduleWindow {

	private TripRequest context;

	public BinaryDataReader response;

	public DepartureSchedule connectionSet;

	private TalnolorTime earliest, latest;

	/**
	 * Leaves response, connectionSet, earliest and latest null.
	 */
	public ScheduleWindow(TripRequest context) {
		this.context = context;
	}

	public ScheduleWindow(TripRequest context, BinaryDataReader resp,
			TalnolorTime from) {
		this.context = context;

		response = resp;
		connectionSet = new DepartureSchedule(response);
		earliest = connectionSet.earliestDeparture();

		if (from != null && from.getMinutes() < earliest.getMinutes()) {
			earliest = from;
		}

		latest = connectionSet.latestDeparture();
	}

	public TalnolorTime getEarliest() {
		return earliest;
	}

	/**
	 * For a request of type 0 the check is handed to the departure set; every other type accepts
	 * any time.
	 */
	public synchronized boolean accept(TalnolorTime time) {
		if (context.getType() == 0) {
			return connectionSet.updateActive(time);
		} 
		return true;
	}

	public TalnolorTime getLatest() {
		return latest;
	}

	public DepartureSchedule getConnectionSet() {
		return connectionSet;
	}
}
