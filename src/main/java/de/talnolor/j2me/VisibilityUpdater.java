/*
 * Shows the row's top line when the row is highlighted and sets it to GONE otherwise; does nothing
 * if there is no top line.
 */
package de.talnolor.j2me;

import android.view.View;

class VisibilityUpdater implements Runnable {

	final RouteItemView row;

	VisibilityUpdater(RouteItemView row) {
		this.row = row;
	}

	@Override
	public void run() {
		if (row.topLine != null) {
			if (row.highlighted) {
				row.topLine.setVisibility(View.VISIBLE);
			} else {
				row.topLine.setVisibility(View.GONE);
			}
		}
	}
}
