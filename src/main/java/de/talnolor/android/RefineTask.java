/*
 * Runs RequestRefiner.refine on the AsyncTask background thread and shows a progress dialog on
 * BaseMapActivity.currentActivity while it works. When refine returns false, every stop is
 * resolved, so the task either asks for a request time or shows the result. When it returns true,
 * resolution is waiting on another screen and nothing more happens here.
 */
package de.talnolor.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.LocaleTimeUtil;
import de.talnolor.j2me.TimeSelectionDialog;

class RefineTask extends AsyncTask<Void, Void, Boolean> {
	final RequestRefiner refiner;
	private ProgressDialog progressDialog;
	
	RefineTask(RequestRefiner refiner){
		super();
		this.refiner = refiner;
	}
		
	protected Boolean doInBackground(Void... params) {
		return refineInBackground(params);
	}
	
	protected Boolean refineInBackground(Void... params){
		return refiner.refine();
	}
	
	protected void onPostExecute(Boolean result){
		onRefineFinished(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(BaseMapActivity.currentActivity, "", LocaleTimeUtil.translate("CORE_PROGRESS_STATIONS")); 
	}
	
	protected void onRefineFinished(Boolean result){
		progressDialog.dismiss();
		
		// A true result needs no action, because the station list that refine opened carries the
		// flow on.
		if (!result){
			if (refiner.state.getRequestTime() == null) {
				TimeSelectionDialog timeSelector = new TimeSelectionDialog(refiner, refiner.view);
				Talnolor.pushScreen(timeSelector);
			}
			else {
				refiner.showResult();
			}
		}

		super.onPostExecute(result);
	}
}
