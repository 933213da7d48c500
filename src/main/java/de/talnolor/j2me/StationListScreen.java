package de.talnolor.j2me;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen listing the stored stations, filtered by the entered text.
 * @see RouteItemView
 */
public class StationListScreen extends TextInputScreen implements ActionListener,
																  ValueChangeListener,
                                                                  SelectionListener
{
	/**
	 * Neither mode constant is read in this class.
	 */
	private final int modeMulti = 2;
	private final int modeSingle = 1;

    private RouteItemView[] visibleItems;
	private String[] spacerDetail = { "  " };
    private StopLocation pendingStation = null;
    private StopLocation selectedStation = null;
	/**
	 * the listener we need to send the result to
	 */
	SelectionListener listener = null;

	// commands
	final Command searchCommand = new Command(LocaleTimeUtil.translate("SE_TITLE"), Command.plainStyle, 4);
	private final Command deleteCommand = new Command(LocaleTimeUtil.translate("CMD_DELETE"), Talnolor.defaultStyle, 5);
    private final Command deleteAllCommand = new Command(LocaleTimeUtil.translate("CMD_DELETEALL"), Command.plainStyle, 5);
	private Command currentCommand = new Command(LocaleTimeUtil.translate("SL_CURRENT"), Command.plainStyle, 6);
    // fixed entries when needed
    private RouteItemView currentEntry = null;

    private int[] typeFilter = null;

    /**
     * If <code>true</code>, text accepted in this screen will be converted to
     * a station item even though it is not known.
     */
    boolean acceptEnabled = false;

    private boolean searchable = true;

	// which type of locations are we looking for?
	int type;

	// the screen to return to
	private Screen parent;

	// where do we get the data from?
	RecordCache stationStore;
    // special entries
    private RouteItemView titleEntry;
    private RouteItemView acceptEntry;
    private RouteItemView nearCurrentEntry;
    private RouteItemView[] allEntries;

    /**
     * Constructor for the station list with the default title.
     * @param   parent  Next Screen to return to if back is clicked.
     * @param   l       The SelectionListener to receive the selected station.
     * @param   type    The type of LocationSearch to perform.
     * @param   station The current choice, listed first.
     * @see RecordCache
     * @see StationListScreen#StationListScreen(String, Screen, SelectionListener, int, StopLocation)
     * @see SelectionListener
     */
    public StationListScreen(Screen parent,
            SelectionListener l, int type, StopLocation station)
    {
        // Delegates with no type filter and searching allowed.
        this(LocaleTimeUtil.translate("SL_CHOOSESTATION"), parent, l, type, station, null, true);
    }

    /**
	 * Constructor for the station list with the default title.
     * @param   parent  Next Screen to return to if back is clicked.
     * @param   l       The SelectionListener to receive the selected station.
     * @param   type    The type of LocationSearch to perform.
	 * @param   station The current choice, listed first.
     * @param   typeFilter  Only stations with the given types are actually
     *              shown, except the current location if enabled.
	 * @see RecordCache
     * @see StationListScreen#StationListScreen(String, Screen, SelectionListener, int, StopLocation, int[])
	 * @see SelectionListener
	 */
	public StationListScreen(Screen parent,
			SelectionListener l, int type, StopLocation station, int[] typeFilter)
	{
		this(LocaleTimeUtil.translate("SL_CHOOSESTATION"), parent, l, type, station, typeFilter, true);
	}

    /**
	 * Constructor for the station list.
     * @param   title   The screen title.
     * @param   parent  Next Screen to return to if back is clicked.
     * @param   l       The SelectionListener to receive the selected station.
     * @param   type    The type of LocationSearch to perform.
	 * @param   station The current choice, listed first.
	 * @see RecordCache
     * @see StationListScreen#StationListScreen(String, Screen, SelectionListener, int, StopLocation, int[])
	 * @see SelectionListener
	 */
	public StationListScreen(String title, Screen parent,
			SelectionListener l, int type, StopLocation station)
	{
		this(title, parent, l, type, station, null, true);
	}

    /**
	 * Constructor for the station list.
     * @param   title   The screen title.
     * @param   parent  Next Screen to return to if back is clicked.
     * @param   l       The SelectionListener to receive the selected station.
     * @param   type    The type of LocationSearch to perform.
	 * @param   station The current choice, listed first.
     * @param   typeFilter  Only stations with the given types are actually
     *              shown, except the current location if enabled.
	 * @see RecordCache
     * @see StationListScreen#StationListScreen(String, Screen, SelectionListener, int, StopLocation, int[], boolean)
	 * @see SelectionListener
	 */
    public StationListScreen(String title, Screen parent,
            SelectionListener l, int type, StopLocation station,
            int[] typeFilter)
    {
        this(title, parent, l, type, station, typeFilter, true);
    }

    /**
	 * Constructor for the station list.
     * @param   title   The screen title.
     * @param   parent  Next Screen to return to if back is clicked.
     * @param   l       The SelectionListener to receive the selected station.
     * @param   type    The type of LocationSearch to perform.
	 * @param   station The current choice, listed first.
     * @param   typeFilter  Only stations with the given types are actually
     *              shown, except the current location if enabled.
     * @param   allowSearch Indicates whether to enable or disable switching to
     *              search screen.
	 * @see RecordCache
	 * @see SelectionListener
	 */
	public StationListScreen(String title, Screen parent,
                             final SelectionListener l, int type,
                             StopLocation station, int[] typeFilter,
                             boolean allowSearch)
	{
        // Every field that buildEntries and filterEntries read must be set before they run at the
        // end of this constructor.
        searchable = allowSearch;
        editable = true;
        changed = true;
        listener = l;
		this.type = type;
		this.parent = parent;
		this.typeFilter = typeFilter;
        selectedStation = station;

		// use our commands
		addItem(backCommand);
		addItem(okCommand);
		// The search command is offered only when a location server is configured.
		if (Talnolor.hasLocationServer())
			addItem(searchCommand);
		addItem(deleteCommand);
		addItem(deleteAllCommand);
		setActionListener(this);

		// load station list
		stationStore = RecordCache.open("bhflist");

		// load default station list?
		if (stationStore.isEmpty())
			importStations();

		// put title
		IconSprite icon = new IconSprite(Talnolor.logoImage);
		// Title row shown as a single item above the list.
		RouteItemView view = new RouteItemView(icon, title);
		view.setSingleLine(true);
		view.setAlignments(new String[] { "B" });
		// The title row is separate from the entries built by buildEntries.
		setSingleItem(view);

		// prepare title entry item
		titleEntry = new RouteItemView("<<< " + LocaleTimeUtil.translate("SE_TITLE") + " >>>");
		titleEntry.setPrimaryText("");
		titleEntry.setSelectMode("");
		titleEntry.setAlignments(spacerDetail);

		// prepare accept entry item
		acceptEntry = new RouteItemView("<<< " + LocaleTimeUtil.translate("ACCEPT") + " >>>");
		acceptEntry.setPrimaryText("");
		acceptEntry.setSelectMode("");
		acceptEntry.setAlignments(spacerDetail);

        // prepare near-current location entry item
        nearCurrentEntry = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("SL_NEARCURRENT"));
        nearCurrentEntry.setPrimaryText("");
        nearCurrentEntry.setSelectMode("");
        nearCurrentEntry.setStyleQuiet("TA_NEXT");

		// prepare fully-qualified-current location entry item
        if (allowSearch &&
			(typeFilter == null || typeFilter.length != 1 || typeFilter[0] != 1)) {
			// Created only when searching is allowed and the filter is not exactly the single type
			// 1. Otherwise currentEntry stays null, and filterEntries leaves it out.
			currentEntry = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("SL_CURRENT"));
			currentEntry.setPrimaryText("");
			currentEntry.setSelectMode("");
			currentEntry.setStyleQuiet("TA_NEXT");
        }

        // build list of entries
        allEntries = buildEntries();

        // The accept entry is offered for connection requests of any type but 6, and for departure
        // requests. filterEntries shows it only once text has been entered.
        if ((parent instanceof ConnectionRequestScreen) && (type != 6))
            acceptEnabled = true;
		if (parent instanceof DepartureRequestForm)
			acceptEnabled = true;

        // show content with empty filter text
        filterEntries("");

		// setup ok and back button
		okButton.setOnClickListener(new SearchClickListener(this));
		cancelButton.setOnClickListener(new ButtonClickListener(this));
		editField.setOnKeyListener(new EnterKeyListener(this));
	}

    /**
	 * Compares two strings lexicographically, ignoring case.
	 * @param	first	
	 * @param  	second 	
	 * @return the value 0 if the argument first is equal to second; a value less
	 * than 0 if this first is lexicographically less than second; and a value
	 * greater than 0 if first is lexicographically greater than second.
	 * @see		java.lang.String#compareTo(String)
	 */
	public static int compareNames(String first, String second)
	{
		// Both names are lowered first, so "berlin" and "Berlin" compare as 0. A null argument
		// throws NullPointerException.
		first = first.toLowerCase();
		second = second.toLowerCase();
		return first.compareTo(second);
	}

    /**
	 * Returns a station object by looking up the given name in the stations
	 * cache, falling back to the alias cache if it is not found there.
	 * @param	name	station name
	 * @return	The parsed station.
	 * @see		StopLocation
	 * @see		RecordCache
	 */
	public static StopLocation findStation(String name)
	{
		// Only one alias step is followed. When neither cache knows the name, parseStop receives a
		// null value.
		RecordCache stationStore = RecordCache.open("bhflist");
        String value = stationStore.getString(name);

        if (value == null) {
            // check if the station name is really an alias to another station
            RecordCache aliasStore = RecordCache.open("bhfalias");
            String aliasOf = aliasStore.getString(name);

            if (aliasOf != null)
                value = stationStore.getString(aliasOf);
        }

        return StopLocation.parseStop(name, value);
	}

	/**
	 * Inserts at the proper position into a vector the route item view.
	 * @param   v       The Vector to be filled with route item views.
	 * @param   view    The RouteItemView to be inserted.
	 * @see     RouteItemView
	 * @see     Vector
	 */
	private void insertSorted(Vector v, RouteItemView view) {
		// Inserts before the first element whose name compares greater, so equal names keep their
		// arrival order. For example, "b" into [a, c] goes to index 1. Each insert is a linear
		// scan, so building n entries costs O(n²) comparisons.
		int i, size = v.size();
		String key = view.getPrimaryText();

		// Running up to size inclusive lets i == size append at the end, including into an empty
		// vector.
		for (i = 0; i <= size; i++) {
			if (i == size)
				break;
			if (compareNames(key, (((RouteItemView)v.elementAt(i))).getPrimaryText()) < 0)
				break;
		}
		v.insertElementAt(view, i);
	}

	/**
	 * Returns an array with the names of all stored stations.
	 * @param   type_filter  Only stations with the given types are returned.
	 * @return the station names or null on failure.
     * @see RecordCache
	 */
	public static String[] stationNames(int[] type_filter)
    {
        // A failure while reading leaves this null, and onShow then skips auto completion. An
        // empty store gives an empty array.
        String[] result = null;

        try {
            Vector stations = new Vector();
            RecordCache stationstore = RecordCache.open("bhflist");

            for (Enumeration e = stationstore.keys(); e.hasMoreElements(); ) {
                String s = (String)e.nextElement();
                StopLocation station = StopLocation.parseStop(s, stationstore.getString(s));
                // A null filter keeps every station. An empty filter array drops them all.
                if (type_filter != null) {
                    boolean found = false;
                    for (int i = 0; i < type_filter.length; i++) {
                        if (station.getTypeIndex() == type_filter[i])
                            found = true;
                    }
                    if (!found)
                        continue;
                }
                stations.add(station.getName());
            }

            result = new String[stations.size()];

            try {
                stations.copyInto(result);
			} catch (Throwable ignored) {
			}
        } catch (Throwable ignored) {
        }

		return (result);
	}

    /**
	 * Filters the visible elements in the list by the given search term.
	 * @param   str The filter string.
	 */
    private void filterEntries(String str)
    {
        // actual filtering
        Vector filtered = new Vector();
        Vector filteredAsContained = new Vector();

        // With empty text the order is: the selected station, the current entry if present, the
        // near-current entry, then all stations. With text, the accept entry comes first when
        // enabled.
        if (str.length() == 0) {
            // add special entries if nothing is being searched
            if (selectedStation != null) {
                for (int i = 0; i < allEntries.length; i++) {
                    // Matched by select mode, which buildEntries sets to the station name.
                    if (allEntries[i].getSelectMode().equals(selectedStation.getName())) {
                        filtered.addElement(allEntries[i]);
                        break;
                    }
                }
            }
            if (currentEntry != null) {
                filtered.addElement(currentEntry);
            }
            filtered.addElement(nearCurrentEntry);
        } else if (acceptEnabled) {
            filtered.addElement(acceptEntry);
        }

        // If search for "A Bcd" then filteredAsContained shall contain
        // "Abcd uvw" and "A xyz Bcd".
		String[] strTokens = TextUtils.split(str, " ");
        for (int i = 0; i < allEntries.length; i++) {
            RouteItemView entry = allEntries[i];
            if (str.length() == 0) {
                filtered.addElement(entry);
            } else if (entry.getPrimaryText().toUpperCase().startsWith(str.toUpperCase())) {
                filtered.addElement(entry);
            } else {
                boolean inserted = true;
                // Every token must occur somewhere in the name, in any order and ignoring case. An
                // entry lands in at most one of the two lists.
                for (int c = 0; c < strTokens.length; ++c) {
                    if (entry.getPrimaryText().toUpperCase().indexOf(strTokens[c].toUpperCase()) == -1)
                        inserted = false;
				}
                if (inserted)
                    filteredAsContained.addElement(entry);
            }
        }

        // append filter list with filteredAsContained's elements
        for (int i = 0; i < filteredAsContained.size(); ++i)
            filtered.addElement(filteredAsContained.elementAt(i));

        if (str.length() != 0) {
		}

		// update visible list
		visibleItems = new RouteItemView[filtered.size()];
		// visibleItems is rebuilt on every call, so it always mirrors the visible list.
		filtered.copyInto(visibleItems);
        // The selection kept here is replaced just below, so the first entry is selected after
        // every filtering.
        setItemsKeepSelection(visibleItems);

		// select first entry
		setSelectedIndex(0);
	}

	/**
	 * Reads the bundled station list and stores it in the station cache.
	 * Names may carry an alias, which is registered in the alias cache.
     * @see LocaleTimeUtil
     * @see RecordCache
     * @see RecordCache#putAll(Hashtable)
	 */
	private void importStations()
	{
		// read bundled stations
		final String stationDef = LocaleTimeUtil.loadPropertiesString("station");

		// any stuff? any sense?
		if (stationDef == null)
			return;

		// save here
		Hashtable ht = new Hashtable();

		// read list of stations
		StringBuffer entryBuf = new StringBuffer(50);
		// An empty name means that no name separator has been seen yet on the current line.
		String name = "";

		// read lines
		for (int c = 0; c < stationDef.length(); ++c) {
			// Lines look like name, character 167, then data, ended by '\n'. Text after the last
			// '\n' is never stored.
			char ch = stationDef.charAt(c);

			// end of name?
			if ((ch == (char)167) && name.equals("")) {
				// Only the first character 167 of a line ends the name, since name is empty only
				// until then. Later ones stay in the buffer and become newlines below.
				name = entryBuf.toString().trim();
				entryBuf.setLength(0);
			}
			// end of entry?
			else if (ch == '\n') {
				// read string
				String entry = entryBuf.toString().trim();
				// A later character 167 inside the data becomes a line break in the stored entry.
				entry = entry.replace((char)167, '\n');
				entryBuf.setLength(0);

				// store
				if ((name.length() > 0) && (entry.length() > 0)) {
					// see if this name has aliases
					int nameAliasIndex = name.indexOf((char)181);
					// For a name like "Foo", character 181, "Bar": "Bar" is registered as an alias
					// of "Foo", and the data is stored under "Foo".
					if (nameAliasIndex != -1) {
						String newName = name.substring(0, nameAliasIndex);
						String alias = name.substring(nameAliasIndex + 1);

						// insert reference to real region name
						RecordCache aliasCache = RecordCache.open("bhfalias");
						aliasCache.putString(alias, newName);

						name = newName;
					}
					// Lines with an empty name or empty data are dropped. A repeated name keeps
					// the data of its last line.
					ht.put(name, entry);
				}
				// Reset so the next line starts by reading a name again.
				name = "";
			}
			// just add it
			else
				entryBuf.append(ch);
		}

		// add to cache
		stationStore.putAll(ht);
	}

	/**
	 * Sets up the list entries. They are organized as instances of RouteItemView.
	 * @return A collection of route item views.
	 * @see Vector
	 * @see RouteItemView
	 * @see StopLocation
	 */
    private RouteItemView[] buildEntries()
    {
        // put all dynamic icons here
        IconSprite iconMark;
        try {
            // If the marker image cannot be loaded, entries are built without the marked-station
            // icon.
            iconMark = new IconSprite(DrawableImage.load("/menu.png"), 8);
        } catch (Exception e) {
            iconMark = null;
        }

        Vector items = new Vector();

		// add stations
		for (Enumeration e = stationStore.keys(); e.hasMoreElements(); ) {
			String s = (String)e.nextElement();
			StopLocation sl = StopLocation.parseStop(s, stationStore.getString(s));

            // Same rule as stationNames: a null filter keeps all, and an unmatched type index is
            // skipped.
            if (typeFilter != null) {
                boolean found = false;
                for (int i = 0; i < typeFilter.length; i++) {
                    if (sl.getTypeIndex() == typeFilter[i])
                        found = true;
                }
                if (!found)
                    continue;
            }

			String typeSymbol;
			// Type index 1 maps to the station icon, 2 to address and 3 to POI. Any other index
			// gets the unknown icon.
			switch (sl.getTypeIndex()) {
				case 2:
					typeSymbol = "ADDRESS";
					break;
				case 3:
					typeSymbol = "POI";
					break;
				case 1:
					typeSymbol = "STATION";
					break;
				default:
					typeSymbol = "UNKNOWN";
					break;
			}

            IconSprite icon;
            try {
				icon = new IconSprite("map", typeSymbol);
            } catch (Exception ex) {
                icon = null;
            }

            String id = sl.getName();
				String code = sl.getName();

            RouteItemView rv = new RouteItemView(icon, id);
            rv.setAlignments(spacerDetail);
            if (iconMark != null && RelationList.isStationMarked(sl))
                rv.setRightIcon(iconMark);
            // Both select mode and primary text hold the name. onAction and confirmDelete look the
            // station up by select mode, while sorting and filtering use the primary text.
            rv.setSelectMode(code);
            rv.setPrimaryText(id);

            // Sorted by name ignoring case, so the list order does not depend on the store's key
            // order.
            insertSorted(items, rv);
        }

        RouteItemView[] result = new RouteItemView[items.size()];
        items.copyInto(result);
        return result;
    }

	/**
	 * Handle an action associated with a command.
	 * @param c  the command
	 * @param s  the screen
	 * @see Command
	 */
	@Override
	public void onAction(Command c, Screen s)
    {
        RouteItemView item = getSelectedItem();

        // Back only leaves when the command comes from this screen.
        if ((c == backCommand) && (s == this)) {
            ScreenController.getInstance(Talnolor.instance).switchTo(parent);
        } else if (c == submitCommand) {
            filterEntries(reset());
        } else if (c == searchCommand) {
            // Type 3 gets the SE_TITLE_S title and types 2, 4 and 6 get SE_TITLE_T. Any other type
            // gets an empty title.
            String title = type == 3 ? LocaleTimeUtil.translate("SE_TITLE_S") :
                    type != 4 && type != 6 && type != 2 ?
                            "" : LocaleTimeUtil.translate("SE_TITLE_T");
            ScreenController.getInstance(Talnolor.instance).switchTo(new StationInputScreen(title, reset(), this, 1, this, typeFilter, this.searchable));
        } else if (c == deleteCommand) {
            // The special rows have an empty select mode and name no station.
            if (item != null && item.getSelectMode().length() != 0)
                this.confirmDelete(item);
        } else if (c == deleteAllCommand) {
            confirmDeleteAll();
        } else if ((c == okCommand) && (item != null) && (item == currentEntry)) {
            StopLocation gps = new StopLocation();
            // Type index 98 is set on a location with no name here. It is passed straight to the
            // listener, unlike the near-current case below.
            gps.setTypeIndex(98);
            listener.onSelected(gps, this.type);
        } else if ((c == okCommand) && (item == nearCurrentEntry)) {
            StopLocation gps = new StopLocation();
            gps.setTypeIndex(98);
            // resolveLocation may return null, and then nothing is selected. Otherwise onSelected
            // with request type 0 opens a LocationSearchList.
            gps = TripMenuScreen.resolveLocation(gps, this, this, 0);
            if (gps != null)
                onSelected(gps, 0);
        } else if ((c == okCommand) && (s == this)) {
            if ((item == null) || (item == titleEntry)) {
                // show input screen
                String title = type == 3 ? LocaleTimeUtil.translate("SE_TITLE_S") :
                        type != 4 && type != 6 && type != 2 ?
                                "" : LocaleTimeUtil.translate("SE_TITLE_T");
                Talnolor.pushScreen(new StationInputScreen(title, reset(), this, 1, this, typeFilter, this.searchable));
            } else if (item == acceptEntry) {
                // make raw location
                StopLocation sl = new StopLocation(reset());
                sl.setCurrent(true);
                // return choice
                listener.onSelected(sl, this.type);
            } else {
                // get id
                String id = item.getSelectMode();

                // just find station and return it
                StopLocation sl = StopLocation.parseStop(id, stationStore.getString(id));
                // return choice
                listener.onSelected(sl, this.type);
            }
        }
    }

    /**
     * Receives a location selected in a child screen.
     * @param loc The location that has been selected.
     * @param requestType The type by which this answering location first has
     *            been moved to a childscreen.
     * @see StopLocation
     */
    @Override
    public void onSelected(StopLocation loc, int requestType)
    {
        // Request type 0 opens a location search list and returns here. Type 1 stores the location
        // and passes it on. Other types are ignored.
        if (requestType == 0)
            Talnolor.pushScreen(new LocationSearchList(loc, this, 1, this, 2, ""));
        else if (requestType == 1) {
            saveStation(loc);
            listener.onSelected(loc, this.type);
        }
    }

	/**
	 * Saves station to station cache. This will automatically take care of the
	 * alias registry if needed.
	 * @param	sl 	
     * @see RecordCache
	 */
	public static void saveStation(StopLocation sl)
	{
		// save station
		RecordCache stationStore = RecordCache.open("bhflist");
		RecordCache aliasStore = RecordCache.open("bhfalias");

		// put alias?
		String region = sl.getRegion();
		// The region is registered as an alias for the name before the translation below, so that
		// lookup already sees it.
		if (region != null)
			aliasStore.putString(region, sl.getName());

		// translate
		String aliasKey = aliasStore.getString(sl.getName());
		if (aliasKey != null)
			sl.setName(aliasKey);

		// insert location
		stationStore.putString(sl.getName(), sl.serialize());
    }

    /**
	 * Asks user for confirming deletion. Pending deletion is stored to
	 * <code>pendingStation</code> variable.
	 * @see #pendingStation
	 */
    private void confirmDelete(RouteItemView item)
    {
        if (item != null) {
            String id = item.getSelectMode();
            // Built from the select mode, which holds the station name.
            StopLocation delete = new StopLocation(id);

            // will be deleted later if user confirms
            pendingStation = delete;

            // Stations that RelationList reports at index 0 or 1 get an extra warning in the
            // dialog. Dialog id 1 is handled by onValueChanged.
            if (RelationList.hasStationAt(delete,
										  0) ||
                RelationList.hasStationAt(delete,
										  1)) {
                // ask about deleting fixed stops
                ScreenController.getInstance(Talnolor.instance).switchTo(new ConfirmDialog(this,
                        LocaleTimeUtil.translate("SL_ASK_DELETE1") + id +
                                LocaleTimeUtil.translate("SL_ASK_DELETE2") + " " +
                                LocaleTimeUtil.translate("SL_ASK_DELETEDEP"), 1));
            } else {
                // ask user if he wants to delete it
                ScreenController.getInstance(Talnolor.instance).switchTo(new ConfirmDialog(this,
                        LocaleTimeUtil.translate("SL_ASK_DELETE1") + id +
                                LocaleTimeUtil.translate("SL_ASK_DELETE2"), 1));
            }
        }
    }

    /**
	 * Asks user for confirming whole stations list deletion.
	 */
	private void confirmDeleteAll()
	{
		// The dialog opens only while some entry is selected. It uses id 2.
		RouteItemView item = getSelectedItem();
		if (item != null) {
			ScreenController.getInstance(Talnolor.instance).switchTo(new ConfirmDialog(this,
					LocaleTimeUtil.translate("ASK_DELETE_ALL_STATIONS"), 2));
		}
	}

	/**
	 * Sets up auto completion of station names for the text field.
	 */
	@Override
	protected void onShow() {
        super.onShow();

		// activate special input stuff?
		TextView view = getTextView();
		if (view instanceof AutoCompleteTextView) {
			// use auto completion
			String[] stations = stationNames(typeFilter);
			if (stations != null) {
				// get region popup view
				AutoCompleteTextView actv = (AutoCompleteTextView)view;
				// Suggestions start after the first typed character.
				actv.setThreshold(1);

				// create list adapter and assign to widget
                SuggestionAdapter adapter = new SuggestionAdapter(SuggestionAdapter.toMapList(stations));
				actv.setAdapter(adapter);
                actv.setOnItemClickListener(new ResultItemClickListener(this));
			}
		}
	}

	/**
	 * This method is called by <code>ConfirmDialog</code> when user confirms or
	 * refuses a deletion.
	 * @param changed <code>true</code> if user has confirmed or
	 * <code>false</code> otherwise.
	 * @param id Returned <code>ConfirmDialog</code>'s id
	 * @see ConfirmDialog
     * @see ScreenController
	 */
	@Override
	public void onValueChanged(boolean changed, int id)
	{
		// Id 1 deletes the single pending station, together with its relations and every alias
		// that points to its name.
		if ((id == 1) && changed) {
			if (pendingStation != null) {
				// full delete
				RelationList.removeRelationsOf(pendingStation);

				ViewLoader.setContext(pendingStation);

				// remove from alias registry
				RecordCache aliasStore = RecordCache.open("bhfalias");
				for (Enumeration e = aliasStore.keys(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					String value = aliasStore.getString(key);

					// remove on match
					if (value.equals(pendingStation.getName()))
						aliasStore.remove(key);
				}

				// delete station
				stationStore.remove(pendingStation.getName());

				// reload
                allEntries = buildEntries();
                // Rebuilt from the store so the deleted station disappears, then shown unfiltered.
                filterEntries("");
			}
		}
		// Id 2 applies the same removal to every stored station. Relations are removed only for
		// stations that RelationList reports at index 0 or 1.
		if ((id == 2) && changed) {
			// remove from alias registry
			RecordCache aliasStore = RecordCache.open("bhfalias");
			for (Enumeration f = stationStore.keys(); f.hasMoreElements();) {
				String key = (String)f.nextElement();
				StopLocation sl = StopLocation.parseStop(key, stationStore.getString(key));

				// full delete
				if (RelationList.hasStationAt(sl,
											  0) ||
					RelationList.hasStationAt(sl,
											  1))
					RelationList.removeRelationsOf(sl);

				ViewLoader.setContext(sl);

				// find in alias registry
				for (Enumeration g = aliasStore.keys(); g.hasMoreElements();) {
					String elem = (String)g.nextElement();
					String value = aliasStore.getString(elem);

					// remove on match to station key
					if (value.equals(sl.getName()))
						aliasStore.remove(elem);
				}

				// delete station
				stationStore.remove(sl.getName());
			}
			// The list is rebuilt once, after all stations have been removed.
			allEntries = buildEntries();
            filterEntries("");
		}

		// show this screen
		ScreenController.getInstance(Talnolor.instance).switchTo(this);
	}
}
