package de.talnolor.j2me;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listener which performs a click on the OK button
 * as soon as the enter key is released.
 */
class EnterKeyListener implements View.OnKeyListener{
	final StationListScreen routeView;
	EnterKeyListener(StationListScreen routeView){
		this.routeView = routeView;
	}
	@Override
	public boolean onKey(View controller, int key,
			KeyEvent event) {
		boolean consume=false;
		// Only the release of Enter is handled and consumed. Other keys go on to the screen's own
		// key handling, which filters the list on each release.
		if(event.getAction() == KeyEvent.ACTION_UP &&
                key == KeyEvent.KEYCODE_ENTER){ 
            routeView.okButton.performClick();
			consume = true;
		}
		else
			consume = routeView.onKey(controller, key, event);
		return consume;
	}
}
