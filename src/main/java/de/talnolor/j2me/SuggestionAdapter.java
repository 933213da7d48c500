/*
 * SimpleAdapter for a station dropdown over maps that each hold one name under "Name.KEY", with
 * the row layout chosen by font size. visibleItems is the list given to the adapter, which
 * SuggestionFilter clears and refills; allItems is a shallow copy kept as the filter's source.
 */
package de.talnolor.j2me;

import android.widget.Filter;
import android.widget.SimpleAdapter;

import de.talnolor.android.dbcairo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestionAdapter extends SimpleAdapter {

	ArrayList visibleItems, allItems;

	public SuggestionAdapter(ArrayList items) {
		// Font size 0 selects the small row layout, 2 the large one, and any other value the
		// medium one.
		super(Talnolor.currentActivity, items,
				RouteItemView.getFontSize() == 0 ? R.layout.hacon_dropdown_item_small :
						RouteItemView.getFontSize() == 2 ? R.layout.hacon_dropdown_item_large :
						R.layout.hacon_dropdown_item_medium,
				new String[]{"Name.KEY"},
				new int[]{R.id.hacon_simple_dropdown_item_1line});
		this.visibleItems = items;
		// A shallow copy of the list, so clearing visibleItems later does not empty the filter's
		// source.
		this.allItems = (ArrayList) visibleItems.clone();
	}

	static ArrayList toMapList(String[] stops) {
		ArrayList list = new ArrayList();
		// A null array gives an empty list.
		if (stops != null) {
			for (int i = 0; i < stops.length; i++) {
				HashMap map = new HashMap();
				map.put("Name.KEY", stops[i]);
				list.add(map);
			}
		}
		return list;
	}

	public StopLocation getSuggestion(int position) {
		StopLocation station = null;
		// A position past the visible list returns null; otherwise the name is looked up by
		// StationListScreen.findStation.
		if (position < visibleItems.size()) {
			String name = (String)((HashMap) visibleItems.get(position)).get("Name.KEY");
			station = StationListScreen.findStation(name);
		}
		return station;
	}

	@Override
	public Filter getFilter() {
		return new SuggestionFilter(this);
	}

	@Override
	public Object getItem(int position) {
		// Returns the name string rather than the row map.
		return ((HashMap) super.getItem(position)).get("Name.KEY");
	}
}
