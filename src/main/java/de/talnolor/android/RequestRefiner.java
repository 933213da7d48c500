/*
 * Resolves the start, target and via stops of a TripRequest into concrete stations, then hands the
 * request on for display. A stop needs work when it is the current location or has type index 98.
 * resolveStation either settles it at once or opens a LocationSearchList and returns null, which
 * makes refine stop and return true. The user's choice comes back through onSelected, which stores
 * the stop, saves it, tells the request screen and posts a RefineRunnable to the UI thread.
 * onTimeSet completes the flow once a time is chosen. STARTSTATION, TARGETSTATION and VIASTATION
 * serve both as the mode and as the result code.
 */
package de.talnolor.android;

import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.j2me.TalnolorTime;
import de.talnolor.j2me.ConnectionRequestScreen;
import de.talnolor.j2me.DepartureRequestForm;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.SelectionListener;
import de.talnolor.j2me.LocationSearchList;
import de.talnolor.j2me.StationListScreen;
import de.talnolor.j2me.StopLocation;
import de.talnolor.j2me.TimeSelectionDialog;
import de.talnolor.j2me.TimeSetListener;
import de.talnolor.j2me.TripMenuScreen;
import de.talnolor.j2me.TripRequest;

import java.util.Vector;

public class RequestRefiner implements TimeSetListener, SelectionListener {
	
	public static final int STARTSTATION = 1;
	public static final int TARGETSTATION = 2;
	public static final int VIASTATION = 7;
	
	TripRequest state;
	Screen view;

	public RequestRefiner(TripRequest state, Screen view){
		this.state = state;
		this.view = view;
	}
	
	private boolean isRefinable(StopLocation stop){
		// A null stop is never refinable, so an unset via stop is skipped.
		return stop != null && (stop.isCurrent() || stop.getTypeIndex() == 98);
	}
	
	private StopLocation resolveStation(StopLocation stop, int mode){
		// Stops that arrive with type index 98 are saved and reported even when they need no list.
		boolean doSave = (stop.getTypeIndex() == 98);
		StopLocation resolved = TripMenuScreen.resolveLocation(stop, view, this, mode);
		if (resolved == null)
			return null;
		if (resolved.isCurrent()){
			Vector options = OfflineKernel.findStations(resolved, mode);
			// Zero matches and several matches both open the list, which may be empty, and
			// refinement pauses. Exactly one match is taken automatically.
			if (options.size() != 1){
				LocationSearchList results = new LocationSearchList(resolved, this, mode, view);
				results.setResults(options);
				
				ScreenController.getInstance(Talnolor.instance).switchTo(results);
				return null;
			}
			else {
				// A single automatic match counts as a new selection, so it is saved and the view
				// is told about it.
				doSave = true;
				resolved = (StopLocation)options.elementAt(0);
			}
		}
		// aufgelöste Stationen speichern und melden
		if (doSave){
			StationListScreen.saveStation(resolved);
			notifyListener(resolved, mode);
		}
		return resolved;
	}
	
	private void notifyListener(StopLocation stop, int mode){
		switch (mode){
		case STARTSTATION:
			// A DepartureRequestForm receives the start stop with the TARGETSTATION code, while a
			// ConnectionRequestScreen receives it with STARTSTATION.
			if (view instanceof ConnectionRequestScreen)
				try {
					((ConnectionRequestScreen)view).onSelected(stop, STARTSTATION);
				} catch (ClassCastException ex){} 
			else if (view instanceof DepartureRequestForm)
				try {
					((DepartureRequestForm)view).onSelected(stop, TARGETSTATION);
				} catch (ClassCastException ex){}
			break;
		case TARGETSTATION:
			if (view instanceof ConnectionRequestScreen)
				try {
					((ConnectionRequestScreen)view).onSelected(stop, TARGETSTATION);
				} catch (ClassCastException ex){}
			break;
		case VIASTATION:
			if (view instanceof ConnectionRequestScreen)
				try {
					((ConnectionRequestScreen)view).onSelected(stop, VIASTATION);
				} catch (ClassCastException ex){}
			break;
		}
	}
	
	final void showResult(){
		// Ansicht für die Ergebnisse
		Talnolor.handleRequest(state,view);
	}
	
	/**
	 * This callback method is invoked when a user has selected an item
	 */
	public void onSelected(StopLocation stop, int result){
		switch (result){
		case STARTSTATION:
			StationListScreen.saveStation(stop);
			state.setStart(stop);
			break;
		case TARGETSTATION:
			StationListScreen.saveStation(stop);
			state.setTarget(stop);
			break;
		case VIASTATION:
			StationListScreen.saveStation(stop);
			state.setVia(stop);
			break;
		}
		notifyListener(stop, result);
		// The RefineRunnable is posted to the UI thread, so whatever follows the selection does
		// not run inside the list's callback.
		Talnolor.instance.runOnUiThread(new RefineRunnable(this));
	}
	
	public void onTimeSet(TalnolorTime date) {
		state.setRequestTime(date);
		showResult();
	}
	
	/**
	 * Stops are resolved in the order start, target, via, and the first null return ends the pass
	 * with true. Each resolved stop is written back, so a later pass skips stops already settled.
	 */
	public boolean refine(){
		StopLocation result = resolveStation(state.getStart(), STARTSTATION);
		if (result == null)
			return true;
		state.setStart(result);
		// The target and via stops are resolved only for request type 0. Other types resolve just
		// the start.
		if (state.getType() == 0){
			result = resolveStation(state.getTarget(), TARGETSTATION);
			if (result == null)
				return true;
			state.setTarget(result);
			if (state.getVia() != null){
				result = resolveStation(state.getVia(), VIASTATION);
				if (result == null)
					return true;
				state.setVia(result);
			}
		}
		return false;
	}
	
	public boolean hasAmbiguous(){
		if (isRefinable(state.getStart()))
			return true;
		if (isRefinable(state.getTarget()))
			return true;
		if (isRefinable(state.getVia()))
			return true;
		
		return false;
	}
	
	/**
	* Starts a RefineTask if there are ambiguous locations, otherwise asks for the request time if none is set.
	* @return: true, if a refine or a time selection was started, otherwise false.
	*/
	public boolean startRefine(){
		// A refine takes priority over the time check. RefineTask asks for the time itself once
		// every stop is resolved.
		if (hasAmbiguous()){
			new RefineTask(this).execute();
			return true;
		}
		else if (state.getRequestTime() == null) {
			TimeSelectionDialog timeSelector = new TimeSelectionDialog(this, view);
			Talnolor.pushScreen(timeSelector);
			return true;
		}
		return false;
	}
}
