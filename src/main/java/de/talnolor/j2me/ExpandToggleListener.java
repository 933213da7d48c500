/*
 * Shows or hides a MapScreen's settings panel on each click and keeps the screen's settingsVisible
 * flag in step with it. When hiding, the fade-out starts before the panel is set GONE. When
 * showing, the panel is made visible before the fade-in starts. The toggle image switches between
 * the down and left bitmaps.
 */
package de.talnolor.j2me;

import android.view.View;

/**
 * Toggles the visibility of the settings panel.
 */
class ExpandToggleListener implements android.view.View.OnClickListener {
	final MapScreen row;
	ExpandToggleListener(MapScreen row){
		this.row = row;
	}

    @Override
    public void onClick(View v) {
        if (row.settingsVisible) {
            row.panel.startAnimation(row.fadeOutAnimation);
            row.panel.setVisibility(View.GONE);
            row.settingsView.setImageBitmap(row.settingsDownImage.getBitmap());
            row.settingsVisible = false;
        } else {
            row.panel.setVisibility(View.VISIBLE);
            row.panel.startAnimation(row.fadeInAnimation);
            row.settingsView.setImageBitmap(row.settingsLeftImage.getBitmap());
            row.settingsVisible = true;
        }

    }

}// end ExpandToggleListener
