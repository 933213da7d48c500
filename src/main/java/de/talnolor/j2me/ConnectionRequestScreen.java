package de.talnolor.j2me;

import android.content.res.Configuration;

import java.util.Vector;

import de.talnolor.android.OfflineKernel;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.Screen;

/**
 * This screen implements the basic "connection request" assistant. It contains the widgets for specifying the start
 * station, the target station, the travel time and some configurable objects it also starts the search and navigates
 * to the connection choice screen.
 */
public class ConnectionRequestScreen extends TextInputScreen implements ActionListener, ValueChangeListener, SelectionListener {
	
	private static ProductFilterScreen verbMenu;
	
	private static int stateReady        = 1;
	private static int stateIncomplete   = 2;
	private static int stateNoInput      = 3;
	
	/**
	 * state stays 0 until updateSearchState first runs from onShow. In that state the search
	 * button matches no branch in onAction and does nothing.
	 */
	private int state;
	
	private final int flagNone  = 0;
	private final int flagFirst = 1;
	private final int flagThird = 3;
	
	private InputField start;
	private InputField target;
	private InputField via;

	private DateTimeRow dateTimeRow;
	private RouteItemView options;
	
	private RouteItemView nextButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CR_SEARCH"));
	private RouteItemView nowButton = new RouteItemView(new IconSprite("buttons", "JETZT"), LocaleTimeUtil.translate("TIM_NOW"));

	private RouteItemView deleteViaButton = new RouteItemView(new IconSprite("buttons", "DELETE"), LocaleTimeUtil.translate("VIA_DELETE"));
	private RouteItemView productsButton = new RouteItemView(new IconSprite("buttons", "LISTE"), LocaleTimeUtil.translate("CR_PROD"));
	private RouteItemView resetProductsButton = new RouteItemView(new IconSprite("buttons", "DELETE"), LocaleTimeUtil.translate("CR_PRODRESET"));

	private RouteItemView othersButton = new RouteItemView(new IconSprite("buttons", "OTHERS"), LocaleTimeUtil.translate("REQ_TITLE"));
	private RouteItemView favoritesButton = new RouteItemView(new IconSprite("buttons", "FAV"), LocaleTimeUtil.translate("FAVORITEN"));
	private RouteItemView positionButton = new RouteItemView(new IconSprite("buttons", "POSITION"), LocaleTimeUtil.translate("REQ_LOCAL"));
	private RouteItemView assistantButton = new RouteItemView(new IconSprite("buttons", "ASSIST"), LocaleTimeUtil.translate("FOLLOW_ASSISTANT"));

	private RouteItemView homeButton = new RouteItemView(new IconSprite("menu", "HOME"), LocaleTimeUtil.translate("REQ_HOME"));

	private TalnolorTime travelTime=null;
	
	private final Command askQuitCommand     = new Command(LocaleTimeUtil.translate("CMD_QUIT"), Command.TYPE_EXIT, 1);

	private Command stationSearchCommand    = new Command(LocaleTimeUtil.translate("SE_TITLE"), Command.TYPE_SCREEN, 4);
	private Command backConCommand          = new Command(LocaleTimeUtil.translate("CMD_CR_BACKCON"), Command.TYPE_SCREEN, 5);
	private Command updateCommand           = new Command(LocaleTimeUtil.translate("CMD_CR_UPDATE"), Command.TYPE_SCREEN, 6);
	private Command releaseCommand          = new Command(LocaleTimeUtil.translate("RL_REL"), Command.TYPE_SCREEN, 7);
	private Command productsCommand         = new Command(LocaleTimeUtil.translate("CR_PROD"), Command.TYPE_SCREEN, 8);
	private Command resetCommand            = new Command(LocaleTimeUtil.translate("AN_AB_RESET_PRODUCTS"), Command.TYPE_SCREEN, 9);
	private Command addViaCommand           = new Command(LocaleTimeUtil.translate("VIA_ADD"), Command.TYPE_SCREEN, 10);
	private Command deleteViaCommand        = new Command(LocaleTimeUtil.translate("VIA_DELETE"), Command.TYPE_SCREEN, 11);
	private Command nearStartCommand        = new Command(LocaleTimeUtil.translate("NEAR_START"), Command.TYPE_SCREEN, 12);
	private Command nearTargetCommand        = new Command(LocaleTimeUtil.translate("NEAR_TARGET"), Command.TYPE_SCREEN, 13);

