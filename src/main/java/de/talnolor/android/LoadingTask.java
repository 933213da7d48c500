/*
 * Runs the offline connection search on a background thread while a progress dialog names the
 * start and target. Afterwards it hides the dialog and hands the request and callback to
 * Talnolor.handleRequest.
 */
package de.talnolor.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.LocaleTimeUtil;
import de.talnolor.android.base.BaseMapActivity;

class LoadingTask extends AsyncTask {
   final LoadRequest owner;
private ProgressDialog progressDialog;

   LoadingTask(LoadRequest outer) {
      this.owner = outer;
   }

   protected Void loadInBackground(Void... params) {
		OfflineKernel.hasOfflineResults(owner.request);
		return null;
	}
	
	protected void finishLoading(Void v) {
	   progressDialog.hide();
		Talnolor.handleRequest(owner.request, owner.callback);
		super.onPostExecute(v);
	}
   
   @Override
   protected Object doInBackground(Object[] params) {
      // loadInBackground always returns null, so onPostExecute always receives null.
      return loadInBackground();
   }

   @Override protected void onPostExecute(Object o) {
      finishLoading((Void)o);
   }

   /**
    * The dialog is created here, before the background work, so finishLoading has a dialog to
    * hide; it attaches to BaseMapActivity.currentActivity.
    */
   @Override protected void onPreExecute() {
      super.onPreExecute();
      String connwait = LocaleTimeUtil.translate("CORE_PROGRESS_CONNECTIONS");
      
      String msg = connwait+": "+owner.request.getStart().getName()+" - "+owner.request.getTarget().getName();
      progressDialog = ProgressDialog.show(BaseMapActivity.currentActivity,
               "", msg);
      progressDialog.show();
   }
}
