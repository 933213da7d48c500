/*
 * Keeps one shared location tracker that listens to the Android LocationManager, stores the latest
 * position as integer micro-degrees and turns it into status text. getInstance resets the tracker
 * when needed and restarts a five-minute timeout; when state is 3 it starts a thread whose run
 * calls connect, which asks for updates on the UI thread. Location and status callbacks feed
 * setStatus, and a state of 0 there tears the registration down through stop, which leaves state
 * at 3. Polling adds position summaries to a history capped at 50 entries.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.Screen;

public class GpsTracker implements
		LocationListener,
		ItemSelectListener,
		Runnable {
	/**
	 * Single shared tracker; getInstance creates it on first use and every later call reuses it.
	 */
	private static GpsTracker instance = null;
	/**
	 * Values set here: 1 while connecting or looking for a device, 2 while searching for or
	 * receiving coordinates, 0 on failure (which stop at once turns into 3), and 3 after stop.
	 */
	private int state = 1;
	/**
	 * Degrees times one million, truncated; 0 in both coordinates means no position (see hasFix).
	 */
	private int longitude;
	private int latitude;
	private boolean gpsFix;
	private float accuracy;
	private Screen listener;
	private int requestMode;
	private String statusText;
	private String statusLine = "";
	private String detailLine = "";
	/**
	 * Static, so they outlive single calls; updateTimer carries the five-minute timeout, pollTimer
	 * the ten-second polling.
	 */
	private static Timer updateTimer;
	private static Timer pollTimer = null;
	/**
	 * Start time of the newest history entry; it only moves on when the position changes by more
	 * than the accuracy.
	 */
	private TalnolorTime previousFix;
	private Vector history = new Vector();
	private int phase = 0;
	/**
	 * Position from the previous poll, used to decide whether a new entry merges with the last
	 * one.
	 */
	private int lastLongitude;
	private int lastLatitude;
	LocationManager locationManager = null;

	private GpsTracker(int rule) {
	}
	
	/**
	 * After the conditional reset the timeout is restarted; when state is 3 the coordinates are
	 * cleared and a new thread runs run, which starts connecting. For example, a first call with a
	 * rule other than 0 differs from the initial requestMode of 0, so the reset runs, stop sets
	 * state 3 and connecting begins.
	 */
	public static GpsTracker getInstance(int rule, Screen parent) {
		if (instance == null) {
			instance = new GpsTracker(rule);
		}
		// State is reset when the rule changes or PlaceholderView.close() returns 0.
		if (rule != instance.requestMode || PlaceholderView.close() == 0) {
			GpsTracker.stop();
			instance.longitude = 0;
			instance.latitude = 0;
			instance.statusText = "";
			instance.statusLine = "";
			instance.detailLine = "";
			instance.requestMode = rule;
			instance.gpsFix = false;
		}
		instance.listener = parent;
		restartTimeout();
		if (instance.state == 3) {
			instance.longitude = instance.latitude = 0;
			new Thread(instance).start();
		}
		return instance;
	}

	private String formatTimestamp(TalnolorTime time) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(time.getField(Calendar.YEAR));
		// Joins the year, the month plus one, and the day of month, padding the last two to two digits. For
		// example, 5, 2 and 7 give "50307".
		if (time.getField(Calendar.MONTH) + 1 < 10) buffer.append("0");
		buffer.append(time.getField(Calendar.MONTH) + 1);
		if (time.getField(Calendar.DAY_OF_MONTH) < 10) buffer.append("0");
		buffer.append(time.getField(Calendar.DAY_OF_MONTH));
		return buffer.toString();
	}
	 
	/**
	 * Unregisters this listener if a manager is set, drops the manager and marks the tracker
	 * stopped (state 3); does nothing before the first getInstance.
	 */
	public static void stop() {
		if (instance != null) {
			if (instance.locationManager != null) {
				instance.locationManager.removeUpdates(instance);
			}
			instance.locationManager = null;
			instance.state = 3;
		}
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so each restart builds a new one. The
	 * task fires once after 5 * 60 * 1000 = 300000 ms, and every call pushes that deadline back.
	 */
	private static void restartTimeout() {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		UiTimerTask task = new UiTimerTask(instance, 1);
		updateTimer = new Timer();
		updateTimer.schedule(task, 5 * 60 * 1000);
	}

	/**
	 * A missing service and any exception both report "not available" with state 0, which through
	 * setStatus also runs stop.
	 */
	public void connect() {
		try {
			setStatus(LocaleTimeUtil.translate("GPS_ST_BUILDCON"), latitude, longitude, 1);
			Object service = BaseMapActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);
			if (service != null) {
				locationManager = (LocationManager) service;
				// The update request is posted to the UI thread; this method returns without
				// waiting for it.
				BaseMapActivity.currentActivity.runOnUiThread(new LocationRequestTask(this, this));
			} else {
				throw new Exception();
			}
		} catch (Exception ex) {
			setStatus(LocaleTimeUtil.translate("GPS_ST_NOT_AVAIL"), 0, 0, 0);
		}
	}
	
	/**
	 * Sign 1 cancels both timers and stops tracking. Sign 2 adds a history entry only with a fix
	 * and in state 2; with a fix in any other state it just restarts the entry time.
	 */
	@Override
	public void onSelect(int sign) {
		if (sign == 1) {
			updateTimer.cancel();
			if (pollTimer != null) pollTimer.cancel();
			GpsTracker.stop();
		} else if (sign == 2) {
			int longitude = this.longitude;
			int latitude = this.latitude;
			if (hasFix()) {
				TalnolorTime now = new TalnolorTime();
				if (state == 2) {
					// Fields: longitude, latitude, accuracy in metres, start time and date of the
					// entry, then current time and date.
					String summary = longitude + "#" + latitude + "#" + getAccuracy() + "#"
						+ LocaleTimeUtil.formatTime(previousFix) + "#" + formatTimestamp( previousFix) + "#"
						+ LocaleTimeUtil.formatTime(now) + "#" + formatTimestamp( now );
					// Dropping the oldest before appending keeps at most 50 entries.
					if (history.size() >= 50) history.removeElementAt(0);
					history.addElement(summary);
					// If both coordinates moved no more than the accuracy since the last poll, the
					// previous entry is removed so the new one replaces it and keeps the old start
					// time. Example: accuracy 20, last longitude 13400000, new 13400015; the
					// difference 15 is within 20.
					if (Math.abs(longitude - lastLongitude) <= getAccuracy()
						&& Math.abs(latitude - lastLatitude) <= getAccuracy()) {
						history.removeElementAt(history.size() - 2);
					} else {
						previousFix = now;
					}
					lastLongitude = longitude;
					lastLatitude = latitude;
				} else {
					previousFix = now;
				}
			}
		}
	}

	/**
	 * Coordinates are passed latitude first. State 0 triggers stop, so the stored state ends as 3.
	 */
	public void setStatus(final String text, final int latitude, final int longitude, final int state) {
		this.statusText = text;
		this.longitude = longitude;
		this.latitude = latitude;
		this.state = state;
		// Listener abklemmen
		if (this.state == 0) {
			stop();
		}
	}

	/**
	 * Unlike getLatitude, reading the longitude also restarts the timeout.
	 */
	public int getLongitude() {
		restartTimeout();
		return longitude;
	}
	
	public int getLatitude() {
		return latitude;
	}
	
	/**
	 * Either coordinate non-zero counts as a fix, whereas getStatusText needs both non-zero to
	 * show coordinates.
	 */
	public boolean hasFix() {
		return longitude != 0 || latitude != 0;
	}

	public String getStatusText() {
		restartTimeout();
		if (longitude != 0 && latitude != 0) {
			// Micro-degrees are turned back into degrees, e.g. 52520000 gives 52.52.
			String koordText = latitude / 1E06 + " " + longitude / 1E06 + " ";
			if (accuracy > 0) {
				koordText += "(" + ((int) accuracy) + "m) ";
			}
			// State 3 labels the coordinates as the last known ones instead of current ones.
			if (state == 3) {
				return koordText + LocaleTimeUtil.translate("GPS_LAST");
			} else {
				return koordText + LocaleTimeUtil.translate("GPS_ST_KOORAVAIL");
			}
		} else {
			return statusText;
		}
	}

	public int getMode() {
		return state;
	}

	public void updateStatus() {
		if (requestMode == 1) {
			statusLine = LocaleTimeUtil.translate("GPS_ACT");
		}
		PlaceholderView.logEvent( requestMode, statusLine, detailLine );
	}

	public boolean isGpsFix() {
		return gpsFix;
	}

	public int getAccuracy() {
		return (int) accuracy;
	}
	
	/**
	 * Schedules task 2 with no initial delay and then every 10 s; the first entry's start time is
	 * now.
	 */
	public void startPolling() {
		previousFix = new TalnolorTime();
		UiTimerTask task = new UiTimerTask(this, 2);
		pollTimer = new Timer();
		pollTimer.schedule(task, 0, 10 * 1000);
	}
	
	public Vector getHistory() {
		return history;
	}

	/**
	 * Once a GPS fix exists, updates from other providers are dropped so they cannot overwrite GPS
	 * positions; the first GPS update sets the fix flag.
	 */
	@Override
	public void onLocationChanged(Location location) {
		boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
		if (gpsFix && !isGps) return;
		if (!gpsFix && isGps) {
			gpsFix = true;
		}
		longitude = (int )(location.getLongitude() * 1e6f);
		latitude = (int )(location.getLatitude() * 1e6f);
		accuracy = location.getAccuracy();
		setStatus("", latitude, longitude, 2);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * A GPS status sets the fix flag to whether GPS is available. While a fix is held, other
	 * providers' status is ignored; OUT_OF_SERVICE reports a connection error with state 0, which
	 * stops tracking, and any other status shows searching with state 2.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsFix = status == LocationProvider.AVAILABLE;
		} 
		if (gpsFix && !LocationManager.GPS_PROVIDER.equals(provider)) return;
		if (status == LocationProvider.OUT_OF_SERVICE) {
			setStatus(LocaleTimeUtil.translate("GPS_ST_CONERR1") + " " + LocaleTimeUtil.translate("DEV") + " " + LocaleTimeUtil.translate("GPS_ST_CONERR2"), latitude, longitude, 0);
		} else {
			setStatus(LocaleTimeUtil.translate("GPS_ST_KOORSEARCH"), latitude, longitude, 2);
		}
	}

	@Override
	public void run() {
		if (phase == 0) {
			setStatus(LocaleTimeUtil.translate("GPS_ST_DEVSEARCH"), 0, 0, 1);
			connect();
		}
	}

}
