package de.talnolor.android;

import de.talnolor.j2me.StopLocation;
import de.talnolor.nativeref.RoutePoint;
import de.talnolor.nativeref.StationStop;
import de.talnolor.nativeref.StopRef;

public class LocationRecord {
	private StopLocation location;
    private String name;
    private String code;
    /**
     * The index stays -1 when the stop has no value at that index.
     */
    private int firstIndex = -1;
    private int secondIndex = -1;
	
	public LocationRecord(RoutePoint stop) {
		StopRef ref = stop.getStop();
		// getStop must return a StationStop, or this cast fails. The ref is closed once it has
		// been converted.
		this.location = StationConverter.fromStop((StationStop)ref);
		ref.close();
        // Name slot 0 holds the name and slot 1 holds the code.
        name = StationConverter.readName(stop.getName(0));
        code = StationConverter.readName(stop.getName(1));
        if (stop.hasIndex(0)) {
        	firstIndex = StationConverter.encodeDateTime(stop.getIndex(0));
        }
        if (stop.hasIndex(1)) {
        	secondIndex = StationConverter.encodeDateTime(stop.getIndex(1));
        }
	}

	public StopLocation getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getSecondIndex() {
		return secondIndex;
	}

}
