/*
 * Posted to the UI thread by ListScreen's constructor when there are item labels. It builds the
 * owner's dialog around its list view, wires the click and cancel listeners, and then adds the
 * initial entries.
 */
package de.talnolor.android.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import de.talnolor.android.base.BaseMapActivity;

class ListDialogRunnable implements Runnable {
  final ListScreen owner;
  final String title;
  final AdapterView.OnItemClickListener itemListener;
  final DialogInterface.OnCancelListener cancelListener;
  final String[] itemLabels;
  final DrawableImage[] itemImages;

  ListDialogRunnable(ListScreen owner, final String title, final AdapterView.OnItemClickListener itemListener, final DialogInterface.OnCancelListener cancelListener, final String[] itemLabels, final DrawableImage[] itemImages) {
    this.owner = owner;
    this.title = title;
    this.itemListener = itemListener;
    this.cancelListener = cancelListener;
    this.itemLabels = itemLabels;
    this.itemImages = itemImages;
  }

  public void run() {
    // Gives the list view an adapter before it is placed into the dialog.
    owner.refreshAdapter();

    AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.currentActivity);
    owner.dialog = builder.setView(owner.listView).create();
    owner.dialog.setTitle(title);

    owner.listView.setOnItemClickListener(itemListener);
    owner.dialog.setOnCancelListener(cancelListener);
    if (itemLabels != null) {
      for (int i = 0; i < itemLabels.length; i++) {
        // Images are matched to labels by index. With 3 labels and 2 images, the third entry gets
        // null. Each addEntry call rebuilds the adapter.
        owner.addEntry(itemLabels[i], (itemImages != null) && (i < itemImages.length) ? itemImages[i] : null);
      }
    }
  }
}
