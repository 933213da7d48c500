/*
 * Filter for SuggestionAdapter that builds a new list from the owner's allItems and then replaces
 * the owner's visible list with it. Empty names and names that start with the typed text come
 * first, in their original order. Names that contain every space-separated word follow them.
 */
package de.talnolor.j2me;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class SuggestionFilter extends Filter {

	final SuggestionAdapter owner;

	SuggestionFilter(SuggestionAdapter owner) {
		this.owner = owner;
	}

	// Prefix matches come first, then entries containing all typed words
	@Override
	protected FilterResults performFiltering(CharSequence prefix) {
		FilterResults results = null;
		// A null prefix returns empty results with count 0, which publishResults turns into a
		// cleared list.
		if (prefix != null) {
			final ArrayList allItems = owner.allItems;
			ArrayList matches = new ArrayList();
			// Both sides are lower-cased, so "ber hb" matches "Berlin Hbf" as a contain match
			// because both words occur in it.
			String ref = prefix.toString().toLowerCase();
			String[] parts = TextUtils.split(ref, " ");
			Vector containMatches = new Vector();
			for (int i = 0; i < allItems.size(); i++) {
				String value = ((String) ((HashMap)allItems.get(i)).get("Name.KEY")).toLowerCase();
				// Empty names match any text.
				if (value.length() == 0) {
					matches.add(allItems.get(i));
				} else if (value.startsWith(ref)) {
					matches.add(allItems.get(i));
				} else {
					boolean allParts = true;
					for (int k = 0; k < parts.length; k++) {
						if (value.indexOf(parts[k]) == -1) {
							allParts = false;
						}
					}
					if (allParts) {
						containMatches.addElement(allItems.get(i));
					}
				}
			}
			// Contain matches are appended after all prefix matches.
			for (int i = 0; i < containMatches.size(); i++) {
				matches.add(containMatches.elementAt(i));
			}
			results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
		} else {
			results = new FilterResults();
		}
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// The visible list is always cleared first; with no results the adapter is invalidated,
		// and otherwise it is refilled and told that its data changed.
		owner.visibleItems.clear();
		if (results != null && results.count > 0) {
			final ArrayList matches = (ArrayList) results.values;
			owner.visibleItems.addAll(matches);
			owner.notifyDataSetChanged();
		} else {
			owner.notifyDataSetInvalidated();
		}
	}
}
