/*
 * Builds, when run, a two-button alert dialog on BaseMapActivity.currentActivity and stores it in
 * the owning ConfirmDialog's dialog field without showing it; title, message, labels and listeners
 * are fixed at construction.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import de.talnolor.android.base.BaseMapActivity;

class AlertDialogTask implements Runnable {
	final ConfirmDialog owner;
	final String title;
	final String message;
		final String positiveText;
		final DialogInterface.OnClickListener clickListener; 
		final String negativeText;
		final DialogInterface.OnCancelListener cancelListener; 
	
	AlertDialogTask(ConfirmDialog owner, String title, String message, String positiveText, DialogInterface.OnClickListener clickListener, String negativeText, DialogInterface.OnCancelListener cancelListener) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.clickListener = clickListener;
		this.negativeText = negativeText;
		this.cancelListener = cancelListener;
		
	}
	
	@Override
	public void run() {
		// Both buttons report to the same click listener, which can tell them apart by the button
		// argument it receives; cancelling goes to the cancel listener.
		owner.dialog = new AlertDialog.Builder(BaseMapActivity.currentActivity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveText, clickListener)
			.setNegativeButton(negativeText, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
	}
}
