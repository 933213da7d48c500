/*
 * Runnable that rebuilds a row's left icons; setLeftIcons posts it to the UI thread.
 */
package de.talnolor.j2me;

class LayoutRefreshTask implements Runnable {
	final RouteItemView view;
	LayoutRefreshTask(RouteItemView view){
		this.view = view;
	}
    @Override
    public void run() {
      view.refreshLeftIcons();
    }
  }
