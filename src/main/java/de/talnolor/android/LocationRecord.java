/*
 * Holds one stop of a route as a converted location, with arrival and departure platforms and
 * encoded times. All values are read once in the constructor from a RoutePoint, and the getters
 * only return them.
 */
package de.talnolor.android;

import de.talnolor.j2me.StopLocation;
import de.talnolor.nativeref.RoutePoint;
import de.talnolor.nativeref.StationStop;
import de.talnolor.nativeref.StopRef;

public class LocationRecord {
	private StopLocation location;
    private String arrivalPlatform;
    private String departurePlatform;
    /**
     * A time stays -1 when the stop has no value at that index.
     */
    private int arrivalTime = -1;
    private int departureTime = -1;
	
	public LocationRecord(RoutePoint stop) {
		StopRef ref = stop.getStop();
		// The stop reference must be a StationStop or the cast fails. It is closed right after
		// conversion and is not kept.
		this.location = StationConverter.fromStop((StationStop)ref);
		ref.close();
        // Name slot 0 holds the arrival platform and slot 1 the departure platform.
        arrivalPlatform = StationConverter.readName(stop.getName(0));
        departurePlatform = StationConverter.readName(stop.getName(1));
        // Index 0 feeds the arrival time and index 1 the departure time, matching the two name
        // slots above.
        if (stop.hasIndex(0)) {
        	arrivalTime = StationConverter.encodeDateTime(stop.getIndex(0));
        }
        if (stop.hasIndex(1)) {
        	departureTime = StationConverter.encodeDateTime(stop.getIndex(1));
        }
	}

	public StopLocation getLocation() {
		return location;
	}

	public String getArrivalPlatform() {
		return arrivalPlatform;
	}

	public String getDeparturePlatform() {
		return departurePlatform;
	}

	public int getArrivalTime() {
		return arrivalTime;
	}

	public int getDepartureTime() {
		return departureTime;
	}

}
