package de.talnolor.j2me;

import android.view.View;


  /**
   * If a user clicks a search button
   */
  class SearchClickListener implements android.view.View.OnClickListener {
    

	final StationListScreen routeView;
	SearchClickListener(StationListScreen view){
		this.routeView = view;
	}
	/**
	* If acceptEnabled true the Button will accept the current visible 
	* location otherwise search for the current visible location and add the location to select
	*/
	@Override
	public void onClick(View v) {
		// An empty entry ends the click without selecting or searching.
		if (routeView.reset().length() == 0 ) return;// do nothing
		if(routeView.acceptEnabled){
			StopLocation st= new StopLocation(routeView.reset());
			st.setCurrent(true);
			routeView.listener.onSelected(st, routeView.type);
		}else{
			String name = routeView.reset();
		    // A name found in the store with its id is selected directly. Otherwise a location
		    // search screen is opened.
		    String id = routeView.stationStore.getString(name);
		    StopLocation st = StopLocation.parseStop(name, id);
		    if (st != null) routeView.listener.onSelected(st, routeView.type);
		    else{
		    	// search for location stop
				Talnolor.pushScreen(new LocationSearchList(new StopLocation(name), routeView, 1, routeView));
		    }
		}	
	}
}
