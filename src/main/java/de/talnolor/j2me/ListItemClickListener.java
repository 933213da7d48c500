/*
 * Handles a tap in a DropdownTask's suggestion list. For connection and departure request screens,
 * the tapped StopLocation is read from either the offline or the online suggestion adapter, stored
 * as the owner's tag and added to the saved stations. For every owner, the tap then ends as an
 * enter key-up passed to the owner's onKey, so it is confirmed the same way as typed input.
 */
package de.talnolor.j2me;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import de.talnolor.android.OfflineSuggestionAdapter;

class ListItemClickListener
  implements AdapterView.OnItemClickListener
{
  final DropdownTask task;

  ListItemClickListener(DropdownTask dropdownTask)
  {
    this.task = dropdownTask;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    if (((this.task.owner.ownerScreen instanceof ConnectionRequestScreen)) || ((this.task.owner.ownerScreen instanceof DepartureRequestForm)))
    {
      StopLocation location = null;
      if ((parent.getAdapter() instanceof OfflineSuggestionAdapter))
      {
        OfflineSuggestionAdapter stationAdapter = (OfflineSuggestionAdapter)parent.getAdapter();
        location = (StopLocation)stationAdapter.getItem(position);
      }
      else if ((parent.getAdapter() instanceof SuggestionAdapter))
      {
        SuggestionAdapter suggestionAdapter = (SuggestionAdapter)parent.getAdapter();
        location = suggestionAdapter.getSuggestion(position);
      }
      // With any other adapter type the location stays null, so nothing is stored, but the enter
      // key is still sent.
      if (location != null)
      {
        this.task.owner.setTag(location);
        StationListScreen.saveStation(location);
      }
    }
    // simulate a released enter key to confirm the selection
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
    this.task.owner.onKey(this.task.owner.editText, KeyEvent.KEYCODE_ENTER, event);
  }
}
