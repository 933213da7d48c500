/*
 * Supplies the rows of a station auto completion dropdown: each row is a TextView that shows the
 * name of a StopLocation in items. The row layout follows the app's font size setting. getFilter
 * always hands out the one StationFilter made with the adapter, so the dropdown widget filters
 * through it.
 */
package de.talnolor.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.dbcairo.R;
import de.talnolor.j2me.StopLocation;
import de.talnolor.j2me.RouteItemView;

import java.util.Vector;

/**
 * Dropdown adapter for station suggestions. Its filter holds a reference back to this adapter.
 */
public class OfflineSuggestionAdapter extends BaseAdapter implements Filterable {

   /**
    * Holds StopLocation objects; getCount, getItem and getView all read this list, so its order is
    * the row order.
    */
   Vector items = new Vector();
   private Filter filter = new StationFilter(this);
   int displayMode;

   public OfflineSuggestionAdapter(int mode) {
      displayMode = mode;
   }

   private int getLayoutResId() {
      // Font size 0 picks the small layout, 2 the large one and anything else the medium one.
      if (RouteItemView.getFontSize() == 0) {
         return R.layout.hacon_dropdown_item_small;
      } else if (RouteItemView.getFontSize() == 2) {
         return R.layout.hacon_dropdown_item_large;
      } else {
         return R.layout.hacon_dropdown_item_medium;
      }
   }

   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public Filter getFilter() {
      return filter;
   }

   @Override
   public Object getItem(int position) {
      // Positions at or past the end give null instead of throwing.
      return position < items.size() ? items.get(position) : null;
   }

   @Override
   public long getItemId(int position) {
      // The id is just the position, so the same id names a different station whenever the list
      // changes.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // The font size is read only when a row is inflated, so recycled rows keep the layout of the
      // size in force when they were made; inflating with a null parent drops the root's layout
      // parameters.
      TextView tv;
      // A recycled view is cast directly, so it must come from one of these TextView layouts.
      if (convertView != null)
         tv = (TextView) convertView;
      else
         tv = (TextView) BaseMapActivity.currentActivity.getLayoutInflater()
               .inflate(getLayoutResId(), null);
      tv.setText(((StopLocation) getItem(position)).getName());

      return tv;
   }

}
