/*
 * Lists the entries RelationList holds for a location, followed by a final row for creating a new
 * one, loaded once on the first onShow. OK on the last row opens a DepartureFormScreen, and on any
 * other row opens that entry. Delete, info and update commands are offered only while an entry row
 * is selected. Delete asks through a ConfirmDialog that reports back to onValueChanged.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Vector;

public final class TafelEditScreen extends FormScreen implements ActionListener, ValueChangeListener {
 private StopLocation entry;
 private Screen listener;
 
 private Command deleteCommand = 
   new Command(LocaleTimeUtil.translate("CMD_DELETE"), Command.DEFAULT_TYPE, 3);
 
 private Command planInfoCommand = 
	 new Command(LocaleTimeUtil.translate("CMD_INFO"), Command.DEFAULT_TYPE, 4);
 
 private Command crUpdateCommand = 
	 new Command(LocaleTimeUtil.translate("CMD_CR_UPDATE"), Command.DEFAULT_TYPE, 5);
 
 /**
  * Set after the first load, so showing this screen again keeps the list and its selection instead
  * of reloading.
  */
 private boolean loaded = false;

 public TafelEditScreen(final StopLocation entry, Screen listener) {
	 this.entry = entry;
	 this.listener = listener;
  this.addItem(okCommand);
  this.addItem(backCommand);  
  this.setActionListener(this);

  RouteItemView[] items = new RouteItemView[2];
	 
  items[0] = new RouteItemView(LocaleTimeUtil.translate("ANAB_TITLE1"));
  items[0].setSingleLine(true);
  items[0].setLeftIcon(new IconSprite(Talnolor.logoImage));
  items[0].setAlignments(new String[] { "B" });
  
  items[1] = new RouteItemView(entry.getName());
  items[1].setIndent(0);
  
  setCommands(items);
 }
 
 @Override
 public void onShow() {
  super.onShow();
  if (!loaded) {
	  Vector plans = RelationList.getRelationsFrom(entry);
	  // The new-entry row is appended last, which is why the other handlers treat the last index
	  // as that row.
	  plans.addElement(
	      new RouteItemView("<< " + LocaleTimeUtil.translate("AN_AB_NEW_TAFEL") + " >>", 
	          LocaleTimeUtil.translate("AN_AB_NEW_TAFEL_HELP")));
     
	  RouteItemView[] items = new RouteItemView[plans.size()];
	  plans.copyInto(items);

  	// keep selection of items
	  this.setItemsKeepSelection(items);
	  loaded = true;
  }
 }

 @Override
 public void onAction(Command command, Screen screen) {
  // navigate back
  if(command.equals(backCommand))  {
   ScreenController.getInstance(Talnolor.instance).switchTo(listener);
  } else if (command.equals(okCommand)) {
   if (this.getItemCount() != 0) {
	   if (this.getSelectedIndex() == getItemCount()-1) {
	     // The form gets a fresh TafelEditScreen as its return screen, so coming back loads the
	     // list again.
	     ScreenController.getInstance(Talnolor.instance).
	       switchTo(new DepartureFormScreen(entry, new TafelEditScreen(entry, listener)));
	   } else {
	    RelationList.openPlan(this.getSelectedItem(), this);
	   }
   }
  } else if (command.equals(deleteCommand)) {
   ConfirmDialog dialog = 
     new ConfirmDialog(this, LocaleTimeUtil.translate("AN_AB_WIRKLICH_LOESCHEN"), this.getSelectedIndex()-1);
   
   ScreenController.getInstance(Talnolor.instance).switchTo(dialog);
  } else if (command.equals(planInfoCommand)) {
	  RelationList.showInfoOf(this.getSelectedItem(), this);
  } else if (command.equals(crUpdateCommand)) {
	  RelationList.showSelected(this.getSelectedItem(), this);
  }
 }
 
	@Override
	public void onValueChanged(boolean committed, int index) {
	 if (committed) {
	   // The removal uses the item still selected here, not the index argument, and only if that
	   // row has a select mode.
	   if (getSelectedItem().getSelectMode()!=null) {
	    RelationList.removeRelation(getSelectedItem());
	   }
	 }
	 // Whether committed or not, a new instance replaces this one so the list is read again from
	 // RelationList.
	 ScreenController.getInstance(Talnolor.instance).switchTo(new TafelEditScreen(entry, listener));
 }
 
 @Override
 protected void setSelectedIndex(int index) {
  super.setSelectedIndex(index);
  
  // All three are removed first so they are never added twice; the last row, the new-entry row,
  // gets none of them.
  this.removeItem(deleteCommand);
  this.removeItem(planInfoCommand);
  this.removeItem(crUpdateCommand);
  if (this.getSelectedIndex() < this.getItemCount()-1) {
   this.addItem(deleteCommand);
   this.addItem(planInfoCommand);
   this.addItem(crUpdateCommand);
  }
 }
}
