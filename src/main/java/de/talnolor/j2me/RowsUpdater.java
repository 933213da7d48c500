/*
 * Runnable that rebuilds the owner form's rows: it empties the scroll view and content layout,
 * adds each row at full width, expands the selected item when the loop reaches the selected index,
 * then reattaches the content layout and requests a layout of the root.
 */
package de.talnolor.j2me;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

class RowsUpdater implements Runnable {

    final FormScreen owner;
    final LinearLayout[] rows;

    RowsUpdater(FormScreen screen, LinearLayout[] rowViews) {
        owner = screen;
        rows = rowViews;
    }

    @Override
    public void run() {
        // Detaching contentLayout first lets it be added to scrollView again, as an Android view
        // can have only one parent.
        owner.scrollView.removeAllViews();
        owner.contentLayout.removeAllViews();
        
        for (int i = 0; rows != null && i < rows.length; i++) {
            owner.contentLayout.addView(rows[i], new LinearLayout.LayoutParams(android.view.WindowManager.LayoutParams.FILL_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT));
            if (i == owner.getSelectedIndex() && owner.getSelectedItem() != null) {
                owner.getSelectedItem().setExpanded(true);
            }
        }
        owner.scrollView.addView(owner.contentLayout, new FrameLayout.LayoutParams(android.view.WindowManager.LayoutParams.FILL_PARENT, android.view.WindowManager.LayoutParams.FILL_PARENT));
        owner.rootLayout.requestLayout();
    }
}
