/*
 * Runnable that applies a route item's icon state to its icon view: when the item says the icon is
 * visible it sets the icon resource and shows it, otherwise it hides the view.
 */
package de.talnolor.j2me;

import android.view.View;

class ItemIconTask
        implements Runnable {

    final RouteItemView item;

    ItemIconTask(RouteItemView item) {
        this.item = item;
    }

    @Override
    public void run() {
        // Items without an icon view are left untouched.
        if (item.iconView != null) {
            if (item.isIconVisible()) {
                item.iconView.setImageResource(item.iconRes);
                item.iconView.setVisibility(View.VISIBLE);
            } else {
                item.iconView.setVisibility(View.GONE);
            }
        }

    }
}
