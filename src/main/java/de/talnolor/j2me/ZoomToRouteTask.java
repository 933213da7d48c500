/*
 * Runnable that shows one route section on the map response held in RequestHelper and zooms the
 * map to fit it. RequestHelper.instance is created on first use; if that throws AppException, the
 * error is stored in RequestHelper.error, the instance and response are cleared, and nothing is
 * drawn. Otherwise the route overlay gets the stop, geometry and section index, and a centre and
 * span are computed in millionths of a degree. That is either the midpoint between the stop and
 * one section point, or the bounding box of all section coordinates widened by 30% in latitude and
 * 10% in longitude.
 */
package de.talnolor.j2me;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.ui.screen.Screen;

class ZoomToRouteTask implements Runnable {
	ZoomToRouteTask(StopLocation item, BinaryDeparture geo, int segIdx, boolean anim, Screen l) {
		location = item;
		geoData = geo;
		index = segIdx;
		animate = anim;
		parentScreen = l;
	}
	
	final StopLocation location;
	final BinaryDeparture geoData;
	final int index;
	final boolean animate;
	final Screen parentScreen;
	
	@Override
	public void run() {

		if(RequestHelper.instance == null) {
			try {
				RequestHelper.instance = new RequestHelper();				
			} catch (AppException e) {
				RequestHelper.error = e;
				RequestHelper.instance = null;
				RequestHelper.response = null;				
				return;
			}
		}

		RequestHelper.response.getRouteOverlay().setRoute(location, geoData, index);
		// Animation is passed on as state 1, no animation as state 0.
		RequestHelper.response.getRouteOverlay().setState(animate ? 1 : 0);
		RequestHelper.response.setMode(1);
		
		RequestHelper.response.setParentScreen(parentScreen);

		// Coordinate arrays hold longitude at index 0 and latitude at index 1; section 0 uses its
		// end position, other sections their coordinate at the index.
		int center[] = index == 0 ? geoData.getEndPosition(index) : geoData.getCoordinateAt(index);

		int cLat = (center[1] + location.getY()) / 2;
		int cLon = (center[0] + location.getX()) / 2;
		int latSpan = Math.abs(center[1] - location.getY());
		int lonSpan = Math.abs(center[0] - location.getX());
		int len = geoData.getSectionLength(index);

		// With no section coordinates, the midpoint and raw distance between the stop and that
		// point are kept.
		if(len > 0){
			// The box starts from the stop and the point, then grows to cover each coordinate of
			// the section.
			int minLat = Math.min(center[1], location.getY());
			int minLon = Math.min(center[0], location.getX());

			int maxLat = Math.max(center[1], location.getY());
			int maxLon = Math.max(center[0], location.getX());

			for(int itr = 0; itr < len; itr++){

				int crd[] = geoData.getCoordinates(index, itr);

				GeoPoint pt = new GeoPoint(crd[1], crd[0]);

				minLat = Math.min(minLat, pt.getLatitudeE6());
				minLon = Math.min(minLon, pt.getLongitudeE6());

				maxLat = Math.max(maxLat, pt.getLatitudeE6());
				maxLon = Math.max(maxLon, pt.getLongitudeE6());
			}

			cLat = (maxLat + minLat) / 2;
			cLon = (maxLon + minLon) / 2;
			// Widening by 30% turns a 1,000,000 latitude range into a span of 1,300,000; the long
			// product cannot overflow before the division.
			latSpan = (int) (((long) (maxLat - minLat) * 130) / 100);
			lonSpan = (int) (((long) (maxLon - minLon) * 110) / 100);
		}

		RequestHelper.response.setCenter(cLat, cLon);
		RequestHelper.response.zoomToSpan(latSpan, lonSpan);
	}
};
