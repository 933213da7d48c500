/*
 * Shows or hides the map settings panel on each click of the corner image, swapping the arrow icon
 * and flipping owner.owner.settingsVisible.
 */
package de.talnolor.j2me;

import android.view.View;

/**
 * 
 * Toggle settings
 *
 */

class SettingsToggleListener implements View.OnClickListener {
	final MapLayoutInitializer owner;

	SettingsToggleListener(MapLayoutInitializer owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (!owner.owner.settingsVisible) {
			// The panel is made visible before its fade-in starts; when hiding, the fade-out
			// starts before the panel is set to GONE.
			owner.owner.mapView.setVisibility(View.VISIBLE);
			owner.owner.mapView.startAnimation(owner.owner.fadeInAnimation);
			owner.owner.mapImage.setImageBitmap(owner.owner.softKeyRight.getBitmap());
			owner.owner.settingsVisible = true;
		} else {
			owner.owner.mapView.startAnimation(owner.owner.fadeOutAnimation);
			owner.owner.mapView.setVisibility(View.GONE);
			owner.owner.mapImage.setImageBitmap(owner.owner.softKeyLeft.getBitmap());
			owner.owner.settingsVisible = false;
		}
	}

}
