package de.talnolor.j2me;

import de.talnolor.android.ui.screen.Screen;

class DialogResultListener implements ValueChangeListener {
 final TripRequest request;
 final Screen screen;
 
 DialogResultListener(TripRequest request, Screen screen) {
  this.request = request;
  this.screen = screen;
 }
 
	@Override
	public void onValueChanged(boolean committed, int index) {
	 // Only a committed dialog starts a new request. A cancelled one goes back to the screen.
	 if (committed) {		 
	   new TalnolorRequestTask(request, screen, 20);
	 } else {
	   Talnolor.pushScreen(screen);
	 }
	}
}
