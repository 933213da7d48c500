/*
 * Runnable that shows its stored text in a short toast over the current activity whenever it runs.
 */
package de.talnolor.j2me;

import android.widget.Toast;

import de.talnolor.android.base.BaseMapActivity;

class ToastMessage implements Runnable {

	final RealtimeLoader owner;
	final String message;

	ToastMessage (RealtimeLoader l, String text) {
		owner = l;
		message = text;
	}
	@Override
	public void run() {
		Toast.makeText(BaseMapActivity.currentActivity, message, Toast.LENGTH_SHORT).show();
	}
}
