/*
 * Runs map-screen tasks on the UI thread and hands their outcome back to the calling thread
 * through static fields. Each request clears error, blocks until the task ends, then rethrows a
 * recorded error as a new AppException with the same message or returns response.
 */
package de.talnolor.j2me;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.Screen;

public class RequestHelper {

	static RequestHelper instance = null;
	static MapScreen response = null;
	static AppException error = null;
	
	public static MapScreen request(Screen parent, StopLocation src, LocationSearchList locations, SelectionListener tag, int rule) throws AppException {
		// Clearing error first keeps an error from an earlier request from being thrown again.
		error = null;
		BaseMapActivity.runOnUiThreadAndWait(new FavoriteSaveTask(src, locations, tag, rule, parent));
		if (error != null) {
			throw new AppException(error.getMessage());
		}
		return response;
	}

	public static MapScreen request(Screen parent, StopLocation context, BinaryDeparture highlightStops, int activeStopCount, boolean scroll) throws AppException {
		error = null;
		BaseMapActivity.runOnUiThreadAndWait(new ZoomToRouteTask(context, highlightStops, activeStopCount, scroll, parent));
		if (error != null) {
			throw new AppException(error.getMessage());
		}
		return response;
	}

	/**
	 * Replaces the shared response with a new map screen built with null.
	 */
	RequestHelper() throws AppException {
		response = new MapScreen(null);
	}

}
