package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import de.talnolor.android.TripDataModel;
import de.talnolor.android.base.BaseMapActivity;

/**
 * Refreshes the trip items off the UI thread behind a progress dialog, then enables stopovers on
 * the owner and rebuilds its list.
 */
class LoadTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    final ConnectionScreen owner;

    LoadTask(final ConnectionScreen owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(final Void... voids) {
        ((TripDataModel) owner.connection).refreshItems();
        return null;
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        // The dialog was created in onPreExecute, which always runs before this.
        progressDialog.dismiss();
        owner.stopoverActive = true;
        owner.setSelectedIndex(0);
        owner.rebuildList();
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(BaseMapActivity.currentActivity, "", LocaleTimeUtil.translate("CORE_PROGRESS_STOPS"));
    }
}
