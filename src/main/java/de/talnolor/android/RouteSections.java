/*
 * Copies each point of a native RouteList into a LocationRecord and releases the point straight
 * away, so only Java-side records remain. toLegs turns the records into StopoverScreen rows in
 * route order. Each row uses the departure platform, or the arrival platform when that is empty.
 * addLine takes the product name and direction out of the index-0 lines and passes every other
 * line to ConnectionSummary. The first and last getters read the two ends of the stored list.
 */
package de.talnolor.android;

import de.talnolor.j2me.StopLocation;
import de.talnolor.j2me.StopoverScreen;
import de.talnolor.nativeref.RouteList;
import de.talnolor.nativeref.RoutePoint;

import java.util.ArrayList;
import java.util.Vector;

public class RouteSections extends ConnectionSummary {
	private String productName;
	private String direction;
	
	private ArrayList parts = new ArrayList();

	public RouteSections(RouteList list, TripDataModel model, int partIndex){
		super(list);
		addParts(list);
	}

	private void addParts(RouteList list){
		int max = list.getCount();
		RoutePoint point;
		for (int i = 0; i < max; i++){
			point = list.getPoint(i);
			parts.add(new LocationRecord(point));
			
			// The point is released after its record is built, so the record must not keep a
			// reference to it.
			point.release();
		}
	}

	public int getMode(){
		return 2;
	}

	public Vector toLegs(TripDataModel model) {
		Vector result = new Vector();
		for (int i = 0; i < parts.size(); i++)
		{
			LocationRecord record = (LocationRecord)parts.get(i);
			
			StopLocation current = record.getLocation();
			// The departure platform falls back to the arrival platform when it is null or empty.
			String platform = (record.getDeparturePlatform() == null || record.getDeparturePlatform().equals("")) ? record.getArrivalPlatform() : record.getDeparturePlatform();
			result.add(StopoverScreen.buildRow(current.getLocationId(), 
					current.getName(),
					record.getArrivalTime(),
					record.getDepartureTime(),
					"", "",
					platform,
					"",
					"",
					getFirstStationId(),
					getLastStationId(),
					model,
					i
			));
		}
		return result;
	}

	protected void addLine(int cat, int index, String start, String end){
		// Only index 0 is intercepted, storing cat 2 as the product name and cat 1 as the
		// direction. Every other index, and any other cat at index 0, goes to the superclass.
		if (index == 0)
			if (cat == 2){
				productName = end;
				return;
			} else if (cat == 1){
				direction = end;
				return;
			}
		super.addLine(cat, index, start, end);
	}

	/**
	 * The first and last getters assume the route had at least one point. With an empty list, get
	 * throws IndexOutOfBoundsException.
	 */
	public String getFirstLabel(){
		return ((LocationRecord)parts.get(0)).getDeparturePlatform();
	}
	
	public String getLastLabel(){
		return ((LocationRecord)parts.get(parts.size() - 1)).getArrivalPlatform();
	}
	
	public int getFirstStationId(){
		return ((LocationRecord)parts.get(0)).getLocation().getLocationId();
	}

	public int getLastStationId(){
		return ((LocationRecord)parts.get(parts.size() - 1)).getLocation().getLocationId();
	}

	public String getProductName(){
		return productName;
	}

	public String getDirection(){
		// A null or empty direction falls back to the arrival name inherited from
		// ConnectionSummary.
		if (direction == null || direction.equals(""))
			return getArrivalName();
		else
			return direction;
	}
}
