/*
 * Runnable that shows a route item's root view when the item is enabled and hides it otherwise.
 */
package de.talnolor.j2me;

import android.view.View;

class ItemVisibilityTask
        implements Runnable {

    final RouteItemView item;

    ItemVisibilityTask(RouteItemView item) {
        this.item = item;
    }

    @Override
    public void run() {
        // Items without a root view are skipped.
        if (item.rootView != null) {
            item.rootView.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
        }
    }
}
