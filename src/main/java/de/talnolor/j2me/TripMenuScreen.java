/*
 * Shows the action menu for one StopLocation: departures, routes from or to it, nearby search,
 * map, site plan, bike and car rental, and, when a direction text is given, a direct-connections
 * or connection-links item. The constructor picks the items from the location's type index, the
 * optional direction text, the available servers and the POI config entries. onAction maps the
 * selected item to a numeric id. For locations without an extra, handleLocation first resolves
 * them through resolveLocation and, if a location server exists, a LocationSearchList, and then
 * onSelected acts on the id. onSelected is also the callback for the station lists and search
 * screens this menu opens.
 */
package de.talnolor.j2me;

import java.util.Hashtable;
import java.util.Vector;

import de.talnolor.android.ui.screen.ScreenController;

public class TripMenuScreen extends FormScreen implements de.talnolor.android.ui.screen.ActionListener, ValueChangeListener, SelectionListener
{
   
    private RouteItemView mapItem = new RouteItemView(new IconSprite("buttons","MAP"),LocaleTimeUtil.translate("LINFO_MAP"),LocaleTimeUtil.translate("LINFO_MAP_HELP"));
    private RouteItemView anabItem = new RouteItemView(new IconSprite("menu","ANAB"),LocaleTimeUtil.translate("ANAB_TITLE"),LocaleTimeUtil.translate("ANAB_LOC_HELP"));
    private RouteItemView planItem = new RouteItemView(new IconSprite("buttons","LAG"),LocaleTimeUtil.translate("LINFO_PLAN"),LocaleTimeUtil.translate("LINFO_PLAN_HELP"));
    /**
     * Filled lazily by hasSitePlan() from the "lageplan" properties and handed to
     * ConnectionChoiceMenu. If loading gives null, the next call tries again.
     */
    private Hashtable lageplanCache = null;
    private RouteItemView nearItem = new RouteItemView(new IconSprite("buttons","NEAR"),LocaleTimeUtil.translate("GPS_NEAR"),LocaleTimeUtil.translate("GPS_NEAR_HELP"));
    private RouteItemView startItem = new RouteItemView(LocaleTimeUtil.translate("LINFO_START"),LocaleTimeUtil.translate("LINFO_SE_HELP"));
    private RouteItemView endItem = new RouteItemView(LocaleTimeUtil.translate("LINFO_END"),LocaleTimeUtil.translate("LINFO_SE_HELP"));
    private RouteItemView callBikeItem = new RouteItemView(new IconSprite("buttons","CALLBIKE"),LocaleTimeUtil.translate("CALL_BIKE"),LocaleTimeUtil.translate("CALL_BIKE_HELP"));
    private RouteItemView rentCarItem = new RouteItemView(new IconSprite("buttons","RENTCAR"),LocaleTimeUtil.translate("RENT_CAR"),LocaleTimeUtil.translate("RENT_CAR_HELP"));
    private RouteItemView saveItem = new RouteItemView(new IconSprite("menu","LOC"),LocaleTimeUtil.translate("SAVE"),LocaleTimeUtil.translate("SAVE_HELP"));
    /**
     * onTheWayItem is placed only for type 98 locations without a direction text.
     * directConnectionItem stays null unless the provider branch of the constructor creates it.
     */
    private RouteItemView onTheWayItem = null;
    private RouteItemView directConnectionItem = null;
    /**
     * Added only for non-98 locations whose coordinates are not both zero.
     */
    private LocationDistanceView radarItem = new LocationDistanceView(null,LocaleTimeUtil.translate("GPS_RADAR"), true, 255);
    private RouteItemView homeItem = Talnolor.createBackCommand();
    /**
     * onSelected compares ids against typeStart, typeEnd, typeAnab, typeDirectionCon and
     * typeConLinks by name; the other ids it handles (3, 7, 8, 9, 10) are written as literals.
     */
    private final int typeStart = 1;
    private final int typeEnd = 2;
    private final int typeMap = 1;
    private final int typeStop = 2;
    private final int typeNearby = 3;
    private final int typeAnab = 4;
    private final int typeBike = 7;
    private final int typeCar = 8;
    private final int typeSave = 9;
    private final int typeDirect = 10;
    private final int typeDirectionCon = 100;
    private final int typeConLinks = 101;
    /**
     * Set for ids 8 and 9. Id 10 results are handled only while this is non-null.
     */
    private LocationSearchList rentalSearch = null;
    /**
     * True when a direction text was given. The departures form then returns to a new start screen
     * instead of this menu.
     */
    private boolean hasFromDirection = false;
    /**
     * Exists only in the layout without a direction text. Its StationListScreen reports id 7,
     * which opens a fresh menu for the chosen station.
     */
    private RouteItemView listItem = null;
    private Departure directionsProvider = null;
    private final de.talnolor.android.ui.screen.Command confirmQuitCommand = new de.talnolor.android.ui.screen.Command(LocaleTimeUtil.translate("CMD_QUIT"),
                                                                  de.talnolor.android.ui.screen.Command.TYPE_QUIT, 1);
    private de.talnolor.android.ui.screen.Screen parentScreen;
    /**
     * connIndex -1, the value the shorter constructors pass, prevents the connection-links item
     * from being created.
     */
    private int directionIndex;
    private int connIndex;
    private StopLocation location;
    /**
     * A non-zero value is passed to setQueryId on the LocationSearchList that handleLocation
     * opens.
     */
    private int timeOffset;
    