	private String savedVerb = "";
	private String savedVerbFull = "";
	private String savedVerbText = "";
	
	/**
	 * Creates the screen and restores the last start and target stations.
	 */
	public ConnectionRequestScreen() {
		
		super();

		// initialize time to current time
		travelTime = new TalnolorTime();

		Talnolor.currentScreen = this;
		
		// build menu
		this.addItem(okCommand);
		this.addItem(askQuitCommand);
		
		if (Talnolor.hasAnyServer()) {
			this.addItem(stationSearchCommand);
		}

		this.addItem(backConCommand);
		this.addItem(releaseCommand);

		this.setActionListener(this);
				
		// verbMenu is static, so every new instance replaces the product menu that all instances
		// read. That includes the throwaway screen that onAction builds for the home button. The
		// id 1 passed here comes back as id 1 in onValueChanged.
		verbMenu = new ProductFilterScreen(this, 1, false);
		verbMenu.restoreSelection("");
		
		if (Talnolor.config.containsKey("VERB_DEF"))
			verbMenu.applySelection(0, (String)Talnolor.config.get("VERB_DEF"));
		
		// savedVerb is what restoreSelection takes back (products button, cancelled product menu).
		// savedVerbFull goes into requests as products. savedVerbText is the products button
		// title. All three must be refreshed together whenever the selection changes.
		savedVerb = verbMenu.encodeSelection();
		savedVerbText = verbMenu.toString();
		savedVerbFull = verbMenu.getMask();
		
		RecordCache rc = RecordCache.open("ConnectionRequest");

		start = new InputField(LocaleTimeUtil.translate("CR_START"), "abItem", "", 3, 0, this);
		// These field codes match the ids that station lists pass back to onSelected: 3 for start,
		// 4 for target, 8 for via.
		start.setPrimaryText("3");
		target = new InputField(LocaleTimeUtil.translate("CR_ZIEL"), "anItem", "", 3, 0, this);
		target.setPrimaryText("4");
		via = new InputField(LocaleTimeUtil.translate("CR_VIA"), "viaItem", "", 3, 0, this);
		via.setPrimaryText("8");
		via.setChoices(new int[] { 1 });
		
		// set default locations

		String value = rc.getString("beginn");
		
		// A stored name is only restored when it still resolves to a known station.
		if(value != null && StationListScreen.findStation(value) != null)
			start.setTag(StationListScreen.findStation(value));
		
		value = rc.getString("ende");

		if(value != null && StationListScreen.findStation(value) != null)
			target.setTag(StationListScreen.findStation(value));
		
		// check if start/destination are still present in station table, if not, remove them

		if(start.getTag() != null && StationListScreen.findStation((String) start.getTag()) == null) {
			rc.remove("beginn");
			start.setText("");
		}
		
		if(target.getTag() != null && StationListScreen.findStation((String) target.getTag()) == null) {
			rc.remove("ende");
			target.setText("");
		}
		
		// collapsible options
		
		Vector multiVector = new Vector();
		// These four items are both collapsed under the options item and listed again after it in
		// the main list. Keep both lists in step.
		multiVector.addElement(via);
		multiVector.addElement(deleteViaButton);
		multiVector.addElement(productsButton);
		multiVector.addElement(resetProductsButton);
		
		options = new MoreLessItem(false, multiVector);
		
		Vector vector = new Vector();
		vector.addElement(start);
		vector.addElement(target);
		
		dateTimeRow = new DateTimeRow(LocaleTimeUtil.translate("CAL_TIMEDATE"), "inputDate", "", "", "", this);
		dateTimeRow.setTag(travelTime);
		vector.addElement(dateTimeRow);

		vector.addElement(options);
		vector.addElement(via);
				
		vector.addElement(deleteViaButton);
		
		productsButton.setTitle(savedVerbText);
		vector.addElement(productsButton);
		
		vector.addElement(resetProductsButton);
		
		// add next button;

		nextButton.setStyleQuiet("TA_NEXT");
		vector.addElement(nextButton);

		RouteItemView separator = new RouteItemView("");
		separator.setSelectMode("no select");
		separator.setStyleQuiet("TA_SEPARATOR");
		vector.addElement(separator);
		
		// add others
		
		favoritesButton.setStyleQuiet("TA_GROUP_TOP");
		vector.addElement(favoritesButton);
		positionButton.setStyleQuiet("TA_GROUP_MEMBER");
		vector.addElement(positionButton);
		assistantButton.setStyleQuiet("TA_GROUP_MEMBER");
		vector.addElement(assistantButton);
		homeButton.setStyleQuiet("TA_GROUP_LAST");
		vector.addElement(homeButton);
		
		RouteItemView[] itemArray = new RouteItemView[vector.size()];
		vector.copyInto(itemArray);
		this.setItemsKeepSelection(itemArray);

		// title bar;
		
		this.setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("CR_TITEL")));
	}

	/**
	 * Called from the screen manager when this screen is shown.
	 */
	@Override
	public void onShow() {
		super.onShow();

		// The offline kernel is reset on every show, before the search state is recomputed.
		if (Talnolor.hasOfflineData())
			OfflineKernel.reset();
		
		updateSearchState();
	}
	
	/**
	 * Sets the new configuration.
	 */
	@Override
	public void setConfiguration(Configuration c) {
		// The stored configuration is compared before super.setConfiguration(c) runs. A null
		// stored configuration counts as a change, so the first call always updates the three
		// fields.
		if(configuration == null
			|| (configuration.orientation != c.orientation)
			|| (configuration.hardKeyboardHidden != c.hardKeyboardHidden)) {
			target.setSelectionRange(c.orientation, c.hardKeyboardHidden);
			start.setSelectionRange(c.orientation, c.hardKeyboardHidden);
			via.setSelectionRange(c.orientation, c.hardKeyboardHidden);
		}
		super.setConfiguration(c);
	}
	
	/**
	 * Called from the screen manager when a command from this screen or any sub screen of this screen is selected.
	 */
	@Override
	public void onAction(Command c, Screen s) {
		RouteItemView currentItem = getSelectedItem();
		
		if(c == localRequestCommand) {
			StopLocation local = new StopLocation();
			local.setTypeIndex(98);
			Talnolor.pushScreen(new TripMenuScreen(local, this));
		}

		// quit: ask for confirmation

		else if(c == askQuitCommand) {
			// Dialog id 3 comes back through onValueChanged, where a confirmation restarts the
			// app.
			Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("ASK_QUIT"), 3, LocaleTimeUtil.translate("CMD_YES"), LocaleTimeUtil.translate("CMD_NO")));

		}
		
		// refresh command or click on the options item: update the search state
		else if (c == clearCommand || (c == okCommand && currentItem== options)) {

			// if we are not on the date input, reset time to NOW
			if (c == clearCommand && currentItem != dateTimeRow)
				dateTimeRow.setTag(new TalnolorTime());
			updateSearchState();
		}

		else if(c == stationSearchCommand) {
			StationListScreen slc;
			
			// The search button also opens the start station search.
			if(currentItem == start || currentItem == nextButton) {
				slc = new StationListScreen(LocaleTimeUtil.translate("SL_CHOOSE_STARTSTATION"), this, this, 3, StationListScreen.findStation((String) start.getTag()));
				
				String initialText;
				
				if (start.getTextOrHint().equals((String) start.getTag()) == true) {
					initialText = start.getTextOrHint();
				}
				else
					initialText = "";
				
				ScreenController.getInstance(Talnolor.instance).switchTo(
						new StationInputScreen(
								LocaleTimeUtil.translate("SE_TITLE_S"),
								initialText,
								slc,
								1,
								this));
				
			}
			
			else if(currentItem == target) {
				slc = new StationListScreen(LocaleTimeUtil.translate("SL_CHOOSE_TARGSTATION"), this, this, 4, StationListScreen.findStation((String) target.getTag()));
				
				ScreenController.getInstance(Talnolor.instance).switchTo(new StationInputScreen(LocaleTimeUtil.translate("SE_TITLE_T"), (String) target.getTag(), slc, 1, this));
			}
		}

		// BACK CONNECTION button
		else if (c == backConCommand) {
			// temp keeps the old start before it is overwritten. Names that do not resolve are
			// swapped as plain text after clearing the hint.
			String temp = (String)start.getTag();

			if (StationListScreen.findStation((String) target.getTag()) != null) {
				start.setTag(StationListScreen.findStation((String)target.getTag()));
			}
			else {
				start.resetHint();
				start.setText((String)target.getTag());
			}

			if (StationListScreen.findStation(temp) != null) {
				target.setTag(StationListScreen.findStation(temp));
			}
			else {
				target.resetHint();
				target.setText(temp);
			}

			updateSearchState();
		}

		// COMMAND_OKAY & CLICK on "Suchen" button: start search
		else if (c == okCommand && currentItem == nextButton) {
			// A ready request chooses its products as startSearch does, which takes an incomplete one.
			if (state == stateReady) {
				TripRequest request = new TripRequest(StationListScreen.findStation((String) start.getTag()), 
						StationListScreen.findStation((String) target.getTag()), 
						(TalnolorTime)dateTimeRow.getTag());
				
				setProducts(request);

				// set the viaStation if there is one and the field is enabled

				if (via.isEnabled() && via.getTag() != null && ((String)via.getTag()).length() != 0)
					request.setVia(new StopLocation((String)via.getTag()));
				
				Talnolor.handleRequest(request, this);
			}
			else if (state == stateIncomplete) {
				this.startSearch();
			}
			else if (state == stateNoInput) {
				NativeDialog dialog = new NativeDialog(
						LocaleTimeUtil.translate("CR_TITEL"), 
						LocaleTimeUtil.translate("CR_UNVOLLST"), null, null);

				dialog.setTimeout(-1L);

				ScreenController.getInstance(Talnolor.instance).navigate(
						dialog, this);
			}
		}
		
		// COMMAND_OKAY & CLICK on "Jetzt" button: set time to NOW and refresh

		else if (c == okCommand && currentItem == nowButton) {
			this.setTravelTime(new TalnolorTime());
		}
		
		else if (c == okCommand && currentItem == othersButton) {
			Talnolor.pushScreen(new MainMenu());
		}
			
		else if (c == okCommand && currentItem == positionButton) {
			StopLocation local = new StopLocation();
			local.setTypeIndex(98);
			Talnolor.pushScreen(new TripMenuScreen(local, this));
		}

		else if (c == okCommand && currentItem == homeButton) {
			// Routing home runs on a freshly built screen. Its constructor reassigns
			// Talnolor.currentScreen and the static verbMenu.
			new ConnectionRequestScreen().routeToHome();
		}
		
		else if (c == okCommand && currentItem == favoritesButton) {
			Talnolor.pushScreen(new FavoriteListScreen(1, this));
		}
			
		else if (c == okCommand && currentItem == assistantButton) {
			Screen assistantScreen = FollowAssistant.restoreAssistant(this);
			
			if (assistantScreen == null) {
				Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("REQ_INFO"), LocaleTimeUtil.translate("NO_FOLLOWED_CONN"), this));
			}
			else
				Talnolor.pushScreen(assistantScreen);
		}
			
		// UPDATE CONNECTION button: delete stored relations between start and target and search again
		else if (c == updateCommand) {
			// This removes stored relations between the two stations from now on, then searches
			// again.
			RelationList.removeRelationsBetween(StationListScreen.findStation((String) start.getTag()), 
					StationListScreen.findStation((String) target.getTag()),
					new TalnolorTime());
			startSearch();
		}
		
		// RELEASE CONNECTION button: switch to connection list
		else if (c == releaseCommand) {
			Talnolor.pushScreen(new RelationList(this));
		}
		
		// BUTTON_VERB -> switch to product menu
		else if ((c == okCommand && currentItem == productsButton) || c == productsCommand) {
			// The last accepted selection is restored before showing the menu. The result arrives
			// in onValueChanged with id 1.
			verbMenu.restoreSelection(savedVerb);
			Talnolor.pushScreen(verbMenu);
		}
		
		// NEAR START -> show POI list for start field
		else if (c == nearStartCommand) {
			// This local shadows the start field, so the field is reached through this.start.
			StopLocation start = StationListScreen.findStation(((String) this.start.getTag()));
			
			if (start != null) {
				StationListScreen stationListScreen = new StationListScreen(this, this, 3, start);
				
				ScreenController.getInstance(Talnolor.instance).switchTo(new PoiSelectionScreen(this, stationListScreen, 1, start));
			}
			else {
				NativeDialog dialog = new NativeDialog(
						LocaleTimeUtil.translate("CR_TITEL"), 
						LocaleTimeUtil.translate("CR_UNVOLLST"), null, null);

				dialog.setTimeout(-1L);

				ScreenController.getInstance(Talnolor.instance).navigate(dialog, this);
			}
		}
		
		// NEAR TARGET -> show POI list for target field
		else if (c == nearTargetCommand) {
			StopLocation target = StationListScreen.findStation(((String) this.target.getTag()));

			if (target != null) {
				StationListScreen stationListScreen = new StationListScreen(this, this, 4, target);
				
				ScreenController.getInstance(Talnolor.instance).switchTo(new PoiSelectionScreen(this, stationListScreen, 1, target));
			}
			else {
				NativeDialog dialog = new NativeDialog(
						LocaleTimeUtil.translate("CR_TITEL"), 
						LocaleTimeUtil.translate("CR_UNVOLLST"), null, null);

				dialog.setTimeout(-1L);

				ScreenController.getInstance(Talnolor.instance).navigate(dialog, this);
			}
		}
		
		// ADD VIA - enable via field and choose a via station
		
		else if (c.equals(addViaCommand)) {
			via.setEnabled(true);
		
			// Id 8 comes back to onSelected, which stores the via and shows the options. Choices
			// {1} match the via field's own choices.
			StationListScreen slc = new StationListScreen(this, this, 8, 
					StationListScreen.findStation((String) start.getTag()), new int[] {1});
			
			ScreenController.getInstance(Talnolor.instance).switchTo(slc);
		}

		// DELETE VIA - clear via input field
		else if (c.equals(deleteViaCommand) || (c == okCommand && currentItem == deleteViaButton)) {
			// Only the value is cleared; the via field stays enabled.
			via.setTag(null);
			updateSearchState();
		}
		
		// RESET PRODUCTS - reset product selection to the default
		else if (c.equals(resetCommand) || (c == okCommand && currentItem == resetProductsButton)) {
			// This repeats the constructor's product setup: clear the selection, apply VERB_DEF if
			// configured, then refresh the saved strings.
			verbMenu.restoreSelection("");
			
			if (Talnolor.config.containsKey("VERB_DEF"))
				verbMenu.applySelection(0, (String)Talnolor.config.get("VERB_DEF"));
		
			savedVerb = verbMenu.encodeSelection();
			savedVerbFull = verbMenu.getMask();
			savedVerbText = verbMenu.toString();
			
			updateSearchState();
		}
	}

	/**
	 * Loads the given trip request into the screen.
	 */
	public void loadRequest(TripRequest request) {
		start.setTag(request.getStart());
		target.setTag(request.getTarget());
		via.setTag(request.getVia());
		
		boolean viaEnabled = false;
		
		if (request.getVia() != null) {
			via.setEnabled(true);
			viaEnabled = true;
		}
		else
			via.setEnabled(false);
		
		// check if request has the correct product selection, if not, switch filter

		String filter = request.getProducts();

		verbMenu.restoreSelection("");
		
		// A filter that differs from VERB_DEF, or that contains '0' when it matches the default or
		// no default is configured, is applied as loaded. Either case also marks the options as
		// needing to be shown. Otherwise the configured default replaces the request's filter.
		if (filter != null && Talnolor.config.containsKey("VERB_DEF") && !filter.equals((String)Talnolor.config.get("VERB_DEF"))) {
			verbMenu.applySelection(0, filter);
			viaEnabled = true;
		}
		else if (filter != null && filter.indexOf('0') != -1) {
			verbMenu.applySelection(0, filter);
			viaEnabled = true;
		}
		
		else if (Talnolor.config.containsKey("VERB_DEF"))
			verbMenu.applySelection(0, (String)Talnolor.config.get("VERB_DEF"));
		
		savedVerb = verbMenu.encodeSelection();
		savedVerbFull = verbMenu.getMask();
		savedVerbText = verbMenu.toString();

		// set MoreLess widget to correct position

		options.setCompact(true);
		
		if(!viaEnabled) {
			options.setCompact(false);
		}

		this.selectItem(nextButton);
	}
	
	/**
	 * Called back when the user selects a station; the id tells which field the station is for.
	 */
	@Override
	public void onSelected(StopLocation selection, int id) {
		// Ids 3 and 4 come from the start and target station lists and navigate back to this
		// screen. Ids 1, 2 and 7 only set the field and focus the search button.
		if (id == 3) {

			// after station has been selected in case of start station,
			// focus is moved to target, else screen structure is preserved

			dateTimeRow.setTag(new TalnolorTime());
			start.setTag(selection);
			this.selectItem(target);
			ScreenController.getInstance(Talnolor.instance).switchTo(this);
		}

		else if (id == 1) {
			start.setTag(selection);
			this.selectItem(nextButton);
		}
		
		// after station has been selected in case of target station,
		// focus is moved to the search button

		else if (id == 4) {
			dateTimeRow.setTag(new TalnolorTime());
			this.selectItem(nextButton);
			target.setTag(selection);
			ScreenController.getInstance(Talnolor.instance).switchTo(this);
		}

		else if (id == 2) {
			target.setTag(selection);
			this.selectItem(nextButton);
		}
		
		// set new home location and route there

		else if (id == 6) {
			// Id 6 comes from the home selection list opened by routeToHome.
			dateTimeRow.setTag(new TalnolorTime());
			target.setTag(selection);
			SettingsScreen st = new SettingsScreen(null);
			st.onSelected(selection, 1);
			this.routeToHome();
		}
		
		// take station as via, show the options and move focus to the search button

		else if (id == 8) {
			dateTimeRow.setTag(new TalnolorTime());
			via.setTag(selection);
			options.setCompact(true);

			this.selectItem(nextButton);
			
			Talnolor.pushScreen(this);
		}
		
		else if (id == 7) {
			via.setTag(selection);
			this.selectItem(nextButton);
		}
		
		// After any selection, start and target are persisted, but only names that resolve to
		// known stations. onHide does the same.
		RecordCache rc = RecordCache.open("ConnectionRequest");

		if (StationListScreen.findStation((String) start.getTag()) != null)
			rc.putString("beginn", (String) start.getTag());

		if (StationListScreen.findStation((String) target.getTag()) != null)
			rc.putString("ende", (String) target.getTag());
	}
	

	/**
	 * Sets the travel time, moves the focus to the search button and refreshes the search state.
	 */
	public void setTravelTime(TalnolorTime time) {
		travelTime = time;
		
		dateTimeRow.setTag(travelTime);
		this.selectItem(nextButton);
		
		updateSearchState();
	}

	/**
	 * Called back with the result of a dialog or sub screen of this screen; checked tells whether it was confirmed.
	 * 
	 * id==0 (relations)
	 * 		checked: update the current relation and search again
	 * 
	 * id==1 (products)
	 * 		checked: keep the new product selection
	 * 		not checked: restore the previous product selection
	 * 
	 * id==3 (quit)
	 * 		checked: calls restartApp on the application instance
	 * 
	 * Otherwise this screen is shown again.
	 */
	@Override
	public void onValueChanged(boolean checked, int id) {
		if(checked) {
			switch(id) {
				
				// update connection button

				case 0: {
					onAction(updateCommand, this);
					break;
				}
				
				// product menu accepted
				
				case 1: {
					savedVerb = verbMenu.encodeSelection();
					savedVerbFull = verbMenu.getMask();
					savedVerbText = verbMenu.toString();
					Talnolor.pushScreen(this);
					break;
				}
				
				case 3: {
					Talnolor.instance.restartApp();
					break;
				}
			}
		}
		else {
			switch(id) {
				case 0: {
					Talnolor.pushScreen(this);
					break;
				}
				case 1: {
					verbMenu.restoreSelection(savedVerb);
					Talnolor.pushScreen(this);
					break;
				}
				
				case 3: {
					Talnolor.pushScreen(this);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Updates the search start button depending on the state of the widgets.
	 */
	public void updateSearchState() {
		
		productsButton.setTitle(savedVerbText);
		StopLocation viaLoc;

		// set search button depending on the status of required parameters
		if (target.getTag() != null && ((String)target.getTag()).length() != 0
			&& start.getTag() != null && ((String)start.getTag()).length() != 0) {
			
			// use the via input only if the field is enabled and filled

			if (via.isEnabled() && via.getTag() != null && ((String)via.getTag()).length() != 0)
				viaLoc = new StopLocation((String)via.getTag());
			else
				viaLoc = null;
			
			StopLocation start = StationListScreen.findStation((String) this.start.getTag());
			StopLocation target = StationListScreen.findStation((String) this.target.getTag());
			
			TripRequest req = new TripRequest(start, target, (TalnolorTime)dateTimeRow.getTag());
			req.setVia(viaLoc);
			
			// Products are chosen the same way as in startSearch, so the ready check and the sent
			// request agree.
			setProducts(req);
			
			// The state is ready only when both names resolve to known stations and
			// RelationList.matchesRelation accepts the request. Anything else is stateIncomplete,
			// where the search button goes through startSearch instead of sending the resolved
			// stations directly.
			if (start != null && target != null && (start == null || target == null || RelationList.matchesRelation(req, null))) {
				nextButton.setLine(LocaleTimeUtil.translate("CR_SEARCH"));
			
				state = stateReady;
				// The update command is in the menu only while the state is ready.
				this.addItem(updateCommand);
			}
			else {
				state = stateIncomplete;
				nextButton.setLine(LocaleTimeUtil.translate("CR_SEARCH"));
				this.removeItem(updateCommand);
			}
		}
		else {
			nextButton.setLine(LocaleTimeUtil.translate("CR_SEARCH"));
			
			state = stateNoInput;
			this.removeItem(updateCommand);
		}
		
		this.invalidateView();
	}
	
	
	/**
	 * Starts the search. Start, target and via that are no known stations are searched as entered text,
	 * start and target may also stand for the current location.
	 */
	public void startSearch() {

		StopLocation from = StationListScreen.findStation((String) start.getTag());
		StopLocation to = StationListScreen.findStation((String) target.getTag());
		
		// A start that is not a known station is either the current-location placeholder text,
		// which becomes a type index 98 location, or free text marked with setCurrent(true). Both
		// values must be non-null here, because a null value throws at the equals call.
		if (from == null) {
			if ( ((String)start.getTag()).equals("<<< " + LocaleTimeUtil.translate("LOC_CURRENT") + " >>>") ) {
				from = new StopLocation();
				from.setTypeIndex(98);
			}
			else {
				from = new StopLocation((String) start.getTag());
				from.setCurrent(true);
			}
		}
		
		if (to == null) {
			if ( ((String)target.getTag()).equals("<<< " + LocaleTimeUtil.translate("LOC_CURRENT") + " >>>") ) {
				to = new StopLocation();
				to.setTypeIndex(98);
			}
			else {
				to = new StopLocation((String) target.getTag());
				to.setCurrent(true);
			}
		}
		
		TripRequest request = new TripRequest(from, to, (TalnolorTime)dateTimeRow.getTag());
		
		if (via.isEnabled() && (String)via.getTag() !=  null && ((String)via.getTag()).length() != 0) {
			StopLocation viaLoc = StationListScreen.findStation((String) via.getTag());

			if (viaLoc == null) {
				viaLoc = new StopLocation((String) via.getTag());
				viaLoc.setCurrent(true);
				// A free-text via gets type index 1, the same value as the via field's choices.
				viaLoc.setTypeIndex(1);
			}
			request.setVia(viaLoc);
		}
		
		setProducts(request);

		Talnolor.handleRequest(request, this);
	}

	/** savedVerbFull while the products button is enabled, else VERB_DEF if it is set. */
	private void setProducts(TripRequest request) {
		if (productsButton.isEnabled())
			request.setProducts(savedVerbFull);
		else if (Talnolor.config.containsKey("VERB_DEF")) {
			request.setProducts((String)Talnolor.config.get("VERB_DEF"));
		}
	}
	
	/**
	 * Sets up a request from the current location to the home location, or lets the user choose a home location first.
	 */
	public void routeToHome() {
		StopLocation home = SettingsScreen.getHomeLocation();

		if (home == null) {
			// The chosen station comes back to onSelected with id 6, which sets it as target and
			// home and routes there.
			StationListScreen slc = new StationListScreen(LocaleTimeUtil.translate("TMH_HOME_SELECT"), this, this, 6, null, null, false);
			ScreenController.getInstance(Talnolor.instance).switchTo(slc);
		}
		else {
			target.setTag(home);
			dateTimeRow.setTag(new TalnolorTime());
			StopLocation local = new StopLocation();
			local.setTypeIndex(98);
			start.setTag(local);

			this.selectItem(nextButton);
			
			Talnolor.pushScreen(this);
		}
		
	}

	// save the stations
	@Override
	public void onHide() {
		
		RecordCache rc = RecordCache.open("ConnectionRequest");

		if (StationListScreen.findStation((String) start.getTag()) != null)
			rc.putString("beginn", (String) start.getTag());

		if (StationListScreen.findStation((String) target.getTag()) != null)
			rc.putString("ende", (String) target.getTag());
		
		super.onHide();
	}
}
