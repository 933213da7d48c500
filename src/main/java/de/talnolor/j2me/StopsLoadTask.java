/*
 * Refreshes the owner screen's journey items on a background thread while a progress dialog shows,
 * then dismisses the dialog, enables stopover display, selects the first row and redraws the rows.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.android.TripDataModel;
import de.talnolor.android.base.BaseMapActivity;

class StopsLoadTask extends AsyncTask<Void, Long, Void>
{
	final StopoverScreen owner;	
	private ProgressDialog progressDialog;

	StopsLoadTask(StopoverScreen owner)
	{
		this.owner = owner;
	}
	
	@Override
	protected Void doInBackground(Void... d) 
	{
		((TripDataModel) owner.journey).refreshItems();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		// Safe to dismiss here, because onPreExecute created the dialog before the background work
		// started.
		progressDialog.dismiss();
        // The flag and the selection are set before refreshRows is called, so the redraw uses
        // both.
        owner .showStopovers = true;
        owner .setSelectedIndex(0);
        owner.refreshRows();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		progressDialog = ProgressDialog.show(BaseMapActivity.currentActivity, "", LocaleTimeUtil.translate("CORE_PROGRESS_STOPS"));
	}
}