    /**
     * Chains with no direction text, offset 0, no provider and connIndex -1.
     */
    public TripMenuScreen(StopLocation location, de.talnolor.android.ui.screen.Screen parentScreen)
    {
        this(location,  null,0, parentScreen);
    }
    
    public TripMenuScreen(StopLocation location, String directionText, int timeOffset, de.talnolor.android.ui.screen.Screen parentScreen)
    {
        this(location, directionText, timeOffset, parentScreen, null, 0, -1);      
    }
    
    public TripMenuScreen(StopLocation location, String directionText, int timeOffset, de.talnolor.android.ui.screen.Screen parentScreen, Departure directionsProvider, int directionIndex, int connIndex)
    {   
        this.parentScreen = parentScreen;
        this.directionsProvider = directionsProvider;
        this.directionIndex = directionIndex;
        this.connIndex = connIndex;
                
        addItem(okCommand);
        addItem(backCommand);
        setActionListener(this);
        this.location = location;
        this.timeOffset = timeOffset;
        RouteItemView [] commands= null;
        Vector items = new Vector();
        
        // For type index 98 the start item shows the GPS_VONPOS text instead of "from <name>".
        if (this.location.getTypeIndex() == 98) {
      startItem = new RouteItemView(new IconSprite("buttons","START"),LocaleTimeUtil.translate("CR_TITEL"),LocaleTimeUtil.translate("GPS_VONPOS"));
        } else {
            startItem = new RouteItemView(new IconSprite("buttons","START"),LocaleTimeUtil.translate("CR_TITEL"),LocaleTimeUtil.translate("FROM") + " " + this.location.getName());
        }    
        
        endItem = new RouteItemView(new IconSprite("buttons","ZIEL"),LocaleTimeUtil.translate("CR_TITEL"),LocaleTimeUtil.translate("TO") + " " + this.location.getName());
        onTheWayItem = new RouteItemView(new IconSprite("buttons","ONTHEWAY"),LocaleTimeUtil.translate("ON_THE_WAY"), LocaleTimeUtil.translate("SEARCH_CURRENT_TRIP"));
        // Only type 1 locations get "for <name>" as the departures subtitle.
        anabItem = new RouteItemView(new IconSprite("menu","ANAB"),LocaleTimeUtil.translate("ANAB_TITLE"), (this.location.getTypeIndex() == 1) ? LocaleTimeUtil.translate("FOR") + " " + this.location.getName() : LocaleTimeUtil.translate("ANAB_HELP"));
        
        // Direction-text layout. The header holds REQ_LOCAL and the station name. The list holds
        // the home item, the entries parsed from the text, the start item and possibly the
        // direct-connection item; the end item is added after the rental items.
        if (directionText != null) {
            hasFromDirection = true;
            commands = new RouteItemView[2];
            commands[0] = new RouteItemView(new IconSprite(Talnolor.logoImage),LocaleTimeUtil.translate("REQ_LOCAL"));
            commands[0].setSingleLine(true);
            commands[0].setAlignments(new String[] {"B"});
            commands[1] = new RouteItemView(location.getName());
            commands[1].setSingleLine(true);
            commands[1].setIndent(0);
            
            items.addElement(homeItem);
            Vector menuEntries = MessageDialog.parseText(directionText);
            
            for(int i=0;i<menuEntries.size();i++) {
                items.addElement((RouteItemView)menuEntries.elementAt(i));
            }
            
            items.addElement(startItem);
            
            if (directionsProvider != null) {
                String caption  = directionsProvider.getCaption(directionIndex);
                String code = directionsProvider.getCode(directionIndex);
                
                // Offers direct connections when the location name equals the provider caption at
                // directionIndex. Otherwise it offers connection links, but only when connIndex is
                // not -1.
                if (this.location.getName().equals(caption)) {
                    directConnectionItem = new RouteItemView(new IconSprite("menu","ANAB"),LocaleTimeUtil.translate("DIRECT_CONNECTIONS"), LocaleTimeUtil.translate("TO") + " " + code);
                } else if (this.connIndex != -1) {
                    directConnectionItem = new RouteItemView(new IconSprite("menu","ANAB"),LocaleTimeUtil.translate("CON_LINKS"), LocaleTimeUtil.translate("FOR") + " " + directionsProvider.getCollapsedKey(directionIndex));
                }
                
                if (directConnectionItem != null) {
                    items.addElement(directConnectionItem);
                }
            } 
            
        } else {
            // Plain layout: the station-list item, an optional radar, then end and start items, or
            // start and on-the-way items for type 98.
            commands = new RouteItemView[]{new RouteItemView(new IconSprite(Talnolor.logoImage),LocaleTimeUtil.translate("REQ_LOCAL"))};
            commands[0].setSingleLine(true);
            commands[0].setAlignments(new String[] {"B"});
            listItem = new RouteItemView(new IconSprite("buttons","LISTE"),LocaleTimeUtil.translate("SL_CHOOSESTATION"), location.getName());
            listItem.setStyleQuiet("TA_NEXT");
            items.addElement(listItem);
            
            if (this.location.getTypeIndex() != 98 && (location.getX() != 0 || location.getY() != 0)) {
                items.addElement(radarItem);
                radarItem.setDestination(location);
                radarItem.setSelectMode("no select");
                radarItem.setShowCompass(false);
                radarItem.setStyleQuiet("TA_RADAR");
            }
            
            if (this.location.getTypeIndex() != 98) {
                items.addElement(endItem);
                items.addElement(startItem);
            } else {
                items.addElement(startItem);
                items.addElement(onTheWayItem);
            }
        }
        
        // The nearby search is offered only when a location server exists.
        if (Talnolor.hasLocationServer()) {
            items.addElement(nearItem);
        }
        
        items.addElement(mapItem);
        
        if (this.location.getTypeIndex() == 98) {
        }
        
        // The site-plan item needs a type 1 location, one of the two servers and
        // ViewLoader.isAvailable for this location.
        if (this.location.getTypeIndex() == 1 && ((Talnolor.hasEzServer()) || Talnolor.hasAbfahrtstafelServer())) {
            if (ViewLoader.isAvailable(location)) {
                items.addElement(planItem); 
            }
            
            ViewLoader.isAvailable(null);
        }
        
        String district = this.location.getDistrict();
        
        // The rental items are hidden when the location's district equals the third field of
        // POI_CAR or of POI_BIKE. Each item also needs its POI entry to have exactly three fields.
        if (district == null || (!district.equals(getCarPoi(2)) && !district.equals(getBikePoi(2)))) {
            if (getBikePoi(1) != null) {
                items.addElement(callBikeItem);
            }       
        
            if (getCarPoi(1) != null) {
                items.addElement(rentCarItem);
            }
        }
        
        
        // In the direction-text layout the end item sits after the rental items.
        if (directionText != null) {
            items.addElement(endItem);
        }
        
        items.addElement(anabItem);
       
        // The list becomes the form items and the header rows become the commands.
        RouteItemView menuItems[] = new RouteItemView[items.size()];
        items.copyInto(menuItems);
        setItemsKeepSelection(menuItems);
        setCommands(commands);
        GpsTracker.getInstance(1, null);
    }
    
