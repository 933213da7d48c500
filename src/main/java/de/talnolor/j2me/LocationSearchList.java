/*
 * Screen that turns a StopLocation into a list of candidate locations and hands the chosen one to
 * a SelectionListener. When shown without results, onShow starts a thread on this object, and run
 * works as a two-state machine: state 0 creates a ProgressScreen and switches to it, and state 1
 * runs the lookup through fetchLocationsWithType, trying queryId first when it is set. One plain
 * result goes straight to the listener, none gives an error dialog, and several switch back here
 * so that onShow builds the rows. The commands then pick a row, restart an online search, open the
 * map or go back.
 */
package de.talnolor.j2me;

import de.talnolor.android.RequestRefiner;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DefaultHolder;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Timer;
import java.util.Vector;

public class LocationSearchList
  extends FormScreen
  implements ActionListener, ItemSelectListener, Runnable
{
  /**
   * Target for back, for network errors and empty results, and for the ViewLoader when a map
   * request is pending.
   */
  private Screen previousScreen;
  private StopLocation stop;
  private SelectionListener parentHandler;
  /**
   * Passed unchanged to parentHandler.onSelected, to ViewLoader.createView and to any nested list.
   */
  private int mode;
  private ProgressScreen progress = null;
  /**
   * Null until a lookup has finished or setResults was given a non-empty Vector; onShow starts a
   * new lookup while it is null.
   */
  private Vector results = null;
  private RouteItemView[] items3 = null;
  /**
   * 0 makes run create and show the progress screen, 1 makes it perform the lookup.
   */
  private int state = 0;
  /**
   * -1 means no id lookup; any other value is tried as a location id before the search by stop.
   */
  private int queryId = -1;
  private Command showMap = new Command(LocaleTimeUtil.translate("DET_SHOW_MAP"), Command.SCREEN, 3);
  private RouteItemView showMapItem = new RouteItemView(new IconSprite("buttons", "MAP"), LocaleTimeUtil.translate("DET_SHOW_MAP"));
  /**
   * Set by requestShowMap; onShow then replays the showMap command, and onSelect sends the
   * ViewLoader back to previousScreen instead of this list.
   */
  private boolean showMapPending = false;
  /**
   * 0 means a location-server search where a single result is selected directly; any other value
   * routes the search to the POI server and is sent as its LOC parameter.
   */
  private int searchFlags;
  /**
   * Null unless set by the second constructor; a non-null value gives distance rows and the
   * leading map row in onShow.
   */
  private String searchType;
  
  public LocationSearchList(StopLocation stop, SelectionListener parentHandler, int mode, Screen previousScreen)
  {
    this.stop = stop;
    this.previousScreen = previousScreen;
    this.parentHandler = parentHandler;
    this.mode = mode;
    addItem(backCommand);
    addItem(okCommand);
    setActionListener(this);
    fillWidth = false;
    
    // Placeholder row shown until onShow replaces it with the result rows.
    RouteItemView load = new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("LVL_CAP"));
    setSingleItem(load);
  }
  
  public LocationSearchList(StopLocation stop, SelectionListener parentHandler, int mode, Screen previousScreen, int searchFlags, String searchType)
  {
    this(stop, parentHandler, mode, previousScreen);
    this.searchFlags = searchFlags;
    this.searchType = searchType;
    // Only this constructor adds the showMap command; the shorter one leaves searchFlags at 0 and
    // searchType null.
    addItem(showMap);
  }
  
  public static Vector fetchLocations(ProgressScreen p, StopLocation search) throws NetworkException
  {
    // Flags of 0 always take the location-server path.
    return fetchLocationsWithType(p, search, 0, "");
  }
  
  /**
   * Returns null as soon as p.isActive() reports true before or after the request. With non-zero
   * searchFlags, searchType must not be null, because fetchPoiLocations calls equals on it.
   */
  public static Vector fetchLocationsWithType(ProgressScreen p, StopLocation search, int searchFlags, String searchType) throws NetworkException
  {
    if (p.isActive()) return null;
    p.setLevel(2);
    Vector results = null;
    if (searchFlags == 0) {
      results = fetchLocationsFromServer(p, search);
    } else {
      results = fetchPoiLocations(p, search, searchFlags, searchType);
    }
    p.setTotal(1);
    if (p.isActive()) return null;
    // a single "current position" result is resolved by a second lookup
    if ((results.size() == 1) && (((StopLocation)results.elementAt(0)).isCurrent()))
    {
      // The result of this second lookup, which may be empty or null, replaces the one-element
      // list.
      results = fetchLocationsFromServer(p, (StopLocation)results.elementAt(0));
    }
    p.reset();
    return results;
  }
  
  private static Vector fetchLocationsFromServer(ProgressScreen p, StopLocation search) throws NetworkException
  {
    // Without a configured location server the result is an empty Vector, which run treats as no
    // results.
    if (!Talnolor.hasLocationServer()) return new Vector();
    p.setLevel(3);
    UrlBuilder builder = new UrlBuilder((String)Talnolor.config.get("URL_LOCATION_SERVER"), (String)Talnolor.config.get("URL_LOCATION_DOCUMENT"));
    MlcParser parser = new MlcParser();
    String data = parser.buildRequest(search);
    if (p.isActive()) return null;
    p.setTotal(1);
    // The MlcParser request string is sent as the query of a GET URL built from
    // URL_LOCATION_SERVER and URL_LOCATION_DOCUMENT; totals 1 and 2 mark the steps before and
    // after the download.
    byte[] raw = HttpRequestWorker.download(builder.build() + "?" + data, p);
    p.setTotal(2);
    Vector result = parser.parseResponse(raw);
    p.reset();
    return result;
  }
  
  private static Vector fetchPoiLocations(ProgressScreen p, StopLocation search, int searchFlags, String searchType) throws NetworkException
  {
    p.setLevel(3);
    String key = "POI";
    // Car and bike POI types use the BIKECAR config keys and every other type uses the POI keys;
    // all later entries are read as URL_<key>_SERVER, _DOCUMENT and so on.
    if ((searchType.equals(TripMenuScreen.getCarPoi(1))) || (searchType.equals(TripMenuScreen.getBikePoi(1)))) key = "BIKECAR";
    UrlBuilder builder = new UrlBuilder((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_SERVER").toString()), (String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_DOCUMENT").toString()));
    Talnolor.addDeviceInfo(builder);
    MlcParser parser = new MlcParser();
    int i = 0;
    // Fixed parameters are read as URL_<key>_KEY_i and _VAL_i from i = 0 upward until the first
    // missing index, so with KEY_0 and KEY_1 present and KEY_2 absent, exactly two pairs are
    // added.
    while (Talnolor.config.containsKey(new StringBuilder().append("URL_").append(key).append("_KEY_").append(i).toString()))
    {
      builder.addParam((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_KEY_").append(i).toString()), (String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_VAL_").append(i).toString()));
      i++;
    }
    // The search flags and the search location's coordinates are sent as decimal strings under
    // configured parameter names.
    builder.addParam((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_LOC").toString()), new StringBuilder().append("").append(searchFlags).toString());
    builder.addParam((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_X").toString()), new StringBuilder().append("").append(search.getX()).toString());
    builder.addParam((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_Y").toString()), new StringBuilder().append("").append(search.getY()).toString());
    // The type filter is added only for a non-empty type, and only when POI2 is configured or the
    // BIKECAR keys are in use.
    if ((!searchType.equals("")) && ((Talnolor.config.containsKey("POI2")) || (key.equals("BIKECAR"))))
    {
      builder.addParam((String)Talnolor.config.get(new StringBuilder().append("URL_").append(key).append("_TYPE").toString()), searchType);
    }
    if (p.isActive()) return null;
    p.setTotal(1);
    byte[] raw = HttpRequestWorker.download(builder.build(), p);
    p.setTotal(2);
    Vector result = parser.parseResponse(raw);
    p.reset();
    return result;
  }
  
  @Override
  public void onShow()
  {
    super.onShow();
    // Restores the map row's select mode, which onSelect sets to "no select" before leaving.
    showMapItem.setSelectMode("showMap");
    // Without results a lookup thread is started; with results the rows are rebuilt from them.
    if (results == null)
    {
      state = 0;
      new Thread(this).start();
    }
    else
    {
      // Kept so that rebuilding the rows leaves the same index selected.
      int oldSel = getSelectedIndex();
      Vector rows = new Vector();
      String iconName;
      for (int i = 0; i < results.size(); i++)
      {
        StopLocation found = (StopLocation)results.elementAt(i);
        int type = found.getTypeIndex();
        // A non-empty district names the map icon directly; otherwise the type picks it. For
        // example, type 2 with an empty district gives "ADDRESS", and types outside 1 to 3 give
        // "UNKNOWN".
        if ((found.getDistrict() == null) || (found.getDistrict().length() == 0)) {
          if (type == 1)
            iconName = "STATION";
          else if (type == 2) {
            iconName = "ADDRESS";
          } else if (type == 3) {
            iconName = "POI";
          } else {
            iconName = "UNKNOWN";
          }
        } else
          iconName = found.getDistrict();
        IconSprite icon = null;
        try
        {
          icon = new IconSprite("map", iconName);
        }
        catch (Exception e)
        {
          icon = null;
        }
        String distance = "";
        // A distance of 120 gives the title "[120m]"; a distance of 0 gives an empty title.
        if (found.getDistance() != 0) distance = new StringBuilder().append("[").append(found.getDistance()).append("m]").toString();
        RouteItemView itm;
        if (searchType != null)
        {
          itm = new LocationDistanceView(icon, found.getName(), true, 255);
          ((LocationDistanceView)itm).setDestination(found);
        }
        else
        {
          itm = new RouteItemView(icon, found.getName());
        }
        itm.setTitle(distance);
        // The tag carries the StopLocation that onSelect and onAction read back; rows without such
        // a tag are ignored there.
        itm.setTag(found);
        rows.addElement(itm);
      }
      if (searchType != null)
      {
        showMapItem.setLineColors(new int[] { 16770273 });
        showMapItem.setStyleQuiet("TA_NEXT");
        // The map row goes first, so every result moves down by one and index 1 holds the first
        // result.
        rows.insertElementAt(showMapItem, 0);
      }
      // The online-search row is marked "so", which okCommand handles by restarting the lookup.
      if ((parentHandler instanceof RequestRefiner) && (Talnolor.hasLocationServer()))
      {
        RouteItemView onlineItem = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CMD_SEARCH_ONLINE"));
        onlineItem.setSelectMode("so");
        onlineItem.setLineColors(new int[] { 16777215 });
        
        onlineItem.setStyleQuiet("TA_NEXT");
        rows.addElement(onlineItem);
      }
      RouteItemView[] itemArray = new RouteItemView[rows.size()];
      rows.copyInto(itemArray);
      setItems(itemArray, oldSel);
      // A map request made before the list existed is replayed once the rows are set, from the
      // first result when the map row is selected.
      if (showMapPending)
      {
        if (getSelectedItem() == showMapItem) setSelectedIndex(1);
        onAction(showMap, this);
      }
    }
  }
  
  /**
   * Opens a ViewLoader for the selected result; a row without a StopLocation tag, or a failing
   * lookup of the selected row, does nothing.
   */
  @Override
  public void onSelect(int selectedIndex)
  {
    StopLocation toSearch = null;
    try
    {
      toSearch = (StopLocation)getSelectedItem().getTag();
    } catch (Exception e) {
      toSearch = null;
    }
    if (toSearch != null)
    {
      // The map row is disabled while the ViewLoader is shown, and onShow restores it.
      if (showMapItem != null) showMapItem.setSelectMode("no select");
      // A pending map request makes the loader return to previousScreen instead of this list, and
      // the flag is cleared so the request is replayed only once.
      ViewLoader vl = new ViewLoader(stop, showMapPending ? previousScreen : this);
      vl.createView(this, toSearch, parentHandler, this.mode);
      showMapPending = false;
      ScreenController.getInstance(Talnolor.instance).switchTo(vl);
    }
  }
  
  @Override
  public void onAction(Command c, Screen disp)
  {
    if (c == backCommand)
    {
      ScreenController.getInstance(Talnolor.instance).switchTo(this.previousScreen);
    }
    else if (c == okCommand)
    {
      // The "so" row discards the results, creates a fresh progress screen and sets state 1, so
      // the next run performs the lookup instead of creating another progress screen.
      if ((getSelectedItem().getSelectMode() != null) && (getSelectedItem().getSelectMode().equals("so")))
      {
        setSelectedIndex(0);
        results = null;
        progress = new ProgressScreen(LocaleTimeUtil.translate("LV_ASK_VERIFY"), this, previousScreen);
        
        this.state = 1;
        ScreenController.getInstance(Talnolor.instance).switchTo(progress);
      }
      else
      {
        StopLocation firstResult;
        // OK on the map row selects the first result and re-dispatches as the showMap command.
        if (getSelectedItem() == showMapItem)
        {
          setSelectedIndex(1);
          onAction(showMap, disp);
        }
        else
        {
          firstResult = null;
          try
          {
            firstResult = (StopLocation)getSelectedItem().getTag();
          } catch (Exception e) {
            firstResult = null;
          }
          if (firstResult != null)
          {
            // A current-position entry opens a nested list whose own lookup resolves that
            // position; any other result is passed to the listener.
            if (firstResult.isCurrent()) {
              LocationSearchList positionList = new LocationSearchList(firstResult, this.parentHandler, this.mode, this.previousScreen);
              
              ScreenController.getInstance(Talnolor.instance).switchTo(positionList);
            } else {
              this.parentHandler.onSelected(firstResult, this.mode);
            }
          }
        }
      }
    }
    else if (c == showMap)
    {
      StopLocation firstSel = null;
      try
      {
        firstSel = (StopLocation)getSelectedItem().getTag();
      } catch (Exception e) {
        firstSel = null;
      }
      if (firstSel != null) {
        // Only a row that carries a StopLocation triggers the map; UiTimerTask(this, 1) runs on a
        // new Timer with no delay, off the calling thread.
        new Timer().schedule(new UiTimerTask(this, 1), 0L);
      }
    }
  }
  
  public void setResults(Vector locations)
  {
    // Null or empty input is ignored, so earlier results stay, and a null results field still
    // makes onShow start a lookup.
    if ((locations == null) || (locations.size() == 0)) return;
    results = locations;
  }
  
  /**
   * Consumed by onShow once the result rows are set.
   */
  public void requestShowMap()
  {
    showMapPending = true;
  }
  
  public Vector getResults()
  {
    return results;
  }
  
  /**
   * Read only by run in state 1, so it must be set before the lookup runs to take effect.
   */
  public void setQueryId(int queryId)
  {
    this.queryId = queryId;
  }
  
  @Override
  public void run()
  {
    if (state == 0)
    {
      // The first run only shows the progress screen and advances to state 1; the lookup happens
      // on a later run.
      progress = new ProgressScreen(LocaleTimeUtil.translate("LV_ASK_VERIFY"), this, previousScreen);
      
      state = 1;
      ScreenController.getInstance(Talnolor.instance).switchTo(progress);
    }
    else if (state == 1)
    {
      try
      {
        // An active progress screen stops the lookup at each checkpoint without switching screens.
        if (progress.isActive()) return;
        if (queryId != -1)
        {
          progress.setLevel(2);
          // The id is sent as the name of a bare StopLocation, so queryId 42 searches for "42".
          StopLocation idStop = new StopLocation(new StringBuilder().append("").append(queryId).toString());
          results = fetchLocationsWithType(progress, idStop, searchFlags, searchType);
          if (progress.isActive()) return;
          // the lookup by id only counts if it yields exactly the requested stop
          if ((results == null) || (results.size() != 1) || (!((StopLocation)results.elementAt(0)).getName().equals(stop.getName())))
          {
            results = null;
          }
          progress.setTotal(1);
        }
        else
        {
          // Level 1 is used when there is no id lookup, level 2 when there is one.
          progress.setLevel(1);
        }
        // Reached with null after a rejected id lookup or when no id was set.
        if (results == null)
        {
          results = fetchLocationsWithType(progress, stop, searchFlags, searchType);
        }
        if (progress.isActive()) return;
      }
      catch (NetworkException e)
      {
        // The error screen, which returns to previousScreen, is pushed only while the progress
        // screen is not active.
        if (!progress.isActive()) Talnolor.pushScreen(e.buildErrorScreen(previousScreen));
        return;
      }
      progress.reset();
      // A single result is selected directly only for plain searches; POI searches, where
      // searchFlags is non-zero, always show the list, even for one entry.
      if ((results != null) && (results.size() == 1) && (searchFlags == 0))
      {
        parentHandler.onSelected((StopLocation)results.elementAt(0), mode);
      }
      else if ((results == null) || (results.size() <= 0))
      {
        // Empty results show an error dialog that navigates back to previousScreen.
        ScreenController.getInstance(Talnolor.instance).navigate(new NativeDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("LV_ERR_OUTPUTEMPTY"), null, DefaultHolder.INSTANCE), previousScreen);
      }
      else
      {
        // Several results bring this screen back, and onShow then builds the rows.
        ScreenController.getInstance(Talnolor.instance).switchTo(this);
      }
    }
  }
}
