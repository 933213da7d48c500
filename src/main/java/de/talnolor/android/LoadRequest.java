/*
 * Pairs a trip request with the screen to call back, and starts a LoadingTask for it as soon as it
 * is built.
 */
package de.talnolor.android;

import de.talnolor.android.ui.screen.Screen;
import de.talnolor.j2me.TripRequest;

public class LoadRequest {
	TripRequest request;
	Screen callback;
	public LoadRequest(TripRequest request, Screen callback) {
		this.request = request;
		this.callback = callback;
		LoadingTask task = new LoadingTask(this);
		task.execute();
	}
}
