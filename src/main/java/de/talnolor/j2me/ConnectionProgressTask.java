/*
 * Moves the owner's connection list to the previous or next connection on a background thread and
 * then calls the owner's reset. Meanwhile a progress dialog naming start and target is shown, from
 * pre-execute until post-execute dismisses it.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.android.base.BaseMapActivity;

class ConnectionProgressTask extends AsyncTask<Integer, Void, Void> {
    final ConnectionOverviewScreen owner;

    ConnectionProgressTask(ConnectionOverviewScreen owner) {
        this.owner = owner;
    }

	private ProgressDialog progressDialog;

	/**
	 * direction[0] is 1 for earlier or 2 for later connections
	 */
	@Override
	protected Void doInBackground(Integer... direction) {
        if (direction[0] == 1) { // connection earlier
        	owner.connectionList.selectPrevious();
        } else if (direction[0] == 2) { // connection later
        	owner.connectionList.selectNext();
        }
        // Runs for every direction value, including values other than 1 and 2, which move nothing.
        owner.reset();
		return null;
	}

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	String message = LocaleTimeUtil.translate("CORE_PROGRESS_CONNECTIONS");
    	message += ": " + owner.connectionList.getOwner().getStart().getName() + " - " + owner.connectionList.getOwner().getTarget().getName();
    	progressDialog = ProgressDialog.show(BaseMapActivity.currentActivity, "", message);
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    	super.onPostExecute(result);
    }
}
