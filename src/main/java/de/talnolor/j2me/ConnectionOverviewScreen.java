/*
 * Shows a page of connections from a TimeNavigator as table rows, with a date row at each change
 * of day, realtime status icons, a footpath row and "earlier"/"later" rows. reset() rebuilds the
 * rows from the shared paging state (firstIndex, pageSize, stripeOffset), and onShow or onSelect
 * call it and schedule a UiTimerTask for the next full minute. onAction dispatches commands and
 * selected rows. Earlier/later paging either works locally, by moving the navigator's time window
 * and recentring the page, or sets pendingAction and selectedTime and pushes a ProgressScreen.
 * run() then reads those two fields to fetch a WAP link, a realtime query or another page of
 * connections.
 */
package de.talnolor.j2me;

import de.talnolor.android.errors.ErrorException;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ScreenController;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Registers itself as its own action listener in the constructor, and its run() carries out
 * whatever work pendingAction names.
 */
public class ConnectionOverviewScreen extends FormScreen implements ActionListener, ItemSelectListener, Runnable {

    /**
     * Replaced with a new Timer in both onShow and onSelect, and cancelled in onHide.
     */
    private Timer minuteTimer;
    /**
     * Progress screen for the work in run(), which raises its level and total as the steps finish
     * and calls reset() on it before pushing the result screen.
     */
    private ProgressScreen pendingTask;
    /**
     * Set at the start of each reset(). onShow compares its minutes with the current time to
     * decide whether to rebuild, and reset() uses it to find the first connection not yet
     * departed.
     */
    TalnolorTime lastRefresh;
    /**
     * Chooses the branch of run(): 0 fetches a WAP link, 1 pages earlier, 2 pages later and 3 runs
     * a realtime journey query.
     */
    private int pendingAction;
    /**
     * Cleared in the constructor when the table is wider than the screen, after which reset()
     * fills the products column with "".
     */
    private boolean showProducts = true;
    private final int stateIdle = 0;
    private final int stateEarlier = 1;
    private final int stateLater = 2;
    private final int stateRealtime = 3;
    private final int stateSpecial = 5;
    private Command cmdSaveTime;
    private Command cmdNewTime;
    private Command cmdNewTimeAlt;
    private Command cmdWap;
    private Command cmdRuns;
    public Command cmdRealtimeInfo;
    private Command cmdSaveCalendar;
    private Command cmdBackConnection;
    private String[] headers;
    private String[] columnPatterns;
    private String[] shortLabels;
    private String[] iconPositions;
    /**
     * Index in connectionList of the first connection row that reset() builds.
     */
    private int firstIndex;
    /**
     * Added to the list index so the alternating row style follows a connection's position in the
     * whole list, not its row on the screen.
     */
    private int stripeOffset;
    /**
     * Departure time of the connection at the page edge that paging started from. run() finds its
     * new position through indexAfter(selectedTime).
     */
    private TalnolorTime selectedTime;
    /**
     * Limits the connection rows per page, but only when the navigator has a source direction;
     * otherwise reset() shows every connection.
     */
    private int pageSize;
    /**
     * Maps the status keys "UNKNOWN", "intime", "delay" and "cancel" to frame numbers in rtImage,
     * read with Integer.parseInt.
     */
    private Hashtable iconIds;
    private Screen parentScreen;
    TimeNavigator connectionList;
    private DrawableImage rtImage;
    /**
     * Two header rows: the logo with the short label, and the column headings laid out with
     * columnPatterns.
     */
    private RouteItemView[] lists;

