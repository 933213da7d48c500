/*
 * Rebuilds the form's header layout from form.commands. It shows and clears the layout, then adds
 * a marked view for each non-null entry, styling entry 0 as TITLE and every other entry as HEADER.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.LinearLayout;

class ChildViewsUpdater implements Runnable {
	final FormScreen form;

	ChildViewsUpdater(FormScreen form) {
		this.form = form;
	}

	@Override
	public void run() {
		this.form.headerLayout.setVisibility(View.VISIBLE);
		this.form.headerLayout.removeAllViews();

		// inserted back to front at index 0 so the first element ends up on top as title
		for (int i = this.form.commands.length - 1; i >= 0; i--) {
			RouteItemView rv = null;
			if (((rv = this.form.commands[i]) != null)) {
				rv.setShowMarker(true);
				if (i == 0) {
					rv.setStyleQuiet("TITLE");
				} else {
					rv.setStyleQuiet("HEADER");
				}
				// The view is built with its index, and every view is matched to the parent's
				// width.
				LinearLayout header = rv.createView(i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				this.form.headerLayout.addView(header, 0, params);
			}
		}
	}
}
