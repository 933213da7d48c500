/*
 * Copies a RouteItemView's full title into its info view when that view is a TextView, and hides
 * the view for an empty title. It does nothing if either the title or the view is missing.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.TextView;

class TextViewRefresher implements Runnable {
    final RouteItemView page;

    TextViewRefresher(RouteItemView page) {
        this.page = page;
    }

    @Override
    public void run() {
        if ((this.page.title == null) || (this.page.infoView == null)
                || (!(this.page.infoView instanceof TextView))) {
            return;
        }
        ((TextView) this.page.infoView).setText(this.page.getFullTitle());
        this.page.infoView.setVisibility(this.page.title.length() > 0 ? View.VISIBLE : View.GONE);

        this.page.infoView.requestLayout();
    }
}