    /**
     * Registers the commands, leaving out those whose server or platform API is absent, then
     * builds the two header rows and the default "not found" item.
     */
    public ConnectionOverviewScreen(TimeNavigator paramConnectionList,
            Screen paramScreen) {
        this.cmdSaveTime = new Command(
                LocaleTimeUtil.translate("CMD_SAVETIME"), Talnolor.defaultStyle,
                4);
        this.cmdNewTime = new Command(LocaleTimeUtil.translate("CMD_NEWTIME"),
                Command.secondaryStyle, 4);
        this.cmdNewTimeAlt = new Command(
                LocaleTimeUtil.translate("CMD_NEWTIME"), Talnolor.defaultStyle, 4);
        this.cmdWap = new Command(LocaleTimeUtil.translate("CMD_WAP"),
                Talnolor.defaultStyle, 6);
        this.cmdRuns = new Command(LocaleTimeUtil.translate("CMD_RUNS"),
                Talnolor.defaultStyle, 9);
        this.cmdRealtimeInfo = new Command(
                LocaleTimeUtil.translate("CMD_ECHTINF"), Command.secondaryStyle, 5);
        this.cmdSaveCalendar = new Command(
                LocaleTimeUtil.translate("CMD_SAVE_CALEN"), Talnolor.defaultStyle,
                7);
        this.cmdBackConnection = new Command(
                LocaleTimeUtil.translate("CMD_CR_BACKCON"), Command.secondaryStyle, 10);

        this.headers = new String[] { LocaleTimeUtil.translate("OV_HEAD_AB"),
                LocaleTimeUtil.translate("OV_HEAD_AN"),
                LocaleTimeUtil.translate("OV_HEAD_UM"),
                LocaleTimeUtil.translate("OV_HEAD_DAUER"),
                LocaleTimeUtil.translate("OV_HEAD_PROD") };

        this.columnPatterns = new String[] { " R00:00", " R00:00", " R00x",
                " R100:00", "  " };

        this.shortLabels = new String[] { LocaleTimeUtil.translate("OV_SHORT"),
                "" };

        this.iconPositions = new String[] { "BL", "BR" };

        this.firstIndex = 0;
        this.stripeOffset = 0;

        this.selectedTime = null;

        this.pageSize = 20;
        this.iconIds = null;

        this.parentScreen = paramScreen;
        this.connectionList = paramConnectionList;
        addItem(this.okCommand);
        addItem(this.backCommand);
        addItem(this.cmdSaveTime);
        addItem(this.cmdNewTime);
        addItem(this.cmdBackConnection);
        // Realtime info is offered if either the realtime server or the Talnolor server is
        // available.
        if ((Talnolor.hasRealtimeServer()) || (Talnolor.hasTalnolorServer())) {
            addItem(this.cmdRealtimeInfo);
        }
        addItem(this.cmdNewTimeAlt);
        if (Talnolor.hasWapServer()) {
            addItem(this.cmdWap);
        }
        addItem(this.cmdRuns);
        // The calendar command is added only when the platform reports a PIM API version through
        // this system property.
        if (System.getProperty("microedition.pim.version") != null) {
            addItem(this.cmdSaveCalendar);
        }
        setActionListener(this);
        this.fillHeight = false;
        this.fillWidth = false;
        if (!acceptsInput()) {
            this.showHeader = true;
        }

        this.rtImage = null;
        // A missing or unreadable image is ignored; rtImage then stays null and the icon code that
        // uses it falls into its own catch blocks.
        try {
            this.rtImage = DrawableImage.load("/rt.png");
        } catch (Exception localException) {
        }
        this.iconIds = LocaleTimeUtil.loadProperties("rt");

        this.lists = new RouteItemView[2];
        IconSprite[] arrayOfIconSprite = new IconSprite[1];
        arrayOfIconSprite[0] = new IconSprite(Talnolor.logoImage);
        this.lists[0] = new RouteItemView(arrayOfIconSprite, this.shortLabels,
                this.iconPositions);

        this.lists[0].setIndent(0);

        this.shortLabels[1] = "";
        this.lists[1] = new RouteItemView(null, this.headers,
                this.columnPatterns);

        this.lists[1].setIndent(0);

        // If the table's extra width exceeds getWidth(), the products column is dropped. Its
        // header is blanked and reset() fills the column with "".
        if (this.lists[1].getExtraWidth() > getWidth()) {
            this.showProducts = false;
            this.headers[4] = "";
        }

        setCommands(this.lists);
        addColoredItem(new RouteItemView(""));

        setDefaultItem(new RouteItemView(LocaleTimeUtil
                .translate("OV_NOFOUND")));
    }

