/*
 * Keeps a local store of downloaded timetable plans, called relations, and shows them as a
 * sortable, filterable list screen. Each relation is a start/destination pair with a first and
 * last day; its plan bytes sit in a record store of its own, and its metadata sits in the
 * "relationlist" cache under a key built from start, destination, first day and last day. Static
 * methods store, find, load, touch, trim and delete relations. They keep a lazily built in-memory
 * index from start/destination pair to keys, and mark flags per station or relation in
 * "relationtypes". The screen turns commands into actions and hands slow work to run() on a
 * background thread, which picks the work from mode; mode is always set before the thread starts,
 * and confirm dialogs report back through onValueChanged with a mode constant as id.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.ButtonBarScreen;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ListScreen;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.recordstore.RecordStore;
import de.talnolor.android.recordstore.RecordStoreException;
import de.talnolor.android.recordstore.RecordStoreOpenException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The field mode must be set before each new Thread(this) is started, because run() reads only
 * mode to choose its work; onShow, onAction and onValueChanged all keep that order.
 */
public class RelationList extends TextInputScreen 
	implements ActionListener, ValueChangeListener, Runnable {
	
	/**
	 * Maps the joined start and destination names to a Vector of full relation keys for that pair.
	 * Null means not built yet; findRelation builds it on demand, and storeRelation and
	 * removeRelation rebuild it after each change.
	 */
	private static Hashtable relationIndex = null;
    /**
     * Work selector read by run(), one of the mode constants below.
     */
    private int mode;
    private ListScreen worker;
    /**
     * Every row built by rebuildList before filtering; filter always starts from this array, and
     * onShow treats null as not loaded yet.
     */
    private RouteItemView[] allItems = null;
    /**
     * True until rebuildList finishes, and again while a confirmed delete runs; onAction then
     * ignores the commands that act on a selected row.
     */
    private boolean loading = true;
    /**
     * Relation key handed from onAction to the background thread for delete and info; run() clears
     * it after use.
     */
    private String selectedRelation = null;
        
    /**
     * These ids are also the ids given to ConfirmDialog, so onValueChanged can copy the returned
     * id straight into mode.
     */
    private final int modeDeleteSelected = 1;
    private final int modeDeleteAll = 2;
    private final int modeDeleteOutOfDate = 3;
    private final int modeInit = 4;
    private final int modeInfo = 5;
    private final int modeUpdateAll = 6;
    private final int modeUpdate = 7;
        
    /**
     * Screen returned to on back; openRelation fills it in when it is a ConnectionRequestScreen,
     * and cmdAssume replaces it with a fresh one.
     */
    private Screen parentScreen = null;
        
    private Command cmdAssume;
    private Command cmdInfo;
    private Command cmdTime;
    private Command cmdStart;
    private Command cmdDest;
    private Command cmdUpdate;
    private Command cmdUpdateAll;
    private Command cmdDelete;
    private Command cmdDeleteOutOfDate;
    private Command cmdDeleteAll;
        
    /**
     * 0 sorts rows by last use, newest first; 1 groups rows under their start station; 2 groups
     * them under their destination station. Persisted in relsettings.
     */
    private int sortOrder;

	public RelationList(Screen parent)
	{
	    cmdAssume = new Command(LocaleTimeUtil.translate("CMD_ASSUME"), Talnolor.defaultStyle, 2);
	    cmdInfo = new Command(LocaleTimeUtil.translate("CMD_INFO"), Talnolor.defaultStyle, 3);
            
	    cmdTime = new Command(LocaleTimeUtil.translate("CMD_TIME"), Command.NO_STYLE, 4);
	    cmdStart = new Command(LocaleTimeUtil.translate("CMD_START"), Command.NO_STYLE, 5);
	    cmdDest = new Command(LocaleTimeUtil.translate("CMD_DEST"), Command.NO_STYLE, 6);
        
	    cmdUpdate = new Command(LocaleTimeUtil.translate("CMD_CR_UPDATE"), Talnolor.defaultStyle, 7);
	    cmdUpdateAll = new Command(LocaleTimeUtil.translate("CMD_CR_UPDATEALL"), Command.NO_STYLE, 7);
        
	    cmdDelete = new Command(LocaleTimeUtil.translate("CMD_DELETE"), Talnolor.defaultStyle, 8);
	    cmdDeleteOutOfDate = new Command(LocaleTimeUtil.translate("CMD_DELETEOUTOFDATE"), Command.NO_STYLE, 9);
	    cmdDeleteAll = new Command(LocaleTimeUtil.translate("CMD_DELETEALL"), Command.NO_STYLE, 10);
        
        parentScreen = parent;
            
        // The order is read once per instance; the sort commands save a new order and open a new
        // RelationList instead of resorting this one.
        sortOrder = readSortOrder();
            
        addItem(backCommand);
		addItem(okCommand);
        addItem(cmdAssume);
        addItem(cmdUpdate);
        addItem(cmdUpdateAll);
        addItem(cmdDelete);
        addItem(cmdDeleteOutOfDate);
        addItem(cmdDeleteAll);
        addItem(cmdInfo);
        addItem(cmdTime);
        addItem(cmdStart);
        addItem(cmdDest);
		setActionListener(this);
        // Shown as the placeholder row until the background load started in onShow fills the list.
        setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("AW_MOMENT")));
        if (sortOrder != 0) changed = true;
            
        RouteItemView title = new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("RL_REL"));
        title.setSingleLine(true);
        title.setAlignments(new String[]{"B"});
            
        setSingleItem(title);
	}

    /**
     * Returns 0, time order, when no order was saved; a stored value that isn't a number makes
     * parseInt throw.
     */
    private static int readSortOrder() {
        RecordCache cache = RecordCache.open("relsettings");
        int res = 0;
        if (cache.getString("sortorder") != null) {
            res = Integer.parseInt(cache.getString("sortorder"));
        }
        return res;
    }
        
    /**
     * A relation expires once today's day number is past its last day, the fourth key field; a key
     * with last day 200 is removed from day 201 on.
     */
    private void removeExpired() {
        RecordCache cache = RecordCache.open("relationlist");
        if (cache.isEmpty()) return;
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String[] data = TextUtils.split(key);
            int today = LocaleTimeUtil.toDayNumber(new TalnolorTime());
            if (today > Integer.parseInt(data[3])) {
                removeRelation(key);
            }
        }
    }

    private static void buildIndex() {
        /* Builds a Hashtable index over all available relations. */
        relationIndex = new Hashtable();
        RecordCache cache = RecordCache.open("relationlist");
        // The null check on the enumeration lets a cache without keys yield an empty index.
        for (Enumeration keys = cache.keys(); keys != null && keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String[] data = TextUtils.split(key);
            // Only the first two key fields form the index key, so relations for one pair with
            // different day ranges share one Vector.
            String hkey = TextUtils.join(new String[]{data[0], data[1]});
            
            Vector current = (Vector)relationIndex.get(hkey);
            if (current == null) {
                current = new Vector();
            }
            
            current.addElement(key);
            relationIndex.put(hkey, current);
        }
    }

    /**
     * Sets the mark flag on the start station of every relation whose own key is marked;
     * removeRelation calls this after clearing flags, so a start still backed by another marked
     * relation regains its flag.
     */
    private static void refreshStationFlags() {
        RecordCache cache = RecordCache.open("relationlist");
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String relationKey = (String)keys.nextElement();
            String[] data = TextUtils.split(relationKey);
            StopLocation start = StationListScreen.findStation(data[0]);
            StationListScreen.findStation(data[1]);
            
            if (RelationList.isMarked(relationKey) && start != null) {
                RelationList.setStationFlag(start.getName());
            }
        }
    }

    /**
     * Key fields in order: start name, destination name, first day, last day; the rest of the
     * class reads them back by index 0 to 3.
     */
    private static String buildRelationKey(StopLocation start, StopLocation dest, int from, int to) {
        return TextUtils.join(new String[]{
            start.getName(),
            dest.getName(),
            String.valueOf(from),
            String.valueOf(to)
        });
    }

    /**
     * Stored value fields are 0 record store name, 1 description, 2 last use in milliseconds, 3
     * request hash. A field index past the stored fields yields null through the catch.
     */
    private static String getRelationField(String relationKey, int field) {
        RecordCache cache = RecordCache.open("relationlist");
        String[] data = TextUtils.split(cache.getString(relationKey));
        String res = null;
        try {
            res = data[field];
        } catch (Exception exc) {
            res = null;
        }
        return res;
    }

    public static void removeRelation(RouteItemView selected) {
        // Rows without a key, such as group headings, are ignored.
        if (selected.getSelectMode() != null) {
            removeRelation(selected.getSelectMode());
        }
    }

    public static void showSelected(RouteItemView selected, Screen returnScreen) {
        if (selected == null) return;
        // Does nothing for a row with a missing or empty key.
        if (selected.getSelectMode() == null || selected.getSelectMode().length() <= 0) return;
        RelationList.showRelation(selected.getSelectMode(), returnScreen);
    }

    public static void removeRelationsOf(StopLocation station) {
        RecordCache cache = RecordCache.open("relationlist");
        
        if (cache.isEmpty()) return;
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String[] data = TextUtils.split(key);
            
            // Matches the station by name against either end of the key.
            if ((data[0] != null && data[0].equals(station.getName())) || 
                (data[1] != null && data[1].equals(station.getName())))
            {
                removeRelation(key);
            }
        }
    }

    public static void removeRelationsBetween(StopLocation start, StopLocation dest, TalnolorTime timestamp) {
        // Each removal rebuilds the index, so findRelation is asked again until it finds nothing;
        // with a timestamp only relations covering that day are removed, without one relations
        // outside today's range can be removed too.
        for (String key = findRelation(start, dest, timestamp); key != null; key = findRelation(start, dest, timestamp)) {
            removeRelation(key);
        }
    }

    /**
     * The day range comes from the plan header, and earlier relations for the same pair are
     * removed first, so a pair holds one stored plan after this returns.
     */
    public static void storeRelation(StopLocation start, StopLocation dest, byte[] data) throws RecordStoreException {
        RecordCache cache = RecordCache.open("relationlist");
        BinaryDataReader preview = new BinaryDataReader(data);
        int startDate = preview.getStartDate();
        int endDate = preview.getEndDate();

        String relationKey = buildRelationKey(start, dest, startDate, endDate);

        // A null timestamp lets findRelation fall back to relations outside today's range, so the
        // loop also removes those.
        for (String relation = findRelation(start, dest, null); relation != null; relation = findRelation(start, dest, null)) {
            removeRelation(relation);
        }
        
        RecordCache settings = RecordCache.open("relsettings");
        // Store names count up from R1: no saved lastIndex gives R1, a saved 4 gives R5. The new
        // index is saved only at the end, after the store and entry are written.
        int lastIndex = 1;
        if (settings.getString("lastIndex") != null) {
            lastIndex = Integer.parseInt(settings.getString("lastIndex")) + 1;
        }
        String recordName = "R" + lastIndex;
        RecordStore relationSet = RecordStore.openStore(recordName, true);
        byte[] expandedData = data;
        // The plan goes in as the first record and an empty record follows; loadData and showInfo
        // later read record id 1.
        relationSet.addRecord(expandedData, 0, expandedData.length);
        expandedData = new byte[0];
        relationSet.addRecord(expandedData, 0, expandedData.length);
        relationSet.closeStore();
        
        String key = preview.getName();
        // Newlines in the plan name become spaces so the description fits on one list line.
        key = key.replace('\n', ' ');
        
        String full = key;
        String lastUse = String.valueOf(new TalnolorTime().getMillis());
        String hash;

        // The hash is built from the same request fields a later search would carry, so
        // matchesRelation can compare it; the header value "---" is treated as no product filter
        // or no via station.
        if (preview.isFlagTwo()) {
            TripRequest tr = new TripRequest(start, dest.getName(), null);
            tr.setProducts(preview.getProductFilter().equals("---") ? "" : preview.getProductFilter());
            hash = tr.getHashKey();
        } else {
            TripRequest tr = new TripRequest(start, dest, null);
            String filter = preview.getProductFilter();
            if (!filter.equals("---")) {
                tr.setProducts(filter);
            }
            filter = preview.getViaName();
            if (!filter.equals("---")) {
                tr.setVia(new StopLocation(preview.getViaName()));
            }
            hash = tr.getHashKey();
        }
        String[] fields = { recordName, full, lastUse, hash };
        
        // A destination with type index 99, the form openPlan and openRelation build, marks the
        // new relation key and its start station.
        if (dest != null && dest.getTypeIndex() == 99) {
            setStationFlag(relationKey);
            if (start != null) {
                setStationFlag(start.getName());
            }
        }
        // The value fields are joined in the order getRelationField reads them back.
        cache.putString(relationKey, TextUtils.join(fields));
        settings.putString("lastIndex", String.valueOf(lastIndex));
        // Rebuilt so findRelation sees the new key at once; trimRelations may then drop the least
        // recently used relation when the limit is passed.
        buildIndex();
        trimRelations();
    }

    private static void showRelation(String relationKey, Screen returnScreen) {
        Talnolor.resetState();
        String[] key = TextUtils.split(relationKey);
        StopLocation start = StationListScreen.findStation(key[0]);
        StopLocation dest = StationListScreen.findStation(key[1]);
        // A destination unknown to the station list is replaced by a station built from its name
        // alone.
        if (dest == null) {
            dest = new StopLocation(key[1]);
        }
        TripRequest tr = new TripRequest(start, dest, null);
        tr.setComplete(false);
            
        try {
            // Constructing the DataLoader comes first, so an exception there shows CAP_ERROR and
            // no request task is created.
            new DataLoader(tr);
        } catch (Throwable ex) {
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), ex.getMessage(), returnScreen));
            return;
        }
            
        new TalnolorRequestTask(tr, returnScreen, 10);
    }

    /**
     * Binary search for the first element that compareEntries ranks after item, then inserts
     * there; equal ranks land after existing ones, keeping arrival order. The Vector must already
     * be sorted by the same rule. Time order example: [900, 500] plus 700 probes 500 (end=1), then
     * 900 (start=1), giving [900, 700, 500].
     */
    private void insertSorted(Vector v, RouteItemView item) {
        int start = 0;
        int end = v.size();
        while (start != end) {
            int index = (end + start) / 2;
            RouteItemView test = (RouteItemView)v.elementAt(index);
            if (!compareEntries(test, item)) {
                start = index + 1;
            } else {
                end = index;
            }
        }
        v.insertElementAt(item, start);
    }

    private void addEntry(Vector target, String key) {
        RouteItemView item = null;
        final String[] entry = TextUtils.split(key);
        String headline;
        // Start order groups by start name, the other orders by destination name; only the two
        // grouped orders use the headline.
        if (sortOrder == 1) {
            headline = entry[0];
        } else {
            headline = entry[1];
        }
            
        // A heading row for the group is added once; the linear scan looks for any row whose
        // primary text already equals the headline.
        if (sortOrder == 1 || sortOrder == 2) {
            int index;
            for (index = 0; index < target.size(); ++index) {
                if ((((RouteItemView)target.elementAt(index))).getPrimaryText().equals(headline)) {
                    break;
                }
            }
            if (index == target.size()) {
                RouteItemView headingItem = new RouteItemView(headline);
                headingItem.setPrimaryText(headline);
                insertSorted(target, headingItem);
            }
        }
        if (sortOrder == 1) {
            // Marked relations show a blank instead of the arrow before the destination.
            String text = (isMarked(key) ? " " : " -> ") + entry[1] + " | " + getDescription(key);
            item = new RouteItemView(text);
            item.setAlignments(new String[]{"  "});
            item.setPrimaryText(headline);
        } else if (sortOrder == 2) {
            String text = " <- " + entry[0] + " | " + getDescription(key);
            item = new RouteItemView(text);
            item.setAlignments(new String[]{"  "});
            item.setPrimaryText(headline);
        } else {
            // Time order has no headings: the start name is the row text, and destination plus
            // description go into the title.
            item = new RouteItemView(entry[0]);
            item.setTitle((isMarked(key) ? "" : " -> ") + entry[1] + " | " + getDescription(key));
        }
        // The relation key rides on the row; onAction and the static helpers read it back with
        // getSelectMode.
        item.setSelectMode(key);
        insertSorted(target, item);
    }

    /**
     * Returns true when one belongs after two. Grouped orders compare group names, then on a tie
     * the other station of the key, using "" for rows without a key or keyed "no select". Time
     * order compares last use so newer rows come first: one at 900 against two at 700 gives false,
     * keeping 900 ahead.
     */
    private boolean compareEntries(RouteItemView one, RouteItemView two) {
        boolean res = false;
        if (sortOrder == 1 || sortOrder == 2) {
            String keyOne = one.getSelectMode();
            String textOne = one.getPrimaryText();
            String otherOne = "";
            if (keyOne != null && !keyOne.equals("no select")) {
                String[] entry = TextUtils.split(keyOne);
                if (sortOrder == 1) {
                    otherOne = entry[1];
                } else {
                    otherOne = entry[0];
                }
            }
            String keyTwo = two.getSelectMode();
            String textTwo = two.getPrimaryText();
            String otherTwo = "";
            if (keyTwo != null && !keyTwo.equals("no select")) {
                String[] entry = TextUtils.split(keyTwo);
                if (sortOrder == 1) {
                    otherTwo = entry[1];
                } else {
                    otherTwo = entry[0];
                }
            }
            res = StationListScreen.compareNames(textOne, textTwo) > 0 || (textOne.equals(textTwo) && StationListScreen.compareNames(otherOne, otherTwo) > 0);
        } else {
            // Time order reads field 2 of every row's key; no headings exist in that order.
            res = Long.parseLong(getRelationField(one.getSelectMode(), 2)) < Long.parseLong(getRelationField(two.getSelectMode(), 2));
        }
        return res;
    }

    /**
     * A null day means today, with fallback to a relation outside today's range. For complete
     * requests the stored hash must equal the request's; a relation with no stored hash still
     * matches.
     */
    public static boolean matchesRelation(TripRequest tr, TalnolorTime day) {
        String relationKey = findRelation(tr.getStart(), tr.getTarget(), day);
        boolean result;
        if (relationKey == null) 
			result = false;
        else  
			{
            if (tr.isComplete()) {
                // only match if hash is the same, if complete trip
                String hash = getRelationField(relationKey, 3);
                if (hash != null && !hash.equals(tr.getHashKey())) {
                    return false;
                }
            }
            result = true;
            }
        return result;
    }

    /**
     * side is the key field index: 0 checks start stations, 1 destinations.
     */
    public static boolean hasStationAt(StopLocation station, int side) {
        RecordCache cache = RecordCache.open("relationlist");

        if (cache.isEmpty()) 
			return false;
		
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String[] data = TextUtils.split(key);
            if (data[side] != null && data[side].equals(station.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a bundled plan, saves its start and destination stations with names, extras and
     * positions from the header, then stores it as a relation. Returns false only when the
     * resource yields no data; once data is read the result is true whether parsing or storing
     * succeeds.
     */
    public static boolean importRelation(String path) {
        boolean result = false;
        byte[] data = LocaleTimeUtil.readRawResource(path);
        StopLocation start, dest;
        if (data == null) {
            result = false;
        } else {
            result = true;
            BinaryDataReader preview;
            try {
                preview = new BinaryDataReader(data);
            } catch (Throwable ex) {
                return result;
            }

            start = new StopLocation(preview.getStartName(), preview.getStartExtra());
            start.setExtra(String.valueOf(preview.getShortAt6()));
            int[] bounds = preview.getStartPosition();
            start.setX(bounds[0]);
            start.setY(bounds[1]);
            StationListScreen.saveStation(start);
            
            dest = new StopLocation(preview.getDestinationName(), preview.getDestinationExtra());
            dest.setExtra(String.valueOf(preview.getChunkCount()));
            bounds = preview.getDestinationPosition();
            dest.setX(bounds[0]);
            dest.setY(bounds[1]);
            StationListScreen.saveStation(dest);
            
            try {
                // Storing errors are swallowed, so the two saved stations remain even when the
                // relation is not stored.
                storeRelation(start, dest, data);
            } catch (Throwable ex) {
                ;
            }
            result = true;
        }
        return result;
    }

    public static String describeRelation(StopLocation origin, StopLocation destination, TalnolorTime when) {
        // Returns the description of the relation findRelation picks for the pair and day.
        String relationKey = findRelation(origin, destination, when);
        return getDescription(relationKey);
    }

    public static void showInfoOf(RouteItemView selected, Screen returnScreen) {
        if (selected == null) 
			return;
		
        // Rows without a key, like headings, show nothing.
        if (selected.getSelectMode() == null || selected.getSelectMode().length() == 0) 
			return;
		
        showInfo(selected.getSelectMode(), returnScreen);
    }

    /**
     * Builds a text block with the route, plan name, a date, the plan code, size and record total,
     * then shows it in a dialog. Any exception while reading or parsing the plan shows RL_NOPLAN
     * with the exception text instead.
     */
    private static void showInfo(String relationKey, Screen returnScreen) {
        try {
            Talnolor.resetState();
            RecordCache.open("relationlist");
            String[] nameParts = TextUtils.split(relationKey);
            String from = nameParts[0];
            String to = nameParts[1];
            byte[] data = loadRelationData(relationKey, 1);
            BinaryDataReader guide = new BinaryDataReader(data);
            
            String info = from + (RelationList.isMarked(relationKey) ? " " : " -> ") + to + "\n";
            
            info += "\n";
            info += guide.getName().replace('\n', ' ') + "\n\n";
            
            info += LocaleTimeUtil.translate("RL_INFO_ERST.AM") + "\n";
            // The value of getRecordCount is read as a day number and formatted as a date.
            info += LocaleTimeUtil.formatDate(LocaleTimeUtil.fromDayNumber(guide.getRecordCount())) + "\n\n";
            
            info += LocaleTimeUtil.translate("RL_INFO_PLANKEN") + "\n";
            info += guide.getCode() + "\n\n";
            
            // Integer division gives whole kilobytes: 3000 bytes show as 2KB.
            info += (data.length / 1024) + "KB" + "\n\n";
            
            info += LocaleTimeUtil.translate("RL_INFO_ANZVERB") + "\n";
            info += guide.getRecordTotal();
            
            ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"), info, returnScreen));
        } catch (Throwable exc) {
            ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("RL_NOPLAN") + exc, returnScreen));
        }
    }

    public static boolean isStationMarked(StopLocation station) {
        // Marks are looked up by station name; null gives false.
        return station != null ? RelationList.isMarked(station.getName()) : false;
    }

    /**
     * Opens the store named in field 0 of the relation's value without creating it; a null key or
     * a store error gives null.
     */
    private static byte[] loadRelationData(String relationKey, int id) {
        byte[] data = null;
        if (relationKey != null) {
            String name = getRelationField(relationKey, 0);
            try {
                RecordStore store = RecordStore.openStore(name, false);
                data = store.getRecord(id);
                store.closeStore();
            } catch (RecordStoreException exc) {
                data = null;
            }
        }
        return data;
    }

    public static Vector getRelationsFrom(StopLocation origin) {
        RecordCache cache = RecordCache.open("relationlist");
        Vector result = new Vector();
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String[] data = TextUtils.split(key);
            // Keys with fewer than two fields are skipped.
            if (data.length <= 1) {
                continue;
            }
            StopLocation start = StationListScreen.findStation(data[0]);
            // Only marked relations qualify, and the start is resolved through the station list,
            // so a start no longer listed there is skipped.
            if (start != null && start.getName().equals(origin.getName()) && RelationList.isMarked(key)) {
                RouteItemView relation = new RouteItemView(data[1], getDescription(key));
                relation.setSelectMode(key);
                result.addElement(relation);
            }
        }
        return result;
    }

    /**
     * Builds an incomplete request from the row's start to a destination with extra "-1" and type
     * index 99, the form storeRelation treats as marked. Nothing happens for a missing row, a key
     * with fewer than two fields or an unknown start.
     */
    public static void openPlan(RouteItemView selectedItem, Screen returnScreen) {
        if (selectedItem == null) {
            return;
        } else {
            String relationKey = selectedItem.getSelectMode();
            String[] data = TextUtils.split(relationKey);
            if (data.length <= 1) return;
            StopLocation start = StationListScreen.findStation(data[0]);
            if (start == null) return;
        
            StopLocation dest = new StopLocation(data[1], "-1");
            dest.setTypeIndex(99);
            TripRequest tr = new TripRequest(start, dest, null);
            tr.setComplete(false);
            Talnolor.handleRequest(tr, returnScreen);
        }
        return;
    }

	/**
	 * Rows whose primary text starts with the whole search come first, in list order; rows
	 * containing every space-separated part anywhere follow. Case is ignored: "ma st" is no prefix
	 * of "MAIN STREET", but MA and ST both occur, so that row joins the second group. An empty
	 * search keeps all rows.
	 */
	private void filter(String search) {
        Vector matching = new Vector();
        Vector containing = new Vector();
        String[] parts = TextUtils.split(search, " ");
        
        search = search.toUpperCase();
        for (int i = 0; i < allItems.length; ++i) {
            RouteItemView test = allItems[i];
            if (search.length() == 0) {
                matching.addElement(test);
                continue;
            }
            // In the grouped orders the primary text is the group station, so a match keeps every
            // row of that group, heading included.
            String term = test.getPrimaryText();
            term = term.toUpperCase();
            if (term.startsWith(search)) {
                matching.addElement(test);
                continue;
            }
            boolean allAvailable = true;
            for (int j = 0; j < parts.length; ++j) {
                String substring = parts[j].toUpperCase();
                if (term.indexOf(substring) != -1) {
                    continue;
                }
                allAvailable = false;
            }
            if (allAvailable) {
                containing.addElement(test);
            }
        }
        for (int i = 0; i < containing.size(); ++i) {
            matching.addElement(containing.elementAt(i));
        }
        RouteItemView[] feed = new RouteItemView[matching.size()];
        matching.copyInto(feed);
        this.setItemsKeepSelection(feed);
        // After each filter the first row is selected.
        this.setSelectedIndex(0);
    }

    /**
     * ORs flag into the value stored for the key: stored "2" with flag 1 becomes "3"; nothing
     * stored writes the flag alone; a value that isn't a number counts as 0.
     */
    private static void setTypeFlag(String stationKey, int flag) {
        RecordCache cache = RecordCache.open("relationtypes");
        String type = cache.getString(stationKey);
        if (type == null) {
            RecordCache.open("relationtypes").putString(stationKey, "" + flag);
        } else {
            int value = 0;
            try {
                value = Integer.parseInt(type);
            } catch (Exception ex) {}
            value |= flag;
            RecordCache.open("relationtypes").putString(stationKey, "" + value);
        }
    }

    /**
     * Touching updates last use, which moves the relation up in time order and away from trimming.
     * Returns null when no relation matches.
     */
    public static byte[] loadData(StopLocation start, StopLocation dest, TalnolorTime when) {
         String relationKey = findRelation(start, dest, when);
         if (relationKey != null) {
             touchRelation(relationKey);
         }
         FavoriteListScreen.updateFavoriteTime(start, dest);
         return loadRelationData(relationKey, 1);
    }

    /**
     * The list entry and the type flags of the relation and both stations are removed even if the
     * store deletion fails. refreshStationFlags then restores the start flags that a marked
     * relation still backs.
     */
    private static void removeRelation(String relationKey) {
        RecordCache cache = RecordCache.open("relationlist");
        // The store name lives in the entry's value, so it is read before the entry is removed.
        String id = getRelationField(relationKey, 0);
        String[] keys = TextUtils.split(relationKey);
        StopLocation start = StationListScreen.findStation(keys[0]);
        StopLocation dest = StationListScreen.findStation(keys[1]);
        try {
            RecordStore.deleteStore(id);
        } catch (RecordStoreOpenException exc) {
            ;
        } catch (RecordStoreException exc) {
            ;
        } finally {
            cache.remove(relationKey);
            RecordCache.open("relationtypes").remove(relationKey);
            if (start != null) {
                RecordCache.open("relationtypes").remove(start.getName());
            }
            if (dest != null) {
                RecordCache.open("relationtypes").remove(dest.getName());
            }
            refreshStationFlags();
        }
        // Rebuilt after every removal so loops that call findRelation again see the change.
        buildIndex();
    }

    /**
     * True only when every bit of flag is set: stored "3" with flag 1 gives 3 & 1 = 1, so true.
     * Missing or non-numeric values give false.
     */
    private static boolean hasTypeFlag(String stationKey, int flag) {
        RecordCache cache = RecordCache.open("relationtypes");
        String type = cache.getString(stationKey);
        if (type == null) {
            return false;
        }
        try {
            return (Integer.parseInt(type) & flag) == flag;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the first and last day numbers read from the key of the relation findRelation picks.
     */
    public static int[] getTimeRange(StopLocation start, StopLocation dest, TalnolorTime when) {
        String relationKey = findRelation(start, dest, when);
        String[] key = TextUtils.split(relationKey);
        int[] result = new int[]{
            Integer.parseInt(key[2]),
            Integer.parseInt(key[3])
        };
        return result;
    }

    private static String findRelation(StopLocation start, StopLocation dest, TalnolorTime timestamp) {
        /* Returns a relation for the given start/dest pair whose date range
         * contains the day of the given timestamp (or today), preferring later
         * ranges. Without a timestamp, a relation outside that range is
         * returned if none matches. */
        
        String result = null;
        
        if (start == null || dest == null) {
            return result;
        }

        if (relationIndex == null) {
            /* Reindex, if needed. */
            buildIndex();
        }
        
        // The lookup uses the same joined start/destination form that buildIndex stores.
        String keybase = TextUtils.join(new String[]{start.getName(), dest.getName()});
        Vector possibleRelations = (Vector)relationIndex.get(keybase);
        if (possibleRelations == null) {
            return result;
        }

        int today = LocaleTimeUtil.toDayNumber(timestamp != null ? timestamp : new TalnolorTime());

        String datesRelation = null;
        int datesFrom = 0;
        int datesTo = 0;

        String everythingRelation = null;
        int everythingFrom = 0;
        int everythingTo = 0;

        for (int i = 0; i < possibleRelations.size(); ++i) {
            String relation = (String)possibleRelations.elementAt(i);
            String[] parts = TextUtils.split(relation);
            int from = Integer.parseInt(parts[2]);
            int to = Integer.parseInt(parts[3]);
            
            // With today 150 and ranges 100-200 then 120-180, both cover the day: the first is
            // taken since 0 < 100, then replaced by the second since 100 < 120. A later candidate
            // wins when either its first or its last day is larger.
            if (today >= from && today <= to) {
                if (datesFrom < from || datesTo < to) {
                    datesRelation = relation;
                    datesFrom = from;
                    datesTo = to;
                }
            } else if (everythingFrom < from || everythingTo < to) {
                everythingRelation = relation;
                everythingFrom = from;
                everythingTo = to;
            }
        }

        // With a timestamp given, only a covering relation is returned.
        if (datesRelation == null && timestamp == null) {
            result = everythingRelation;
        } else {
            result = datesRelation;
        }
        return result;
    }

    public static void close() {
        // The next findRelation rebuilds the index from the cache.
        relationIndex = null;
    }

	private void openRelation(String relation)
	{
        String[] keys = TextUtils.split(relation);

        StopLocation start = StationListScreen.findStation(keys[0]);
		StopLocation dest = StationListScreen.findStation(keys[1]);

        // Marked relations open with the same type-99 destination that openPlan builds.
        if (RelationList.isMarked(relation)) {
            dest = new StopLocation(keys[1], "-1");
            dest.setTypeIndex(99);
        }
        
        ConnectionRequestScreen parent = null;
        try {
            parent = (ConnectionRequestScreen)parentScreen;
        } catch (ClassCastException exc) {
            parent = null;
        }
        // A parentScreen of another type, or null, casts to null and leads to a direct request
        // that returns to this screen.
        if (parent != null) {
            parent.onSelected(start, 1);
            parent.onSelected(dest, 2);
            ScreenController.getInstance(Talnolor.instance).switchTo(parent);
        } else {
            TripRequest tr = new TripRequest(start, dest, null);
            tr.setComplete(false);
            Talnolor.handleRequest(tr, this);
		}
	}

	private static String getDescription(String relation) {
        return getRelationField(relation, 1);
    }

    /**
     * Rewrites only the last-use field, index 2, of the stored value with the current time.
     */
    private static void touchRelation(String relationKey) {
        RecordCache cache = RecordCache.open("relationlist");
        String[] data = TextUtils.split(cache.getString(relationKey));
        data[2] = String.valueOf(new TalnolorTime().getMillis());
        cache.putString(relationKey, TextUtils.join(data));
    }

    private static void setSortOrder(int order) {
        // Read by the next RelationList instance through readSortOrder.
        RecordCache.open("relsettings").putString("sortorder", String.valueOf(order));
    }

    private static void setStationFlag(String station) {
        // Bit 1 is the mark flag, used for both station names and relation keys.
        setTypeFlag(station, 1);
    }

    private static boolean isMarked(String item) {
        return hasTypeFlag(item, 1);
    }

	/**
	 * Runs on the background thread: builds an incomplete request for every stored relation and
	 * hands them all to one request task. If any DataLoader constructor throws, an error dialog is
	 * shown and no task starts.
	 */
	private void showRelations(int mode) {
        Talnolor.resetState();
        Vector toTest = new Vector();
        RecordCache cache = RecordCache.open("relationlist");
		if (!cache.isEmpty()) {
            for (Enumeration keyEnum = cache.keys(); keyEnum.hasMoreElements(); ) {
                String key = (String)keyEnum.nextElement();
                String[] keys = TextUtils.split(key);
                StopLocation start = StationListScreen.findStation(keys[0]);
                StopLocation dest = StationListScreen.findStation(keys[1]);
                if (dest == null) {
                    dest = new StopLocation(keys[1]);
                }
                TripRequest tr = new TripRequest(start, dest, null);
                tr.setComplete(false);
            
                try {
                    new DataLoader(tr);
                } catch (Throwable exc) {
                    Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), exc.getMessage(), parentScreen));
                    return;
                }
            
                toTest.addElement(tr);
            }
        }
        
        if (mode == modeUpdate) {
            new TalnolorRequestTask(toTest, parentScreen, -10, 2);
        } else {
            new TalnolorRequestTask(toTest, parentScreen, -20, 1);
        }
	}

	/**
	 * Removes each relation with its store and flags, then drops lastIndex so the next stored plan
	 * is named R1 again.
	 */
	public static void removeAll()
	{   
		RecordCache cache = RecordCache.open("relationlist");
		if (!cache.isEmpty())
		{
            for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                removeRelation(key);
            }
		}
        
		cache = RecordCache.open("relsettings");
		if (!cache.isEmpty())
		{
			cache.remove("lastIndex");
		}
	}

	public static int getLastIndex()
	{
		RecordCache cache = RecordCache.open("relsettings");
		// 0 when nothing has been stored since the last removeAll.
		if (cache.getString("lastIndex") == null)
			return 0;
		return Integer.parseInt(cache.getString("lastIndex"));
	}

	/**
	 * Runs on the background thread. In the grouped orders, marked relations are collected apart
	 * from the rest and merged back in afterwards.
	 */
	private void rebuildList()
	{
		RecordCache cache = RecordCache.open("relationlist");
		Vector items = new Vector();
        Vector favorites = new Vector();
        
        boolean sortByStation = (sortOrder == 2 || sortOrder == 1);
        
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            
            // Time order keeps marked relations mixed with the others.
            if (sortByStation && RelationList.isMarked(key)) {
                addEntry(favorites, key);
            } else {
                addEntry(items, key);
            }
        }
        
        /* Add the marked relations to the regular entries. */
        
        for (int i = 0; i < favorites.size(); ++i) {
            RouteItemView item = (RouteItemView)favorites.elementAt(i);
            // Destination order puts all marked rows after the regular ones.
            if (sortOrder == 2) {
                items.addElement(item);
            } else if (sortOrder == 1) {
                // Start order places each marked row right after the last row with the same start,
                // so several marked rows of one start keep their order. There an entry without a
                // key, or keyed "no select", is dropped, and a start with no regular rows goes in
                // through insertSorted.
                int pos = items.size() - 1;
                while (pos >= 0 && !(item.getPrimaryText().equals(((RouteItemView)items.elementAt(pos)).getPrimaryText()))) {
                    --pos;
                }
                
                if (pos >= 0) {
                    if (item.getSelectMode() != null && (item.getSelectMode() == null || !item.getSelectMode().equals("no select"))) {
                        items.insertElementAt(item, pos + 1);
                        continue;
                    }
                } else {
                    insertSorted(items, item);
                }
            }
        }
        
		allItems = new RouteItemView[items.size()];
		items.copyInto(allItems);
			
        // setDefaultItem clears the selection, so it comes before the rows, which select the first
        setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("LIST_INIT")));
        if (sortOrder == 0) {
            // time-sorted: show all items directly, otherwise apply the empty filter
            setItemsKeepSelection(allItems);
        } else {
            setText("");
            filter("");
        }
        
		// Row commands are accepted from here on.
		loading = false;
        
        // update display
        invalidateView();
	}

	/**
	 * Called after each store: when the cache holds more relations than MAX_REL, the one with the
	 * oldest last use is removed, one per call; MAX_REL 20 with 21 entries drops the least
	 * recently used. A missing or non-numeric MAX_REL skips trimming.
	 */
	private static void trimRelations() {
        RecordCache cache = RecordCache.open("relationlist");
		try {
            if (Integer.parseInt((String)Talnolor.config.get("MAX_REL")) >= cache.size()) return;
		} catch (Exception ex) { 
            return;
        }
        // Starts at the current time, so only entries last used before now can be picked.
        long ancientDate = new TalnolorTime().getMillis();
        String ancientRelation = null;
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            long date = Long.parseLong(getRelationField(key, 2));
            if (ancientDate > date) {
                ancientDate = date;
                ancientRelation = key;
            }
        }
        if (ancientRelation != null) {
            removeRelation(ancientRelation);
        }
	}

    @Override
    public void onShow() {
        super.onShow();
        
        // Loads only once, because rebuildList fills allItems.
        if (allItems == null) {
            // load the list in the background
            mode = modeInit;
            new Thread(this).start();
        }
    }

	/**
	 * Sort and the delete-all and out-of-date commands work at any time; commands that need a
	 * selected row are ignored while loading is true.
	 */
	@Override
	public void onAction(Command c, Screen s)
	{
		if (c == backCommand)
		{
            // Back with typed text in a grouped list keeps this screen open; otherwise it returns
            // to parentScreen.
            if (reset().length() > 0 && sortOrder != 0) {
                onEnter(0x7fffffff);
                onResume(0x7fffffff);
            } else {
				ScreenController.getInstance(Talnolor.instance).switchTo(parentScreen);
			}
		}
        else if (c == submitCommand && sortOrder != 0) {
            // In the grouped orders, submit applies the typed text as filter.
            filter(reset());
        }
        else if (c == cmdDeleteOutOfDate) {
            ScreenController.getInstance(Talnolor.instance).
			switchTo(
				new ConfirmDialog(this,
					LocaleTimeUtil.translate("RL_ASK_DELETEOUTOFDATE"),
					modeDeleteOutOfDate
				)
			);
		}
		else if (c == cmdDeleteAll)
		{
			ScreenController.getInstance(Talnolor.instance).
			switchTo(
				new ConfirmDialog(this,
					LocaleTimeUtil.translate("RL_ASK_DELETEALL"),
					modeDeleteAll
				)
            );
		}
        else if (c == cmdTime) {
            // Each sort command saves the order and opens a new instance, which reads it and loads
            // the list again.
            setSortOrder(0);
            ScreenController.getInstance(Talnolor.instance).switchTo(new RelationList(parentScreen));
        }
        else if (c == cmdStart) {
            setSortOrder(1);
            ScreenController.getInstance(Talnolor.instance).switchTo(new RelationList(parentScreen));
        }
        else if (c == cmdDest) {
            setSortOrder(2);
            ScreenController.getInstance(Talnolor.instance).switchTo(new RelationList(parentScreen));
        }
		else if (c == focusCommand || c == clearCommand || c == submitCommand)
		{
		}
        else if (loading) {
            // ignore commands while the list is loading
		} else {
			RouteItemView item = this.getSelectedItem();
            if (item == null) {
                ScreenController.getInstance(Talnolor.instance).
                switchTo(
                new MessageDialog(
    					LocaleTimeUtil.translate("CAP_ERROR"),
						LocaleTimeUtil.translate("RL_NOREL"),
						new ConnectionRequestScreen()
					)
				);
                return;
            }
			// A heading row has no key, so the row after it, the first relation of that group, is
			// used.
			if (item.getSelectMode() == null) {
				item = getItemAt(getSelectedIndex() + 1);
            }
			if (c == cmdAssume || c == okCommand) {
                if (c == cmdAssume) {
                    // For a marked relation, assume opens the editor for its start station instead
                    // of a request.
                    if (RelationList.isMarked(item.getSelectMode())) {
                        StopLocation station = StationListScreen.findStation(TextUtils.split(item.getSelectMode())[0]);
                        ScreenController.getInstance(Talnolor.instance).switchTo(new TafelEditScreen(station, new MainMenu()));
                        return;
                    } else {
                        /* Open the relation in a new connection request screen. */
                        parentScreen = new ConnectionRequestScreen();
                    }
                }
                openRelation(item.getSelectMode());
            } else if (c == cmdUpdate) {
                // Runs on this thread and starts the download for the selected relation.
                RelationList.showRelation(item.getSelectMode(), this);
            } else if (c == cmdUpdateAll) {
                mode = modeUpdateAll;
                new Thread(this).start();
                worker = null;
            } else if (c == cmdDelete) {
                // The delete confirmation uses the modeDeleteSelected id, which run() maps to
                // removing selectedRelation.
                selectedRelation = item.getSelectMode();
                // The confirmation text names start and destination from the key's first two
                // fields.
                String[] keys = TextUtils.split(item.getSelectMode());
                ScreenController.getInstance(Talnolor.instance).
                switchTo(
                    new ConfirmDialog(this,
                        LocaleTimeUtil.translate("RL_ASK_DELETE1") + keys[0] + " -> " + keys[1] + LocaleTimeUtil.translate("RL_ASK_DELETE2"),
                        modeDeleteSelected
                    )
                );
            } else if (c == cmdInfo) {
                mode = modeInfo;
                selectedRelation = item.getSelectMode();
                // A waiting screen is shown while the thread builds the info; showInfo then
                // switches to its dialog.
                ButtonBarScreen worker = new ButtonBarScreen(LocaleTimeUtil.translate("RL_REL"));
                worker.appendText(LocaleTimeUtil.translate("AW_MOMENT"));
                ScreenController.getInstance(Talnolor.instance).switchTo(worker);
                new Thread(this).start();
            }
		}
    }

	/**
	 * Called by ConfirmDialog with its answer and the mode id it was given. The three delete cases
	 * fall through to shared code: yes clears the rows, sets loading, shows the list and starts
	 * the thread; no just returns to the list.
	 */
	@Override
	public void onValueChanged(boolean newVal, int id) {
		if (newVal)
		{
			switch (id) {
            case modeDeleteSelected:
                ;
			case modeDeleteAll:
                ;
			case modeDeleteOutOfDate:
				this.mode = id;
                this.loading = true;
                this.setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("AW_MOMENT")));
                setItemsKeepSelection((RouteItemView[])null);
                invalidateView();
				ScreenController.getInstance(Talnolor.instance).switchTo(this);
				new Thread(this).start();
				break;
            default:
                break;
			}
		} 
        else ScreenController.getInstance(Talnolor.instance).switchTo(this);
	}
	
	/**
	 * Delete and init paths rebuild the list and end by showing this screen; the update and info
	 * paths return early because they switch to their own screens.
	 */
	@Override
	public void run() {
		switch (mode)
		{
        case modeDeleteSelected:
            // A null selectedRelation leaves the list as it is, but this screen is still shown.
            if (selectedRelation != null) {
                removeRelation(selectedRelation);
                selectedRelation = null;
                rebuildList();
            }
            break;
		case modeDeleteAll:
			removeAll();
            rebuildList();
			break;
		case modeDeleteOutOfDate:
			removeExpired();
			rebuildList();
			break;
		case modeInit:
            rebuildList();
			break;
		case modeUpdateAll:
            showRelations(modeUpdateAll);
            return;
        case modeUpdate:
            showRelations(modeUpdate);
            return;
        case modeInfo:
            showInfo(selectedRelation, this);
            selectedRelation = null;
            return;
		}
		ScreenController.getInstance(Talnolor.instance).switchTo(this);
	}
}
