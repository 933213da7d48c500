/*
 * Shows the details of one trip as a scrollable list of rows and reacts to commands on those rows.
 * rebuildList() turns each element of the connection into rows: a header plus departure and
 * arrival rows for trains (or their stopovers when stopoverActive is set), and walk and transfer
 * rows with optional map rows, followed by trip messages and action buttons. Each row is tagged
 * with its element index or its stopover data, plus a select mode. onAction() dispatches on the
 * command and the selected row's select mode, either opening a screen or dialog directly or
 * setting loadState and pushing a ProgressScreen whose work runs in run(), which then re-enters
 * onAction() or pushes this screen again. A one-shot timer armed in onShow() and onSelect()
 * targets the next full minute and is cancelled in onHide().
 */
package de.talnolor.j2me;

import de.talnolor.android.TripDataModel;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Acts as its own action, item-select and selection listener, and as the Runnable whose run()
 * performs the background load chosen by loadState.
 */
public class ConnectionScreen extends FormScreen implements ActionListener,
        ItemSelectListener, SelectionListener, Runnable {
    private boolean enabled = true;
    /**
     * Commands are created once per screen, but the constructor adds only some of them, and
     * rebuildList() removes the ticket, save-time, realtime, runs and calendar commands again for
     * a single non-train trip.
     */
    private Command saveTimeCommand = new Command(LocaleTimeUtil
            .translate("CMD_SAVETIME"), Command.DEFAULT_TYPE, 4);
    private Command locationCommand = new Command(LocaleTimeUtil
            .translate("DET_LOCATION"), Talnolor.defaultStyle, 5);
    private Command wapCommand = new Command(
            LocaleTimeUtil.translate("CMD_WAP"), Command.DEFAULT_TYPE, 6);
    private Command runsCommand = new Command(
            LocaleTimeUtil.translate("CMD_RUNS"), Command.DEFAULT_TYPE, 9);
    private Command realtimeCommand = new Command(LocaleTimeUtil
            .translate("CMD_ECHTINF"), Command.DEFAULT_TYPE, 5);
    private Command saveCalendarCommand = new Command(LocaleTimeUtil
            .translate("CMD_SAVE_CALEN"), Command.DEFAULT_TYPE, 7);
    protected Command stopoverOnCommand = new Command(LocaleTimeUtil
            .translate("CMD_STOPOVER_EIN"), Command.DEFAULT_TYPE, 4);
    private Command stopoverOffCommand = new Command(LocaleTimeUtil
            .translate("CMD_STOPOVER_AUS"), Command.DEFAULT_TYPE, 4);
    private Command trainInfoCommand = new Command(LocaleTimeUtil
            .translate("TRAIN_EIN"), Talnolor.defaultStyle, 5);
    private Command backConCommand = new Command(LocaleTimeUtil.translate("CMD_CR_BACKCON"), Command.DEFAULT_TYPE, 10);
    /**
     * One-shot timer, replaced by onShow() and onSelect() and cancelled in onHide(); null until
     * the screen is first shown.
     */
    private Timer minuteTimer = null;

    /**
     * Maps product keys, lowercased short names and the fixed keys "fuss", "transfer", "unknown"
     * and "map" to frame indexes in productImage, stored as decimal strings; checked for null
     * before every use.
     */
    private Hashtable productPics = null;
    /**
     * Maps a message's getPartNote() value to a frame index in rtImage; any failed lookup leaves
     * that message row without an icon.
     */
    private Hashtable rtPics = null;
    /**
     * Stays null when /products.png cannot be loaded, and then productIcon() throws for every
     * element, so no element row gets a product icon.
     */
    private DrawableImage productImage;
    private DrawableImage rtImage;
    /**
     * Texts of the single header row in rowItems; index 1 is cleared in the constructor and again
     * on every rebuild.
     */
    protected String[] titles = { LocaleTimeUtil.translate("DET_SHORT"), "" };
    protected String[] frameCodes = { "BL", "BR" };
    /**
     * Per-column codes for time rows (time, status, station); rows start with plainRowTexts, and
     * delayRowTexts replaces them through setAlignments once a realtime status applies.
     */
    private String[] plainRowTexts = { " R00:00", "  ", "  " };
    private String[] delayRowTexts = { " R00:00", "BR+00", "  " };
    /**
     * Single-entry code array for the one-text header rows of trains, walks, transfers and map
     * links.
     */
    private String[] lineMarkers = { " L" };
    /**
     * Three-entry color sets, one per text column of a time row: warnColors for status -1,
     * lateColors when TextUtils.colorFor gives the late value, otherwise onTimeColors. Each set
     * has an Alt twin, which is passed to setIndents.
     */
    private int[] onTimeColors = { 0x000000, 0x00AA00, 0x000000 };
    private int[] lateColors = { 0x000000, 0xFF0000, 0x000000 };

    private int[] warnColors = { 0x000000, 0xFFDD00, 0x000000 };

    private int[] warnColorsAlt = { 0x000000, 0xFFDD00, 0x000000 };

    private int lateColor[] = { 0xFF0000 };

    private int[] onTimeColorsAlt = { 0x000000, 0x00AA00, 0x000000 };
    private int[] lateColorsAlt = { 0x000000, 0xFF0000, 0x000000 };
    private int[] lateColorSingle = { 0xFF0000 };

    /**
     * Screen to return to on back. It is also checked for being a ConnectionOverviewScreen, which
     * enables the save-time dialog, the ticket button and the overview-aware RealtimeLoader.
     */
    private Screen parentDisplay;
    /**
     * Supplies the owning request (start and target locations), the source direction and the
     * matching journeys used for footpaths.
     */
    private TimeNavigator session;
    /**
     * The trip being shown; an element index into it is the tag of most rows, and footpath,
     * firmware and message code casts it to BinaryDeparture.
     */
    Departure connection;
    /**
     * Holds the one header row passed to setCommands in the constructor and after each rebuild.
     */
    protected RouteItemView[] rowItems;

    /**
     * Registers the commands, loads the product and realtime icon sheets with their property maps
     * and builds the header row; the list itself is filled later by rebuildList().
     */
    @SuppressWarnings("deprecation")
    public ConnectionScreen(Departure connection, TimeNavigator session,
            Screen parent) {
        parentDisplay = parent;
        this.connection = connection;
        this.session = session;
        addItem(okCommand);
        addItem(backCommand);
        addItem(saveTimeCommand);
        // The train-info command is offered only when a TR server is configured, the same
        // condition that adds the stopover toggle button in rebuildList().
        if (Talnolor.hasTrServer())
            addItem(trainInfoCommand);
        addItem(backConCommand);
        addItem(runsCommand);
        // The calendar command appears only on platforms that report a PIM API version through
        // this system property.
        if (System.getProperty("microedition.pim.version") != null)
            addItem(saveCalendarCommand);
        setActionListener(this);
        fillHeight = false;
        fillWidth = false;
        productImage = null;
        // A failed load is swallowed and productImage stays null.
        try {
            productImage = DrawableImage.load("/products.png");
        } catch (Exception e) {
        }
        productPics = LocaleTimeUtil.loadProperties("productpics");
        rtImage = null;
        try {
            rtImage = DrawableImage.load("/rt.png");
        } catch (Exception e) {
        }
        rtPics = LocaleTimeUtil.loadProperties("rt");
        // One header row with the application logo and the titles and frameCodes arrays.
        rowItems = new RouteItemView[1];
        IconSprite[] icons = { new IconSprite(Talnolor.logoImage) };
        rowItems[0] = new RouteItemView(icons, titles, frameCodes);
        rowItems[0].setIndent(0);

        titles[1] = "";

        // Fuellelement als letztes
        setCommands(rowItems);
        addColoredItem(new RouteItemView(""));
    }

    /**
     * Picks the icon frame for element item. Walks (kind 1) use "fuss" and transfers (kinds 3 and
     * 4) use "transfer"; other elements try the lowercased collapsed key, then the lowercased
     * short name, then "unknown". For example, a key "ICE" with no "ice" entry but a short name
     * "ic" that has one uses the "ic" frame.
     */
    private IconSprite productIcon(int item) throws Exception {
        // Throwing here lets rebuildList() treat a missing products.png like any other icon failure.
        if (productImage == null)
            throw new Exception();
        // Stays empty when productPics is null, so the parseInt below throws.
        String iconKey = "";
        if (productPics != null) {
            // kind 1: foot path, kinds 3 and 4: transfer
            if (connection.getKind(item) == 1)
                iconKey = (String) productPics.get("fuss");
            else if (connection.getKind(item) == 3
                    || connection.getKind(item) == 4)
                iconKey = (String) productPics.get("transfer");
            else {
                // Each candidate key is checked against productPics before it is used; the first
                // key with an entry wins.
                String prod = connection.getCollapsedKey(item)
                        .toLowerCase();
                String name = connection.getShortName(item).toLowerCase();
                if (prod == null || productPics.get(prod) == null)
                    if (name == null || productPics.get(name) == null)
                        iconKey = (String) productPics.get("unknown");
                    else
                        iconKey = (String) productPics.get(name);
                else
                    iconKey = (String) productPics.get(prod);
            }
        }
        // With no productPics or no matching entry, the key cannot be parsed and this throws.
        // rebuildList() catches it, and the row gets no icon.
        return new IconSprite(productImage, Integer.parseInt(iconKey));
    }

    /**
     * Rebuilds the rows and arms a single run at the next full minute: at 45.3 seconds past the
     * minute, the remainder is 45300 ms, so the delay is 60000 - 45300 = 14700 ms.
     */
    @Override
    public void onShow() {
        super.onShow();
        rebuildList();
        UiTimerTask refreshTask = new UiTimerTask(this);
        minuteTimer = new Timer();
        minuteTimer.schedule(refreshTask,
                60000 - (new Date().getTime() % 60000));
    }

    /**
     * Rebuilds for the new selection, then cancels the pending timer before arming a fresh one for
     * the next full minute, so minuteTimer always holds the one live timer.
     */
    @Override
    public void onSelect(int item) {
        rebuildList();
        if (minuteTimer != null)
            minuteTimer.cancel();
        UiTimerTask refreshTask = new UiTimerTask(this);
        minuteTimer = new Timer();
        minuteTimer.schedule(refreshTask,
                60000 - (new Date().getTime() % 60000));
    }

    /**
     * Handles every command and every OK on a row. OK is routed by the selected row's select mode
     * ("ein", "aus", "him", "so…", "dep", "arr", "rt", "ticket", "follow_me", or an element row),
     * and several branches call onAction again with another command.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onAction(Command c, Screen s) {
        // The selected row decides most branches through getSelectMode() and getTag().
        RouteItemView item = getSelectedItem();
        if (c == backCommand) {
            // Zurueck
            Talnolor.pushScreen(parentDisplay);
        } else if (c == focusCommand) {
            // Details einblenden
            String platform = "---";
            // Detail line: date, then " | " as separator, then the platform or stopover message;
            // the separator is set only when the third text is filled.
            String[] texts = { "", "", "" };
            RouteItemView view = new RouteItemView(null, texts, new String[] {
                    "  ", "  ", "  " });
            // Stopover rows carry a Vector tag whose element 2 is the stop time.
            if (item.getSelectMode().startsWith("so")) {
                texts[0] = LocaleTimeUtil.formatDate((TalnolorTime) ((Vector) item.getTag())
                        .elementAt(2));
                // The select mode holds the message after its "so" prefix: "soDelayed" yields
                // "Delayed", and plain "so" yields an empty message with no separator.
                String msg = item.getSelectMode().substring(2,
                        item.getSelectMode().length());
                if (msg.length() != 0) {
                    texts[1] = " | ";
                }
                texts[2] = msg;
            } else if (item.getSelectMode().equals("arr")) {
                // Arrival rows use getDepth for the time and getDescription for the scheduled
                // platform.
                int current = (Integer) item.getTag();
                texts[0] = LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                        connection.getRevision(), connection.getDepth(current)));
                // A realtime platform, when present, replaces the scheduled one and is prefixed
                // with the CAL_HEUTE text.
                if (RealtimeLoader.hasData()) {
                    platform = RealtimeLoader.getDescription(connection,
                            current, false);
                }
                // "---" is the marker for no platform; then the scheduled platform is shown only
                // if it exists too.
                if (platform.equals("---")) {
                    if (!connection.getDescription(current).equals(
                            "---")) {
                        texts[1] = " | ";
                        texts[2] = LocaleTimeUtil.translate("PLATF") + " "
                                + connection.getDescription(current);
                    }
                } else {
                    texts[1] = " | ";
                    texts[2] = LocaleTimeUtil.translate("CAL_HEUTE") + " "
                            + LocaleTimeUtil.translate("PLATF") + " "
                            + platform;
                }
            } else if (item.getSelectMode().equals("dep")) {
                // Departure rows mirror the arrival branch, using getSpan for the time and
                // getSubtitle for the scheduled platform.
                int current = (Integer) item.getTag();
                texts[0] = LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                        connection.getRevision(), connection.getSpan(current)));
                if (RealtimeLoader.hasData()) {
                    platform = RealtimeLoader.getDescription(connection,
                            current, true);
                }
                if (platform.equals("---")) {
                    if (!connection.getSubtitle(current).equals(
                            "---")) {
                        texts[1] = " | ";
                        texts[2] = LocaleTimeUtil.translate("PLATF") + " "
                                + connection.getSubtitle(current);
                    }
                } else {
                    texts[1] = " | ";
                    texts[2] = LocaleTimeUtil.translate("CAL_HEUTE") + " "
                            + LocaleTimeUtil.translate("PLATF") + " "
                            + platform;
                }
            }
            // The detail row is appended below the list and the view is redrawn; the list itself
            // is not rebuilt.
            addColoredItem(view);
            invalidateView();
        } else if (c == locationCommand) {
            // Message rows have no location, so this command does nothing on them.
            if (!item.getSelectMode().equals("him")) {
                int state = -1;
                String name;
                int attr;
                int route;
                // Stopover tag layout: 0 station name, 1 attribute, 2 time, 4 element index, 5
                // state.
                if (item.getSelectMode().startsWith("so")) {
                    name = (String) ((Vector) item.getTag()).elementAt(0);
                    attr = (Integer) ((Vector) item.getTag()).elementAt(1);
                    route = (Integer) ((Vector) item.getTag()).elementAt(4);
                    state = (Integer) ((Vector) item.getTag()).elementAt(5);
                } else {
                    // Departure rows use the element's rank and caption, and state stays -1;
                    // arrival rows switch to priority, code and the arrival time as state.
                    route = (Integer) item.getTag();
                    attr = connection.getRank(route);
                    name = connection.getCaption(route);
                    if (item.getSelectMode().equals("arr")) {
                        attr = connection.getPriority(route);
                        name = connection.getCode(route);
                        state = connection.getDepth(route);
                    }
                }
                // A station missing from the station list is wrapped in a new StopLocation with
                // type index 1.
                StopLocation loc = StationListScreen.findStation(name);
                if (loc == null) {
                    loc = new StopLocation(name);
                    loc.setTypeIndex(1);
                }
                Talnolor.pushScreen(new TripMenuScreen(loc,
                        item.getPrimaryText(), attr, this, connection, route, state));
            }
        } else if (c == saveTimeCommand) {
            // Offers the first element's departure date and time (revision date plus getSpan(0));
            // the dialog is built every time but pushed only when opened from a
            // ConnectionOverviewScreen.
            TimeSelectionDialog dialog = new TimeSelectionDialog(session
                    .getOwner(), parentDisplay);
            dialog.addTime(LocaleTimeUtil.createDateTime(connection.getRevision(),
                    connection.getSpan(0)));
            if (parentDisplay instanceof ConnectionOverviewScreen)
                Talnolor.pushScreen(dialog);
        } else if ((c == realtimeCommand)
                || ((c == okCommand) && item.getSelectMode().equals("rt"))) {
            // Realtime Detailinformationen abrufen
            if (stopoverActive) {
                // With stopovers shown, a realtime refresh resets the connection and reloads the
                // stopovers through run(); the selection moves to row 0 before loading starts.
                connection.reset();
                loadState = LOAD_STOPOVERS;
                setSelectedIndex(0);
                task = new ProgressScreen(LocaleTimeUtil
                        .translate("CMD_STOPOVER_UPD"), this, this);
                Talnolor.pushScreen(task);
            } else {
                // Without stopovers, a RealtimeLoader is created, given the overview screen when
                // that is the parent.
                if (parentDisplay instanceof ConnectionOverviewScreen)
                    new RealtimeLoader(this, (ConnectionOverviewScreen) parentDisplay);
                else
                    new RealtimeLoader(this);
            }
        } else if (c == runsCommand) {
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                    .translate("CAP_RUNS"), connection.getTitle(), this));
        } else if (c == backConCommand) {
            // Passes the trip's target location with 1 and its start location with 4 to the
            // current screen's onSelected.
            Talnolor.currentScreen.onSelected(session.getOwner().getTargetLocation(), 1);
            Talnolor.currentScreen.onSelected(session.getOwner().getStartLocation(), 4);
        } else if ((c == wapCommand)
                || ((c == okCommand) && item.getSelectMode().equals("ticket"))) {
            // Ticketbuchung
            loadState = LOAD_WAP;
            // run() takes the LOAD_WAP branch once the progress screen runs it.
            task=new ProgressScreen(LocaleTimeUtil.translate("CMD_WAP"),this,this);
            Talnolor.pushScreen(task);
        } else if (c == saveCalendarCommand && connection != null) {
            // A trip that is a single walk has no ride to put in the calendar, so only an info
            // dialog opens.
            if (connection.getCount() == 1
                    && connection.getKind(0) == 1) {
                ScreenController.getInstance(Talnolor.instance).navigate(new NativeDialog(LocaleTimeUtil
                        .translate("CAP_INFO"), LocaleTimeUtil
                        .translate("CAL_NOSAVED"), null, null), this);
                return;
            }
            // resolve() result 1 shows the saved message, 2 the time-zone message, and anything
            // else the PIM error.
            int result = new ResponseCodeProvider().resolve(connection);
            NativeDialog dialog;
            if (result == 1)
                dialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"), LocaleTimeUtil
                .translate("CAL_SAVED"), null, null);
            else if (result == 2)
                dialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"), LocaleTimeUtil
                        .translate("CAL_TIMEZONE"), null, null);
            else
                dialog = new NativeDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil
                        .translate("CAL_PIM_FEHLER"), null, null);
            dialog.setTimeout(-1L);
            ScreenController.getInstance(Talnolor.instance).navigate(dialog, this);
        } else if (c == stopoverOnCommand) {
            // Incomplete trips need their stopovers loaded first; complete trips only switch the
            // stopover view on.
            if (!connection.isComplete()) {
                // TripDataModel trips load through LoadTask; others go through the LOAD_STOPOVERS
                // branch of run().
                if (connection instanceof TripDataModel)
                    new LoadTask(this).execute();
                else {
                    loadState = LOAD_STOPOVERS;
                    setSelectedIndex(0);
                    task = new ProgressScreen(LocaleTimeUtil
                            .translate("CMD_STOPOVER_UPD"), this, this);
                    Talnolor.pushScreen(task);
                }
            } else {
                // Selection resets to row 0 because the row layout changes when stopover rows
                // replace departure and arrival rows.
                stopoverActive = true;
                setSelectedIndex(0);
                rebuildList();
            }
        } else if (c == stopoverOffCommand) {
            stopoverActive = false;
            rebuildList();
        } else if (c == trainInfoCommand && connection != null) {
            // Searches upward from the selected row for the nearest row whose tag is an element
            // index. Stopover rows (Vector tag) and button rows throw and are skipped. For
            // example, selection 5 on a stopover fails, then row 4, a train header tagged 1 of
            // kind 2, is found.
            int train = getSelectedIndex();
            boolean found = false;
            while (!found && train >= 0) {
                try {
                    // Only the first row with an Integer tag decides: any element kind other than
                    // 2 sets train to -1 and shows the no-info dialog.
                    int select = (Integer) getItemAt(train).getTag();
                    // kind 2: train section
                    if (connection.getKind(select) != 2) {
                        train = -1;
                    }
                    found = true;
                } catch (Exception e) {
                    train--;
                }
            }
            if (train != -1) {
                StopoverScreen screen = new StopoverScreen(connection, session,
                        this);
                screen.setTrainIndex((Integer) getItemAt(train).getTag());
                // Triggers the stopover screen's show-stops command directly, instead of pushing
                // the screen itself.
                screen.onAction(screen.showStopsCommand, screen);
            } else
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                        .translate("CAP_INFO"), LocaleTimeUtil
                        .translate("NO_TRAININFO"), this));
        } else if (c == okCommand) {
            // OK routes by select mode; the toggle buttons, message rows, time rows and follow-me
            // button are handled first, and all remaining rows are treated as element rows tagged
            // with an element index.
            if (item.getSelectMode().equals("ein")) {
                onAction(stopoverOnCommand, this);
            } else if (item.getSelectMode().equals("aus")) {
                onAction(stopoverOffCommand, this);
            } else if (item.getSelectMode().equals("him")) {
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                        .translate("RT_HIMINFO"), item.getPrimaryText(), this));
            } else if (item.getSelectMode().startsWith("so")
                    || item.getSelectMode().equals("dep")
                    || item.getSelectMode().equals("arr")) {
                // Stopover, departure and arrival rows open the location menu by re-entering with
                // locationCommand.
                onAction(locationCommand, s);
            } else if (item.getSelectMode().equals("follow_me")) {
                Talnolor.pushScreen(new AssistantConfigMenu(connection, session, parentDisplay));
            } else {
                // Element rows: walks get map and footpath handling, train headers open the
                // stopover screen, and everything else shows its detail text.
                int current = (Integer) item.getTag();
                int kind = connection.getKind(current);
                if (kind == 1) {
                    // Only a walk at the very start or end of the trip can have a map; a walk in
                    // the middle shows its detail text.
                    if ((current == 0)
                            || (current == (connection.getCount() - 1))) {
                        // Erstes oder letztes Element
                        String stationName;
                        // A walk at the start leaves from the caption station, and one at the end
                        // arrives at the code station.
                        if (current == 0)
                            stationName = connection.getCaption(current);
                        else
                            stationName = connection.getCode(current);
                        StopLocation loc = StationListScreen
                                .findStation(stationName);
                        // Same rule as the map row in rebuildList(). With no known station, or a type 1
                        // station in a trip of more than one element, only the text dialog opens.
                        if ((loc == null)
                                || ((loc.getTypeIndex() == 1) && (connection
                                .getCount() > 1))) {
                            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                                    .translate("DET_FAHRT"), item
                                    .getPrimaryText(), this));
                        } else {
                            // Footpaths are first loaded through run() (LOAD_FOOTPATHS), which
                            // sets footpathLoaded and re-enters here with OK; the selection must
                            // still be on this row for the re-entry to reach this branch.
                            if (!footpathLoaded && session.getSourceDirection() == null) {
                                loadState = LOAD_FOOTPATHS;
                                task = new ProgressScreen(LocaleTimeUtil
                                        .translate("FOOTP_LOAD"), this, this);
                                Talnolor.pushScreen(task);
                            } else {
                                // Clears the flag so a later OK on this row loads the footpaths
                                // again.
                                footpathLoaded = false;
                                BinaryDeparture baseJourney = null;
                                // Looks for the session journey matching this trip at the start
                                // (current == 0) or at the end.
                                baseJourney = session.findMatchingJourney(
                                        (BinaryDeparture) connection, current == 0);
                                int marker = current;
                                // Away from the first element, the marker points at the last
                                // element of the matched journey, because the walk here is the
                                // last element of the trip. A firmware load (footpathSkip) puts
                                // the footpath on this connection, so it is read from there.
                                if (baseJourney == null || footpathSkip) {
                                    baseJourney = (BinaryDeparture) connection;
                                } else if (marker != 0)
                                    marker = baseJourney
                                    .getCount() - 1;
                                // With no route data at the marker and a firmware server
                                // configured, the route is fetched through run() (LOAD_FIRMWARE),
                                // which sets footpathSkip and re-enters with OK, so this check is
                                // passed over on the re-entry.
                                if (!footpathSkip && (baseJourney.getRouteLength(marker) == 0)
                                        && Talnolor.hasFwServer()) {
                                    //no footpath info present
                                    loadState = LOAD_FIRMWARE;
                                    task = new ProgressScreen(LocaleTimeUtil
                                            .translate("FOOTP_LOAD"), this,
                                            this);
                                    Talnolor.pushScreen(task);
                                } else {
                                    // Cleared so the next visit may fetch from the firmware server
                                    // again.
                                    footpathSkip = false;
                                    MapDetailMenu menu = null;
                                    // A map menu exists only when the chosen journey has route
                                    // data at the marker.
                                    if (baseJourney.getRouteLength(marker) > 0) {
                                        menu = new MapDetailMenu(baseJourney,
                                                marker, loc, this);
                                    }
                                    String info;
                                    // The no-map text tells whether a sync request for this start
                                    // and target is already recorded.
                                    if (SyncCommandHandler
                                            .containsRequest(
                                                    session.getOwner().getStartLocation(),
                                                    session.getOwner().getTargetLocation()))
                                        info = LocaleTimeUtil
                                                .translate("FOOTP_NOTYET");
                                    else
                                        info = LocaleTimeUtil
                                                .translate("FOOTP_NOTAVAIL");
                                    // The heading row opens the map menu, or the no-map info
                                    // followed by the walk's detail text.
                                    if (item.getSelectMode().equals("info")) {
                                        if (menu != null) {
                                            Talnolor.pushScreen(menu);
                                        } else {
                                            Talnolor
                                                    .pushScreen(new MessageDialog(LocaleTimeUtil
                                                            .translate("CAP_INFO"),
                                                            info, new MessageDialog(
                                                                    LocaleTimeUtil
                                                                            .translate("DET_FAHRT"),
                                                                    item
                                                                            .getPrimaryText(),
                                                                    this)));
                                        }
                                    } else if (item.getSelectMode().equals(
                                            "top")) {
                                        // The map row always builds a ViewLoader. It is shown
                                        // directly, with the menu, when section data exists;
                                        // otherwise it is shown after the info dialog, without a
                                        // menu.
                                        ViewLoader loader = new ViewLoader(loc,
                                                this);
                                        if (baseJourney.getSectionLength(marker) > 0) {
                                            loader.rebuildView(baseJourney,
                                                    marker, menu, true);
                                            Talnolor.pushScreen(loader);
                                        } else {
                                            loader.rebuildView(baseJourney,
                                                    marker, null, false);
                                            Talnolor.pushScreen(new MessageDialog(
                                                    LocaleTimeUtil
                                                            .translate("CAP_INFO"),
                                                    info, loader));
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Walks between other elements only show their detail text.
                        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                                .translate("DET_FAHRT"), item.getPrimaryText(),
                                this));
                    }
                } else if (kind == 2 && (item.getSelectMode().equals("info")
                        || item.getSelectMode().equals("top"))) {
                    // A train header ("info" row) or a "top" row of kind 2 opens that train's
                    // stopover list.
                    StopoverScreen screen = new StopoverScreen(connection,
                            session, this);
                    screen.setTrainIndex(current);
                    Talnolor.pushScreen(screen);
                } else
                    Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                            .translate("DET_FAHRT"), item.getPrimaryText(),
                            this));
            }
        }
    }

    /**
     * Location selections sent to this screen are ignored.
     */
    @Override
    public void onSelected(StopLocation point, int item) {
    }
    
    /**
     * If getIntSafe reports RT_STOPOVER for the item and the list has no items, the screen goes
     * back instead of finishing normally.
     */
    @Override
    protected void onEnterDone(int item) {
        if (getIntSafe(this,item) == RT_STOPOVER && itemCount == 0)
            onAction(backCommand, this);
        else 
            super.onEnterDone(item);
    }

    /**
     * Chooses the branch run() takes; each caller sets it just before pushing the progress screen
     * task.
     */
    protected int loadState;
    /**
     * Set by run() after the footpath load and consumed by the next OK on a walk row, so the load
     * happens once for each OK.
     */
    private boolean footpathLoaded = false;
    /**
     * Set by run() after a firmware route load, telling the next OK to read the footpath from this
     * connection and to skip the firmware check.
     */
    private boolean footpathSkip = false;
    /**
     * When true, rebuildList() shows each train's stopovers instead of its departure and arrival
     * rows; it is forced off whenever the connection is incomplete.
     */
    protected boolean stopoverActive = false;
    private boolean rebuildFlag = false;
    /**
     * Adds the follow-assistant message at the top and the reroute and config buttons at the
     * bottom.
     */
    protected boolean followAssistant = false;
    /**
     * Progress screen for the load in progress; run() reports levels and totals to it.
     */
    protected ProgressScreen task; // Ladeanzeige

    /**
     * Values of loadState: ticket request, footpath load, stopover load, firmware route load.
     */
    protected final static int LOAD_WAP = 0;
    protected final static int LOAD_FOOTPATHS = 1;
    protected final static int LOAD_STOPOVERS = 2;
    protected final static int LOAD_FIRMWARE = 3;
    /**
     * getIntSafe result that makes onEnterDone go back when the list is empty.
     */
    private static final int RT_STOPOVER = 2;

    /**
     * Rebuilds every row from the connection and restores the previous selection index. Being
     * synchronized, two rebuilds on this screen never interleave over the shared titles array and
     * row objects.
     */
    synchronized protected void rebuildList() {
        boolean singleNonTrain = false;
        // A trip of one element that is not a train offers no ticket, save, realtime, runs or
        // calendar actions. singleNonTrain also suppresses the action buttons at the end of the list.
        if (connection.getCount() == 1
                && connection.getKind(0) != 2) {
            singleNonTrain = true;
            removeItem(wapCommand);
            removeItem(saveTimeCommand);
            removeItem(realtimeCommand);
            removeItem(runsCommand);
            removeItem(saveCalendarCommand);
        }
        // Stopovers can only be shown for a complete connection.
        if (stopoverActive && !connection.isComplete())
            stopoverActive = false;
        rebuildFlag = false;
        // Read before the rebuild so setItems can restore the selection.
        int selectedIndex = getSelectedIndex();
        Vector items = new Vector();
        
        // ******************************************
        // Meldung einblenden, wenn Follow-Me aktiv
        // ******************************************
        if (followAssistant) {
            // Follow-assistant notice row, placed before all trip rows.
            RouteItemView messageItem = new RouteItemView(new IconSprite("buttons",
                    "WEITER"), LocaleTimeUtil.translate("FOLLOW_ASSISTANT_SHOW_MESSAGE"));
            messageItem.setStyleQuiet("TA_BUTTON_TYPE1");
            messageItem.setSelectMode("msg_detail");
            items.addElement(messageItem);
        }
        // Reference time for the one red highlight: the first row (train header, stopover, or
        // arrival row) whose getMinutes() is at least this value, with timeMarked blocking any
        // later row.
        TalnolorTime time = new TalnolorTime();

        titles[1] = "";
        IconSprite[] icons;
        RouteItemView item;
        boolean timeMarked = false;
        // One pass per element, in trip order; kinds 2, 1, 3 and 4 get rows, and other kinds add
        // none.
        for (int i = 0; i < connection.getCount(); i++) {
            int kind = connection.getKind(i);
            icons = null;
            try {
                // An icon failure leaves icons null, so the row is drawn without an icon.
                icons = new IconSprite[] { productIcon(i) };
            } catch (Exception e) {
            }
            // Train element: a header row, then either its stopovers or a departure row and an
            // arrival row.
            if (kind == 2) {
                boolean cancelled = false;
                // Scheduled platforms, prefixed with the PLATF text unless they are the "---"
                // marker.
                String depPl = connection.getSubtitle(i);
                if (!depPl.equals("---"))
                    depPl = LocaleTimeUtil.translate("PLATF") + " " + depPl;
                String arrPl = connection.getDescription(i);
                if (!arrPl.equals("---"))
                    arrPl = LocaleTimeUtil.translate("PLATF") + " " + arrPl;
                // Departure and arrival realtime status merged into one value for the element.
                int stat = RealtimeLoader.mergeStatus(RealtimeLoader
                        .lookupStatus(connection, i, true), RealtimeLoader
                        .lookupStatus(connection, i, false));
                // -2 marks a cancelled train
                if (stat == -2)
                    cancelled = true;
                // A target of "---" means none, so the header title falls back to the sub-item
                // codes.
                String target = connection.getExtra(i);
                String lineName = connection.getCollapsedKey(i);
                StringBuffer message = new StringBuffer();
                message.append("<b>").append(lineName).append("</b><br><br>");
                if (!target.equals("---"))
                    message.append(LocaleTimeUtil.translate("TO") + " "
                            + target).append("<br><br>");
                if (cancelled)
                    message.append("<b>").append(
                            LocaleTimeUtil.translate("RT_CANCEL")).append(
                            "<br><br>");
                int connectedItems = connection.getSubItemCount(i);
                String infoText = "";
                // Sub-items go into the detail as a bold two-character code plus the rest, and
                // their codes, space-separated, form infoText.
                for (int k = 0; k < connectedItems; k++) {
                    String text = connection.getSubItem(i, k);
                    // Each sub-item needs at least two characters. The first two become the bold
                    // code and the short title text; a shorter string throws
                    // StringIndexOutOfBoundsException out of rebuildList().
                    infoText = infoText + text.substring(0, 2) + " ";
                    message.append("<b>").append(text.substring(0, 2)).append(
                            "</b>").append(text.substring(2)).append("<br>");
                }
                String[] texts = { lineName };
                // The header row carries the line name; its detail text is the HTML built above.
                item = new RouteItemView(icons, texts, lineMarkers);
                // Even and odd elements alternate styles, so consecutive elements can be told
                // apart.
                item.setStyle("TA_GROUP_DETAIL_TOP", i % 2 == 0);
                item.setSelectMode("info");
                // With stopovers shown, the header is never highlighted; the mark goes to a
                // stopover row instead.
                if (!timeMarked && !stopoverActive
                    && LocaleTimeUtil.createDateTime(connection.getRevision(),
                            connection.getSpan(i)).getMinutes() >= time.getMinutes()) {//only one train can be marked
                    timeMarked = true;
                    item.setHighlight(0xFF0000);//red highlight
                }
                item.setPrimaryText(message.toString());
                // The element index as tag lets onAction and the train-info search find this
                // element again.
                item.setTag(new Integer(i));
                String[] titleTexts = { "" };
                // Title priority: a cancellation overrides the target, and the target overrides
                // the sub-item codes.
                titleTexts[0] = connection.getExtra(i);
                if (!titleTexts[0].equals("---"))
                    titleTexts[0] = LocaleTimeUtil.translate("TO") + " "
                            + titleTexts[0];
                else
                    titleTexts[0] = infoText;
                if (cancelled)
                    titleTexts[0] = LocaleTimeUtil.translate("RT_CANCEL");
                item.setTitle(titleTexts[0]);
                items.addElement(item);
                // Stopover rows come prebuilt from the connection; only their highlight and style
                // are set here.
                if (stopoverActive) {
                    Vector subItems = connection.getVector(i);
                    if (subItems != null) {
                        // Shows the range from getSelectedIndex(i) to getLastIndex(i); -1 as start
                        // means nothing is shown.
                        int k = connection.getSelectedIndex(i);
                        while (k != -1 && k <= connection.getLastIndex(i)) {
                            RouteItemView view = (RouteItemView) subItems
                                    .elementAt(k);
                            // Each stopover row's highlight is reset, so a mark from an earlier
                            // rebuild does not linger.
                            if (!timeMarked
                                    && view.getTag() != null
                                    && ((Vector) view.getTag()).elementAt(2) != null
                                    && ((TalnolorTime) ((Vector) view
                                            .getTag()).elementAt(2))
                                            .getMinutes() >= time.getMinutes()) {
                                timeMarked = true;//only one stopover can be marked
                                view.setHighlight(0xFF0000);//red highlight
                            } else {
                                view.setHighlight(-1);
                            }
                            // The last stopover closes the element's group style.
                            if (k == connection.getLastIndex(i)) {
                                view.applyStyle("TA_GROUP_LAST", (i % 2) == 0, false);
                            } else {
                                view.applyStyle("TA_GROUP_MEMBER", (i % 2) == 0, false);
                            }
                            items.addElement(view);
                            k++;
                        }
                    }
                } else {
                    // Departure row: time, status column (filled only with realtime status), and
                    // the caption station.
                    String[] depTexts = {
                            LocaleTimeUtil.formatTime(connection
                                    .getSpan(i)),
                            "",
                            connection.getCaption(i) };
                    item = new RouteItemView(null, depTexts, plainRowTexts);
                    item.setStyle("TA_GROUP_MEMBER", (i % 2) == 0);
                    // Per-row statuses pick the colors, while the merged stat only decides whether
                    // realtime status applies at all.
                    int cDep = RealtimeLoader.lookupStatus(connection, i, true);
                    int cArr = RealtimeLoader
                            .lookupStatus(connection, i, false);
                    // -3: no realtime status
                    if (stat != -3 && !cancelled) {
                        // Switches the row to the delay column layout and fills the middle column
                        // with the status text.
                        item.setAlignments(delayRowTexts);
                        depTexts[1] = RealtimeLoader.getStatusText(connection,
                                i, true);
                        // Status -1 gets the warning colors, a late value from colorFor gets the
                        // late colors, and others the on-time colors.
                        if (cDep == -1) {
                            item.setLineColors(warnColors);
                            item.setIndents(warnColorsAlt);
                        } else if (TextUtils.colorFor(cDep) == 0xFF0000) {
                            item.setLineColors(lateColors);
                            item.setIndents(lateColorsAlt);
                        } else {
                            item.setLineColors(onTimeColors);
                            item.setIndents(onTimeColorsAlt);
                        }
                    }
                    item.setSelectMode("dep");
                    // Detail text: time, status, date, optional realtime info, platform, and the
                    // realtime footer.
                    message.setLength(0);
                    message.append(
                            LocaleTimeUtil.formatTime(connection
                                    .getSpan(i))).append(" ");
                    message.append(
                            RealtimeLoader.getStatusText(connection, i, true))
                            .append(" ");
                    message.append(LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                            connection.getRevision(), connection.getSpan(i))));
                    if (!RealtimeLoader.getInfoText(connection, i, true)
                            .equals("")) {
                        message.append("<br>").append(
                                RealtimeLoader.getInfoText(connection, i, true));
                    }
                    // A realtime platform replaces the scheduled one, e.g. platform "5" becomes
                    // CAL_HEUTE + " " + PLATF + " 5".
                    String note = RealtimeLoader.getDescription(connection, i,
                            true);
                    if (!note.equals("---")) {
                        depPl = LocaleTimeUtil.translate("CAL_HEUTE") + " "
                                + LocaleTimeUtil.translate("PLATF") + " " + note;
                    }
                    // The platform also goes on a second line of the station column, e.g. "Hbf\n"
                    // plus the platform text.
                    if (!depPl.equals("---")) {
                        message.append("<br><br>").append(depPl);
                        depTexts[2] = depTexts[2] + "\n" + depPl;
                    }
                    message.append(standFooter());
                    item.setPrimaryText(message.toString());
                    item.setTag(new Integer(i));
                    items.addElement(item);
                    // Arrival row: built like the departure row, but using getDepth and getCode.
                    String[] arrTexts = {
                            LocaleTimeUtil.formatTime(connection
                                    .getDepth(i)), "",
                            connection.getCode(i) };
                    item = new RouteItemView(null, arrTexts, plainRowTexts);
                    item.setStyle("TA_GROUP_LAST", (i % 2) == 0);
                    if (stat != -3 && !cancelled) {
                        item.setAlignments(delayRowTexts);
                        arrTexts[1] = RealtimeLoader.getStatusText(connection,
                                i, false);
                        if (cArr == -1) {
                            item.setLineColors(warnColors);
                            item.setIndents(warnColorsAlt);
                        } else if (TextUtils.colorFor(cArr) == 0xFF0000) {
                            item.setLineColors(lateColors);
                            item.setIndents(lateColorsAlt);
                        } else {
                            item.setLineColors(onTimeColors);
                            item.setIndents(onTimeColorsAlt);
                        }
                    }
                    item.setSelectMode("arr");

                    // The arrival row can take the mark only if no earlier row did.
                    if (!timeMarked
                    	&& LocaleTimeUtil.createDateTime(connection.getRevision(),
                    	        connection.getDepth(i)).getMinutes() >= time.getMinutes()) {
                    	timeMarked = true;//only one train can be marked
                    	item.setHighlight(0xFF0000);//red highlight
                    }

                    message.setLength(0);
                    message.append(
                            LocaleTimeUtil.formatTime(connection
                                    .getDepth(i))).append(" ");
                    message.append(
                            RealtimeLoader.getStatusText(connection, i, false))
                            .append(" ");
                    message.append(LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                            connection.getRevision(), connection.getDepth(i))));
                    if (!RealtimeLoader.getInfoText(connection, i, false)
                            .equals("")) {
                        message.append("<br>").append(
                                RealtimeLoader
                                        .getInfoText(connection, i, false));
                    }
                    // Same platform override as for the departure row, using the arrival platform.
                    note = RealtimeLoader.getDescription(connection, i, false);
                    if (!note.equals("---")) {
                        arrPl = LocaleTimeUtil.translate("CAL_HEUTE") + " "
                                + LocaleTimeUtil.translate("PLATF") + " " + note;
                    }
                    if (!arrPl.equals("---")) {
                        message.append("<br><br>").append(arrPl);
                        arrTexts[2] = arrTexts[2] + "\n" + arrPl;
                    }
                    message.append(standFooter());
                    item.setPrimaryText(message.toString());
                    item.setTag(new Integer(i));
                    items.addElement(item);
                }
            } else if ((kind == 1)
                    || (kind == 3)
                    || (kind == 4)) {
                // Walks (kind 1) and transfers (kinds 3 and 4) get a heading row, optional map
                // row, and at the trip's ends departure and arrival rows.
                StringBuffer message = new StringBuffer();
                if (kind == 1)
                    message.append(LocaleTimeUtil.translate("DET_FUSSWEG"));
                else
                    message.append(LocaleTimeUtil.translate("DET_UEBERG"));
                // A negative weight leaves out the duration; 1 uses the singular text, so weight 5
                // gives " 5 " plus the DET_MIN text.
                int weight = connection.getWeight(i);
                if (weight >= 0) {
                    message.append(" ").append(weight).append(" ");
                    if (weight == 1) {
                        message.append(LocaleTimeUtil.translate("DET_1MIN"));
                    } else {
                        message.append(LocaleTimeUtil.translate("DET_MIN"));
                    }
                }
                // The plain heading is taken before the HTML breaks are appended.
                String text = message.toString();

                message.append("<br><br>");
                String infoText = "";

                int connectedItems = connection.getSubItemCount(i);
                for (int k = 0; k < connectedItems; k++) {
                    String subItem = connection.getSubItem(i, k);
                    // Needs sub-items of at least two characters, as in the train branch.
                    infoText = infoText + subItem.substring(0, 2) + " ";
                    message.append("<b>").append(subItem.substring(0, 2)).append(
                            "</b>").append(subItem.substring(2)).append("<br>");
                }
                String[] texts = { text };
                item = new RouteItemView(icons, texts, lineMarkers);
                item.setMargin(1);
                item.setSelectMode("info");
                item.setPrimaryText(message.toString());
                item.setStyle("TA_GROUP_DETAIL_TOP", (i % 2) == 0);
                item.setTag(new Integer(i));
                String[] infoTexts = { infoText };
                // A station is looked up only at the trip's first or last element; other elements
                // keep loc null.
                StopLocation loc = null;
                if (i == 0)
                    loc = StationListScreen.findStation(connection.getCaption(i));
                else if (i == connection.getCount() - 1)
                    loc = StationListScreen.findStation(connection.getCode(i));
                // Map rows follow the same rule as onAction. Here the heading row is added at
                // once, and item becomes the "top" map row added below; otherwise the heading gets
                // the sub-item codes as title and is added below.
                if ((loc != null) && ((loc.getTypeIndex() != 1) || (connection.getCount() == 1))) {
                    items.addElement(item);
                    infoTexts[0] = LocaleTimeUtil.translate("DET_SHOW_MAP");
                    // When productPics is loaded it must contain a parsable "map" entry, or
                    // parseInt throws out of rebuildList().
                    if (productPics != null) {
                        String iconKey = (String) productPics.get("map");
                        icons = new IconSprite[] { 
                                new IconSprite(productImage, Integer.parseInt(iconKey))
                                };
                    }
                    // Uses the "map" icon when productPics is loaded; otherwise it reuses the
                    // element's product icon.
                    item = new RouteItemView(icons, infoTexts, lineMarkers);
                    item.setMargin(1);
                    item.setSelectMode("top");
                    item.setDividerVisible(true);
                    item.setPrimaryText(message.toString());
                    item.setTag(new Integer(i));
                    item.setStyle("TA_GROUP_MEMBER", (i % 2) == 0);
                } else
                    item.setTitle(infoTexts[0]);
                items.addElement(item);
                // && binds tighter than ||: a middle element, or any element of a one-element
                // trip, gets the button style and no time rows.
                if ((i != 0) && (i != connection.getCount() - 1)
                        || (connection.getCount() == 1)) {
                    item.setStyle("TA_LIST_BUTTON", (i % 2) == 0);
                } else {
                    // Anzeige der Von- und Nach-Haltestelle
                    String[] depTexts = { "", connection.getCaption(i) };
                    // Transfers of kind 4 leave the time column empty.
                    if (kind != 4)
                        depTexts[0] = LocaleTimeUtil.formatTime(connection
                                .getSpan(i));
                    item = new RouteItemView(null, depTexts, plainRowTexts);
                    item.setSelectMode("dep");
                    item.setStyle("TA_GROUP_MEMBER", (i % 2) == 0);
                    message.setLength(0);
                    message.append("<b>").append(depTexts[1]).append("</b>")
                            .append("<br><br>");
                    message
                            .append(depTexts[0])
                            .append(" ")
                            .append(
                                    LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                                            connection.getRevision(),
                                            connection.getSpan(i))));
                    item.setPrimaryText(message.toString());
                    item.setTag(new Integer(i));
                    items.addElement(item);

                    String[] arrTexts = { "", connection.getCode(i) };
                    if (kind != 4)
                        arrTexts[0] = LocaleTimeUtil.formatTime(connection
                                .getDepth(i));
                    item = new RouteItemView(null, arrTexts, plainRowTexts);
                    item.setSelectMode("arr");
                    item.setStyle("TA_GROUP_LAST", (i % 2) == 0);
                    message.setLength(0);
                    message.append("<b>").append(arrTexts[1]).append("</b>")
                            .append("<br><br>");
                    message
                            .append(arrTexts[0])
                            .append(" ")
                            .append(
                                    LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
                                            connection.getRevision(),
                                            connection.getDepth(i))));
                    item.setPrimaryText(message.toString());
                    item.setTag(new Integer(i));
                    items.addElement(item);
                }
            }
        }
        // Trip messages follow the elements, linked through getNextIndex starting from 0 and
        // ending when it returns 0.
        StringBuffer buffer = new StringBuffer();
        int msgIndex = connection.getNextIndex(0);
        while (msgIndex != 0) {
            IconSprite icon=null;
            try {
                // Icon lookup by the message's note key; a missing key or image leaves the row
                // without an icon.
                icon=new IconSprite(rtImage, Integer.parseInt((String) rtPics
                        .get(connection.getPartNote(msgIndex))));
            } catch (Exception e) {
            }
            String text = connection.getPartTitle(msgIndex);
            // Requires connection to be a BinaryDeparture. A message tied to one section (not
            // general, section not -1) gets that section's key in front, as "key - title".
            if (!((BinaryDeparture)connection).getReader().hasFlag(msgIndex)
                    && ((BinaryDeparture)connection).getReader().readOptionalIndex(msgIndex) != -1) {
                text = connection
                        .getCollapsedKey(((BinaryDeparture)connection).getReader().readOptionalIndex(msgIndex))
                        + " - " + text;
            }
            item = new RouteItemView(icon, text);
            // An icon taller than the row's extra height clears the title.
            if (icon != null && icon.getFrameHeight() > item.getExtraHeight())
                item.setTitle("");
            item.setSelectMode("him");
            buffer.setLength(0);
            buffer.append("<b>").append(text).append("</b>").append(
                    "<br><br>");
            text = connection.getPartSubtitle(msgIndex);
            // The message's subtitle is shown only when it is not the "---" marker.
            if (!text.equals("---"))
                buffer.append(text);
            item.setPrimaryText(buffer.toString());
            item.setStyleQuiet("TA_HIM");
            items.addElement(item);
            msgIndex = connection.getNextIndex(msgIndex);
        }
        // A single non-train trip (singleNonTrain) gets none of the following action buttons.
        if(!singleNonTrain){
        // The realtime button appears when a realtime or Talnolor server is configured; it
        // dispatches as mode "rt".
        if (Talnolor.hasRealtimeServer() || Talnolor.hasTalnolorServer()) {
            item = new RouteItemView(new IconSprite("buttons", "WEITER"),
                    LocaleTimeUtil.translate("CMD_ECHTINF"));
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            item.setSelectMode("rt");
            items.addElement(item);
        }

        // The stopover toggle offers "aus" while stopovers are shown and "ein" otherwise.
        if (Talnolor.hasTrServer()) {
            if (stopoverActive && connection.isComplete()) {
                item = new RouteItemView(
                        new IconSprite("buttons", "WEITER"), LocaleTimeUtil
                                .translate("CMD_STOPOVER_AUS"));
                item.setSelectMode("aus");
                item.setStyleQuiet("TA_BUTTON_TYPE1");
                items.addElement(item);
            } else {
                item = new RouteItemView(
                        new IconSprite("buttons", "WEITER"), LocaleTimeUtil
                                .translate("CMD_STOPOVER_EIN"));
                item.setSelectMode("ein");
                item.setStyleQuiet("TA_BUTTON_TYPE1");
                items.addElement(item);
            }
        }
            
        // Follow-me is offered for every trip that is not a single non-train element.
        item = new RouteItemView(new IconSprite("buttons", "WEITER"),
                LocaleTimeUtil.translate("FOLLOW_ME"));
        item.setStyleQuiet("TA_BUTTON_TYPE1");
        item.setSelectMode("follow_me");
        items.addElement(item);
        if (followAssistant ) {
            item = new RouteItemView(new IconSprite("buttons", "WEITER"),
                    LocaleTimeUtil.translate("FOLLOW_ASSISTANT_REROUTE_ME"));
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            item.setSelectMode("reroute_me");
            items.addElement(item);
            item = new RouteItemView(new IconSprite("buttons", "WEITER"),
                    LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CONFIG"));
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            item.setSelectMode("follow_me_config");
            items.addElement(item);
        }

        // The ticket button needs both an overview parent and a configured URL_WAP_SERVER.
        if ((parentDisplay instanceof ConnectionOverviewScreen)
                && Talnolor.config.containsKey("URL_WAP_SERVER")) {
            item = new RouteItemView(new IconSprite("buttons", "WEITER"),
                    LocaleTimeUtil.translate("CMD_WAP"));
            item.setSelectMode("ticket");
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            items.addElement(item);
        }
        }
        // The Vector is copied into an array in row order for setItems.
        RouteItemView[] views = new RouteItemView[items.size()];
        items.copyInto(views);
        // The index read before the rebuild is restored, even if the rows under it have changed.
        setItems(views, selectedIndex);
        setCommands(rowItems);
    }

    /**
     * Stops the pending minute refresh while the screen is hidden.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (minuteTimer != null)
            minuteTimer.cancel();
    }

    /**
     * Footer for detail texts: the realtime "as of" time and date from RealtimeLoader.cacheTime,
     * or an empty string when the trip's combined status is -3 (no realtime).
     */
    public String standFooter() {
        if (RealtimeLoader.combineStatus(connection) != -3) {
            return "<br><br>" + LocaleTimeUtil.translate("CMD_ECHTINF") + " "
                    + LocaleTimeUtil.translate("DET_STAND") + "<br>"
                    + LocaleTimeUtil.formatTime(RealtimeLoader.cacheTime)
                    + ", "
                    + LocaleTimeUtil.formatDate(RealtimeLoader.cacheTime);
        } else {
            return "";
        }
    }

    /**
     * Runs the load selected by loadState, then re-enters onAction with OK (footpaths, firmware)
     * or pushes this screen again (stopovers).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (loadState == LOAD_WAP) {
            // The ticket request is handed over completely to ConnectionOverviewScreen.
            ConnectionOverviewScreen.startWapRequest(task, connection, this);
        } // Lade Fuesspatheninformationen
        else if (loadState == LOAD_FOOTPATHS) {
            SyncCommandHandler handler=new SyncCommandHandler(parentDisplay);
            // The footpath load continues only when the sync capabilities succeed; otherwise
            // footpathLoaded stays false.
            if (handler.processSyncCapabilities(task, this, false)) {
                TalnolorTime from = LocaleTimeUtil.createDateTime(connection.getRevision(),
                        connection.getSpan(0));
                // A new primary list is loaded only when the request matches a relation at the
                // trip's first departure time.
                if (RelationList.matchesRelation(session.getOwner(), from)) {
                    DataLoader dataLoader = null;
                    try {
                        dataLoader = new DataLoader(session.getOwner());
                    } catch (Throwable t) {
                        // On failure the error dialog returns to the parent screen, and
                        // footpathLoaded stays false.
                        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                                .translate("CAP_ERROR"), t.getMessage(), parentDisplay));
                        return;
                    }
                    session.setPrimaryList(dataLoader);
                }
                // Marks the load done, so the OK re-entry goes on to the map branch.
                footpathLoaded = true;
                onAction(okCommand, this);
            } 
        }// Lade Fuesspatheninformationen
        else if (loadState == LOAD_FIRMWARE) {
            // The selected walk row's element index picks the section to load.
            int marker = ((Integer) getSelectedItem().getTag()).intValue();
            SegmentParser parser = new SegmentParser();
            if (parser.loadSegments((BinaryDeparture) connection, marker,task))
                    ((BinaryDeparture) connection).setSection(parser, marker);
            // Set whether or not the load succeeded, so the re-entered OK does not start another
            // firmware load.
            footpathSkip = true;
            onAction(okCommand, this);
        }else if (loadState == LOAD_STOPOVERS) {
            // The progress level is set to the connection's offset plus one before loading.
            task.setLevel(connection.getOffset() + 1);
            StopoverScreen stopoverScreen = new StopoverScreen(connection, session,
                    this);
            Vector trainDetail;
            int loadedCount = 0;
            for (int i = 0; i < connection.getCount(); i++) {
                // Only train elements without loaded stopovers are fetched; loadedCount counts
                // them.
                if (connection.getKind(i) == 2	&& !connection.isLoaded(i)) {
                    loadedCount++;
                    trainDetail = stopoverScreen.loadStopovers(task, i);
                    if (trainDetail == null) {
                        // One failure resets the connection and ends the load, with an error
                        // dialog and stopoverActive left unchanged.
                        connection.reset();
                        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                                .translate("CAP_ERROR"), LocaleTimeUtil
                                .translate("STOPOVER_ERR"), this));
                        return;
                    } else
                        connection.setVector(trainDetail, i);
                }
                // The progress total is updated after every element with the running count.
                task.setTotal(loadedCount);
            }
            task.reset();
            // Stopovers are switched on only after every train loaded, and then this screen is
            // pushed again.
            stopoverActive = true;
            Talnolor.pushScreen(this);
        }
    }
}
