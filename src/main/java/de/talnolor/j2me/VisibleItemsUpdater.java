/*
 * On each selection change, calls onClear() on every row in the screen's refreshItems that lies at
 * least partly inside its scroll view.
 */
package de.talnolor.j2me;

import android.view.View;

class VisibleItemsUpdater implements ItemSelectListener
{
    final FormScreen screen;
       
    VisibleItemsUpdater(FormScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public void onSelect(int index)
    {
        // refresh the items that are currently inside the visible scroll area
        for(int i=0;i<screen.refreshItems.size();i++)
        {
            RouteItemView localView = (RouteItemView)screen.refreshItems.elementAt(i);
            View androidView = localView.getRootView();
            
            if(androidView != null)
            {
                // Partly visible rows count. For example, with scrollY 200 and height 400, a row
                // spanning 150..250 is refreshed and one at 600..700 is not; rows without a root
                // view are skipped.
                if((androidView.getBottom() > screen.scrollView.getScrollY()) && (androidView.getTop() < screen.scrollView.getScrollY() + screen.scrollView.getHeight()))
                {
                    localView.onClear();
                }
            }
        }
    }
}
