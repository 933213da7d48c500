/*
 * Dialog button listener that closes the dialog whichever button was pressed.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener{
	final OfflineDataDialog owner;
	
	DismissDialogListener(OfflineDataDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}
}
