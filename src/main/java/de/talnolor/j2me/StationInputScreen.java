/*
 * Text entry screen for a location name. It offers optional type radio buttons plus rows for the
 * current position and nearby places, and sends the user on to a search list. onAction reads the
 * typed text from the first item, sets the location type either from the single fixed filter type
 * or from the selected radio item, and pushes a LocationSearchList with the caller's listener and
 * mode. The position rows go through PlaceholderView or GpsPositionForm; the nearby row registers
 * this screen as listener, so its result arrives in onSelected.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

import java.util.Vector;

public class StationInputScreen extends TextInputScreen
  implements ActionListener, SelectionListener
{
  /**
   * Select-mode and field strings; onAction compares the selected row's select mode against the
   * same literals "ok", "gps" and "near".
   */
  private final String okValue = "ok";
  private final String nameKey = "name";
  private final String typeKey = "type";
  private final String gpsValue = "gps";
  private final String nearValue = "near";
  /**
   * Starts the search the same way as okCommand on the verify row.
   */
  private Command verifyCommand = new Command(LocaleTimeUtil.translate("CMD_VERIFY"), Command.DEFAULT_TYPE, 2);
  private SelectionListener listener;
  private int mode;
  private Screen parentScreen;
  /**
   * Radio group for the location types. It stays null when the filter does not have more than one
   * entry, and onAction then takes the type from stationFilter[0].
   */
  private Vector typeItems;
  /**
   * Type indices into StopLocation.typeNames that the user may pick; null allows every type.
   */
  private int[] stationFilter = null;

  public StationInputScreen(String label, String initialText, SelectionListener selectionListener, int mode, Screen parentScreen)
  {
    this(label, initialText, selectionListener, mode, parentScreen, null, true);
  }

  public StationInputScreen(String label, String initialText, SelectionListener selectionListener, int mode, Screen parentScreen, int[] typeFilter, boolean showCurrentPosition)
  {
    this.listener = selectionListener;
    this.mode = mode;
    this.parentScreen = parentScreen;
    this.stationFilter = typeFilter;
    addItem(okCommand);
    addItem(backCommand);
    addItem(this.verifyCommand);
    setActionListener(this);
    Vector items = new Vector();
    String caption = LocaleTimeUtil.translate("SE_TITLE");
    String inputLabel;
    // A non-empty label is appended to the caption; otherwise a filter of exactly {1} switches to
    // the station title and prompt.
    if ((label != null) && (!label.equals("")))
    {
      inputLabel = LocaleTimeUtil.translate("SE_INPUT_LOCATION");
      caption = caption + " - " + label;
    }
    else if ((typeFilter != null) && (typeFilter.length == 1) && (typeFilter[0] == 1))
    {
      caption = caption + " - " + LocaleTimeUtil.translate("SE_TITLE_H");
      inputLabel = LocaleTimeUtil.translate("SE_INPUT_STATION");
    }
    else
    {
      inputLabel = LocaleTimeUtil.translate("SE_INPUT_LOCATION");
    }
    // The input field must stay at index 0, because onAction reads the text through getItemAt(0).
    items.addElement(new InputField(inputLabel, "name", initialText, 0, 50, this));
    RouteItemView verifyItem = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CMD_VERIFY"));
    verifyItem.setSelectMode("ok");
    verifyItem.setStyleQuiet("TA_NEXT");
    items.addElement(verifyItem);
    RouteItemView extraItem;
    // The type choice is offered only when no single type is fixed, that is for a null filter or
    // one with more than one entry.
    if ((typeFilter == null) || (typeFilter.length > 1))
    {
      this.typeItems = new Vector();
      for (int i = 0; i < StopLocation.typeNames.length; i++)
      {
        // only offer the location types contained in the filter
        if (typeFilter != null)
        {
          // For a filter of {0, 2}, type 1 finds no match and is skipped, so only types 0 and 2
          // get radio items.
          int matched = 0;
          for (int n = 0; n < typeFilter.length; n++)
            if (typeFilter[n] == i)
              matched = 1;
          if (matched == 0)
            continue;
        }
        items.addElement(new RadioItem(StopLocation.typeNames[i], "type", StopLocation.typeNames[i], "", this.typeItems));
      }
      extraItem = new RouteItemView(" ");
      extraItem.setSelectMode("no select");
      extraItem.setStyleQuiet("TA_SEPARATOR");
      items.addElement(extraItem);
      if (showCurrentPosition)
      {
        extraItem = new RouteItemView(new IconSprite("buttons", "OTHERS"), LocaleTimeUtil.translate("CURPOS_SAVE"));
        extraItem.setSelectMode("gps");
        extraItem.setStyleQuiet("TA_BUTTON_TYPE2");
        items.addElement(extraItem);
      }
      if (Talnolor.hasPoiServer())
      {
        extraItem = new RouteItemView(new IconSprite("buttons", "OTHERS"), LocaleTimeUtil.translate("SL_NEARCURRENT"));
        extraItem.setSelectMode("near");
        extraItem.setStyleQuiet("TA_BUTTON_TYPE2");
        items.addElement(extraItem);
      }
    }
    RouteItemView[] itemArray = new RouteItemView[items.size()];
    items.copyInto(itemArray);
    setItemsKeepSelection(itemArray);
    setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage), caption));
  }

  public void onAction(Command command, Screen source)
  {
    RouteItemView selectedItem = getSelectedItem();
    if (command == backCommand)
    {
      Talnolor.pushScreen(this.parentScreen);
    }
    else if ((command == this.verifyCommand) || ((command == okCommand) && (selectedItem.getSelectMode().equals("ok"))))
    {
      // Line breaks in the input become spaces and the result is trimmed, so input of only
      // whitespace counts as empty.
      String input = ((String)getItemAt(0).getTag()).replace('\n', ' ').trim();
      StopLocation location;
      if (input.length() > 0)
      {
        location = new StopLocation(input);
        if (this.typeItems == null)
        {
          location.setTypeIndex(this.stationFilter[0]);
        }
        else
          for (int i = 0; i < this.typeItems.size(); i++)
          {
            RadioItem typeItem = (RadioItem)this.typeItems.elementAt(i);
            if (typeItem.getTag() != null)
              location.setTypeByName((String)typeItem.getTag());
          }
        Talnolor.pushScreen(new LocationSearchList(location, this.listener, this.mode, this));
      }
      else
      {
        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("SE_ERR_INPUTEMPTY"), this));
      }
    }
    else if ((command == okCommand) && (selectedItem.getSelectMode().equals("gps")))
    {
      // location mode 0 goes through PlaceholderView first; any other mode opens the position form
      // directly
      if (PlaceholderView.reset() == 0)
        Talnolor.pushScreen(new PlaceholderView(this.parentScreen, this.listener, this.mode, true));
      else
        Talnolor.pushScreen(new GpsPositionForm(this.parentScreen, this.listener, this.mode, PlaceholderView.reset(), true));
    }
    else if ((command == okCommand) && (selectedItem.getSelectMode().equals("near")))
    {
      // For the nearby row this screen is the listener, with mode 0, so the chosen position comes
      // back through onSelected.
      if (PlaceholderView.reset() == 0)
        Talnolor.pushScreen(new PlaceholderView(this.parentScreen, this, 0, false));
      else
        Talnolor.pushScreen(new GpsPositionForm(this.parentScreen, this, 0, PlaceholderView.reset(), false));
    }
  }

  /**
   * Continues from a resolved position: with a POI1 config entry a PoiSelectionScreen opens;
   * otherwise a LocationSearchList opens with mode 2 and an empty string, both carrying the
   * caller's listener and mode.
   */
  public void onSelected(StopLocation location, int selectionMode)
  {
    if (Talnolor.config.containsKey("POI1"))
      Talnolor.pushScreen(new PoiSelectionScreen(this, this.listener, this.mode, location));
    else
      Talnolor.pushScreen(new LocationSearchList(location, this.listener, this.mode, this, 2, ""));
  }
}