    /**
     * Builds a WAP request for the chosen departure and downloads it. The response is parsed as
     * properties: a "url" value is opened and restarts the app, and anything else becomes an error
     * dialog whose back target is paramScreen.
     */
    public static void startWapRequest(ProgressScreen paramProgressScreen,
            Departure paramItemTableModel, Screen paramScreen) {
        UrlBuilder localUrlBuilder = new UrlBuilder(
                (String) Talnolor.config.get("URL_WAP_SERVER"),
                (String) Talnolor.config.get("URL_WAP_DOCUMENT"));

        Talnolor.addDeviceInfo(localUrlBuilder);

        // Start, destination, optional via station and non-empty product filter come from the
        // global current request, not from the departure passed in.
        localUrlBuilder.addParam(
                (String) Talnolor.config.get("URL_WAP_KEY_BHF_START"),
                Talnolor.currentRequest.getOwner().getStart().getName());

        localUrlBuilder.addParam(
                (String) Talnolor.config.get("URL_WAP_KEY_BHF_ZIEL"),
                Talnolor.currentRequest.getOwner().getDestination().getName());
        if (Talnolor.currentRequest.getOwner().getVia() != null) {
            localUrlBuilder.addParam(
                    (String) Talnolor.config.get("URL_WAP_KEY_BHF_VIA"),
                    Talnolor.currentRequest.getOwner().getVia().getName());
        }
        if (!Talnolor.currentRequest.getOwner().getProducts().equals("")) {
            localUrlBuilder.addParam(
                    (String) Talnolor.config.get("URL_WAP_KEY_PROD"),
                    Talnolor.currentRequest.getOwner().getProducts());
        }

        int i = 0;
        // Finds the first section whose kind is 2; its span gives the time that is sent.
        while (paramItemTableModel.getKind(i) != 2) {
            i++;
        }
        // The span is read as hhmm and the hour is reduced modulo 24, the date rolling over. For
        // example, 2535 is sent as "01:35" of the next day.
        i = paramItemTableModel.getSpan(i);

        StringBuffer localStringBuffer = new StringBuffer();
        // Hours and minutes are zero-padded to two digits, so 905 becomes "09:05".
        if ((i / 100 % 24 < 10)) {
            localStringBuffer.append("0");
        }
        localStringBuffer.append(i / 100 % 24);
        localStringBuffer.append(":");
        if ((i % 100 < 10)) {
            localStringBuffer.append("0");
        }
        localStringBuffer.append(i % 100);
        localUrlBuilder.addParam(
                (String) Talnolor.config.get("URL_WAP_KEY_TIME"),
                localStringBuffer.toString());

        // getRevision() is taken as a day number; adding i / 2400 whole days moves the date
        // forward when the span runs past midnight.
        TalnolorTime localTalnolorTime = LocaleTimeUtil.fromDayNumber(paramItemTableModel
                .getRevision() + i / 2400);
        localStringBuffer = new StringBuffer();

        i = localTalnolorTime.getField(Calendar.DAY_OF_MONTH);
        if (i < 10) {
            localStringBuffer.append("0");
        }
        localStringBuffer.append(i);
        localStringBuffer.append(".");

        // Calendar.MONTH counts from 0, hence the +1, giving a date such as "07.03.2024" in
        // day.month.year order.
        i = localTalnolorTime.getField(Calendar.MONTH) + 1;
        if (i < 10) {
            localStringBuffer.append("0");
        }
        localStringBuffer.append(i).append(".")
                .append(localTalnolorTime.getField(Calendar.YEAR));
        localUrlBuilder.addParam(
                (String) Talnolor.config.get("URL_WAP_KEY_DATE"),
                localStringBuffer.toString());

        // Extra parameters are read as numbered key/value pairs from 0 and stop at the first
        // missing key, so with keys 0, 1 and 3 only 0 and 1 are sent.
        i = 0;
        while (Talnolor.config.containsKey("URL_WAP_KEY_" + i)) {
            localUrlBuilder.addParam(
                    (String) Talnolor.config.get("URL_WAP_KEY_" + i),
                    (String) Talnolor.config.get("URL_WAP_VAL_" + i));
            i++;
        }
        byte[] localResponse;
        try {
            localResponse = HttpRequestWorker.download(LocaleTimeUtil
                    .replaceLangPlaceholders(localUrlBuilder.build()),
                    paramProgressScreen);
        } catch (NetworkException localNetworkException) {
            // On a download failure an error screen is pushed only if the progress screen is no
            // longer active; in every case the method returns.
            if (!paramProgressScreen.isActive()) {
                Talnolor.pushScreen(localNetworkException
                        .buildErrorScreen(paramScreen));
            }
            return;
        }

        Object wapUrl = null;
        Hashtable localHashtable = TextUtils.parseProperties(localResponse);
        if (localHashtable != null) {
            wapUrl = (String) localHashtable.get("url");
        }
        // The error text starts as the generic server message. A numeric "error" value other than
        // 0 selects the message TALNOLOR_SERVER_ERROR_<n>; otherwise an HTML page in the body may
        // supply the text.
        if (wapUrl == null) {
            String errorTitle = LocaleTimeUtil.translate("CP2W_CAP_ERR_HTTP");
            String errorText = LocaleTimeUtil.translate("CP2W_ERR_SRV");

            if ((localHashtable != null) && (localHashtable.containsKey("error"))) {
                i = Integer.parseInt((String) localHashtable
                        .get("error"));
                if (i != 0) {
                    errorText = LocaleTimeUtil.translate("TALNOLOR_SERVER_ERROR_" + i);
                }

            } else if (localResponse != null) {
                // take the error text from the title or doctype of an HTML error page
                String errorPage = TextUtils.decodeText(localResponse);
                String upperPage = errorPage.toUpperCase();

                // Tags are searched in an upper-cased copy but cut from the original text; the +7
                // skips "<TITLE>", so "<title>Not Found</title>" yields "Not Found".
                int j = upperPage.indexOf("<TITLE>");
                int k = upperPage.indexOf("</TITLE>");
                if ((j >= 0) && (k >= j)) {
                    errorText = LocaleTimeUtil.translate("CP2W_ERR_HTTP")
                            + " " + errorPage.substring(j + 7, k);
                } else {
                    // The +10 skips "<!DOCTYPE " and the text up to "PUBLIC" is kept. If the
                    // doctype is missing, m is -1 and the m >= 0 test rejects it.
                    int m = upperPage.indexOf("<!DOCTYPE ");
                    int n = upperPage.indexOf("PUBLIC", m);
                    if ((m >= 0) && (n >= m)) {
                        errorText = LocaleTimeUtil.translate("CP2W_ERR_HTTP")
                                + " " + errorPage.substring(m + 10, n);
                    }
                }
            }
            // A server "errortext" is appended on a new line, whichever message was chosen above.
            if ((localHashtable != null)
                    && (localHashtable.containsKey("errortext"))) {
                errorText = errorText + "\n"
                        + (String) localHashtable.get("errortext");
            }
            Talnolor.pushScreen(new MessageDialog(errorTitle, errorText, paramScreen));
        } else {
            boolean opened = false;
            try {
                // A failing openUrl leaves opened false, so the app is not restarted. paramScreen is
                // pushed in both cases.
                opened = Talnolor.instance.openUrl((String) wapUrl);
            } catch (ErrorException localErrorException) {
            }

            if (opened) {
                Talnolor.instance.restartApp();
            }
            Talnolor.pushScreen(paramScreen);
        }
    }