    /**
     * Returns the location itself unless its type index is 98 and it has no extra. In that case it
     * either returns a new type 3 location from a current GPS fix, or returns null after pushing a
     * screen that reports back to callback with nextTypeIndex. Callers treat null as a pending
     * result.
     */
    public static StopLocation resolveLocation(StopLocation location, de.talnolor.android.ui.screen.Screen parent, SelectionListener callback, int nextTypeIndex)
    {
        StopLocation resolved;
        
        if((location.getTypeIndex() == 98) && (location.getExtra() == null))
        {
            // A reset() value of 0 leads to the placeholder screen. Any other value is passed to
            // GpsTracker.getInstance.
            if(PlaceholderView.reset() == 0)
            {
                Talnolor.pushScreen(new PlaceholderView(parent, callback, nextTypeIndex, false));
                resolved = null;
            }
            else
            {
                GpsTracker gps = GpsTracker.getInstance(PlaceholderView.reset(), parent);
                if(gps.hasFix())
                {
                    TalnolorTime time = new TalnolorTime();
                    // The name joins the ORTUNG translation with the current date and time. The
                    // extra string embeds that name, the longitude as X and the latitude as Y.
                    String stationName = LocaleTimeUtil.translate("ORTUNG") + " " + LocaleTimeUtil.formatDate(time) + " " + LocaleTimeUtil.formatTime(time);
                    resolved = new StopLocation(stationName, "A=16@O=" + stationName + "@X=" + gps.getLongitude()  + "@Y=" + gps.getLatitude());
                    resolved.setX(gps.getLongitude());
                    resolved.setY(gps.getLatitude());
                    resolved.setTypeIndex(3);
                }
                else
                {
                    Talnolor.pushScreen(new GpsPositionForm(parent, callback, nextTypeIndex, PlaceholderView.reset(), false));
                    resolved = null;
                }
            }
        }
        else
        {
            resolved = location;
        }
        
        return(resolved);
    }
    
