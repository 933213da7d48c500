/*
 * Zooms the map panel's WebView in by one step each time the view is clicked.
 */
package de.talnolor.j2me;

import android.view.View;

/**
 * 
 * Zoom in
 *
 */
class ZoomInClickListener implements View.OnClickListener {

	final MapPlanPanel owner;

	ZoomInClickListener(MapPlanPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
			owner.webView.zoomIn();

	}

}
