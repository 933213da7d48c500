/*
 * Lets the user ask a server which trip they are on, using a train name and, when the checkbox is
 * set, recent GPS positions. The constructor builds a title row, a send-position checkbox, a
 * more/less group holding the train-name field, and a search row. Ok on the search row either
 * obtains a GpsTracker or goes on without one. startMatch then hands this object to a
 * ProgressScreen as listener and runnable. run waits for positions when tracking, builds the XML
 * request URL, then downloads and parses the answer into a MatchResultForm and pushes it. An empty
 * URL or a parse failure pushes a MessageDialog instead.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Vector;

public class MatchMeScreen extends TextInputScreen implements ActionListener, SelectionListener, Runnable {

    public MatchMeScreen(Screen parent) {
        super();
        this.parent = parent;
        addItem(okCommand);
        addItem(backCommand);
        // Actions from this screen's commands and rows reach onAction through the
        // FormActionListener wrapper.
        setActionListener(this);
        RouteItemView[] titleItems = {new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("ON_THE_WAY"))};
        titleItems[0].setSingleLine(true);
        titleItems[0].setAlignments(new String[]{"B"});
        // The logo row is placed among the commands, not the selectable items.
        setCommands(titleItems);
        searchItem = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("SEARCH_CURRENT_TRIP"));
        searchItem.setStyleQuiet("TA_NEXT");
        // Starts with the value "0". onAction reads the state back as element 1 of the String[]
        // tag and compares it with "0" and "1".
        sendPositionItem = new CheckBoxItem(LocaleTimeUtil.translate("SEND_POSITION"), checkboxKey, "0");
        sendPositionItem.setCompact(true);
        passedStationField = new InputField(LocaleTimeUtil.translate("PASSED_STATION"), passedStationKey, "", 0, 50, this);
        trainNameField = new InputField(LocaleTimeUtil.translate("TRAIN_NAME"), trainNameKey, "", 0, 50, this);
        Vector vector = new Vector();
        vector.addElement(trainNameField);
        // The train-name field sits both inside this group and directly in the item list.
        checkboxGroup = new MoreLessItem(false, vector);
        // The selection index is still -1 here, so setItems turns it into 0 and the checkbox row
        // starts selected.
        setItemsKeepSelection(new RouteItemView[]{sendPositionItem, checkboxGroup, trainNameField, searchItem});
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onAction(Command command, Screen screen) {
        // Read once up front, so ok is judged by the row that was selected when the command
        // arrived.
        RouteItemView selectedItem = getSelectedItem();
        if (command == backCommand) {
            Talnolor.pushScreen(parent);
        } else if (command == clearCommand) {
            invalidateView();
        } else if (command == okCommand && selectedItem == sendPositionItem) {
            // When the checkbox reads "0", the group is collapsed as well.
            if (((String[]) sendPositionItem.getTag())[1].equals("0")) {
                checkboxGroup.setCompact(true);
            }
        } else if (command == okCommand && selectedItem == checkboxGroup) {
            // When the group is not expanded, the checkbox row is compacted too.
            if (!checkboxGroup.isExpanded()) {
                sendPositionItem.setCompact(true);
            }
        } else if (command == okCommand && selectedItem == searchItem) {
            // A tracker is requested only when the checkbox reads "1".
            if (((String[]) sendPositionItem.getTag())[1].equals("1")) {
                gpsTrace = GpsTracker.getInstance(PlaceholderView.reset(), this);
                // With no tracker, a PlaceholderView is pushed and no match is started here.
                if (gpsTrace == null) {
                    Talnolor.pushScreen(new PlaceholderView(this, this, 0, false));
                } else {
                    startMatch(gpsTrace);
                }
            } else {
                // A null tracker makes buildRequestUrl() send the train name alone, with no TracePoint
                // elements.
                startMatch((GpsTracker) null);
            }
        }
    }

    /**
     * run() and buildRequestUrl() read the tracker stored here. The progress screen gets this object as both
     * listener and runnable.
     */
    public void startMatch(GpsTracker gpsTracker) {
        gpsTrace = gpsTracker;
        progressDialog = new ProgressScreen(LocaleTimeUtil.translate("MATCHME_REQ"), this, this);
        ScreenController.getInstance(Talnolor.instance).switchTo(progressDialog);
    }

    @Override
    public void onSelected(StopLocation stopLocation, int i) {
    }

    /**
     * Example: train name ICE 5 with no tracker gives the built base URL, "?", the ReqC header,
     * then <MatchReq searchString="ICE 5"></MatchReq></ReqC>. An empty name drops the attribute.
     * With a tracker but no usable points, the result is "", which run reports as missing
     * coordinates.
     */
    public String buildRequestUrl() {
        UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_MATCHME_SERVER"), (String) Talnolor.config.get("URL_MATCHME_DOCUMENT"));
        String str = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ReqC ver=\"" + Talnolor.getVersion() + "\" prod=\"h2gversion\" lang=\"DE\">";
        String matchReq = str + "<MatchReq ";
        if (trainNameField.getTag() != null && ((String) trainNameField.getTag()).length() != 0) {
            matchReq = matchReq + "searchString=\"" + escapeXml((String) trainNameField.getTag()) + "\"";
        }
        String request = matchReq + ">";
        if (gpsTrace != null) {
            // buildTracePoints is empty when the history is empty or the tracker mode isn't 2.
            if (buildTracePoints().length() == 0) {
                return "";
            }
            request = request + buildTracePoints();
        }
        return urlBuilder.build() + "?" + (request + "</MatchReq></ReqC>");
    }

    // Escapes text for use inside an XML attribute value
    private static String escapeXml(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Each character is mapped once, so existing entities get escaped again: "&amp;"
            // becomes "&amp;amp;".
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    public String buildTracePoints() {
        // Needs gpsTrace to be set; buildRequestUrl calls it only when it is.
        Vector vector = gpsTrace.getHistory();
        if (vector == null || vector.size() == 0) {
            return "";
        }
        if (gpsTrace.getMode() != 2) {
            return "";
        }
        String str = "";
        for (int i = 0; i < vector.size(); i++) {
            // Each history entry must split on "#" into exactly seven fields, or it is skipped.
            // For example, "a#b#c#d#e#f#g" yields x='a' y='b' deviation='c' timeStart='d'
            // dateStart='e' timeStop='f' dateStop='g', with z fixed at 0 and type WGS84.
            String[] split = TextUtils.split((String) vector.elementAt(i), "#");
            if (split.length == 7) {
                str = str + "<TracePoint x='" + split[0] + "' y='" + split[1] + "' z='0' type='WGS84' deviation='" + split[2] + "' timeStart='" + split[3] + "' dateStart='" + split[4] + "' timeStop='" + split[5] + "' dateStop='" + split[6] + "'/>\n";
            }
        }
        return str;
    }

    @Override
    public void run() {
        progressDialog.setLevel(4);
        if (gpsTrace != null) {
            // Polling starts only when a tracker was given.
            gpsTrace.startPolling();

            long time = System.currentTimeMillis();

            // give the tracker two seconds to collect positions
            while (System.currentTimeMillis() - time < 2000) {
                // The wait spins with Thread.yield instead of sleeping, so this thread stays busy
                // for the two seconds.
                Thread.yield();
            }
        }

        // The total is set to 0, 1, 2 and 3 as the URL, download, parse and final steps are
        // reached.
        progressDialog.setTotal(0);
        String url = buildRequestUrl();
        // An empty URL means the tracker gave no usable points.
        if (url.length() == 0) {
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("NO_COOR") + " " + LocaleTimeUtil.translate("TRY_LATER"), this));
            return;
        }
        progressDialog.setTotal(1);
        byte[] download;
        try {
            // Language placeholders in the URL are filled in before the download, which reports to
            // the progress screen.
            download = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(url), progressDialog);
        } catch (NetworkException e) {
            // The network error screen is pushed only when the progress screen is no longer
            // active.
            if (!progressDialog.isActive()) {
                Talnolor.pushScreen(e.buildErrorScreen(this));
            }
            return;
        }
        progressDialog.setTotal(2);
        MatchResultForm matchResultForm = new MatchResultForm(this);
        // The parser feeds the response into the result form. Any exception while parsing shows
        // MATCH_ERR and stops the run.
        XmlStreamParser xmlStreamParser = new XmlStreamParser(matchResultForm);
        try {
            xmlStreamParser.parse(download);
        } catch (Exception e) {
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("MATCH_ERR"), this));
            return;
        }
        progressDialog.setTotal(3);
        // The progress screen is reset before the result form is pushed.
        progressDialog.reset();
        Talnolor.pushScreen(matchResultForm);
    }

    private Screen parent = null;
    private RouteItemView searchItem = null;
    private CheckBoxItem sendPositionItem = null;
    private InputField passedStationField = null;
    private InputField trainNameField = null;
    private MoreLessItem checkboxGroup;
    /**
     * Keys handed to the checkbox and the input fields when they are created.
     */
    private String checkboxKey = "checkbox";
    private String passedStationKey = "passedstation";
    private String trainNameKey = "trainname";
    /**
     * Null when matching by train name alone; set by startMatch.
     */
    private GpsTracker gpsTrace;
    private ProgressScreen progressDialog;
}