    /**
     * Returns field index of the colon-separated POI_CAR entry, e.g. "a:b:c" with index 1 gives "b".
     * Any other field count gives null. index outside 0..2 throws on a three-field entry.
     */
    public static String getCarPoi(int index) {
        String [] entry = TextUtils.split((String)Talnolor.config.get("POI_CAR"),":");
        
        if (entry.length == 3) {
           return entry[index];
        } else {
            return null;
        }
    }
    
    /**
     * A location that already has an extra goes straight to onSelected. A null from
     * resolveLocation means a screen was pushed, and that screen calls back later. A resolved
     * location still without an extra is searched through LocationSearchList when a location
     * server exists, and that list calls back with the same typeIndex.
     */
    private void handleLocation(StopLocation location, int typeIndex)
    {
        StopLocation resolved;
        
        if(location.getExtra() == null)
        {
            resolved = resolveLocation(location, this, this, typeIndex);
            
            if(resolved == null)
            {
                return;
            }
            
            if((resolved.getExtra() == null) && Talnolor.hasLocationServer())
            {
                LocationSearchList search = new LocationSearchList(resolved, this, typeIndex, this);
                if (this.timeOffset != 0) {
                    search.setQueryId(this.timeOffset);
                }
                ScreenController.getInstance(Talnolor.instance).switchTo(search);
                return;
            }
        }
        else
        {
            resolved = location;
        }
        
        onSelected(resolved, typeIndex);
    }
    
    /**
     * Same rules as getCarPoi, for POI_BIKE. Field 1 drives the bike rental search, and field 2
     * hides the rental items when it equals the location's district.
     */
    public static String getBikePoi(int index) {
        String [] entry = TextUtils.split((String)Talnolor.config.get("POI_BIKE"),":");
        
        if (entry.length == 3) {
           return entry[index];
        } else {
            return null;
        }
    }
    
