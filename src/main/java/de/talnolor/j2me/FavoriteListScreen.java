/*
 * Shows the stored trip favorites as a list that can be opened, deleted, pinned or cleared, and
 * lets the rest of the program add and refresh favorites through static methods. Each favorite
 * lives in the "favoritenlist1" record cache under the joined start and target names, as a joined
 * string of seven fields: timestamp, products, possible destinations, text filter, via name,
 * time-favorite flag and pinned flag. The pinned count, oldest timestamp and sort order live in
 * "relsettings". Loading, deleting and clearing run on a background thread chosen by state, and
 * the screen then pushes itself again.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Enumeration;
import java.util.Vector;

public class FavoriteListScreen extends TextInputScreen implements ActionListener, ValueChangeListener, Runnable {
	
	protected static final Command FAVORITE_COMMAND = new Command(LocaleTimeUtil.translate("CMD_MARKFAV"), Talnolor.defaultStyle, 0);
	
	/**
	 * Selects the job run() does; it is set to one of the state constants below before each
	 * background thread is started.
	 */
	private int state;

	/**
	 * Full loaded list; filterEntries shows a subset of it without changing it, and null means no
	 * load has finished yet.
	 */
	private RouteItemView entries[] = null;  
	/**
	 * While true, item commands in onAction are ignored; loadEntries clears it when done.
	 */
	private boolean loading = true;
	/**
	 * Key chosen by the delete command, held until the confirmation comes back and run() removes
	 * it.
	 */
	private String pendingDeleteKey = null;
	
	/**
	 * The values 1 and 2 must match the numbers passed to ConfirmDialog, because onValueChanged
	 * copies the returned value straight into state.
	 */
	private final int refreshState = 1;
	private final int reloadState = 2;
	private final int initState = 3;
	private final int exitState = 4;

	private Screen listener = null;
	/**
	 * 0 lists all favorites, 2 only time favorites, and any other value all but time favorites
	 * (see loadEntries).
	 */
	private int mode = 0;
	
	private Command timeCommand = new Command(LocaleTimeUtil.translate("CMD_TIME"), Command.ITEM_STYLE, 4);
	private Command startCommand = new Command(LocaleTimeUtil.translate("CMD_START"), Command.ITEM_STYLE, 5);
	private Command destCommand = new Command(LocaleTimeUtil.translate("CMD_DEST"), Command.ITEM_STYLE, 6);
	private Command deleteCommand = new Command(LocaleTimeUtil.translate("CMD_DELETE"), Talnolor.defaultStyle, 8);
	private Command deleteAllCommand = new Command(LocaleTimeUtil.translate("CMD_DELETEALL"), Command.ITEM_STYLE, 10);
	/**
	 * Read from settings: 0 orders by pinned flag then age, 1 groups under start names, 2 groups
	 * under destination names.
	 */
	private int sortOrder;
	
	public FavoriteListScreen(Screen listener) {
		this(0, listener);
	}
	
	public FavoriteListScreen(int mode, Screen listener) {
		
		this.listener = listener;
		this.mode = mode;
		
		sortOrder = getSortOrder();
		
		addItem(backCommand);
		addItem(okCommand);
		addItem(deleteCommand);
		addItem(FavoriteListScreen.FAVORITE_COMMAND);
		addItem(deleteAllCommand);
		addItem(timeCommand);
		addItem(startCommand);
		addItem(destCommand);
		setActionListener(this);
		
		// Waiting placeholder until loadEntries replaces it.
		setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("AW_MOMENT")));
		
		if (sortOrder != 0) {
			this.changed = true;
		}
		
		RouteItemView logo = new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("FAVORITEN"));
		logo.setSingleLine(true);
		logo.setAlignments(new String[] { "B" });
		setSingleItem(logo);
		
	}
	
	/**
	 * Ages out unpinned favorites one step at a time: records stamped at or before the saved
	 * oldest time are removed, and the smallest remaining stamp, or now if none is smaller,
	 * becomes the new oldest time. Example: oldest 100, stamps 100, 150 and 200, now 300: the 100
	 * record is removed and 150 saved, so the next call removes the 150 record.
	 */
	private static void removeExpiredFavorites() {
		
		RecordCache cache = RecordCache.open("favoritenlist1");
		
		long oldest = getOldestFavorite();
		long current = new TalnolorTime().toDate().getTime();
		
		if (!cache.isEmpty()) {
			
			Enumeration keys = cache.keys();
			while (keys.hasMoreElements()) {
				
				String key = (String)keys.nextElement();
				
				// Pinned favorites are skipped here, so they are not removed and don't lower the
				// new oldest time.
				String fix = getFavoriteField(key, 6);
				if (fix == null || !fix.equals("1")) {

					long time = Long.parseLong(getFavoriteField(key, 0));
					
					if (oldest >= time) {
						removeFavorite(key);
					} else if (current > time) {
						current = time;
					}
				}
			}
		}
		
		saveOldestFavorite(current);
	}

	/**
	 * Reads the record again on every call; returns null when it splits to null or has no field at
	 * pos.
	 */
	private static String getFavoriteField(String key, int pos) {
		RecordCache cache = RecordCache.open("favoritenlist1");
		String fav = cache.getString(key);
		String fields[] = TextUtils.split(fav);
		return fields==null || pos>=fields.length ? null : fields[pos];
	}
	
	private static void saveOldestFavorite(long value) {
		RecordCache cache = RecordCache.open("relsettings");
		cache.putString("oldestFav", String.valueOf(value));
	}
	
	/**
	 * A pinned favorite that already exists only gets a new timestamp and keeps its other fields;
	 * an unpinned one is removed and written anew.
	 */
	public static void addFavorite(TripRequest request) {
		
		RecordCache cache = RecordCache.open("favoritenlist1");
		
		// Starts the ageing baseline with the first favorite.
		if (cache.size() == 0) {
			saveOldestFavorite(new TalnolorTime().toDate().getTime());
		}
		
		String id = favoriteKey(request.getStart(), request.getTarget());
		if(cache.containsKey(id)) {
			String fix = getFavoriteField(id, 6);
			if (fix!=null && fix.equals("1") ) {
				updateFavoriteTime(request.getStart(), request.getTarget());
				return;
			}
			removeFavorite(id);
		}
		
		try {
			// Trims until fewer than MAX_FAV plus the pinned count remain, so pinned records don't
			// use up the limit; if MAX_FAV cannot be parsed, the exception ends trimming silently.
			while ((Integer.parseInt((String)Talnolor.config.get("MAX_FAV")) + getFixFavCount()) <= cache.size()) {
				removeExpiredFavorites(); 
			}
		} catch (Exception ex) {
		}
		
		
		String fields[] = new String[7];
		
		fields[0] = String.valueOf(new TalnolorTime().toDate().getTime());
		fields[1] = request.getProducts();
		
		// Each destination is encoded as extra#name and the destinations are joined with &;
		// parseFavorite splits them the same way.
		if (request.getPossibleDestinations() != null && request.getPossibleDestinations().length!=0) {
			String temp[] = new String[request.getPossibleDestinations().length];
			for (int i=0; i<temp.length; i++) {
				temp[i] = TextUtils.join(new String[] {request.getPossibleDestinations()[i].getExtra(), request.getPossibleDestinations()[i].getName()}, "#");
			}
			fields[2] = TextUtils.join(temp, "&");
		} else {
			fields[2] = "";
		}
		
		fields[3] = request.getTextFilter() !=null ? request.getTextFilter():"";
		fields[4] = request.getVia() != null?request.getVia().getName():"";
		// Non-empty only for type 1 requests; isTimeFavorite and parseFavorite test this field.
		fields[5] = (request.getType()==1)?"1":"";
		// New favorites start unpinned.
		fields[6] = "0";
		
		cache.putString(id, TextUtils.join(fields));
	}

	/**
	 * Rewrites only the timestamp, leaving the pinned flag and other fields untouched.
	 */
	public static void updateFavoriteTime(StopLocation start, StopLocation target) {
		String id = favoriteKey(start, target);
		if (id!=null) {
			RecordCache cache = RecordCache.open("favoritenlist1");
			String fields[] = TextUtils.split(cache.getString(id));
			fields[0] = String.valueOf(new TalnolorTime().toDate().getTime());
			cache.putString(id, TextUtils.join(fields));
		}
	}
	
	/**
	 * Shows entries whose primary text starts with the filter first, then those containing every
	 * space-separated word of it, ignoring case, each group in list order. Example: "ST MAIN" is
	 * no prefix of "Main Street", but both words occur, so it lands in the second group. In
	 * grouped views the primary text is the anchor, so a header and its items match together.
	 */
	private void filterEntries(String filter) {
		
		Vector found = new Vector();
		Vector wordMatches = new Vector();
		
		String parts[] = TextUtils.split(filter, " ");
		
		for (int i=0; i<entries.length; i++) {
			RouteItemView item = entries[i];
			
			if (filter.length() == 0) {
				found.addElement(item);				
			} else if (item.getPrimaryText().toUpperCase().startsWith(filter.toUpperCase() )) {
					found.addElement(item);
			} else {
				int pos = 0;
				boolean matches = true;
				while (pos< parts.length) {
					if(item.getPrimaryText().toUpperCase().indexOf(parts[pos].toUpperCase())==-1 ) {
						matches = false;
					}
					pos++;
				}
				if (matches) {
					wordMatches.addElement(item);
				}
			}
		}
		

		for (int i=0; i<wordMatches.size(); i++) {
			found.addElement(wordMatches.elementAt(i));
		}
		
		RouteItemView tmp[] = new RouteItemView[found.size()];
		found.copyInto(tmp);
		
		setItemsKeepSelection(tmp);
		// Selection returns to the top after each filter.
		setSelectedIndex(0);
		
	}
	
	// binary search for the insert position
	private void insertSorted(Vector list, RouteItemView item) {

		// Finds the first position whose element compareFavorites says item must precede; the list
		// must already be ordered so those answers run false, then true. Equal elements answer
		// false, so item goes after them. Example: size 4 with answers F,F,T,T: pos 2 is true and
		// sets right to 2, pos 1 is false and sets left to 2, so item goes in at 2.
		int left = 0;
		int right = list.size();
		int pos = 0;
		while (left!=right) {
			pos = (left+right)/2;
			if(compareFavorites((RouteItemView)list.elementAt(pos), item)) {
				right = pos;
			} else 
				left = pos+1;
		}
		list.insertElementAt(item, left);
	}
	
	/**
	 * Splits the record key into start and target names and inserts its item in sorted position,
	 * first adding a header for its anchor name in the grouped orders if list has none yet.
	 */
	private void addFavoriteEntry(Vector list, String key) {
		String fields[] = TextUtils.split(key);
		RouteItemView item;
		
		// Start name when grouping by start, target name otherwise; sort order 0 doesn't use it.
		String anchor = sortOrder==1?fields[0]:fields[1];
		
		if (sortOrder==1 || sortOrder==2) {
			int pos = 0;
			while (pos<list.size() && !((RouteItemView)list.elementAt(pos)).getPrimaryText().equals(anchor) ) {
				pos++;
			}
			
			if (pos==list.size()) {
				// Headers never get a key through setSelectMode; compareFavorites and onAction
				// treat a null or "no select" key as a header.
				item = new RouteItemView(anchor);
				item.setPrimaryText(anchor);
				insertSorted(list, item);
			}
		}
		
		if (sortOrder==1) {
			String dir = !isTimeFavorite(key)?" -> ":" ";
			// Shows the target, with an arrow only for normal favorites; the anchor as primary
			// text keeps the item with its header when sorting and filtering.
			item = new RouteItemView(dir+fields[1]); 
			item.setAlignments(new String[]{"  "});
			item.setPrimaryText(anchor);
		} else if (sortOrder==2) {
			item = new RouteItemView(" <- "+fields[0]); 
			item.setAlignments(new String[]{"  "});
			item.setPrimaryText(anchor);
		} else {
			item = new RouteItemView(null, new String[] { fields[0], ""}, new String[] {"BL", "BR"});
			item.setTitle((!isTimeFavorite(key)?" -> ":"")+fields[1]);
							
			// The left icon shows whether RelationList has a relation matching this favorite's
			// parsed request.
			if(RelationList.matchesRelation(parseFavorite(key), null)) {
				item.setLeftIcon(new IconSprite("buttons", "CARD"));
			} else {
				item.setLeftIcon(new IconSprite("buttons", "UNKNOWN"));
			}
			
			String fix = getFavoriteField(key, 6);
			if (fix!=null && fix.equals("1") ) {
				item.setRightIcon(new IconSprite("buttons", "FAV"));
			} else {
				item.setRightIcon(new IconSprite("buttons", "FAV_OFF"));
			}
										
			item.setTag(FAVORITE_COMMAND);	
		}	
		
		// Each item keeps its record key; onAction reads it back to open, delete or pin the
		// favorite.
		item.setSelectMode(key);
		
		insertSorted(list, item);
		
	}
	
	// true if b has to be placed before item
	private boolean compareFavorites(RouteItemView item, RouteItemView b) {
		
		// Grouped orders compare anchor names first and, for the same anchor, the other name of
		// the pair; headers compare with an empty other name.
		if (sortOrder==1 || sortOrder == 2) {
			
			String key_a = item.getSelectMode();
			String anchor_a = item.getPrimaryText();
			String other_a;
			if (key_a==null || key_a.equals("no select")) {
				other_a = "";
			} else {
				String parts[] = TextUtils.split(key_a);
				other_a = sortOrder==1?parts[1]:parts[0];
			}
			
			String key_b = b.getSelectMode();
			String anchor_b = b.getPrimaryText();
			String other_b;
			if (key_b==null || key_b.equals("no select")) {
				other_b = "";
			} else {
				String parts[] = TextUtils.split(key_b);
				other_b = sortOrder==1?parts[1]:parts[0];
			}
						
			int cmp = StationListScreen.compareNames(anchor_a, anchor_b);
			if (cmp>0) {
				return true;
			} else if (anchor_a.equals(anchor_b)&&StationListScreen.compareNames(other_a, other_b)>0) {
				return true;
			}
				
		} else {
			
			String fix_a = getFavoriteField(item.getSelectMode(), 6);
			String fix_b = getFavoriteField(b.getSelectMode(), 6);
			
			// Here a flag that is present and not "0" counts as pinned, and pinned items come
			// first.
			boolean fixedA = (fix_a!=null && !fix_a.equals("0"));
			boolean fixedB = (fix_b!=null && !fix_b.equals("0"));
			
			if (!fixedA && fixedB) {
				return true;
			} else if (fixedA && !fixedB) {
				return false;
			} else {
				// Same pinned state: the newer stamp comes first. Item at 100 and b at 200 returns
				// true, so b is placed before item.
				return Long.parseLong(getFavoriteField(item.getSelectMode(), 0)) < Long.parseLong(getFavoriteField(b.getSelectMode(), 0));
			}
		}
		return false;
	}
	
	/**
	 * Only the start and target names form the key, so requests with the same pair share one
	 * record.
	 */
	private static String favoriteKey(StopLocation start, StopLocation target) {
		return TextUtils.join(new String[] { start.getName(),
				target.getName() });
	}
	
	private static void removeFavorite(String key) {	
		RecordCache cache = RecordCache.open("favoritenlist1");
		// Keeps the stored pinned count in step with the flags; this is the only place records are
		// removed.
		if ("1".equals(getFavoriteField(key, 6))) {
			saveFixFavCount(getFixFavCount()-1);
		}
		cache.remove(key);
	}
	
	/**
	 * Reverses addFavorite's encoding: an empty field 5 gives a stop-to-stop request with via and
	 * products, otherwise a request to the target name with text filter, possible destinations and
	 * products. A destination entry without # gets only its extra value.
	 */
	private TripRequest parseFavorite(String key) {
		
		String favorite[] = TextUtils.split(key);
		TripRequest request;
		
		if (getFavoriteField(key, 5).length()==0) {
			request = new TripRequest(new StopLocation(favorite[0]),
						new StopLocation(favorite[1]), null);
			
			if (getFavoriteField(key, 4).length()!=0) {
				request.setVia(new StopLocation(getFavoriteField(key, 4)));
			}
			
			request.setProducts(getFavoriteField(key, 1));
			
			
		} else {
			request = new TripRequest(new StopLocation(favorite[0]),
					favorite[1], null);
			
			request.setTextFilter(getFavoriteField(key, 3));
			
			String stations = getFavoriteField(key, 2);
			if (stations!=null && stations.length()!=0 ) {
				
				String temp[] = TextUtils.split(stations, "&");
				if (temp!=null && temp.length!=0) {
					StopLocation possible[] = new StopLocation[temp.length];
					
					for (int i=0; i<temp.length; i++) {
						String parts[] = TextUtils.split(temp[i], "#");
						StopLocation loc = new StopLocation();
						loc.setExtra(parts[0]);
						if (parts.length==2) {
							loc.setName(parts[1]);
						}
						possible[i] = loc;
					}
					
					request.setPossibleDestinations(possible);
				}
				
			}
			
			request.setProducts(getFavoriteField(key, 1));
		}	
		
		return request;
	}
	
	
	/**
	 * Reads every record, drops those without field 1, builds the sorted item list and shows it;
	 * runs on the background thread.
	 */
	private void loadEntries() {
		
		Vector list = new Vector();
		Vector fixlist = new Vector();
		
		RecordCache cache = RecordCache.open("favoritenlist1");
		boolean fixed = false;
		
		// Time favorites go to a separate list when grouping or in a nonzero mode; this flag has
		// nothing to do with pinning.
		if (sortOrder==2 || sortOrder==1 || mode !=0) {
			fixed = true;
		}
		
		Enumeration keys = cache.keys();
		
		String key;
		while (keys.hasMoreElements()) {
			key = (String)keys.nextElement();
			
			if (getFavoriteField(key, 1) == null) {
				removeFavorite(key);
			} else {
				if (fixed && isTimeFavorite(key) ) {
					addFavoriteEntry( fixlist, key);
				} else {
					addFavoriteEntry( list, key);
				}	
			}
		}
		
		// Mode 2 shows only time favorites; other nonzero modes drop them because fixlist is never
		// merged back.
		if (mode == 2) {
			list = fixlist;
		}
		
		if (mode==0) {
			// Mode 0 merges time favorites in: grouped by destination they are appended at the
			// end; grouped by start each goes right after the last item with its anchor, or into
			// sorted place if the anchor is new. A time-list header whose anchor already exists is
			// dropped.
			for(int i=0; i< fixlist.size(); i++) {
				RouteItemView item = (RouteItemView)fixlist.elementAt(i);
				if (sortOrder==2) {
					list.addElement(item);
				}else if (sortOrder==1){
					int j = list.size()-1;
					while (j>=0) {
						RouteItemView tmp = (RouteItemView)list.elementAt(j);
						if (item.getPrimaryText().equals(tmp.getPrimaryText()) ) {
							
							if (item.getSelectMode()!=null && !item.getSelectMode().equals("no select")) {
								list.insertElementAt(item, j+1);
							}
							
							break;
						} else 
							j--;
						
					}
					if (j<0) { 
						insertSorted(list, item);
					}
				}
				
			}
		}
		entries= new RouteItemView[list.size()];
		list.copyInto(entries);
		// Grouped views go through filterEntries so the text field is cleared and selection starts
		// at the top.
		if (sortOrder==0) {
		setItemsKeepSelection(entries);
		} else {
			setText("");
			filterEntries("");
		}
		// Replaces the waiting placeholder set in the constructor.
		setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("LIST_INIT")));
		loading = false;
		invalidateView();
			
	}

	/**
	 * Swaps the parsed stops for stations found by name, marking those not found as current, then
	 * gives the request to the current screen or the last search before Talnolor.handleRequest,
	 * along with listener.
	 */
	private void openFavorite(String key) {
		
		TripRequest request = parseFavorite(key);
		StopLocation loc = StationListScreen.findStation(request.getStart()
				.getName());
		
		if (loc == null) {
			request.getStart().setCurrent(true);
		} else {
			request.setStart(loc);
		}
		
		// Type 0 requests also resolve target and via and go to the current screen; others are
		// applied to the last search.
		if (request.getType() == 0) {
			loc = StationListScreen.findStation(request.getTarget().getName());
			
			if (loc == null) {
				request.getTarget().setCurrent(true);
			} else {
				request.setTarget(loc);
			}
			
			if (request.getVia() != null) {
				loc = StationListScreen.findStation(request.getVia().getName());
				
				if (loc == null) {
					request.getVia().setCurrent(true);
				} else {
					request.setVia(loc);
				}
			}
			
			if (Talnolor.currentScreen != null) {
				Talnolor.currentScreen.loadRequest(request);
			} 
			
			
		} else {
			if (Talnolor.lastSearch != null) {
				Talnolor.lastSearch.applyJourney(request);
			}
		}
		
		Talnolor.handleRequest(request, listener);
		
	}

	/**
	 * Time favorites have a non-empty field 5, which addFavorite writes only for type 1 requests.
	 */
	private static boolean isTimeFavorite(String key) {
		return getFavoriteField(key, 5).length()!=0;
	}
	
	
	private static void saveFixFavCount(int value) {
		RecordCache cache = RecordCache.open("relsettings");
		cache.putString("fixfav", String.valueOf(value));
	}
	
	private static void saveSortOrder(int value) {
		RecordCache cache = RecordCache.open("relsettings");
		cache.putString("sortorder", String.valueOf(value));
	}
	
	/**
	 * This is a stored counter changed by the FAVORITE_COMMAND toggle and lowered when a fixed
	 * favorite is removed.
	 */
	private static int getFixFavCount() {
		RecordCache cache = RecordCache.open("relsettings");
		return (cache.getString("fixfav")!=null)?Integer.parseInt(cache.getString("fixfav")):0;
	}
	
	private static int getSortOrder() {
		RecordCache cache = RecordCache.open("relsettings");
		return (cache.getString("sortorder")!=null)?Integer.parseInt(cache.getString("sortorder")):0;
	}
	
	
	/**
	 * 0 when none was saved, so only stamps at or below 0 would count as expired.
	 */
	private static long getOldestFavorite() {
		RecordCache cache = RecordCache.open("relsettings");
		return (cache.getString("oldestFav")!=null)?Long.parseLong(cache.getString("oldestFav")):0;
	}
	
	/**
	 * Each record goes through removeFavorite, so the pinned count falls with every pinned record.
	 */
	private void removeAllFavorites() {
		RecordCache cache = RecordCache.open("favoritenlist1");
		
		if (!cache.isEmpty()) {
			Enumeration keys = cache.keys();
			String key;
			while (keys.hasMoreElements()) {
				key = (String)keys.nextElement();				
				removeFavorite(key);
			}
		}
		
	}
	
	@Override
    public void onShow() {
		super.onShow();
		// Loads only while no list has been loaded yet.
		if (entries==null) {
			state = initState;
			new Thread(this).start();
		}
		
	}
	
	
	
	
	// implements from ActionListener
	
	@Override
	public void onAction(Command command, Screen sender) {
				
		if (command == backCommand) {
			
			// In a grouped view, when reset() returns non-empty text, the screen stays and onEnter
			// and onResume are called with Integer.MAX_VALUE; otherwise it returns to listener.
			if(reset().length()>0 && sortOrder != 0 ) {
				onEnter(Integer.MAX_VALUE);
				onResume(Integer.MAX_VALUE);
			} else {
				Talnolor.pushScreen(listener);
			}
			
		} else if (command == submitCommand && sortOrder != 0 && entries != null) {
			
			// Filtering needs loaded entries and is offered only in the grouped views.
			filterEntries(reset());
		
		} else if (command == deleteAllCommand) {
			
			// The 2 comes back through onValueChanged as reloadState, which clears all favorites.
			Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("RL_ASK_DELETEALL"), 2));
		
		} else if (command == timeCommand) {
			// Sort commands save the order and push a fresh screen, whose constructor reads it
			// back.
			saveSortOrder(0);
			Talnolor.pushScreen(new FavoriteListScreen(mode, listener));
		
		} else if (command == startCommand) {
			saveSortOrder(1);
			Talnolor.pushScreen(new FavoriteListScreen(mode, listener));
			
		} else if (command == destCommand) {
			saveSortOrder(2);
			Talnolor.pushScreen(new FavoriteListScreen(mode, listener));
			
		} else if(command != focusCommand && command != clearCommand && command != submitCommand && !loading) {
			
			RouteItemView item = getSelectedItem();
			
			if(item == null) {
				
				Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("RL_NOREL"), new ConnectionRequestScreen()));
			
			} else {				
				// A header has no key, so the command applies to the item after it.
				if (item.getSelectMode() == null) {
					item = getItemAt(getSelectedIndex()+1);
				}
				
				if (command == okCommand) {
					String key = item.getSelectMode();
						String tmp[] = TextUtils.split(key);
						StopLocation loc = StationListScreen.findStation(tmp[0]);
						loc = StationListScreen.findStation(tmp[1]);
						if (loc==null) { 
							loc = new StopLocation("", "-1");
							loc.setTypeIndex(99);
						}
					openFavorite(key);
				
					
					
				} else if(command == deleteCommand) {
					
					// Nothing is removed yet; a confirmation with value 1 makes run() delete this
					// key.
					pendingDeleteKey = item.getSelectMode();
					
					String keys[] = TextUtils.split(item.getSelectMode());
					
					Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("RL_ASK_DELETE1")
							+ keys[0] + " -> " + keys[1] + LocaleTimeUtil.translate("RL_ASK_DELETE2"), 1));
				
				} else if(command == FAVORITE_COMMAND) {
					
					String key = item.getSelectMode();					
					RecordCache cache = RecordCache.open("favoritenlist1");
					String org[] = TextUtils.split(cache.getString(key));
					String tmp[] = org;
					
					// Records with fewer than seven fields are padded with empty fields and an
					// unpinned flag before toggling.
					if (tmp.length <= 6) {
						tmp = new String[7];
						for (int i=0; i<tmp.length; i++) {
							tmp[i] = "";
						}
						for (int i=0; i<org.length; i++) {
							tmp[i] = org[i];
						}
						tmp[6] = "0";
					}
					
					// Toggles the flag, its icon and the stored pinned count together; the order
					// isn't updated until the next load.
					if (tmp[6].equals("1")) {
						
						item.setRightIcon(new IconSprite("buttons", "FAV_OFF"));
						tmp[6] = "0";
						saveFixFavCount(getFixFavCount()-1);
						
					} else {
						
						item.setRightIcon(new IconSprite("buttons", "FAV"));
						tmp[6] = "1";
						saveFixFavCount(getFixFavCount()+1);
					}
					
					cache.putString(key, TextUtils.join(tmp));
					
					invalidateView();
					
				}
			}
		}
		
	}

	// implements from ValueChangeListener
	
	@Override
	public void onValueChanged(boolean valid, int value) {
		
		// A cancelled dialog just returns to this screen.
		if (!valid) {
			Talnolor.pushScreen(this);
		} else switch(value) {
		case 1:
		// Values 1 and 2 are refreshState and reloadState: the list is emptied to the waiting text
		// and the work runs on a new thread.
		case 2: state = value;
			loading=true;
			setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("AW_MOMENT")));
			setItemsKeepSelection((RouteItemView[])null);
			invalidateView();
			Talnolor.pushScreen(this);
			new Thread(this).start();
			break;
		
		}
		
	}
	
	// implements from Runnable
		
	@Override
	public void run() {
		// Runs on a background thread; every state except exitState ends by pushing this screen
		// again.
		switch (state) {
		case refreshState:
			// Without a pending key, a refresh removes nothing and doesn't reload.
			if (pendingDeleteKey != null) {
				removeFavorite(pendingDeleteKey);
				pendingDeleteKey = null;
				loadEntries();
			}
			break;
			
		case reloadState:
			removeAllFavorites();
			loadEntries();
			break;
			
		case initState:
			loadEntries();
			break;
			
		case exitState:
			pendingDeleteKey = null;
			return;
		}
		Talnolor.pushScreen(this);
	}
}
