/*
 * Zooms the map panel's WebView out by one step each time the view is clicked.
 */
package de.talnolor.j2me;

import android.view.View;

/**
 * 
 * Zoom out
 *
 */
class ZoomOutClickListener implements View.OnClickListener {

	final MapPlanPanel owner;

	ZoomOutClickListener(MapPlanPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
			owner.webView.zoomOut();

	}

}
