/*
 * Posted to the UI thread by ListScreen's constructor when there are no item labels. It creates
 * the owner's titled dialog around its list view and registers the click and cancel listeners.
 * Entries are added later with addEntry.
 */
package de.talnolor.android.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import de.talnolor.android.base.BaseMapActivity;

class TitledDialogRunnable implements Runnable {
  final ListScreen owner;
  final String title;
  final AdapterView.OnItemClickListener itemListener;
  final DialogInterface.OnCancelListener cancelListener;

  TitledDialogRunnable(ListScreen owner, final String title, final AdapterView.OnItemClickListener itemListener, final DialogInterface.OnCancelListener cancelListener) {
    this.owner = owner;
    this.title = title;
    this.itemListener = itemListener;
    this.cancelListener = cancelListener;
  }

  public void run() {
    // Sets an adapter on the list view, empty at this point, before the view is placed into the
    // dialog.
    owner.refreshAdapter();
    AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.currentActivity);
    owner.dialog = builder.setView(owner.listView).create();
    owner.dialog.setTitle(title);

    owner.listView.setOnItemClickListener(itemListener);
    owner.dialog.setOnCancelListener(cancelListener);
  }
}