    /**
     * Builds every row anew from connectionList and replaces the items while keeping the previous
     * selected index. An empty list yields only the footpath row and drops the commands that need
     * a connection.
     */
    final synchronized void reset() {
        // Read before the rebuild so setItems can restore it.
        int i = getSelectedIndex();

        Vector localVector = new Vector();
        // With realtime data the column header row gets the "UNKNOWN" icon; a missing key or
        // number leaves the header as it was.
        if (RealtimeLoader.hasData()) {
            try {
                this.lists[1].setLeftIcon(new IconSprite(this.rtImage,
                        Integer.parseInt((String) this.iconIds.get("UNKNOWN"))));
            } catch (Exception localException) {
            }
        }
        this.lastRefresh = new TalnolorTime();

        this.shortLabels[1] = "";
        int j = this.firstIndex;
        // k caps the connection rows; without a source direction it becomes the full count, so
        // everything from firstIndex onward is shown.
        int k = this.pageSize;

        if (this.connectionList.getCount() != 0) {
            if (this.connectionList.getSourceDirection() == null) {
                k = this.connectionList.getCount();
            }

            RouteItemView localRouteItemView = new RouteItemView(new IconSprite(
                    "buttons", "EALIER"), LocaleTimeUtil
                    .translate("CON_BEFORE"));
            localRouteItemView.setSelectMode("before");
            localRouteItemView.setStyleQuiet("TA_UP_DOWN");
            localVector.addElement(localRouteItemView);
        }
        boolean nextFound = false;

        // m holds the day of the last date row. A new date row is emitted whenever the day
        // changes: days 100, 100, 101 give date rows before the first and the third connection.
        int m = 0;
        while ((j < this.connectionList.getCount())
                && (j - this.firstIndex < k)) {
            Departure localItemTableModel = this.connectionList
                    .itemAt(j);
            if (m != localItemTableModel.getRevision()) {
                m = localItemTableModel.getRevision();
                RouteItemView localRouteItemView = new RouteItemView(
                        LocaleTimeUtil
                                .formatDate(LocaleTimeUtil.fromDayNumber(m)));
                localRouteItemView.setSelectMode("no select");
                localRouteItemView.setStyleQuiet("TA_LIST_INFO");
                localVector.addElement(localRouteItemView);
            }
            // The columns are departure, arrival of the last section, number of changes, duration
            // and products.
            String[] arrayOfString = new String[5];
            arrayOfString[0] = LocaleTimeUtil.formatTime(localItemTableModel
                    .getSpan(0));
            arrayOfString[1] = LocaleTimeUtil
                    .formatTime(localItemTableModel.getDepth(localItemTableModel
                            .getCount() - 1));
            // An offset of 2 shows "2x", and 0 shows "-".
            if (localItemTableModel.getOffset() != 0) {
                arrayOfString[2] = (localItemTableModel.getOffset() + "x");
            } else {
                arrayOfString[2] = "-";
            }

            arrayOfString[3] = LocaleTimeUtil.formatTime(
                    localItemTableModel.getInitialIndex(), true);

            if (this.showProducts) {
                arrayOfString[4] = localItemTableModel.joinNames();
            } else {
                arrayOfString[4] = "";
            }
            IconSprite[] arrayOfIconSprite = null;

            // Status codes map to icons: -3 stays "UNKNOWN", 0 to 4 and -1 are "intime", 5 and
            // above are "delay", -2 is "cancel", and other negatives stay "UNKNOWN". So 7 gives
            // "delay". A missing or non-numeric icon id falls back to the "UNKNOWN" frame.
            if (RealtimeLoader.hasData()) {
                String str = "UNKNOWN";
                int n = RealtimeLoader.combineStatus(localItemTableModel);
                localItemTableModel.getSubItemLimit();
                if (n != -3) {
                    if (((n >= 0) && (n < 5)) || (n == -1)) {
                        str = "intime";
                    }
                    if (n >= 5) {
                        str = "delay";
                    }
                    if (n == -2) {
                        str = "cancel";
                    }
                }
                try {
                    arrayOfIconSprite = new IconSprite[1];
                    arrayOfIconSprite[0] = new IconSprite(this.rtImage,
                            Integer.parseInt((String) this.iconIds.get(str)));
                } catch (Exception localException) {
                    arrayOfIconSprite[0] = new IconSprite(this.rtImage,
                            Integer
                                    .parseInt((String) this.iconIds.get("UNKNOWN")));
                }
            }
            RouteItemView localRouteItemView = new RouteItemView(
                    arrayOfIconSprite, arrayOfString, this.columnPatterns);

            localRouteItemView.setMargin(1);
            // The first connection whose departure is not before lastRefresh, compared by
            // getMinutes(), marks the present. If it is not the first row of the page, the
            // footpath row goes in before it and the row is highlighted.
            if (!nextFound) {
                TalnolorTime localTalnolorTime = LocaleTimeUtil.createDateTime(
                        localItemTableModel.getRevision(), localItemTableModel
                                .getSpan(0));
                if ((localTalnolorTime.getMinutes() >= this.lastRefresh
                        .getMinutes())) {
                    nextFound = true;
                    if (j > this.firstIndex) {
                        addFootpathItem(localVector);
                        localRouteItemView.setHighlight(16711680);
                    }
                }
            }
            localRouteItemView.setTitle(null);
            localRouteItemView.setTag(localItemTableModel);
            localRouteItemView.setSelectMode("con");
            // The style alternates on (stripeOffset + j) % 2, so date rows in between do not break
            // the striping.
            localRouteItemView.setStyle("TA_LIST_MEMBER", (this.stripeOffset
                    + j) % 2 == 0);
            localVector.addElement(localRouteItemView);
            j++;
        }
        if (this.connectionList.getCount() != 0) {
            RouteItemView localRouteItemView = new RouteItemView(
                    new IconSprite("buttons", "LATER"), LocaleTimeUtil
                            .translate("CON_AFTER"));
            localRouteItemView.setSelectMode("after");
            localRouteItemView.setStyleQuiet("TA_UP_DOWN");
            localVector.addElement(localRouteItemView);
        }

        // With no connections, only the footpath row is shown, and the commands that act on a
        // selected connection are removed.
        if (this.connectionList.getCount() == 0) {
            addFootpathItem(localVector);
            removeItem(this.cmdWap);
            removeItem(this.cmdSaveTime);
            removeItem(this.cmdRealtimeInfo);
            removeItem(this.cmdRuns);
            removeItem(this.cmdSaveCalendar);
        }

        RouteItemView[] arrayOfRouteItemView = new RouteItemView[localVector
                .size()];
        localVector.copyInto(arrayOfRouteItemView);
        setItems(arrayOfRouteItemView, i);
    }

