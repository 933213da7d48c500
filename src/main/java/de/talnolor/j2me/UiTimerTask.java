/*
 * Timer task that, each time it fires, posts a CallbackRunner built around itself to the current
 * activity's UI thread. It holds a listener and a delay that is 0 unless one is given.
 */
package de.talnolor.j2me;

import de.talnolor.android.base.BaseMapActivity;

import java.util.TimerTask;

public class UiTimerTask extends TimerTask{
	ItemSelectListener screen;
	int delay = 0;
	
    public UiTimerTask(ItemSelectListener screen){
		this(screen, 0);
    }
    
    public UiTimerTask(ItemSelectListener screen, int delay){
		this.screen = screen;
		this.delay = delay;
    }

    @Override
    public void run() {
		BaseMapActivity.currentActivity.runOnUiThread(new CallbackRunner(this));
    }
}
