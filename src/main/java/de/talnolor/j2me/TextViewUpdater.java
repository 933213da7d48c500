/*
 * Pushes a RouteItemView's full title to its TextView info view and collapses the view with GONE
 * when the title is empty, provided both exist.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.TextView;

class TextViewUpdater implements Runnable {
	final RouteItemView page;

	TextViewUpdater(RouteItemView page) {
		this.page = page;
	}

	@Override
	public void run(){
		if (this.page.title != null && this.page.infoView != null && this.page.infoView instanceof TextView){
			((TextView)this.page.infoView).setText(this.page.getFullTitle());		
			this.page.infoView.setVisibility(this.page.title.length() > 0 ? View.VISIBLE : View.GONE);
			this.page.infoView.requestLayout();
		}
	}
}