    /**
     * Selects the row of the paramInt-th connection, counting from 0 and skipping date,
     * earlier/later and footpath rows. With rows [before, date, con, con, date, con] and paramInt
     * 2, index 5 is selected. If there are too few connection rows, getItemCount() itself is
     * passed to setSelectedIndex.
     */
    private void scrollToConnection(int paramInt) {
        int i = 0;
        while ((i < getItemCount())
                && (!getItemAt(i).getSelectMode().equals("con"))) {
            i++;
        }
        for (int j = 0; j < paramInt; j++) {
            i++;
            while ((i < getItemCount())
                    && (!getItemAt(i).getSelectMode().equals("con"))) {
                i++;
            }
        }
        setSelectedIndex(i);
    }

    /**
     * Rebuilds only if the minute has changed since the last reset(), then arms a task for the
     * next full minute. If 45000 ms of the current minute have passed, the delay is 15000 ms.
     */
    @Override
    public void onShow() {
        super.onShow();
        if ((this.lastRefresh == null)
                || (this.lastRefresh.getMinutes() != new TalnolorTime()
                .getMinutes())) {
            reset();
        }
        UiTimerTask localUiTimerTask = new UiTimerTask(this);
        this.minuteTimer = new Timer();
        this.minuteTimer.schedule(localUiTimerTask, 60000L - new Date()
                .getTime() % 60000L);
    }

    /**
     * Unlike onShow, this always rebuilds before arming the minute task.
     */
    @Override
    public void onSelect(int paramInt) {
        reset();
        UiTimerTask localUiTimerTask = new UiTimerTask(this);
        this.minuteTimer = new Timer();
        this.minuteTimer.schedule(localUiTimerTask, 60000L - new Date()
                .getTime() % 60000L);
    }

