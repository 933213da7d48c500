/*
 * Route row whose onClear turns the GPS tracker position and a destination stop into distance text
 * and a RadarView angle relative to the device heading. The constructor puts the drawable either
 * on the left icon or into the compass. setDestination must have been called before onClear runs
 * with tracker mode 2, because the destination is read there without a null check.
 */
package de.talnolor.j2me;

import android.content.res.Configuration;
import android.location.Location;
import android.widget.LinearLayout;

import de.talnolor.android.OrientationSensor;
import de.talnolor.android.RadarView;
import de.talnolor.android.base.BaseMapActivity;

public final class LocationDistanceView extends RouteItemView {
	
	private StopLocation destination = null;
	private RadarView compass = new RadarView(BaseMapActivity.currentActivity);
	
	private boolean showCompass = true;
	
	/**
	 * With left set, a non-null drawable becomes the row icon; otherwise it becomes the compass
	 * image, and the compass takes the alpha in both cases.
	 */
	public LocationDistanceView(IconSprite drawable, String title, boolean left, int alpha) {
		super(title);
		if (left) {
			if (drawable != null) {
				setLeftIcon(drawable);
			}
		} else {
			compass.setImage(drawable);
		}
		compass.setAlpha(alpha);
	}
	
	@Override
	protected void prepareLeftRow() {
		super.prepareLeftRow();
		// Appends the compass after the parent has built the left row, filling the row's height.
		leftLayout.addView(compass, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setDestination(StopLocation destination) {
		this.destination = destination;
	}

	@Override
	public boolean isSelectable() {
		return showCompass;
	}
	
	public void setShowCompass(boolean showCompass) {
		this.showCompass = showCompass;
	}

	// Updates the distance text and the compass direction to the destination
	@Override
	public void onClear() {
		String title;
		GpsTracker tracker = GpsTracker.getInstance(1, null);
		// Only tracker mode 2 computes a distance; any other mode shows the unknown text and turns
		// the compass off.
		if (tracker.getMode() != 2) {
			title = LocaleTimeUtil.translate("LOCATING_UNKNOWN");
			compass.setActive(false);
		} else {
			// Positions are integer microdegrees, and the destination's y is latitude and its x is
			// longitude.
			double ownLat = tracker.getLatitude() / 1000000d;
			double ownLon = tracker.getLongitude() / 1000000d;
			
			double targetLat = destination.getY() / 1000000d;
			double targetLon = destination.getX() / 1000000d;
			
			float[] results = new float[3];
			
			// Location.distanceBetween writes the distance in metres to results[0] and the initial
			// bearing in degrees, from -180 to 180, to results[1].
			Location.distanceBetween(ownLat, ownLon, targetLat, targetLon, results);
			
			if (results == null || results.length <= 0) {
				title = "";
			} else if(results[0] <= tracker.getAccuracy()) {
				title = LocaleTimeUtil.translate("LOCATING_INACCURATE");
			} else {
				String accuracy = "";
				if (!tracker.isGpsFix()) {
					accuracy = "ca. ";
				}
				// Below 1000 m the distance shows as whole metres; otherwise as kilometres with
				// one decimal in the default locale, so 1534 gives "1.5km". The "ca. " prefix is
				// added when there is no GPS fix.
				if (results[0] < 1000) {
					title = accuracy + (int)results[0] + "m";
				} else {
					title = accuracy + String.format("%.1f", results[0]/1000)
						+ "km";
				}
			}
			
			float heading = OrientationSensor.getInstance().readOrientation();

			if (heading != OrientationSensor.defaultValue) {
				int orientation = BaseMapActivity.currentActivity.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// The landscape adjustment adds 90 degrees to the sensor heading before it is
					// wrapped below 360.
					heading += 90.0f;
				}
				heading = heading % 360;
				
				// The bearing is moved into 0..360 and the heading is subtracted. Example: bearing
				// -30 becomes 330, and a heading of 100 leaves 230.
				float b = results[1];
				if (b < 0) {
					b += 360;
				}
				b -= heading;
				if (b < 0) {
					b += 360;
				}
				
				compass.setAngle(b);
				compass.setActive(true);
			} else {
				compass.setActive(false);
			}
		}
		setTitle(title);
	}

	@Override
	public boolean isCollapsed() {
		return true;
	}

}
