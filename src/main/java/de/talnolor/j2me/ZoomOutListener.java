/*
 * Zooms out the map of the given MapScreen through its mapController on each click of the view it
 * is attached to.
 */
package de.talnolor.j2me;

import android.view.View;

class ZoomOutListener implements android.view.View.OnClickListener {
    final MapScreen mapScreen;

    ZoomOutListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onClick(final View view) {
        this.mapScreen.mapController.zoomOut();
    }
}
