package de.talnolor.android.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.dbcairo.R;

import java.util.Vector;

/**
 * A list shown as an AlertDialog. getView is null, so the switch shows the dialog instead of a
 * view.
 */
public class ListScreen extends Screen implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

  /**
   * Sent to the listener on every item click. The listener reads getSelectedIndex.
   */
  public static final Command EMPTY_ITEM = new Command("", Command.TYPE_NONE, 0);

  AlertDialog dialog = null;
  ListView listView = null;

  // Liste mit Eintragen
  private Vector entries = new Vector();

  // selektiertes Element
  private int selectedIndex = -1;

  /**
   * Constructs an OptionsDialog without entries.
   *
   * @param title Header text
   * @param flags flags
   */
  public ListScreen(final String title, final int flags) {
    // The dialog is built later on the UI thread, so getDialog may be null right after
    // construction.
    listView = new ListView(BaseMapActivity.currentActivity);
    listView.setBackgroundResource(R.color.transparent);
    BaseMapActivity.currentActivity.runOnUiThread(new TitledDialogRunnable(this, title, this, this));
  }

  /**
   * Constructs an OptionsDialog with the attachments.
   *
   * @param title Header text
   * @param flags flags
   * @param itemLabels the labels of the items
   * @param itemImages the images for the items
   */
  public ListScreen(final String title, final int flags, final String[] itemLabels, final DrawableImage[] itemImages) {
    listView = new ListView(BaseMapActivity.currentActivity);
    // flags is not used by either constructor.
    BaseMapActivity.currentActivity.runOnUiThread(new ListDialogRunnable(this, title, this, this, itemLabels, itemImages));
  }

  final void refreshAdapter() {
    // The adapter gets its own array copy of the entries. It is replaced on every call.
    String[] labels = new String[entries.size()];
    entries.copyInto(labels);
    listView.setAdapter(new ArrayAdapter(BaseMapActivity.currentActivity, R.layout.hacon_simple_list_item, labels));
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public String getEntry(int i) {
    return (String) entries.elementAt(i);
  }

  /**
   * Only a true flag changes anything; false leaves the selection as it is.
   */
  public void setSelection(int index, boolean selected) {
    if (selected) {
      this.selectedIndex = index;
      listView.setSelection(index);
    }
  }

  /**
   * Setzt einen Eintrag in die Liste
   *
   * @param text Text
   */
  public void addEntry(String text, DrawableImage image) {
    // Element aufnehmen
    entries.addElement(text);

    // The image is not kept. Each entry rebuilds the whole adapter.
    refreshAdapter();
  }

  @Override
  public View getView() {
    return null;
  }

  public Dialog getDialog() {
    return dialog;
  }

  /**
   * Cancelling the dialog runs the default command, if there is one, with the current
   * selectedIndex.
   */
  public void onCancel(DialogInterface dlgI) {
    if (getActionListener() != null) {
      activateSelected();
    }
  }

  public void onItemClick(AdapterView av, View v, int position, long id) {
    // ArrayAdapter uses the position as the id, so this is the 0-based row.
    selectedIndex = (int) id;
    ActionListener listener = getActionListener();
    if (listener != null) {
      listener.onAction(EMPTY_ITEM, this);
    }
  }

}
