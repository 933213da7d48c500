/*
 * Shows a departure list for one start station and switches between two sources: the timetable
 * held by the TimeNavigator, paged twenty entries at a time, and a realtime list that is
 * downloaded and parsed into the journeys vector. rebuildRows turns whichever source is active
 * into RouteItemView rows with day headers, action buttons, icons and delay text; a non-null
 * journeys means realtime. onAction maps menu commands and selected button rows to dialogs, paging
 * or a realtime fetch. A realtime fetch runs through run and runRealtime: fetchTid first resolves
 * a train number if needed, then fetchEz downloads the list. XmlStreamParser calls back into
 * handleRequest, which fills journeys, global messages and train ids. onShow and onSelect schedule
 * a one-shot timer task for the next full minute, and onHide cancels it.
 */
package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

/**
 * Acts as its own action listener, as the request handler given to XmlStreamParser, and as the
 * Runnable whose run starts a realtime fetch.
 */
public class JourneyListScreen extends FormScreen implements ActionListener, RequestHandler, ItemSelectListener, Runnable
{
    /**
     * Screen returned to by the back command; when it is a TripMenuScreen the time commands and
     * the new-time row are left out.
     */
    private Screen parentScreen;
    private TimeNavigator dataProvider;
    private boolean enabled = true;

    private Command cmdSaveTime = new Command(LocaleTimeUtil.translate("CMD_SAVETIME"), Talnolor.defaultStyle, 4);
    /**
     * cmdNewTimeEarlier and cmdNewTimeLater carry the same label, and onAction treats both alike
     * by opening the time dialog.
     */
    private Command cmdNewTimeEarlier = new Command(LocaleTimeUtil.translate("CMD_NEWTIME"), Command.altStyle, 4);
    private Command cmdNewTimeLater = new Command(LocaleTimeUtil.translate("CMD_NEWTIME"), Talnolor.defaultStyle, 4);
    private Command cmdRuns = new Command(LocaleTimeUtil.translate("CMD_RUNS"), Talnolor.defaultStyle, 9);
    private Command cmdRealtime = new Command(LocaleTimeUtil.translate("CMD_ECHTINF"), Command.altStyle, 7);
    private Command cmdTimetable = new Command(LocaleTimeUtil.translate("CMD_FAHRPLAN"), Command.altStyle, 8);
    /**
     * cmdSingleList and cmdDoubleList change and persist displayMode, then rebuild the rows.
     */
    private Command cmdSingleList = new Command(LocaleTimeUtil.translate("CMD_SINGLE_LISTE"), Command.altStyle, 10);
    private Command cmdDoubleList = new Command(LocaleTimeUtil.translate("CMD_DOUBLE_LISTE"), Command.altStyle, 10);
    private Command cmdCapInfo = new Command(LocaleTimeUtil.translate("CAP_INFO"), Command.altStyle, 11);
    private Command cmdTrainInfo = new Command(LocaleTimeUtil.translate("TRAIN_EIN"), Talnolor.defaultStyle, 5);
    // 0: two-line list, 1: single-line list
    private static int displayMode;
    
    /**
     * Sprite sheet for product icons; stays null if loading fails, and productIcon then throws, so
     * rows show no product icon.
     */
    private DrawableImage productImage;
    /**
     * Maps lowercase product codes or names, plus the keys fuss, transfer and unknown, to sprite
     * indices in productImage; reloaded by every constructor.
     */
    private static Hashtable productPics = null;
    
    /**
     * The two header rows: a logo row using anabLabels, and a row naming the start station and, if
     * set, the target.
     */
    private RouteItemView[] rows;
    /**
     * The array is handed to header row 0; its second entry is cleared before each rebuild.
     */
    private String[] anabLabels = {LocaleTimeUtil.translate("OV_SHORT_ANAB"), ""};
    private String[] iconCodes = {"BL", "BR"};
    /**
     * Column formats for timetable rows; rowFormatDelay adds a delay column and is used only for
     * realtime rows.
     */
    private String[] rowFormatPlain = {"BR00:00", "  ", "B ", "  "};
    private String[] rowFormatDelay = {"BR00:00", " R+00", "B ", "  "};
    /**
     * Line colours per row; a realtime row whose delay colour from TextUtils is pure red uses
     * colorRed, every other row uses colorGreen.
     */
    private int[] colorRed = {0, 0xFF0000, 0};
    private int[] colorGreen = {0, 0xAA00, 0};
    /**
     * Index into the timetable of the first shown departure; a rebuild with a realtime list resets
     * it to zero.
     */
    private int firstIndex = 0;
    /**
     * Maximum number of timetable departures per rebuild, set to 20 in the constructor; realtime
     * lists are shown whole.
     */
    private int pageSize;
    /**
     * Added to the absolute departure index before the parity test that alternates row styles.
     */
    private int stripeOffset = 0;
    /**
     * Time stored by close or saveCurrentTime and put back by reset; the 'after' row also stores
     * the last shown departure time here.
     */
    private TalnolorTime savedTime = null;

