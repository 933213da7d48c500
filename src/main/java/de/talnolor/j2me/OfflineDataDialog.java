/*
 * Runnable that shows a cancelable alert on the Talnolor activity with the translated offline-data
 * title, plan-missing message and an OK button.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;

class OfflineDataDialog implements Runnable {

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Talnolor.instance);
		builder.setTitle(LocaleTimeUtil.translate("CORE_OFFLINE_DATA"));
		builder.setMessage(LocaleTimeUtil.translate("CORE_PLAN_MISSING"));
		builder.setCancelable(true);
		builder.setPositiveButton(LocaleTimeUtil.translate("CMD_OK"), new DismissDialogListener(this));
		builder.create().show();
	}

}
