/*
 * Bridges the dropdown's item click to the screen: it looks up the suggestion at the clicked
 * position through the SuggestionAdapter and reports it with the screen's type.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.AdapterView;

/**
 * A station picked from the auto completion dropdown of a StationListScreen goes straight to the
 * screen's listener.
 */
class ResultItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * The screen's listener and type are read at click time, so changes made after construction
	 * take effect.
	 */
	final StationListScreen screen;

	ResultItemClickListener(StationListScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Suggestions no longer in the store give null and are ignored.
		StopLocation location = ((SuggestionAdapter) parent.getAdapter()).getSuggestion(position);
		if (location != null)
			screen.listener.onSelected(location, screen.type);
	}
}