    @Override
    public void onAction(de.talnolor.android.ui.screen.Command cmd, de.talnolor.android.ui.screen.Screen screen)
    {
        if(cmd == backCommand)
        {
            ScreenController.getInstance(Talnolor.instance).switchTo(parentScreen);          
        }
        else if(cmd == confirmQuitCommand)
        {
            Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("ASK_QUIT"), 0, LocaleTimeUtil.translate("CMD_YES"), LocaleTimeUtil.translate("CMD_NO")));
        }
        else if(cmd == okCommand)
        {
            RouteItemView item = getSelectedItem();
                        
            // OK does nothing further when MessageDialog.isSelectable(item) is true.
            if(MessageDialog.isSelectable(item))
            {
                return;
            } else if (item == listItem) {
               Talnolor.pushScreen(new StationListScreen(this, this, 7, location)); 
            } else if (item == startItem) {
                
                // A location with an extra and both coordinates non-zero is saved to the station
                // list first. It is then passed to a new ConnectionRequestScreen with id 3.
                if ((location.getExtra() != null) && (location.getX() != 0) && (location.getY() != 0)) {
                    StationListScreen.saveStation(location);
                }
                new ConnectionRequestScreen().onSelected(location,3);
            } else if (item == endItem) {
                // The same saving rule applies. The request then gets a fresh type 98 location
                // under id 1 and this location under id 4.
                if ((location.getExtra() != null) && (location.getX() != 0) && (location.getY() != 0)) {
                    StationListScreen.saveStation(location);
                }
                
                ConnectionRequestScreen connReq = new ConnectionRequestScreen();
                StopLocation end = new StopLocation();
                end.setTypeIndex(98);
                connReq.onSelected(end,1);
                connReq.onSelected(location,4);   
            } else if (item == nearItem) {
                // Menu items map to handleLocation ids: nearby 1, map 3, bike 8, car 9.
                handleLocation(location, 1);
            } else if (item == mapItem) {
                handleLocation(location, 3);
            } else if (item == anabItem) {
                // Only type 1 locations are resolved before the departures form; other locations
                // reach onSelected directly.
                if (location.getTypeIndex() == 1) {
                    handleLocation(location,4);
                } else {
                    onSelected(location,4);
                }
            } else if(item == callBikeItem) {
                handleLocation(location,8);
            } else if (item == rentCarItem) {
                handleLocation(location,9);
                
            } else if (item == planItem) {
                // hasSitePlan() is true when the plan properties contain this location. In that case the
                // cached table goes to the choice menu. Otherwise a ViewLoader session is tried,
                // and a hint is shown if it cannot start.
                if(!hasSitePlan()) {
                    de.talnolor.android.ui.screen.Screen s = new ViewLoader(location,this);
                    if (((ViewLoader)s).tryStartSession()) {
                        ScreenController.getInstance(Talnolor.instance).switchTo(s);
                    } else {
                        ScreenController.getInstance(Talnolor.instance).
                        switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_HINT"),
                        LocaleTimeUtil.translate("LAGEPLAN_NOT_AVAIL"),this));
                    }
                } else {
                    Talnolor.pushScreen(new ConnectionChoiceMenu(location,lageplanCache,this));
                }
            } else if (item == onTheWayItem) {
                Talnolor.pushScreen(new MatchMeScreen(this));
            } else if (item == directConnectionItem) {
                String caption  = directionsProvider.getCaption(directionIndex);
                if (caption.equals(location.getName())) {
                    handleLocation(location,100);
                } else {
                    handleLocation(location,101);
                }
            } else {
                Talnolor.pushScreen(parentScreen);
            }
        }
    }

    /**
     * Looks up the key "<name>_0_<CNF_LANG_KEY2 translation>". For example, name "Hbf" and
     * translation "de" give "Hbf_0_de". A null table gives false.
     */
    public boolean hasSitePlan() {
        if (lageplanCache == null) {
            lageplanCache = LocaleTimeUtil.loadProperties("lageplan");
        }
        return ((lageplanCache == null) ? false : (lageplanCache.get(location.getName() + "_" + 0 + "_" + LocaleTimeUtil.translate("CNF_LANG_KEY2")) != null));
    }

    /**
     * Receives the results from every screen this menu opens and from handleLocation, keyed by id.
     */
    @Override
    public void onSelected(StopLocation location, int id)
    {
        // A rental result opens a nested menu with the result's info as its direction text and the
        // rental list as its parent.
        if((id == 10) && (rentalSearch != null))
        {
            Talnolor.pushScreen(new TripMenuScreen(location, location.getInfo(), 0, rentalSearch));
            
        } else if (id == 7) {
            Talnolor.pushScreen(new TripMenuScreen(location, parentScreen));
        } else if (id == typeAnab) {
            de.talnolor.android.ui.screen.Screen caller = (hasFromDirection) ? Talnolor.createStartScreen() : this;
            
            DepartureRequestForm form = new DepartureRequestForm(caller);
            
            if (location.getTypeIndex() == 1) {
                form.onSelected(location, 1);
            } else {
                Talnolor.pushScreen(form);
            }
        } else {
            // For the remaining ids the result replaces this menu's location, unless the current
            // one has type index 98.
            if (this.location.getTypeIndex() != 98) {
                this.location = location;
            }
            
            if (id == typeStart)
            {
                if (Talnolor.config.containsKey("POI1")) {
                    Talnolor.pushScreen(new PoiSelectionScreen(this, this, 7, location));
                } else {
                    Talnolor.pushScreen(new LocationSearchList(location, this, 7, this, 2, ""));
                }
            }
            else if (id == typeEnd)
            {
                // Same screens as for typeStart, but requestShowMap() runs on them before
                // they are pushed.
                if (Talnolor.config.containsKey("POI1")) {
                    PoiSelectionScreen poi = new PoiSelectionScreen(this, this, 7, location);
                    poi.requestShowMap();        
                    Talnolor.pushScreen(poi);
                } else {
                    LocationSearchList list = new LocationSearchList(location, this, 7, this, 2, "");
                    list.requestShowMap();
                    Talnolor.pushScreen(list);
                }
            }
            else if (id == 3) {
                // Opens the map view for the location.
                Talnolor.pushScreen(new ViewLoader(location, this));
            }
            else if (id == 8) {
                // rentalSearch is kept so that the id 10 result can open a nested menu whose
                // parent is this list.
                rentalSearch = new LocationSearchList(location, this, 10, this, 4, getBikePoi(1));
                Talnolor.pushScreen(rentalSearch);
            } else if (id == 9) {
                rentalSearch = new LocationSearchList(location, this, 10, this, 4, getCarPoi(1));
                Talnolor.pushScreen(rentalSearch);
            } else if (id == typeDirectionCon) {
                // Direct connections: departures from the location starting now, with one
                // destination named by the provider code at directionIndex and built with that
                // entry's priority.
                String info =   LocaleTimeUtil.translate("AN_AB_ABFAHRTEN") + ": " + LocaleTimeUtil.translate("AN_AB_DIRECTION") + " " + directionsProvider.getCode(directionIndex);
                TripRequest request = new TripRequest(location, info, new TalnolorTime());  
                request.setPossibleDestinations(new StopLocation[] {new StopLocation(directionsProvider.getCode(directionIndex),""+ directionsProvider.getPriority(directionIndex))});
                request.setCallP2w(false);
                Talnolor.handleRequest(request,this);
            } else if (id == typeConLinks) {
                String info =   LocaleTimeUtil.translate("AN_AB_ABFAHRTEN") + ": " + LocaleTimeUtil.translate("FOR") + " " + directionsProvider.getKey(directionIndex);
                // Connection links: the request time comes from createDateTime with the provider
                // revision and connIndex. The train info uses the entry's key, a time built from
                // the revision and the entry's span, its rank and its priority.
                TalnolorTime time = LocaleTimeUtil.createDateTime(directionsProvider.getRevision(), connIndex);
                TripRequest request = new TripRequest(location, info, time);
                TalnolorTime feasible =  LocaleTimeUtil.createDateTime(directionsProvider.getRevision(), directionsProvider.getSpan(directionIndex));
                request.setTrainInfo(directionsProvider.getKey(directionIndex), feasible, directionsProvider.getRank(directionIndex), directionsProvider.getPriority(directionIndex));
                request.setCallP2w(false);
                Talnolor.handleRequest(request,this);
            } 
        }
    }
    
     @Override
     public void onValueChanged(boolean hasValue, int requestCode)
     {
        // The quit ConfirmDialog reports here: a confirmed answer restarts the app, and any other
        // answer shows this menu again.
        if(hasValue) {
            Talnolor.instance.restartApp();
        } else {
            Talnolor.pushScreen(this);
        }
     }
  
}
