/*
 * Registers one listener for both GPS and network location updates on a GpsTracker's location
 * manager, and reports a translated not-available status when neither can be registered.
 */
package de.talnolor.j2me;

import android.location.LocationListener;
import android.location.LocationManager;

class LocationRequestTask implements Runnable {

	final GpsTracker service;
	final LocationListener listener;

	/**
	 * The GpsTracker is stored in service, and the
	 * LocationListener in listener.
	 */
	LocationRequestTask(GpsTracker service, LocationListener listener) {
		this.service = service;
		this.listener = listener;
	}

	@Override
	public void run() {
		boolean usesGps = false;
		boolean usesNetwork = false;
		
		try {
			// Each provider is tried on its own with zero minimum time and distance, and its
			// failure is ignored, so one missing provider does not block the other.
			service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener);
			usesGps = true;
		} catch (java.lang.Exception e) {
		}
		
		try {
			service.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener);
			usesNetwork = true;
		} catch (java.lang.Exception e) {
		}
		
		if (!usesGps && !usesNetwork) {
			service.setStatus(LocaleTimeUtil.translate("GPS_ST_NOT_AVAIL"), 0, 0, 0);
		}
	}

}
