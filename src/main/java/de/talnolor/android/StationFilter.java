package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.j2me.StopLocation;

import java.util.Vector;

class StationFilter extends Filter {
	final OfflineSuggestionAdapter owner;
	
	StationFilter(OfflineSuggestionAdapter owner){
		super();
		this.owner = owner;
	}
	
	/**
	 * Android runs this on the filter's worker thread; publishResults hands the found items to
	 * owner on the UI thread. A null constraint gives empty results with count 0, so
	 * publishResults invalidates the adapter.
	 */
	protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results;
        if (constraint != null) {
        	Vector items = OfflineKernel.findStations(new StopLocation(constraint.toString()), owner.displayMode, false); 
            // Assign the data to the FilterResults
            results = new FilterResults();
            results.values = items;
            results.count = items.size();
        } 
        else {
        	results = new FilterResults();
        }
        return results;
    }
	
	protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results != null && results.values != null)
            owner.items = (Vector) results.values;
        if (results != null && results.count > 0) 
            owner.notifyDataSetChanged();
        else
            owner.notifyDataSetInvalidated();
    }
}
