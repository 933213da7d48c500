/*
 * Rebuilds a form screen's row views. It clears the layout array and the refresh list, creates one
 * layout per item with the screen as listener, and collects collapsed items for refreshing. It
 * then updates the selection and restarts the refresh timer.
 */
package de.talnolor.j2me;

import android.widget.LinearLayout;

class LayoutRefresher implements Runnable {
  final FormScreen screen;
  
  LayoutRefresher(FormScreen screen) {
   this.screen = screen;
  }
  
  @Override
  public void run() {
   screen.layouts = null;
   screen.refreshItems.removeAllElements();
   if (screen.items != null && screen.items.length > 0) {
    screen.layouts = new LinearLayout[screen.items.length];
    
    for (int i=0; screen.items != null && i < screen.items.length; i++) {
     if (screen.items[i].isCollapsed()) {
      screen.refreshItems.addElement(screen.items[i]);
     }
     RouteItemView row = screen.items[i];
    	LinearLayout layout = row.createView(i);
    	row.setListener(screen);
    	// Re-applies each row's current enabled state to the view just created.
    	row.setEnabled(row.isEnabled());
    	screen.layouts[i] = layout;
    }
   }

   screen.updateSelection();
   screen.restartRefreshTimer();
  }  
}