    /**
     * Connection and footpath rows carry a Departure as their tag. Commands that act on one do
     * nothing when the selected row has no tag.
     */
    @Override
    public void onAction(Command paramCommand, Screen paramScreen) {
        RouteItemView localRouteItemView = getSelectedItem();
        Departure localItemTableModel = null;
        if (localRouteItemView != null) {
            localItemTableModel = (Departure) localRouteItemView.getTag();
        }
        if (paramCommand == this.backCommand) {
            Talnolor.pushScreen(this.parentScreen);
        } else if (paramCommand == this.cmdSaveTime && localItemTableModel != null) {
            TimeSelectionDialog localTimeInputScreen = new TimeSelectionDialog(
                    this.connectionList.getOwner(), this);
            localTimeInputScreen.addTime(LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel.getSpan(0)));
            Talnolor.pushScreen(localTimeInputScreen);
        } else if (paramCommand == this.cmdBackConnection) {
            // Passes the owner's destination with code 1 and its start with code 4 to the current
            // screen's onSelected.
            Talnolor.currentScreen.onSelected(this.connectionList.getOwner().getDestination(), 1);
            Talnolor.currentScreen.onSelected(this.connectionList.getOwner().getStart(), 4);
        } else if (paramCommand != this.cmdNewTime && paramCommand != this.cmdNewTimeAlt) {
            if (paramCommand == this.cmdRuns && localItemTableModel != null) {
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_RUNS"),
                        localItemTableModel.getTitle(), this));
            } else if (paramCommand == focusCommand) {
                if (localItemTableModel != null) {
                    addColoredItem(new RouteItemView(LocaleTimeUtil.formatDate(
                            LocaleTimeUtil.fromDayNumber(localItemTableModel.getRevision()))));
                } else {
                    addColoredItem(new RouteItemView(""));
                }
            } else if (paramCommand == this.okCommand) {
                // "Earlier" starts from the first connection on the page.
                if (localRouteItemView != null && localRouteItemView.getSelectMode().equals("before")) {
                    Departure localFirstItem = this.connectionList.itemAt(this.firstIndex);
                    this.selectedTime = LocaleTimeUtil.createDateTime(
                            localFirstItem.getRevision(), localFirstItem.getSpan(0));
                    if (this.connectionList.hasFallback()) {
                        // With a fallback, paging is handed to ConnectionProgressTask with the same
                        // codes as pendingAction: 1 earlier, 2 later.
                        new ConnectionProgressTask(this).execute(new Integer[] { Integer.valueOf(1) });
                    } else if (this.connectionList.getSourceDirection() == null) {
                        this.pendingAction = 1;
                        this.pendingTask = new ProgressScreen(
                                LocaleTimeUtil.translate("CP2W_ASK_INET"), this, this);
                        Talnolor.pushScreen(this.pendingTask);
                    } else {
                        // look twelve hours back from the selected connection
                        TalnolorTime localTalnolorTime = new TalnolorTime();
                        localTalnolorTime.setMillis(this.selectedTime.getMillis() - 43200000L);
                        this.connectionList.setCurrentTime(localTalnolorTime);
                        int i = this.connectionList.indexAfter(this.selectedTime);
                        // An index of 0 means no connection was found before the selected one, so
                        // an error dialog names the source direction.
                        if (i == 0) {
                            StringBuffer localStringBuffer = new StringBuffer()
                                    .append(LocaleTimeUtil.translate("OV_NOFOUND")).append("\n\n")
                                    .append(this.connectionList.getSourceDirection().getName());
                            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                                    localStringBuffer.toString(), this));
                        } else {
                            // The page is centred on i. With pageSize 20 and i = 25, firstIndex
                            // becomes 15 and the 10th connection row is selected. The scroll runs
                            // after reset() so that it counts the rebuilt rows.
                            this.firstIndex = Math.max(0, i - this.pageSize / 2);
                            reset();
                            scrollToConnection(i - this.firstIndex);
                        }
                    }
                } else if (localRouteItemView != null && localRouteItemView.getSelectMode().equals("after")) {
                    if (this.connectionList.hasFallback()) {
                        new ConnectionProgressTask(this).execute(new Integer[] { Integer.valueOf(2) });
                    } else {
                        // "Later" starts from the last connection shown. With firstIndex 15,
                        // pageSize 20 and 30 connections, that is index min(34, 29) = 29.
                        int j = this.connectionList.getSourceDirection() == null
                                ? this.connectionList.getCount() - 1
                                : Math.min(this.firstIndex + this.pageSize - 1, this.connectionList.getCount() - 1);
                        Departure localLastItem = this.connectionList.itemAt(j);
                        this.selectedTime = LocaleTimeUtil.createDateTime(
                                localLastItem.getRevision(), localLastItem.getSpan(0));
                        if (this.connectionList.getSourceDirection() == null) {
                            this.pendingAction = 2;
                            this.pendingTask = new ProgressScreen(
                                    LocaleTimeUtil.translate("CP2W_ASK_INET"), this, this);
                            Talnolor.pushScreen(this.pendingTask);
                        } else {
                            // look twelve hours back from the selected connection
                            TalnolorTime localTalnolorTime = new TalnolorTime();
                            localTalnolorTime.setMillis(this.selectedTime.getMillis() - 43200000L);
                            this.connectionList.setCurrentTime(localTalnolorTime);
                            int i = this.connectionList.indexAfter(this.selectedTime);
                            if (i == 0) {
                                StringBuffer localStringBuffer = new StringBuffer()
                                        .append(LocaleTimeUtil.translate("OV_NOFOUND")).append("\n\n")
                                        .append(this.connectionList.getSourceDirection().getName());
                                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                                        localStringBuffer.toString(), this));
                            } else {
                                // Same centring as the "before" case: firstIndex = max(0, i -
                                // pageSize/2), then the row is selected among the rebuilt rows.
                                this.firstIndex = Math.max(0, i - this.pageSize / 2);
                                reset();
                                scrollToConnection(i - this.firstIndex);
                            }
                        }
                    }
                } else if (localItemTableModel != null) {
                    Talnolor.pushScreen(new ConnectionScreen(
                            localItemTableModel, this.connectionList, this));
                }
            } else if (paramCommand == this.cmdWap && localItemTableModel != null) {
                // run() reads the selected row's tag again when it executes, so the WAP request
                // uses whatever row is selected at that moment.
                this.pendingAction = 0;
                this.pendingTask = new ProgressScreen(LocaleTimeUtil.translate("CMD_WAP"), this, this);
                Talnolor.pushScreen(this.pendingTask);
            } else if (paramCommand == this.cmdRealtimeInfo) {
                new RealtimeLoader(this);
            } else if (paramCommand == this.cmdSaveCalendar && localItemTableModel != null) {
                // A connection made of one section of kind 1 is not exported; an info dialog is
                // shown and the method returns.
                if (localItemTableModel.getCount() == 1 && localItemTableModel.getKind(0) == 1) {
                    ScreenController.getInstance(Talnolor.instance).navigate(new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"),
                            LocaleTimeUtil.translate("CAL_NOSAVED"), null, null), this);
                    return;
                }
                // Result 1 reports success, 2 a time zone notice, and any other value a PIM error.
                int i = new CalendarExporter().addEventToCalendar(localItemTableModel);
                NativeDialog localNativeDialog;
                if (i == 1) {
                    localNativeDialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"),
                            LocaleTimeUtil.translate("CAL_SAVED"), null, null);
                } else if (i == 2) {
                    localNativeDialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"),
                            LocaleTimeUtil.translate("CAL_TIMEZONE"), null, null);
                } else {
                    localNativeDialog = new NativeDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                            LocaleTimeUtil.translate("CAL_PIM_FEHLER"), null, null);
                }
                localNativeDialog.setTimeout(-1L);
                ScreenController.getInstance(Talnolor.instance).navigate(localNativeDialog, this);
            }
        } else {
            // Both new-time commands open an empty time selection dialog for the same owner.
            Talnolor.pushScreen(new TimeSelectionDialog(this.connectionList.getOwner(), this));
        }
    }

    /**
     * Moves the navigator to the requested time, shows the page from the first connection and
     * selects the first connection at or after that time. Without a fallback, if selectPrevious()
     * succeeds but its last connection still departs before the requested time, the requested time
     * is set again.
     */
    public void jumpToTime(TalnolorTime paramTalnolorTime) {
        this.connectionList.setCurrentTime(paramTalnolorTime);
        if ((!this.connectionList.hasFallback())
                && (this.connectionList.getCount() > 0)
                && (this.connectionList.selectPrevious())) {
            Departure localItemTableModel = this.connectionList
                    .itemAt(this.connectionList.getCount() - 1);
            TalnolorTime localTalnolorTime = LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel
                            .getSpan(0));
            if (localTalnolorTime.getMinutes() < paramTalnolorTime.getMinutes()) {
                this.connectionList.setCurrentTime(paramTalnolorTime);
            }
        }
        this.firstIndex = 0;
        reset();
        scrollToConnection(this.connectionList.indexAfter(paramTalnolorTime));
    }

    /**
     * Appends a row for the navigator's primary item, showing the walking time from getWeight(0)
     * when it is not negative. A weight of 5 reads as the footpath label, then " 5 ", then the
     * plural minute unit; 1 uses the singular. Nothing is added when there is no primary item.
     */
    public void addFootpathItem(Vector paramVector) {
        Departure localItemTableModel = this.connectionList
                .getPrimaryItems();
        if (localItemTableModel != null) {
            String str = LocaleTimeUtil.translate("OV_FUSSWEG");
            int i = localItemTableModel.getWeight(0);
            if (i >= 0) {
                str = str + " " + i + " ";
                if (i == 1) {
                    str = str + LocaleTimeUtil.translate("DET_1MIN");
                } else {
                    str = str + LocaleTimeUtil.translate("DET_MIN");
                }
            }
            RouteItemView localRouteItemView = new RouteItemView(str);
            localRouteItemView.setSpacing(15658734);
            localRouteItemView.setSelectMode("iv");
            localRouteItemView.setStyleQuiet("TA_LIST_MEMBER");
            // The tag makes this row open the connection detail screen when it is selected with
            // OK.
            localRouteItemView.setTag(localItemTableModel);

            if (RealtimeLoader.hasData()) {
                try {
                    localRouteItemView.setLeftIcon(new IconSprite(
                            this.rtImage, Integer
                                    .parseInt((String) this.iconIds
                                            .get("UNKNOWN"))));
                } catch (Exception localException) {
                }
            }
            paramVector.addElement(localRouteItemView);
        }
    }

    /**
     * Public entry point for rebuilding the rows from outside this class.
     */
    public void rebuildList() {
        reset();
    }

    @Override
    public void onHide() {
        super.onHide();
        this.minuteTimer.cancel();
    }

    /**
     * Runs the work chosen by pendingAction and reports progress on pendingTask. Every branch
     * except the WAP request ends by pushing either this screen or a message dialog, or returns
     * early.
     */
    @Override
    public void run() {
        // Installs the queried journey as the secondary list. firstIndex is then moved only as far
        // as the connection at selectedTime needs to lie within pageSize rows from it.
        if (this.pendingAction == 3) {
            this.pendingTask.setLevel(3);
            BinaryDataReader localBinaryDataReader = TalnolorRequestTask
                    .queryJourney(this.pendingTask,
                            this.connectionList.getOwner(), this,
                            this.selectedTime);
            if (localBinaryDataReader != null) {

                this.pendingTask.setTotal(1);

                ScheduleWindow localScheduleWindow = new ScheduleWindow(
                        this.connectionList.getOwner(), localBinaryDataReader,
                        this.selectedTime);
                this.connectionList.setSecondaryList(localScheduleWindow);
                int i = this.connectionList.indexAfter(this.selectedTime);
                if (i < this.firstIndex) {
                    this.firstIndex = i;
                }
                if (i >= this.firstIndex + this.pageSize) {
                    this.firstIndex = Math.max(0, i - this.pageSize);
                }

                this.pendingTask.setTotal(2);

                reset();
                scrollToConnection(i - this.firstIndex);

                // The message text uses <br> and <b> markup: a status line, then a title and text
                // for each entry, where a text of "---" is left out.
                StringBuffer localStringBuffer = new StringBuffer("");
                localStringBuffer.append("<br>");
                localStringBuffer.append(
                        LocaleTimeUtil.translate("RT_MSG_"
                                + localScheduleWindow.getConnectionSet().getStatus()))
                        .append(", ");
                localStringBuffer
                        .append(localBinaryDataReader.hasEntries() ? LocaleTimeUtil
                                .translate("RT_HIM_1") : LocaleTimeUtil
                                .translate("RT_HIM_0")).append("<br><br>");

                for (Enumeration localEnumeration = localBinaryDataReader.getEntries(); localEnumeration
                        .hasMoreElements();) {
                    int j = ((Integer) localEnumeration.nextElement())
                            .intValue();
                    localStringBuffer.append("<b>")
                            .append(localBinaryDataReader.getMessageTitle(j))
                            .append("</b><br>");
                    String str = localBinaryDataReader.getMessageText(j);
                    if (!str.equals("---")) {
                        localStringBuffer.append(str).append("<br>");
                    }
                    localStringBuffer.append("<br>");
                }
                this.pendingTask.reset();
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
                        .translate("RT_GEFINFO"), localStringBuffer.toString(),
                        this));
            }
        } else if (this.pendingAction == 0) {
            Departure localItemTableModel = (Departure) getSelectedItem()
                    .getTag();
            startWapRequest(this.pendingTask, localItemTableModel, this);
        } else if (this.pendingAction == 1) {
            this.pendingTask.setLevel(5);
            int oldCount = this.connectionList.getCount();
            Departure localItemTableModel = this.connectionList.itemAt(0);
            TalnolorTime oldFirstTime = LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel.getSpan(0));
            localItemTableModel = this.connectionList.itemAt(oldCount - 1);
            TalnolorTime oldLastTime = LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel.getSpan(0));
            // With a P2W server, a failed capability sync aborts the whole paging. If the old
            // first departure matches a stored relation, the primary list is reloaded, and a load
            // failure shows its message with parentScreen as the back target.
            if (Talnolor.hasP2wServer()) {
                if (!new SyncCommandHandler(this.parentScreen).processSyncCapabilities(this.pendingTask, this, false)) {
                    return;
                }
                this.pendingTask.setTotal(1);
                if (RelationList.matchesRelation(this.connectionList.getOwner(), oldFirstTime)) {
                    DataLoader localDataLoader;
                    try {
                        localDataLoader = new DataLoader(this.connectionList.getOwner());
                    } catch (Throwable localThrowable) {
                        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), localThrowable.getMessage(), this.parentScreen));
                        return;
                    }
                    this.connectionList.setPrimaryList(localDataLoader);
                }
            }
            this.pendingTask.setTotal(2);
            // A scroll context of "---" means none and is sent as null. The false flag requests
            // the earlier page, and the pendingAction 2 branch passes true.
            String str = this.connectionList.getSecondarySource().getScrollContext();
            if (str.equals("---")) {
                str = null;
            }
            BinaryDataReader localBinaryDataReader = TalnolorRequestTask.queryJourneyPage(this.pendingTask,
                    this.connectionList.getSecondarySource().getLabel(),
                    this.connectionList.getSecondarySource().getSequence(), str, false, this);
            if (localBinaryDataReader != null) {
                this.pendingTask.setTotal(3);
                ScheduleWindow localScheduleWindow = new ScheduleWindow(
                        this.connectionList.getOwner(), localBinaryDataReader, null);

                this.connectionList.setSecondaryList(localScheduleWindow);
                // The window starts at the earliest new connection, so the earlier connections
                // join the list.
                this.connectionList.setCurrentTime(localScheduleWindow.getEarliest());
                Departure departure = this.connectionList.itemAt(0);
                TalnolorTime newFirstTime = LocaleTimeUtil.createDateTime(
                        departure.getRevision(),
                        departure.getSpan(0));

                departure = this.connectionList.itemAt(this.connectionList.getCount() - 1);
                TalnolorTime newLastTime = LocaleTimeUtil.createDateTime(
                        departure.getRevision(),
                        departure.getSpan(0));
                if ((this.connectionList.getCount() != oldCount)
                        || (newFirstTime.getMinutes() != oldFirstTime.getMinutes())
                        || (newLastTime.getMinutes() != oldLastTime.getMinutes())) {

                    // Selects the connection just before the former first one. scrollToConnection
                    // counts from firstIndex, which this branch leaves unchanged.
                    int i = this.connectionList.indexAfter(this.selectedTime);
                    this.pendingTask.setTotal(4);
                    reset();
                    scrollToConnection(i - 1);
                    this.pendingTask.reset();
                    Talnolor.pushScreen(this);
                } else {
                    this.pendingTask.reset();
                    Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("OV_NOFOUND"), this));
                }
            }
        } else if (this.pendingAction == 2) {
            this.pendingTask.setLevel(5);
            int oldCount = this.connectionList.getCount();
            Departure localItemTableModel = this.connectionList.itemAt(0);
            TalnolorTime oldFirstTime = LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel.getSpan(0));
            localItemTableModel = this.connectionList.itemAt(oldCount - 1);
            TalnolorTime oldLastTime = LocaleTimeUtil.createDateTime(
                    localItemTableModel.getRevision(), localItemTableModel.getSpan(0));
            if (Talnolor.hasP2wServer()) {
                if (!new SyncCommandHandler(this.parentScreen).processSyncCapabilities(this.pendingTask, this, false)) {
                    return;
                }
                this.pendingTask.setTotal(1);
                if (RelationList.matchesRelation(this.connectionList.getOwner(), oldFirstTime)) {
                    DataLoader localDataLoader;
                    try {
                        localDataLoader = new DataLoader(this.connectionList.getOwner());
                    } catch (Throwable localThrowable) {
                        Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), localThrowable.getMessage(), this.parentScreen));
                        return;
                    }
                    this.connectionList.setPrimaryList(localDataLoader);
                }
            }
            this.pendingTask.setTotal(2);
            String str = this.connectionList.getSecondarySource().getScrollContext();
            if (str.equals("---")) {
                str = null;
            }
            BinaryDataReader localBinaryDataReader = TalnolorRequestTask.queryJourneyPage(this.pendingTask,
                    this.connectionList.getSecondarySource().getLabel(),
                    this.connectionList.getSecondarySource().getSequence(), str, true, this);
            if (localBinaryDataReader != null) {
                this.pendingTask.setTotal(3);
                ScheduleWindow localScheduleWindow = new ScheduleWindow(
                        this.connectionList.getOwner(), localBinaryDataReader, null);

                this.connectionList.setSecondaryList(localScheduleWindow);
                // start no earlier than 23:59 hours before the latest connection
                long startMillis = Math.max(localScheduleWindow.getLatest().getMillis() - 82800000L - 3540000L,
                        localScheduleWindow.getEarliest().getMillis());
                TalnolorTime startTime = new TalnolorTime();
                startTime.setMillis(startMillis);
                this.connectionList.setCurrentTime(startTime);
                Departure departure = this.connectionList.itemAt(0);
                TalnolorTime newFirstTime = LocaleTimeUtil.createDateTime(
                        departure.getRevision(),
                        departure.getSpan(0));

                departure = this.connectionList.itemAt(this.connectionList.getCount() - 1);
                TalnolorTime newLastTime = LocaleTimeUtil.createDateTime(
                        departure.getRevision(),
                        departure.getSpan(0));
                if ((this.connectionList.getCount() != oldCount)
                        || (newFirstTime.getMinutes() != oldFirstTime.getMinutes())
                        || (newLastTime.getMinutes() != oldLastTime.getMinutes())) {

                    int i = this.connectionList.indexAfter(this.selectedTime);
                    int k = this.connectionList.itemAt(i).getSpan(0);
                    // move on to the last connection with the same departure time
                    while (i != 0 && i < this.connectionList.getCount() - 1
                            && this.connectionList.itemAt(i + 1).getSpan(0) == k) {
                        i++;
                    }
                    this.pendingTask.setTotal(4);
                    // The page ends near connection i, and the selection is placed one row past i
                    // - firstIndex.
                    this.firstIndex = Math.max(0, i - this.pageSize);
                    reset();
                    scrollToConnection(i - this.firstIndex + 1);
                    this.pendingTask.reset();
                    Talnolor.pushScreen(this);
                } else {
                    this.pendingTask.reset();
                    Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("OV_NOFOUND"), this));
                }
            }
        }
    }
}
