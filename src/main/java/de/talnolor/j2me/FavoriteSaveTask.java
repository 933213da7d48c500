/*
 * When run, fills the shared RequestHelper response for a map view, creating the helper on first
 * use. If that creation fails, the error is kept, instance and response are cleared, and nothing
 * else is set. Otherwise the route overlay gets origin, destination, via and options, the map is
 * centered on origin, and mode, parent screen and zoom are set.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.Screen;

class FavoriteSaveTask implements Runnable {
	final StopLocation origin;
    final LocationSearchList destination;
	final SelectionListener via;
	final int options;
	final Screen listener;
	
	FavoriteSaveTask(StopLocation origin, LocationSearchList destination, SelectionListener via, int options, Screen listener) {
		this.origin = origin;
		this.destination = destination;
		this.via = via;
		this.options = options;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		
		// create the shared helper on first use; keep the error if that fails
		if (RequestHelper.instance==null) {
			try {
				RequestHelper.instance = new RequestHelper();
			} catch (AppException ex) {
				RequestHelper.error = ex;
				RequestHelper.instance = null;
				RequestHelper.response = null;
				return;
			}
		}
		
		RequestHelper.response.getRouteOverlay().setPlaces(origin, destination, via, options);	
		// setCenter takes y before x.
		RequestHelper.response.setCenter(origin.getY(), origin.getX());
		
		// The state is 1 if a place list is given, otherwise 0.
		if(RequestHelper.response.getRouteOverlay().getPlaceList() != null) {
			RequestHelper.response.getRouteOverlay().setState(1);
		} else {
			RequestHelper.response.getRouteOverlay().setState(0);
		}
		RequestHelper.response.setMode(0);
		RequestHelper.response.setParentScreen(listener);
		RequestHelper.response.setZoom(18);
	}
}
