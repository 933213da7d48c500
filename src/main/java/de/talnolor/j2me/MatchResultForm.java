/*
 * Lists train matches built from a stream of parsed elements passed to handleRequest. close starts
 * an empty match list, handleRequest collects one entry's fields and appends a row at each
 * /MatchResEntry, and reset shows the collected rows. matches is null until close runs, so close
 * must come before any handleRequest or reset call. Choosing a row turns its stored fields into an
 * ItemListModel and opens a StopoverScreen on it.
 */
package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;

public class MatchResultForm extends FormScreen implements
        ActionListener, RequestHandler {
    private Screen handler;
    private Vector matches = null;
    private int parseState = 0;
    String name = null;
    Hashtable params = null;
    String prevStopName = null;
    String nextStopName = null;
    TalnolorTime departureTime = null;
    TalnolorTime arrivalTime = null;
    String direction = null;

    public MatchResultForm(Screen screen) {
        this.handler = screen;
        addItem(this.backCommand);
        setActionListener(this);

        setDefaultItem(new RouteItemView(LocaleTimeUtil.translate("OV_NOFOUND")));
        setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage),
                LocaleTimeUtil.translate("MATCH_VIEW")));
    }

    /**
     * Reads four, two and two digits from the start of data; the middle pair is stored minus one.
     * Null data leaves the new TalnolorTime untouched.
     */
    TalnolorTime parseDate(String data) {
        TalnolorTime cal = new TalnolorTime();

        if (data != null) {
            cal.setField(Calendar.YEAR, Integer.parseInt(data.substring(0, 4)));
            cal.setField(Calendar.MONTH, Integer.parseInt(data.substring(4, 6)) - 1);
            cal.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(data.substring(6, 8)));
        }
        return cal;
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onAction(Command command, Screen screen) {
        if (command == this.backCommand) {
            Talnolor.pushScreen(this.handler);
        } else if (command == this.okCommand) {
            RouteItemView selection = getSelectedItem();
            if (selection == null) {
                return;
            }

            // The tag is the params table filled in handleRequest. Its "date" key is present only
            // if a departure Time was parsed for that entry.
            Hashtable tags = (Hashtable) selection.getTag();
            ItemListModel trainItem = new ItemListModel(
                    (String) tags.get("name"), (Integer) tags.get("PrevStop"),
                    (Integer) tags.get("NextStop"), LocaleTimeUtil
                    .toDayNumber((TalnolorTime) tags.get("date")),
                    LocaleTimeUtil.toTimeValue((TalnolorTime) tags.get("date")),
                    (String) tags.get("direction"));

            StopoverScreen route = new StopoverScreen(trainItem, null, this);
            route.setTrainIndex(0);
            // Drives the new screen as though its showStopsCommand had been pressed on it.
            route.onAction(route.showStopsCommand, route);
        }
    }

    // time format "dd?hh?mm": day offset, hours, minutes
    void addTime(TalnolorTime date, String elements) {
        int days = Integer.parseInt(elements.substring(0, 2));
        // "00d08:15" keeps the day and sets 08:15, while "01d08:15" first adds 86,400,000 ms (one
        // day).
        date.setMillis(date.getMillis() + 86400000L * days);
        date.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(elements.substring(3, 5)));
        date.setField(Calendar.MINUTE, Integer.parseInt(elements.substring(6, 8)));
    }

    @Override
    public boolean handleRequest(String element, Hashtable data, boolean first,
                                 String time) {
        if (element.equals("MatchResEntry")) {
            this.direction = ((String) data.get("direction"));
            this.name = ((String) data.get("name"));
            this.departureTime = parseDate((String) data.get("date"));

            // Both times are parsed separately from the same date, so later addTime calls change
            // departure and arrival independently.
            this.arrivalTime = parseDate((String) data.get("date"));
            // A new table per entry keeps the tag of each finished row unchanged by later entries.
            this.params = new Hashtable();
            this.params.put("name", this.name);
            if (this.direction != null)
                this.params.put("direction", this.direction);
        } else if (element.equals("JHandle")) {
            this.params.put("tNr",
                    new Integer(Integer.parseInt((String) data.get("tNr"))));
            this.params
                    .put("puic", new Integer(Integer.parseInt((String) data.get("puic"))));
            this.params.put("cycle",
                    new Integer(Integer.parseInt((String) data.get("cycle"))));
            this.params
                    .put(
                            "ptimestamp",
                            new Integer(Integer.parseInt((String) data
                                    .get("ptimestamp"))));
        } else if (element.equals("PrevStop")) {
            // parseState is 0 outside any stop, 1 inside PrevStop, 2 inside NextStop, 3 inside
            // PrevStop's Dep and 4 inside NextStop's Arr. Only states 3 and 4 give a Time element
            // meaning.
            this.parseState = 1;
        } else if (element.equals("NextStop")) {
            this.parseState = 2;
        } else if ((element.equals("/PrevStop")) || (element.equals("/NextStop"))) {
            this.parseState = 0;
        } else if (element.equals("Station")) {
            if (this.parseState == 1) {
                this.prevStopName = ((String) data.get("name"));
                this.params.put("PrevStop",
                        new Integer(Integer.parseInt((String) data.get("externalStationNr"))));
            } else if (this.parseState == 2) {
                this.nextStopName = ((String) data.get("name"));
                this.params.put("NextStop",
                        new Integer(Integer.parseInt((String) data.get("externalStationNr"))));
            }
        } else if ((this.parseState == 1) && (element.equals("Dep"))) {
            this.parseState = 3;
        } else if ((this.parseState == 3) && (element.equals("/Dep"))) {
            this.parseState = 1;
        } else if ((this.parseState == 2) && (element.equals("Arr"))) {
            this.parseState = 4;
        } else if ((this.parseState == 4) && (element.equals("/Arr"))) {
            this.parseState = 2;
        } else if (element.equals("Time")) {
            if (this.parseState == 3) {
                addTime(this.departureTime, time);
                // Only the departure time is stored, under "date". The arrival time is used for
                // the subtitle alone.
                this.params.put("date", this.departureTime);
            } else if (this.parseState == 4) {
                addTime(this.arrivalTime, time);
            }
        } else if ((element.equals("/MatchResEntry"))
                && (this.name != null)) {
            StringBuffer formattedName = new StringBuffer(this.name);

            for (int i = formattedName.toString().indexOf("  "); i != -1; i = formattedName
                    .toString().indexOf("  ")) {
                // Each pass removes one character of the first double space, so "IC   5" becomes
                // "IC 5".
                formattedName.deleteCharAt(i);
            }
            String displayName = formattedName.toString().trim();
            if (this.direction != null) {
                displayName = displayName + " "
                        + LocaleTimeUtil.translate("TO") + " " + this.direction;
            }

            RouteItemView item = new RouteItemView(displayName);
            item.setTitle(LocaleTimeUtil.translate("OV_HEAD_AB") + " "
                    + LocaleTimeUtil.formatTime(this.departureTime) + " "
                    + this.prevStopName);
            item.setSubtitle(LocaleTimeUtil.translate("OV_HEAD_AN") + " "
                    + LocaleTimeUtil.formatTime(this.arrivalTime) + " "
                    + this.nextStopName);
            item.setTag(this.params);
            item.setPrimaryText(displayName);
            this.matches.addElement(item);
        }
        // Always returns false, whatever element was handled.
        return false;
    }

    @Override
    public void close() {
        this.matches = new Vector();
    }

    @Override
    public void reset() {
        // An empty result leaves the list as it was, showing the OV_NOFOUND default item.
        if (this.matches.size() != 0) {
            RouteItemView[] itemList = new RouteItemView[this.matches.size()];

            this.matches.copyInto(itemList);
            setItemsKeepSelection(itemList);
        }
    }
}