    /**
     * Realtime departures as Departure objects; null means the timetable in dataProvider is shown.
     * Set to null on a parse error or an Err element, and to an empty Vector by close.
     */
    Vector journeys = null;
    /**
     * Global HIM messages keyed by header text, so a repeated header keeps only its last text;
     * null until one arrives.
     */
    Hashtable messages = null;
    /**
     * Time of the last rebuild; onShow compares its minute with the clock to decide whether to
     * rebuild.
     */
    TalnolorTime now;
    /**
     * A java.util.Timer cannot be reused after cancel, so a new one is created each time the
     * minute task is scheduled.
     */
    private Timer minuteTimer;
    /**
     * Progress screen of the current realtime fetch; run hands it to runRealtime, so it must be
     * set before run is called.
     */
    private ProgressScreen realtimeTask;

    
    /**
     * Commands are added in menu order. The realtime command becomes a menu entry only on screens
     * that do not accept input; input screens instead get a realtime row from rebuildRows.
     */
    public JourneyListScreen(TimeNavigator dataProvider, Screen parent)
    {
        this.parentScreen = parent;
        this.dataProvider = dataProvider;
        
        this.addItem(okCommand);
        this.addItem(backCommand);

        // Skipped when the parent is a TripMenuScreen; rebuildRows leaves out the new-time row for
        // the same parent.
        if (!(this.parentScreen instanceof TripMenuScreen)) {
            this.addItem(cmdSaveTime);
            this.addItem(cmdNewTimeEarlier);
            this.addItem(cmdNewTimeLater);
        }

        addItem(cmdCapInfo);
        addItem(cmdRuns);
        
        if (Talnolor.hasTrServer())
            addItem(cmdTrainInfo);

        this.setActionListener(this);
        fillHeight = false;
        fillWidth = false;

        // Without input the list has no button rows, so the realtime fetch is reached through this
        // command and the header is shown.
        if (!this.acceptsInput()) {
            addItem(cmdRealtime);
            this.showHeader = true;
        }

        displayMode = getDisplayMode();
        
        productImage = null;
        // Any load failure is swallowed and leaves productImage null, which turns off product
        // icons for this screen.
        try { productImage = DrawableImage.load("/products.png");} catch (Exception e){}
        productPics = LocaleTimeUtil.loadProperties("productpics");
        

        rows = new RouteItemView[2];
        IconSprite[] iconArray = new IconSprite[1];
        iconArray[0] = new IconSprite(Talnolor.logoImage);
        rows[0] = new RouteItemView(iconArray, anabLabels, iconCodes);
        rows[0].setIndent(0);
        
        anabLabels[1] = "";
        // Second header line: the start name, followed by the target name in parentheses when the
        // target and its name both exist, e.g. 'A (B)'.
        StringBuffer sb = new StringBuffer();
        sb.append(this.dataProvider.getOwner().getStart().getName());
        if (this.dataProvider.getOwner().getTarget() != null && this.dataProvider.getOwner().getTarget().getName() != null) {
            sb.append(" (");
            sb.append(this.dataProvider.getOwner().getTarget().getName());
            sb.append(')');
        }
        
        rows[1] = new RouteItemView(sb.toString());
        rows[1].setIndent(0);
        
        this.setCommands(rows);
        
        // Placeholder for the coloured info item; the focus command later replaces it with the
        // date of the focused departure.
        this.addColoredItem(new RouteItemView(""));
        // Shown in place of rows when the list is empty.
        this.setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("OV_NOFOUND")));
        pageSize = 10 * 2;
    }

    
    /**
     * Chooses a sprite index from productPics. Walking legs (kind 1) and transfers (kind 3) use
     * fixed keys; other legs try the lowercase collapsed key, then the lowercase short name, then
     * 'unknown'. Throws when there is no product image. An empty or missing id also makes
     * Integer.parseInt throw, and rebuildRows swallows both cases, so the row only lacks the icon.
     */
    private IconSprite productIcon(Departure model, int index) throws Exception
    {
        if (productImage != null) {
            String productId = "";

            if (productPics != null) {
                if (model.getKind(index) == 1) // Laufweg
                    productId = (String) productPics.get("fuss");
                else if (model.getKind(index) == 3) // Umsteigen
                    productId = (String) productPics.get("transfer");
                else
                {
                    String code = model.getCollapsedKey(index).toLowerCase();
                    String name = model.getShortName(index).toLowerCase();
                    
                    if (code != null && productPics.get(code) != null)
                        productId = (String) productPics.get(code);
                    else if (name != null && productPics.get(name) != null)
                        productId = (String) productPics.get(name);
                    else
                        productId = (String) productPics.get("unknown");
                }
            }
            
            int spriteId = Integer.parseInt(productId);
            return new IconSprite(productImage, spriteId);
        }
        
        throw new Exception();
    }
    
    
    /**
     * Resolves the number of a train given by name before the realtime list is fetched. Returns
     * false when nothing has to be done (no train name, or its number already known) or when the
     * lookup succeeded. Returns true when the fetch must stop; an error dialog has then been
     * pushed, except after a network error while the progress screen is still active.
     */
    private boolean fetchTid(ProgressScreen progress, Screen caller)
    {
        TripRequest tripRequest = dataProvider.getOwner();
        
        if (tripRequest.getTrain() == null) {
            return false;
        }

        if (tripRequest.getTrainNr() != -1) {
            return false;
        }

        progress.setLevel(3);

        // ask server for the number of the requested train
        UrlBuilder pageUrl = new UrlBuilder((String) Talnolor.config.get("URL_TID_SERVER"), (String) Talnolor.config.get("URL_TID_DOCUMENT"));
        Talnolor.addDeviceInfo(pageUrl);

        // Fixed parameters come from numbered config pairs URL_TID_KEY_n and URL_TID_VAL_n, read
        // from 0 upward until the first missing value, so a gap in the numbering ends the list.
        for (int i = 0; Talnolor.config.containsKey("URL_TID_VAL_" + i) ; i++) {
            pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_" + i),
                               (String) Talnolor.config.get("URL_TID_VAL_" + i));
        }

        pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_STID"), tripRequest.getStartStationTrain() + "");
        pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_LOCF_STID"), tripRequest.getTargetStationTrain() + "");
        // An empty product filter is replaced by a fixed default filter string.
        if (!tripRequest.getProducts().equals("")) {
            pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_PRODF"), dataProvider.getOwner().getProducts());
        } else {
            pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_PRODF"), "11111111111111");
        }

        pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_TEXTF"), tripRequest.getTrain());

        TalnolorTime trainDepTime = tripRequest.getTrainDepartureTime();
        int trainDepTimeInt;
        // The time value is handled as hours times 100 plus minutes. Hours are taken modulo 24 and
        // both parts are zero-padded, so 2507 becomes '01:07' and 930 becomes '09:30'.
        trainDepTimeInt = LocaleTimeUtil.toTimeValue(trainDepTime);
        StringBuffer trainDepTimeString = new StringBuffer();
        if ((trainDepTimeInt / 100) % 24 < 10) {
            trainDepTimeString.append("0");
        }
        trainDepTimeString.append((trainDepTimeInt / 100) % 24);
        trainDepTimeString.append(":");
        if (trainDepTimeInt % 100 < 10) {
            trainDepTimeString.append("0");
        }
        trainDepTimeString.append(trainDepTimeInt % 100);

        pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_TIME"), trainDepTimeString.toString());

        // The date is sent as day.month.year with two-digit day and month; Calendar months are
        // zero-based, so MONTH 0 is sent as '01'.
        StringBuffer trainDepDateString = new StringBuffer();
        int trainDepDateInt = trainDepTime.getField(Calendar.DAY_OF_MONTH); // day of month
        if (trainDepDateInt < 10) {
            trainDepDateString.append("0");
        }
        trainDepDateString.append(trainDepDateInt);
        trainDepDateString.append(".");
        trainDepDateInt = trainDepTime.getField(Calendar.MONTH) + 1; // month, zero-based
        if (trainDepDateInt < 10) {
            trainDepDateString.append("0");
        }
        trainDepDateString.append(trainDepDateInt);
        trainDepDateString.append(".");
        trainDepDateString.append(trainDepTime.getField(Calendar.YEAR)); // year
        pageUrl.addParam((String) Talnolor.config.get("URL_TID_KEY_DATE"), trainDepDateString.toString());

        progress.setTotal(1);
        try {
            // During the parse, handleRequest is called for each element; a JHandle element sets
            // the train ids on the request.
            byte[] parsedRequest = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(pageUrl.build()), progress);
            progress.setTotal(2);
            XmlStreamParser xml = new XmlStreamParser(this);
            try {
                xml.parse(parsedRequest);
            } catch (Exception expr) {
                // A parse error is shown to the user and ends the fetch.
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), expr.getMessage(), caller));
                
                expr.printStackTrace();
                return true;
            }
            // Still -1 means no JHandle with usable ids arrived, so the train is reported as not
            // found and the list fetch is skipped.
            if (tripRequest.getTrainNr() == -1) {
                MessageDialog errorDlg = new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), tripRequest.getTrain() + " notfound", caller);
                Talnolor.pushScreen(errorDlg);
                return true;
            }
        } catch (NetworkException expr) {
            if (!progress.isActive()) {
                Talnolor.pushScreen(expr.buildErrorScreen(caller));
            }
            return true;
        }
        progress.setTotal(3);
        progress.reset();
        return false;
    }


    /**
     * Downloads the realtime departure list for the start station at the navigator's current time
     * and feeds it through XmlStreamParser into handleRequest, which appends to journeys. Returns
     * true to stop runRealtime after a network error or a parse error; a parse error also sets
     * journeys to null, which returns the screen to timetable mode. Returns false after a
     * successful parse.
     */
    private boolean fetchEz(ProgressScreen progress, Screen caller)
    {
        progress.setLevel(3);

        // ask server for a new JourneyList
        UrlBuilder pageUrl = new UrlBuilder((String) Talnolor.config.get("URL_EZ_SERVER"), (String) Talnolor.config.get("URL_EZ_DOCUMENT"));
        Talnolor.addDeviceInfo(pageUrl);

        // Unlike the loop in fetchTid, this one stops at the first missing key rather than the
        // first missing value.
        for (int i = 0; Talnolor.config.containsKey("URL_EZ_KEY_" + i) ; i++) {
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_" + i),
                               (String) Talnolor.config.get("URL_EZ_VAL_" + i));
        }

        // Same zero-padded HH:MM form as in fetchTid, taken from the navigator's current time.
        TalnolorTime programmedTime = dataProvider.getCurrentTime();
        int programmedTimeInt = LocaleTimeUtil.toTimeValue(programmedTime);
        StringBuffer programmedTimeString = new StringBuffer();
        if ((programmedTimeInt / 100) % 24 < 10) {
            programmedTimeString.append("0");
        }
        programmedTimeString.append((programmedTimeInt / 100) % 24);
        programmedTimeString.append(":");
        if (programmedTimeInt % 100 < 10) {
            programmedTimeString.append("0");
        }
        programmedTimeString.append(programmedTimeInt % 100);

        pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_TIME"), programmedTimeString.toString());
        // When a train number is known and the config defines a journey-id key, the request asks
        // for that one journey. Time, train number, cycle and pool id are added, and the
        // maxJourneys parameter is removed.
        if ((dataProvider.getOwner().getTrainNr() != -1) &&
              (Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID") != null))
        {
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_TIME"),
                               programmedTimeString.toString());
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID"),
                               Integer.toString(dataProvider.getOwner().getTrainNr()));
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_CYCLE"),
                               Integer.toString(dataProvider.getOwner().getCycleNr()));
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_PUIC"),
                               Integer.toString(dataProvider.getOwner().getPoolUic()));
            pageUrl.removeParam("maxJourneys");
        }

        StringBuffer programmedDateString = new StringBuffer();
        int programmedDateInt = programmedTime.getField(Calendar.DAY_OF_MONTH); // day of month
        if (programmedDateInt < 10) {
            programmedDateString.append("0");
        }
        programmedDateString.append(programmedDateInt);
        programmedDateString.append(".");
        programmedDateInt = programmedTime.getField(Calendar.MONTH) + 1; // month, zero-based
        if (programmedDateInt < 10) {
            programmedDateString.append("0");
        }
        programmedDateString.append(programmedDateInt);
        programmedDateString.append(".");
        programmedDateString.append(programmedTime.getField(Calendar.YEAR)); // year
        pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_DATE"), programmedDateString.toString());

        pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_STATION"), dataProvider.getOwner().getStart().getExtra());
        if (!dataProvider.getOwner().getProducts().equals("")) {
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), dataProvider.getOwner().getProducts());
        } else {
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), "11111111111111");
        }

        if (dataProvider.getOwner().getTextFilter() != null) {
            pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_TEXTF"), dataProvider.getOwner().getTextFilter());
        }
        
        // Only the first possible destination is used. A numeric extra is sent as a station id;
        // any other text makes parseInt throw and is sent as a triple id instead.
        if (dataProvider.getOwner().getPossibleDestinations() != null) {
            try {
                pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_STID"), Integer.parseInt(dataProvider.getOwner().getPossibleDestinations()[0].getExtra()) + "");
            } catch (Exception e) {
                pageUrl.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_TRIPLEID"), dataProvider.getOwner().getPossibleDestinations()[0].getExtra());
            }
        }

        progress.setTotal(1);
        try {
            byte[] parsedRequest = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(pageUrl.build()), progress);
            progress.setTotal(2);
            XmlStreamParser xml = new XmlStreamParser(this);
            try {
                xml.parse(parsedRequest);
            } catch (Exception expr) {
                expr.printStackTrace();
                journeys = null;
                return true;
            }
        } catch (NetworkException expr) {
            if (!progress.isActive()) {
                Talnolor.pushScreen(expr.buildErrorScreen(caller));
            }
            return true;
        }
        progress.setTotal(3);
        progress.reset();
        return false;
    }
    

    /**
     * Stores the mode as text in the DisplayModus record and updates the shared static, so the
     * choice outlasts the screen.
     */
    static public void setDisplayMode(int d)
    {
        RecordCache.open("DisplayModus").putString("modus", d + "");
        displayMode = d;
    }
    
    /**
     * Reads the stored mode. On first use nothing is stored, so 0 (two-line list) is written and
     * returned; a non-numeric stored value makes parseInt throw.
     */
    static public int getDisplayMode()
    {
        String modus = RecordCache.open("DisplayModus").getString("modus");
        
        if (modus != null)
            return Integer.parseInt(modus);
        
        setDisplayMode(0);
        
        return 0;
    }
    
    
    /**
     * Rebuilds all list items from the active source and keeps the current selection index. Row
     * order: the realtime button (timetable mode only), the new-time button, then for each
     * departure a day header when its day number differs from the previous one, followed by the
     * departure row, and finally the 'after' button. Button rows need a non-empty source and a
     * screen that accepts input. The method is synchronized on the screen, so overlapping callers
     * rebuild one after another.
     */
    private synchronized void rebuildRows()
    {
        // A realtime list is always shown from its start; in timetable mode firstIndex is kept for
        // paging.
        if (this.journeys != null) {
            this.firstIndex = 0;
        }
        
        int start;
        Vector pending = new Vector();
        int currentDay = 0;
        int totalCount;
        
        int index = this.getSelectedIndex();
        // Stamped here so onShow can tell whether a minute has passed since this rebuild.
        now = new TalnolorTime();

        int[] colors;
        Departure model;
        String text;
        StringBuffer fullText;
        RouteItemView item;
        boolean gotAnab = false;
        
        this.anabLabels[1] = "";
        start = this.firstIndex;
        
        if (this.journeys != null) 
            totalCount = this.journeys.size();
        else {
            totalCount = this.dataProvider.getCount();
            
            if (totalCount != 0 && this.acceptsInput()) {
                item = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CMD_ECHTINF"));
                item.setSelectMode("rt");
                item.setStyleQuiet("TA_BUTTON_TYPE1");
                pending.addElement(item);
            }
        }
                
        if (totalCount != 0 && this.acceptsInput() && !(this.parentScreen instanceof TripMenuScreen)) {
            item = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("CMD_NEWTIME"));
            item.setSelectMode("time");
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            pending.addElement(item);
        }
                        
        // Timetable mode shows at most pageSize departures from firstIndex, e.g. firstIndex 20
        // with 45 entries gives indices 20 to 39; realtime mode shows every journey.
        int count = this.pageSize;
        if (this.journeys != null)
            count = totalCount;
        
        for (int i = start; i < totalCount && (i - start) < count; i++) {
                        
            if (this.journeys == null) {
                model = dataProvider.itemAt(i);
            } else {
                model = (Departure)journeys.elementAt(i);
            }
            
            // currentDay starts at 0, so the first departure gets a date header whenever its day
            // number is non-zero.
            if (currentDay != model.getRevision()) {
                currentDay = model.getRevision();
                
                item = new RouteItemView(LocaleTimeUtil.formatDate(LocaleTimeUtil.fromDayNumber(currentDay)));
                item.setSelectMode("no select");
                item.setStyleQuiet("TA_LIST_INFO");
                pending.addElement(item);
            }
            
            IconSprite[] iconArray = null;
            
            // Product icons appear only outside single-line mode; a failing productIcon leaves
            // iconArray null.
            if (displayMode != 1)
            {
                try {
                    iconArray = new IconSprite[] { productIcon(model, 0) };
                } catch (Exception e){}
            }
            
            String destination = model.getExtra(0);
            String caption = model.getCollapsedKey(0);
            
            // Column texts: time, delay or cancel note, product caption, and a last column that
            // may gain 'from' and 'to' parts.
            String[] sa = new String[4];
            sa[0] = LocaleTimeUtil.formatTime(model.getSpan(0));
            sa[1] = "";
            sa[2] = caption;
            sa[3] = "";
            
            colors = this.colorGreen;
            String[] format = this.rowFormatPlain;
            fullText = new StringBuffer();
            
            fullText.append(LocaleTimeUtil.formatTime(model.getSpan(0)));
            
            if (this.journeys != null) {
                format = this.rowFormatDelay;
                
                if (TextUtils.colorFor(model.getSubItemLimit()) == 0xFF0000)
                    colors = this.colorRed;
                
                // Flags of -2 put a cancel note in the delay column and use a format without the
                // delay placeholder.
                if (model.getFlags() == -2) {
                    sa[1] = LocaleTimeUtil.translate("RT_CANCEL");
                    format = new String[4];
                    format[0] = "BR00:00";
                    format[1] = "  ";
                    format[2] = "B ";
                    format[3] = "  ";
                }
                
                // A non-negative value is shown as '+n' (3 gives '+3') in the row and the details,
                // replacing any cancel note; a negative value adds nothing.
                int del = TextUtils.identity(model.getSubItemLimit());           
                if (del >= 0) {
                    sa[1] = "+" + del;
                    fullText.append(" " + "+" + del);
                }
            }
                    
            // The origin goes into the short text only when it differs from the start station, but
            // the detail text always gets it.
            if (model.getCaption(0).length() != 0 && !model.getCaption(0).equals(this.dataProvider.getOwner().getStart().getName()))
                sa[3] += LocaleTimeUtil.translate("FROM") + " " + model.getCaption(0);

            fullText.append(" " + LocaleTimeUtil.translate("FROM") + " " + model.getCaption(0)).append("<br>");
            
            
            Vector extraIcons = new Vector();
            Vector extraIconStates = new Vector();
            
            String nextText = "";
            
            // All parts after the first are walked through getNextIndex until it returns 0. If
            // every part has the same note, that note names an 'rt' icon with state 2; if two
            // notes differ, the code '0' is used; with no parts, no icon is added.
            if (this.journeys != null) {
                String partNoteCheck = null;
                int partIndex = model.getNextIndex(0);
                
                while (partIndex != 0) {
                    if (partNoteCheck != null && !partNoteCheck.equals(model.getPartNote(partIndex))) {
                        partNoteCheck = "0";
                        break;
                    }
                    
                    partNoteCheck = model.getPartNote(partIndex);
                    
                    partIndex = model.getNextIndex(partIndex);
                }
                
                if (partNoteCheck != null) {
                    try {
                        extraIcons.addElement(new IconSprite("rt", partNoteCheck));
                        extraIconStates.addElement(new Integer(2));
                    } catch (Exception e){}
                }
            }
            
            // Realtime rows prefer the label from getLabel(0, true) and mark it with the 'today'
            // text in the details; otherwise, or when that label is '---', the timetable subtitle
            // is used. '---' marks a missing value throughout.
            if (this.journeys != null && !model.getLabel(0, true).equals("---")) {
                nextText += "" + LocaleTimeUtil.translate("PLATF") + " " + model.getLabel(0, true).trim() + " | ";
                fullText.append(LocaleTimeUtil.translate("CAL_HEUTE") + " " + LocaleTimeUtil.translate("PLATF") + " " + model.getLabel(0, true).trim() + "<br>");
            } else {
                if (!model.getSubtitle(0).equals("---")) {
                    nextText += "" + LocaleTimeUtil.translate("PLATF") + " " + model.getSubtitle(0) + " | ";
                    fullText.append(LocaleTimeUtil.translate("PLATF") + " " + model.getSubtitle(0) + "<br>");
                }
            }
            
                        
            if (model.getPlaceholder() != null && !model.getPlaceholder().equals("---"))
                fullText.append(model.getPlaceholder()).append("<br>");
            
            // fullText is HTML that onAction later hands to StopoverScreen as extra content.
            fullText.append("<br>");
            
            
            
            item = new RouteItemView(null, sa, format);
            item.setPrimaryText(fullText.toString());
            
            text = destination;
            
            // Destination '---' falls back to getCode(0). Two-line mode puts platform and
            // destination into the item title; single-line mode prepends the destination to the
            // last column instead.
            if (!text.equals("---")) {
                if (displayMode == 0)
                    item.setTitle(nextText + LocaleTimeUtil.translate("TO") + " " + text);
                else
                    sa[3] = LocaleTimeUtil.translate("TO") + " " + text + " " + sa[3];  
            } else
            {
                if (displayMode == 0)
                    item.setTitle(nextText + LocaleTimeUtil.translate("TO") + " " + model.getCode(0));
                else
                    sa[3] = LocaleTimeUtil.translate("TO") + " " + model.getCode(0) + " " + sa[3];  
            }

            // highlight the first entry that is not yet in the past
            if (!gotAnab) {
                int anabMinutes = LocaleTimeUtil.createDateTime(model.getRevision(), model.getSpan(0)).getMinutes();
                int minutes = now.getMinutes();
                if (anabMinutes >= minutes) {
                    gotAnab = true;
                    // The first row shown is never highlighted, even when it is the first
                    // departure not yet in the past.
                    if (i > this.firstIndex)
                        item.setHighlight(0xFF0000);
                }
            }
            
            // Stripe parity follows the absolute index i, so a departure keeps its stripe across
            // pages, e.g. index 21 is odd on any page.
            item.setStyle("TA_ANAB", (this.stripeOffset + i) % 2 == 0);
            item.setLineColors(colors);
            item.setIndents(colors);
            // The tag links the row to its Departure; onAction reads it back, and rows without a
            // tag count as headers or buttons.
            item.setTag(model);
            
            // The product icon goes first with state 0, ahead of any realtime note icon with state
            // 2.
            if (iconArray != null) {
                extraIcons.insertElementAt(iconArray[0], 0);
                extraIconStates.insertElementAt(new Integer(0), 0);
            }
            
            if (extraIcons.size() != 0) {            
                iconArray = new IconSprite[extraIcons.size()];
                extraIcons.copyInto(iconArray);
                
                int[] spriteArray = new int[extraIconStates.size()];
                
                for (int j = 0; j < spriteArray.length; j++) {
                    spriteArray[j] = ((Integer)extraIconStates.elementAt(j)).intValue();
                }
                
                item.setIconState(iconArray, null, spriteArray);
            }
            
            
            pending.addElement(item);
        }
        
        if (totalCount != 0 && this.acceptsInput()) {
            item = new RouteItemView(new IconSprite("buttons", "LATER"), LocaleTimeUtil.translate("ANAB_AFTER"));
            item.setSelectMode("after");
            item.setStyleQuiet("TA_BUTTON_TYPE1");
            pending.addElement(item);
        }
        
        RouteItemView[] mix = new RouteItemView[pending.size()];
        pending.copyInto(mix);
        // The earlier selected index is passed on, so the cursor stays at the same position in the
        // list.
        this.setItems(mix, index);
    }
    
    
    /**
     * Builds one ListItemModel from the attributes of a realtime Journey element. Missing texts
     * become '---', a missing product becomes empty and a missing origin becomes the start
     * station. A malformed fpTime or fpDate makes it return null. It then copies the run text and
     * sub items from the matching timetable entry, searched from the first index after the
     * departure time. journeys must be non-null, because its size is read.
     */
    public Departure parseJourney(Hashtable destTab)
    {
        TalnolorTime timeCal = new TalnolorTime();
        int dayNr = LocaleTimeUtil.toDayNumber(timeCal);
        int time = 0;
        
        int delay;
        String newPlat;
        String plat;
        String dest;
        String un;
        String anmerkung = "---";
        String runs = LocaleTimeUtil.translate("NO_VT_INFO");
        String unString = "---";
        String owner = dataProvider.getOwner().getStart().getName();

        String[] suppl = null;
        
        if (destTab.get("fpTime") != null) {            
            try {
                String[] timePart;
                timePart = TextUtils.split((String) destTab.get("fpTime"), ":");
                // '08:15' gives time 815, the same hours times 100 plus minutes form that is
                // compared with getSpan, and sets hour and minute on timeCal.
                time = Integer.parseInt(timePart[0] + timePart[1]);
                timeCal.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(timePart[0])); // hour of day
                timeCal.setField(Calendar.MINUTE, Integer.parseInt(timePart[1])); // minute
            } catch (Exception expr) {
                expr.printStackTrace();
                return null;
            }
        }
        
        if (destTab.get("fpDate") != null) {            
            try {
                String[] datePart;
                datePart = TextUtils.split((String) destTab.get("fpDate"), ".");
                timeCal.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(datePart[0])); // day of month
                timeCal.setField(Calendar.MONTH, Integer.parseInt(datePart[1]) - 1); // month, zero-based
                int year = Integer.parseInt(datePart[2]);
                // A year below 2000 is taken as two-digit and has 2000 added.
                timeCal.setField(Calendar.YEAR, year < 2000 ? year + 2000 : year); // year
                dayNr = LocaleTimeUtil.toDayNumber(timeCal);
            } catch (Exception expr) {
                expr.printStackTrace();
                return null;
            }
        }
        
        
        String delayString = null;
        
        // e_delay wins over delay. A missing or empty value means -1, 'cancel' means -2, and
        // anything else goes through TextUtils.parseIntOrCancel.
        if (destTab.get("e_delay") != null) {
            delayString = (String) destTab.get("e_delay");
        } else if (destTab.get("delay") != null) {            
            delayString = (String) destTab.get("delay");
        }
                
        if (delayString == null || delayString.length() == 0)
            delay = -1;
        else if (delayString.equals("cancel")) {
            delay = -2;
        } else {
            delay = TextUtils.parseIntOrCancel(delayString);
        }
        
        if (destTab.get("newpl") != null) {
            newPlat = (String) destTab.get("newpl");
        } else {
            newPlat = "---";
        }
        
        if (destTab.get("platform") != null) {
            plat = (String) destTab.get("platform");
        } else {
            plat = "---";
        }
        
        if (destTab.get("targetLoc") != null) {
            dest = (String) destTab.get("targetLoc");
        } else {
            dest = "---";
        }

        if (destTab.get("delayReason") != null) {
            anmerkung = (String) destTab.get("delayReason");
        }
        
        if (destTab.get("depStation") != null) {
            unString = (String) destTab.get("depStation");
        } else {
            unString = owner;
        }
        
        if (destTab.get("prod") != null) {
            un = (String) destTab.get("prod");
        } else {
            un = "";
        }

        // The first journey of a list moves the navigator to its time, so this lookup and later
        // ones search the timetable from there.
        if (journeys.size() == 0) {
            dataProvider.setCurrentTime(timeCal);
        }
        int index = dataProvider.indexAfter(timeCal);
        boolean found = false;
                        
        Departure item = null;
        // A match needs the same trimmed product key and the same time. The index still advances
        // after a match, but the loop then ends. With no match, runs keeps the translated no-info
        // text and suppl stays null.
        while (!found && index < dataProvider.getCount()) {
            item = dataProvider.itemAt(index);
            
            if (item.getKey(0).trim().equals(un) && item.getSpan(0) == time) {
                found = true;
                
                runs = item.getTitle();
                suppl = new String[item.getSubItemCount(0)];
                
                for (int i = 0; i < item.getSubItemCount(0); i++) {
                    suppl[i] = item.getSubItem(0, i);
                }
            }
            index++; 
        }
        
        return new ListItemModel(unString, dest, un, plat, dayNr, time, newPlat, delay, anmerkung, runs, suppl);
    }
    
    
    /**
     * Rebuilds only when the clock minute differs from the last rebuild, then schedules a one-shot
     * task for the next full minute: at 12.345 s past the minute the delay is 60000 - 12345 =
     * 47655 ms.
     */
    @Override
    public void onShow()
    {
        super.onShow();
        
        if (now == null || now.getMinutes() != new TalnolorTime().getMinutes())
            rebuildRows();
        
        UiTimerTask uiTimerTask = new UiTimerTask(this);
        minuteTimer = new Timer();   // new timer every time the task is scheduled cause it's cancelled 
        minuteTimer.schedule(uiTimerTask, 60000 - new Date().getTime() % 60000);
    }


    /**
     * Rebuilds every time and schedules the minute task again; needs minuteTimer set by an earlier
     * onShow.
     */
    @Override
    public void onSelect(int option)
    {
        rebuildRows();
        
        UiTimerTask uiTimerTask = new UiTimerTask(this);
        // Same next-full-minute schedule as onShow, on a new Timer because the earlier one is
        // cancelled here.
        minuteTimer.cancel();
        minuteTimer = new Timer();   // new timer every time the task is scheduled cause it's cancelled 
        minuteTimer.schedule(uiTimerTask, 60000 - new Date().getTime() % 60000);
    }
    
    
    /**
     * Dispatches by command and by the selected row's select mode ('time', 'rt' or 'after'). model
     * is the selected row's Departure tag; it is null on headers and button rows, and commands
     * that need a departure then do nothing.
     */
    @Override
    public void onAction(Command command, Screen caller)
    {
        RouteItemView item = getSelectedItem();
        Departure model = null;
        
        if (item != null)
            model = (Departure)item.getTag();
                
        if (command == this.backCommand) {
            ScreenController.getInstance(Talnolor.instance).switchTo(parentScreen);
        } else if (command == this.cmdSaveTime && model != null) {
            TimeSelectionDialog timeDialog = new TimeSelectionDialog(this.dataProvider.getOwner(), this);
            timeDialog.addTime(LocaleTimeUtil.createDateTime(model.getRevision(), model.getSpan(0)));
            Talnolor.pushScreen(timeDialog);
        } else if (command == this.cmdNewTimeEarlier || command == this.cmdNewTimeLater || (command == this.okCommand && item.getSelectMode() != null && item.getSelectMode().equals("time"))) {            
            Talnolor.pushScreen(new TimeSelectionDialog(this.dataProvider.getOwner(), this));
        } else if (command == this.cmdRuns && model != null) {
            ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_RUNS"), model.getTitle(), this));
        } else if (command == focusCommand) {
            
            // Focus sets the coloured info item to the date of the focused departure, or clears
            // it.
            if (model != null)
                this.addColoredItem(new RouteItemView(LocaleTimeUtil.formatDate(LocaleTimeUtil.fromDayNumber(model.getRevision()))));
            else
                this.addColoredItem(new RouteItemView(""));
            
        } else if (command == this.cmdRealtime || (command == this.okCommand && item.getSelectMode() != null && item.getSelectMode().equals("rt"))) {  
            
            // Starts a realtime fetch; the ProgressScreen is kept in realtimeTask because run
            // passes it to runRealtime.
            realtimeTask = new ProgressScreen(LocaleTimeUtil.translate("CMD_ECHTINF"), this, this);
            ScreenController.getInstance(Talnolor.instance).switchTo(realtimeTask);
        } else if (command == this.cmdTimetable) {
            // Back to timetable mode: with journeys and messages dropped, rebuildRows reads the
            // navigator again.
            journeys = null;
            messages = null;
            rebuildRows();
        } else if (command == this.cmdDoubleList) {
            setDisplayMode(0);
            rebuildRows();
        } else if (command == this.cmdSingleList) {
            setDisplayMode(1);
            rebuildRows();
        } else if (command == this.cmdTrainInfo && model != null) {
            // Opens the stop list at once by sending the new stopover screen its own show-stops
            // command, with this row's HTML details as extra content.
            Screen stopoverScreen = new StopoverScreen(model, dataProvider, this);
            ((StopoverScreen)stopoverScreen).setExtraHtml(item.getPrimaryText());
            ((StopoverScreen)stopoverScreen).onAction(((StopoverScreen)stopoverScreen).showStopsCommand, stopoverScreen);
        } else if (command == cmdCapInfo && this.dataProvider.getOwner().getTarget() != null && this.dataProvider.getOwner().getTarget().getName() != null) {
            // Only reached when the target and its name exist; otherwise the command falls through
            // to the final branch and does nothing.
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("AN_AB_ABFAHRTEN"), this.dataProvider.getOwner().getTarget().getName(), this));
        } else {   
            
            if (command == this.okCommand) {
                if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("after")) {                    
                    Departure lastSlotItem;
                    
                    if (this.journeys != null) { 
                        // The 'after' row continues from the last departure. In realtime mode that
                        // is the last journey in the list; in timetable mode it is the last row of
                        // the page, clamped to the last navigator entry, e.g. firstIndex 20 with
                        // 25 entries gives index 24.
                        int lastIndex = this.journeys.size() - 1;
                        lastSlotItem = (Departure)this.journeys.elementAt(lastIndex);
                    } else { 
                        int cursor = Math.min(firstIndex + pageSize - 1, this.dataProvider.getCount() - 1);
                        lastSlotItem = this.dataProvider.itemAt(cursor);
                    }
                    
                    
                    this.savedTime = LocaleTimeUtil.createDateTime(lastSlotItem.getRevision(), lastSlotItem.getSpan(0));
                    
                    if (this.journeys != null) {     
                        // Realtime mode fetches the list again, starting at that time.
                        this.dataProvider.setCurrentTime(savedTime);
                        realtimeTask = new ProgressScreen(LocaleTimeUtil.translate("CMD_ECHTINF"), this, this);
                        ScreenController.getInstance(Talnolor.instance).switchTo(realtimeTask);
                    } else {     
                        // move the timetable to 12 hours before the last shown entry
                        TalnolorTime alteredTime = new TalnolorTime();
                        // 12 * 3600000 ms is 43200000 ms, i.e. twelve hours.
                        alteredTime.setMillis(savedTime.getMillis() - 12 * 3600000);     
                        this.dataProvider.setCurrentTime(alteredTime);
                        
                        int newLocation = this.dataProvider.indexAfter(savedTime);
                        // The last shown departure is placed about half a page down: newLocation
                        // 35 gives firstIndex 25 and selection offset 10; near the start
                        // firstIndex is clamped to 0.
                        firstIndex = Math.max(0, newLocation - pageSize / 2);
                        setSelectedIndex(newLocation - firstIndex);           
                        rebuildRows();
                    }
                } else {
                    if (model != null) {
                        // OK on a departure row opens its stopover screen with the row's HTML
                        // details.
                        Screen  stopoverScreen = new StopoverScreen(model, dataProvider, this);
                        ((StopoverScreen)stopoverScreen).setExtraHtml(item.getPrimaryText());
                        
                        Talnolor.pushScreen(stopoverScreen);
                    }
                }
            }
        }
    }
    
    
    /**
     * Runs the realtime fetch: resolves the train number, downloads and parses the list, then
     * rebuilds from the top. If either fetch returns true it stops here and leaves any error
     * screen it pushed. Global messages, if any, are joined by blank lines in a dialog that
     * returns to this screen; otherwise the screen itself is shown.
     */
    public void runRealtime(ProgressScreen progress, Screen caller)
    {
        progress.setLevel(3);
        
        if (this.fetchTid(progress, caller)) 
            return;
                    
        progress.setTotal(1);
                
        if (this.fetchEz(progress, caller)) 
            return;
        
        progress.setTotal(2);
                        
        setSelectedIndex(0);
        rebuildRows();
                
        if (messages != null) {
            String message = "";
            
            // Hashtable enumeration order is unspecified, so the messages may appear in any order.
            Enumeration banner = messages.elements();
            while (banner.hasMoreElements())
                message += (String)banner.nextElement() + "\n\n";
            
            ScreenController.getInstance(Talnolor.instance).switchTo( new MessageDialog(LocaleTimeUtil.translate("CMD_ECHTINF"), message, this));
        } else {
            ScreenController.getInstance(Talnolor.instance).switchTo(this);
        }
        
        progress.reset();
    }
    
    
    /**
     * Moves the navigator to newTime and rebuilds the first page, then selects the first entry
     * after newTime. When the navigator has entries and selectPrevious returns true, its last
     * entry is checked; if its minute value lies before newTime, newTime is applied again.
     */
    public void setTime(TalnolorTime newTime)
    {        
        this.dataProvider.setCurrentTime(newTime);
        
        if (this.dataProvider.getCount() > 0 && this.dataProvider.selectPrevious()) {
            Departure possibleCover = this.dataProvider.itemAt(this.dataProvider.getCount() - 1);
            int coverTime = LocaleTimeUtil.createDateTime(possibleCover.getRevision(), possibleCover.getSpan(0)).getMinutes();
            if (coverTime < newTime.getMinutes())
                this.dataProvider.setCurrentTime(newTime);
        }
        
        firstIndex = 0;
        rebuildRows();
        // Set after the rebuild, so it replaces the index that rebuildRows kept.
        setSelectedIndex( this.dataProvider.indexAfter(newTime));
    }
    
    
    /**
     * Parser callback, called once per element. Journey appends a parsed departure and drops null
     * results. HIMMessage goes to addHimMessage. Err drops the realtime list and prints its
     * values. JHandle stores train number, cycle and pool id only when all three are present and
     * numeric; a parse failure leaves the ids unchanged. Always returns false.
     */
    @Override
    public boolean handleRequest(String key, Hashtable destTab, boolean isFinished, String origKey)
    {
        if (key.equals("Journey")) {    
            Departure journey = parseJourney(destTab);
            
            if (journey != null)
                journeys.addElement(journey);
        } else if (key.equals("HIMMessage")) {
            addHimMessage(destTab);
        } else if (key.equals("Err")) {
            journeys = null;
            Enumeration dump = destTab.elements();
            
            while (dump.hasMoreElements()) {
                String rcvdType = (String)dump.nextElement();
                System.out.println(rcvdType);
            }
        } else if (key.equals("JHandle")) {
            if (destTab.get("cycle") != null && destTab.get("puic") != null && destTab.get("tNr") != null) {
                try {
                    TextUtils.split((String) destTab.get("fpTime"), ":");
                    int tNrInt = Integer.parseInt((String) destTab.get("tNr"));
                    int cycleInt = Integer.parseInt((String) destTab.get("cycle"));
                    int puicInt = Integer.parseInt((String) destTab.get("puic"));
                    dataProvider.getOwner().setTrainIds(tNrInt, cycleInt, puicInt);
                } catch (Exception expr) {
                }
            }
        }
        
        return false;
    }

    
    /**
     * Collects header, lead and display from a message element; the presence of a 'global' key
     * alone makes it global. A global message is stored in messages as a bold header plus lead.
     * Any other message becomes an extra row of the last parsed journey, so it belongs to the
     * Journey element read just before it; it is dropped when no journey exists yet.
     */
    public void addHimMessage(Hashtable msgTab)
    {
        Enumeration enu = msgTab.keys();
        boolean isGlobal = false;
        String key;
        String text = "";
        String lead = "";
        String head = "";
        String display = "";
        
        while (enu.hasMoreElements()) {
            key = (String)enu.nextElement();

            if (key.equals("header")) {
                head = (String) msgTab.get(key);
            } else if (key.equals("lead")) {
                lead = (String) msgTab.get(key);
            } else if (key.equals("display")) {
                display = (String) msgTab.get(key);
            } else if (key.equals("global")) {
                isGlobal = true;
            }
        }
        
        StringBuffer buf = new StringBuffer();
        buf.append("<b>").append(head).append("</b>").append("<br>").append(lead);
        text = buf.toString();

        if (isGlobal) {
            if (messages == null) {
                messages = new Hashtable();
            }
            messages.put(head, text);
        } else if (journeys != null && journeys.size() >= 1) {
            ListItemModel item = (ListItemModel)journeys.lastElement();
            String[] str = new String[3];
            str[0] = head;
            str[1] = lead;
            str[2] = display;
            item.addExtraRow(str);
        }
    }
    
    
    /**
     * Switches to realtime mode with an empty list, which parseJourney needs, and remembers the
     * navigator's current time for reset.
     */
    @Override
    public void close()
    {
        journeys = new Vector();
        saveCurrentTime();
    }

    
    @Override
    public void onHide()
    {
        super.onHide();
        
        // Stops the pending minute task; onShow creates a new Timer the next time the screen is
        // shown.
        minuteTimer.cancel();
    }
    
    
    @Override
    public void reset()
    {
        restoreSavedTime();
    }
    
    public void saveCurrentTime()
    {
        this.savedTime = this.dataProvider.getCurrentTime();
    }

    
    public void restoreSavedTime()
    {
        // Does nothing until a time has been saved.
        if (this.savedTime != null)
            this.dataProvider.setCurrentTime(this.savedTime);
    }

    
    /**
     * True while a realtime list, possibly empty, is in use.
     */
    public boolean hasJourneyList()
    {
        return this.journeys != null;
    }


    /**
     * Runnable entry for the realtime fetch; uses the ProgressScreen stored by onAction and this
     * screen as the caller for error dialogs.
     */
    public void run()
    {
        runRealtime(realtimeTask, this);
    }
}
