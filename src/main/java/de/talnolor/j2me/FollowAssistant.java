/*
 * Runs a live follow-me view for one saved connection: it shows where the traveller is, what to do
 * next and the most urgent disruption. The constructor builds three header rows, and
 * `create`/`restoreAssistant` persist or reload the constructor arguments through the
 * "param_assistant" cache. `onShow` starts stopover loading. `run` loads stopovers (loadState 2)
 * or stop coordinates (loadState 999). Each `rebuildList` call ends in `refresh`, which derives a
 * status, a priority-ranked message text and a countdown from the entries that `collectItems`
 * gathers. `refresh` also reloads the connection once `intervalMs` has elapsed since `lastUpdate`.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import java.util.Hashtable;
import java.util.Vector;

public class FollowAssistant extends ConnectionScreen {

    /**
     * Connection being followed; `refresh`, `onShow` and `run` reset and reload it, and its
     * revision is the base for every planned time conversion.
     */
    Departure trip = null;
    private TimeNavigator request = null;
    private boolean useLocating = false;
    /**
     * Holds the refresh interval in milliseconds once the constructor runs, e.g. 5 minutes becomes
     * 300000; 0 disables periodic reloads in `refresh` and lets `onShow` reuse cached stopovers.
     */
    private int intervalMs = 5;
    private boolean started = false;
    /**
     * Header rows 1 to 3: `refresh` writes the position text to `posLabel`, the short next action
     * to `shortLabel` and the short top-priority alert to `alertLabel`.
     */
    private RouteItemView posLabel = new RouteItemView("");
    private RouteItemView shortLabel = new RouteItemView("");
    private RouteItemView alertLabel = new RouteItemView("");
    private RouteItemView pendingLabel = null;
    /**
     * Last status computed by `refresh`, using the same 0 to 3 codes as its local status.
     */
    private int state = 2;
    /**
     * Name of the entry `refresh` picked as current stop, or null when the position is unknown;
     * the reroute command uses it as the new start.
     */
    private String targetId = null;
    /**
     * Set in the constructor when GPS is used; `onSelect` then starts the coordinate download
     * (loadState 999) once the trip is complete, and clears the flag.
     */
    private volatile boolean waitingForInet = false;
    /**
     * Stop name to `StopLocation` with coordinates, filled by `run` in loadState 999 and read by
     * `distanceText`.
     */
    private Hashtable coordCache = new Hashtable();
    private long startTime = -1;
    private long refreshTime = -1;
    private GpsTracker gpsTracker = null;
    private Screen parent = null;
    /**
     * Set at the start of stopover loading in `run`; the next `onSelect` consumes it and shows an
     * error when the trip is still incomplete.
     */
    private volatile boolean noStopovers = false;
    private int lastIndex = -1;
    private String nextActionText = "";
    private String importantMessage = "";
    /**
     * Time of the last connection reload; `refresh` compares it with `intervalMs` to decide
     * between recomputing and reloading.
     */
    private long lastUpdate = -1;
    private int textColor = -1;
    /**
     * Start of the two-minute grace window in `refresh` during which the user's own selection is
     * kept instead of jumping to the active entry.
     */
    private long alertStartTime = -1;
    /**
     * Raised by the OK command and `onEnterDone`; the next `refresh` turns it into a new
     * `alertStartTime`.
     */
    private volatile boolean detailChanged = false;
    /**
     * True when `onShow` finds cached stopovers with a zero interval; `run` then skips the network
     * fetch and loads them from the cache.
     */
    private volatile boolean stopoverPending = false;

    /**
     * Builds the header rows and converts the interval from minutes to milliseconds. With
     * `doClearCaches`, it empties the stopover and coordinate caches so that no data from an
     * earlier follow session is reused.
     */
    private FollowAssistant(Departure t, TimeNavigator q, Screen s, boolean useLocat, int intervalMinutes, boolean doClearCaches) {
        super(t, q, s);
        parent = s;
        trip = t;
        request = q;
        useLocating = useLocat;
        // Minutes to milliseconds, e.g. 3 becomes 180000; `saveState` and the config label divide
        // by 60000 to get minutes back.
        intervalMs = intervalMinutes * 60 * 1000;

        titles = new String[2];
        titles[0] = LocaleTimeUtil.translate("FOLLOW_ASSISTANT");
        titles[1] = "";

        // Row 0 is the logo and title header; rows 1 to 3 are the label fields that `refresh`
        // updates in place, so they must stay the same objects.
        rowItems = new RouteItemView[4];
        rowItems[0] = new RouteItemView(new IconSprite[]{new IconSprite(Talnolor.logoImage)},
                titles, frameCodes);
        rowItems[0].setIndent(0);
        titles[1] = "";
        rowItems[1] = posLabel;
        rowItems[2] = shortLabel;
        rowItems[3] = alertLabel;

        setCommands(rowItems);
        addColoredItem(new RouteItemView(""));
        textColor = -1;

        // With GPS on, the coordinate download is deferred until the first `onSelect` after the
        // trip is complete.
        if (useLocating) {
            waitingForInet = true;
        }
        followAssistant = true;

        lastUpdate = new TalnolorTime().getMillis();

        // Each cache is opened, cleared and discarded in turn; every `open` in this class is
        // paired with a `discard`.
        if (doClearCaches) {
            RecordCache stopoverCache = RecordCache.open("stopover_assistant");
            stopoverCache.clear();
            RecordCache.discard("stopover_assistant");
            RecordCache coordsCache = RecordCache.open("coords_assistant");
            coordsCache.clear();
            RecordCache.discard("coords_assistant");
        }
    }

    /**
     * Returns the distance between two coordinate pairs through `DistanceCalculator`. It returns
     * -1 when the "microedition.configuration" property is missing or ends in "1.0", without using
     * the calculator.
     */
    private int computeDistance(int lastX, int lastY, int x, int y) {
        String conf = System.getProperty("microedition.configuration");
        if (conf != null && !conf.endsWith("1.0")) {
            return new DistanceCalculator(this).distance(lastX, lastY, x, y);
        } else {
            return -1;
        }
    }

    /**
     * Returns the position of the last entry that shares the `index` of the entry at `firstItem`,
     * scanning forward. Example: with indices [5,5,7] and `firstItem` 0, the scan stops at
     * position 2 and returns 1. With [5,5] it returns 1, the last position. A start at the last
     * position returns that position.
     */
    private int findGroupEnd(int firstItem, Vector items) {
        int i;
        int index = firstItem;
        index = ((JourneyEntry) items.elementAt(index)).index;
        for (i = firstItem; i < items.size(); i++) {
            int g = ((JourneyEntry) items.elementAt(i)).index;
            if (g != index) {
                firstItem = i - 1;
                break;
            } else if (i == items.size() - 1) {
                firstItem = items.size() - 1;
                break;
            }
        }
        return firstItem;
    }

    /**
     * Rebuilds an assistant from the four values `saveState` wrote. It returns null when the cache
     * is empty, when any value fails to decode or when any value is missing. A restored assistant
     * keeps the stopover and coordinate caches, because `create` is called with `doClearCaches`
     * false.
     */
    public static Screen restoreAssistant(Screen parent) {
        byte[] connBytes = null;
        byte[] requestBytes = null;
        byte[] intervalBytes = null;
        byte[] locatingBytes = null;
        Departure connection = null;
        TripRequest requestParam = null;
        TimeNavigator q = null;
        byte locat = -1;
        byte refreshInterval = -1;
        RecordCache cache = RecordCache.open("param_assistant");
        // An empty cache means no session was saved; it is cleared and discarded before returning
        // null.
        if (cache.isEmpty()) {
            cache.clear();
            RecordCache.discard("param_assistant");
            return null;
        } else {
            try {
                connBytes = cache.getBytes("conn");
                requestBytes = cache.getBytes("requestparams");
                intervalBytes = cache.getBytes("rtinterval");
                locatingBytes = cache.getBytes("uselocating");

                // Any exception while decoding clears the saved parameters, so a broken record is
                // not retried on the next restore; the `finally` still discards the cache.
                connection = new ItemTableSnapshot(connBytes);
                requestParam = new TripRequest(requestBytes);
                q = new TimeNavigator(requestParam, null, null, null);
                // A missing or zero-length entry maps to -1, which the check below treats as "not
                // restorable".
                if (intervalBytes == null || intervalBytes.length <= 0) {
                    refreshInterval = -1;
                } else {
                    refreshInterval = intervalBytes[0];
                }
                if (locatingBytes == null || locatingBytes.length <= 0) {
                    locat = -1;
                } else {
                    locat = locatingBytes[0];
                }
            } catch (Exception e) {
                cache.clear();
                return null;
            } finally {
                RecordCache.discard("param_assistant");
            }
            if (connection == null || requestParam == null || q == null || refreshInterval == -1 || locat == -1) {
                return null;
            }
        }
        // The locating byte is written as 1 or 0 by `saveState`, so only 1 enables GPS.
        return FollowAssistant.create(connection, q, parent, locat == 1, refreshInterval, false);
    }

    /**
     * Constructs the assistant and writes its parameters immediately, so `restoreAssistant` can
     * bring the session back later.
     */
    public static Screen create(Departure t, TimeNavigator q, Screen s,
            boolean useLocat, int intervalMinutes, boolean doClearCaches) {
        FollowAssistant assistant = new FollowAssistant(t, q, s, useLocat, intervalMinutes, doClearCaches);

        try {
            // If saving throws, the caller gets an error dialog that is constructed with the
            // assistant as its third argument, instead of the bare assistant.
            assistant.saveState();
        } catch (Exception e) {
            return new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                    LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CANT_SAVE"), assistant);
        }
        return assistant;
    }

    /**
     * Appends `addition` to the combined message text, placing it first when its priority number
     * is lower, i.e. more urgent. Example: base "A" at prio 4 plus "B" at newPrio 2 gives
     * "B\n\nA"; at newPrio 11 it gives "A\n\nB". An empty base returns just the addition.
     */
    private String joinText(String base, String addition, int oldPrio, int newPrio) {
        if (newPrio < oldPrio) {
            return base.length() == 0 ? addition : addition + "\n\n" + base;
        } else {
            return base.length() == 0 ? addition : base + "\n\n" + addition;
        }
    }

    /**
     * Builds the distance text from the current GPS position to the entry at `endIndex`. It sums
     * the leg from the GPS point to the stop at `index` and each leg between consecutive stops up
     * to `endIndex`. It returns "" when GPS is off, no tracker exists, both GPS readings are 0, or
     * any stop in the range has no cached coordinates.
     */
    private String distanceText(Vector arrayItems, Hashtable hashCoords, int index, int endIndex) {
        String after = "";
        if (useLocating) {
            if (arrayItems.size() != 0 && hashCoords.size() != 0 && index < arrayItems.size() && endIndex < arrayItems.size()) {
                if (gpsTracker != null) {
                    int gpsx = gpsTracker.getLongitude();
                    int gpsy = gpsTracker.getLatitude();

                    // When both readings are 0, no distance is computed and the result stays "".
                    if (gpsx != 0 || gpsy != 0) {
                        int distance = 0;
                        for (int i = index; i <= endIndex; i++) {
                            int x = 0, y = 0;
                            if (i == index) {
                                x = gpsx;
                                y = gpsy;
                            } else {
                                // Legs after the first start at the previous stop's cached
                                // coordinates.
                                StopLocation tmpStopComb = (StopLocation) hashCoords.get(((JourneyEntry) arrayItems.elementAt(i - 1)).name);
                                if (tmpStopComb == null) {
                                    return "";
                                } else {
                                    x = tmpStopComb.getX();
                                    y = tmpStopComb.getY();
                                }
                            }
                            StopLocation tmpStopComb = (StopLocation) hashCoords.get(((JourneyEntry) arrayItems.elementAt(i)).name);
                            if (tmpStopComb == null) {
                                return "";
                            } else {
                                distance += computeDistance(x, y, tmpStopComb.getX(), tmpStopComb.getY());
                            }
                        }
                        // Below 1000 the value is truncated to hundreds of metres (850 gives "800
                        // m"); from 1000 it is truncated to whole kilometres (2600 gives "2 km").
                        int rounded = distance;
                        if (rounded < 1000) {
                            rounded = (rounded / 100) * 100;
                            after = rounded + " m";
                        } else {
                            rounded = rounded / 1000;
                            after = rounded + " km";
                        }
                    }
                }
            }
        }
        return after;
    }

    /**
     * Writes the serialized connection, the request parameters, the interval in minutes and the
     * GPS flag into "param_assistant" for `restoreAssistant`.
     */
    private void saveState() {
        byte[] connBytes = null;
        byte[] requestBytes = null;
        ItemTableSnapshot snapshot = new ItemTableSnapshot(trip);
        TripRequest requestParams = request.getOwner();
        connBytes = snapshot.toBytes();
        requestBytes = requestParams.toBytes();
        // If either serialization yields null, nothing is written and any earlier saved state
        // stays as it was.
        if (connBytes == null || requestBytes == null) {
            return;
        }
        RecordCache cache = RecordCache.open("param_assistant");
        try {
            cache.put("conn", connBytes);
            cache.put("requestparams", requestBytes);
            // The interval is stored as one byte of whole minutes; `restoreAssistant` reads
            // `intervalBytes[0]` back.
            cache.put("rtinterval", new byte[]{(byte) (intervalMs / 60000)});
            cache.put("uselocating", useLocating ? new byte[]{1} : new byte[]{0});
        } catch (Exception e) {
            cache.clear();
            throw e;
        } finally {
            RecordCache.discard("param_assistant");
        }
    }

    /**
     * Formats minutes as hours and minutes with translated units. Example: 75 gives "1 " +
     * TIM_1STD + ", 15 " + TIM_MIN, and 5 gives "5 " + TIM_MIN. Hours are only printed when at
     * least one full hour is present.
     */
    private String formatDuration(int delayTime) {
        StringBuffer sb = new StringBuffer();
        int hr = delayTime / 60;
        if (hr > 0) {
            sb.append(hr);
            sb.append(' ');
            sb.append(LocaleTimeUtil.translate(hr == 1 ? "TIM_1STD" : "TIM_STD"));
        }
        delayTime = delayTime % 60;

        if (sb.length() > 0) {
            sb.append(", ");
        }

        sb.append(delayTime).append(' ').append(LocaleTimeUtil.translate(delayTime == 1 ? "TIM_1MIN" : "TIM_MIN"));
        return sb.toString();
    }

    /**
     * Flattens the list rows into `JourneyEntry` objects. A row tagged with an Integer sets the
     * current group number. A row tagged with a Vector of at least four elements becomes an entry
     * of that group, built from element 3.
     */
    private Vector collectItems() {
        Vector arrayItems = new Vector();
        RouteItemView[] routeArray = getItems();
        int lastGroup = -1;
        for (int i = 0; i < routeArray.length; i++) {
            Object tmp = routeArray[i].getTag();
            if (tmp instanceof Vector) {
                Vector vA = (Vector) tmp;
                // Stop rows before the first Integer tag are skipped, and entries whose
                // construction throws are dropped silently, so the result can be shorter than the
                // stop rows.
                if (vA.size() >= 4 && lastGroup != -1) {
                    try {
                        arrayItems.addElement(new JourneyEntry(this, (String) vA.elementAt(3), routeArray[i], lastGroup));

                    } catch (Exception e) {
                    }
                }
            } else {
                // A non-Integer, non-Vector tag (or null) leaves the current group unchanged.
                lastGroup = tmp instanceof Integer ? ((Integer) tmp).intValue() : lastGroup;
            }
        }
        return arrayItems;
    }

    /**
     * Recomputes everything the screen shows from the current list, or, when the interval has
     * elapsed, reloads the connection instead. It is called at the end of every `rebuildList`,
     * which also clears the red highlight it sets.
     */
    private void refresh() {

        TalnolorTime nowtime = new TalnolorTime();

        /**
         * PREPARATION
         */
        if (!(intervalMs > 0 && nowtime.getMillis() - lastUpdate > intervalMs)) {
            // Example: intervalMs 300000 with `lastUpdate` at 10:00:00 recomputes until 10:05:00
            // and reloads from 10:05:01; an interval of 0 always recomputes.
            Vector arrayItems = null;
            arrayItems = collectItems();

            /**
             * FOLLOW STATUS
             */
            // determine current position of the user
            // status: 0 = in journey, 1 = before boarding, 2 = position unknown, 3 = target reached
            int indexOfStopToBoard = -1, status = 2, lastItemInGroup = -1;
            // Obtains or restarts the GPS tracker. When `PlaceholderView.reset()` returns 0, a
            // `PlaceholderView` is pushed with 1000, the same value `onSelected` checks before
            // showing this screen again.
            if (useLocating) {
                if (gpsTracker == null) {
                    if (PlaceholderView.reset() == 0) {
                        Talnolor.pushScreen(new PlaceholderView(parent,
                                this, 1000, false));
                    } else {
                        gpsTracker = GpsTracker.getInstance(PlaceholderView.reset(), this);
                    }
                } else if (gpsTracker.getMode() == 0
                        || gpsTracker.getMode() == 3) {
                    gpsTracker = GpsTracker.getInstance(PlaceholderView.reset(), this);
                }
            }

            // minutes holds the current time, matching getMinutes() on
            // the planned times. If no entry breaks the loop, status stays 2 and
            // indexOfStopToBoard stays -1. Because collectItems never emits group -1, the first
            // entry is always treated as a group start.
            for (int i = 0, minutes = nowtime.getMinutes(); i < arrayItems.size(); i++) {
                JourneyEntry tmpJourney = (JourneyEntry) arrayItems.elementAt(i);
                if (lastItemInGroup != tmpJourney.index) {
                    // first item of a group: departure not reached yet
                    int actualDelay = TextUtils.parseIntOrCancel(tmpJourney.infoB.trim());

                    // Negative parse results, including -2 for a cancelled stop, count as no delay
                    // here. Example: at 10:00 (minutes 600), a group start departing at 10:05 with
                    // infoB "2" gives 600 < 607, so status 1 at this entry.
                    if (actualDelay < 0) {
                        actualDelay = 0;
                    }
                    if (minutes < actualDelay + LocaleTimeUtil.createDateTime(trip.getRevision(), tmpJourney.coordY).getMinutes()) {
                        indexOfStopToBoard = i;
                        status = 1;
                        break;
                    }
                }

                // arrival at this stop not reached yet
                int actualDelay = TextUtils.parseIntOrCancel(tmpJourney.infoA.trim());

                if (actualDelay < 0) {
                    actualDelay = 0;
                }
                // The arrival time comes from coordX and falls back to coordY when coordX is -1;
                // if both are -1, the arrival check is skipped.
                int plan = tmpJourney.coordX;
                if (plan == -1) {
                    plan = tmpJourney.coordY;
                }
                if (plan != -1 && minutes < actualDelay + LocaleTimeUtil.createDateTime(trip.getRevision(), plan).getMinutes()) {
                    indexOfStopToBoard = i;
                    status = 0;
                    break;
                }

                // Only the last entry can yield status 3, once its arrival plus delay has passed;
                // that check uses coordX without the fallback.
                if (i == arrayItems.size() - 1) {
                    int lastDelay = TextUtils.parseIntOrCancel(tmpJourney.infoA.trim());

                    if (lastDelay < 0) {
                        lastDelay = 0;
                    }

                    if (minutes >= lastDelay + LocaleTimeUtil.createDateTime(trip.getRevision(), tmpJourney.coordX).getMinutes()) {
                        indexOfStopToBoard = i;
                        status = 3;
                        break;
                    }
                }
                // Records the group just processed, so the next entry of the same group skips the
                // departure check.
                lastItemInGroup = tmpJourney.index;
            }

            // test if position is known
            String posn = indexOfStopToBoard == -1 ? LocaleTimeUtil.translate("FOLLOW_ME_POS_UNKNOWN")
                    : (status == 1 || status == 3) ? ((JourneyEntry) arrayItems.elementAt(indexOfStopToBoard)).name
                    : status == 0 ? ((JourneyEntry) arrayItems.elementAt(indexOfStopToBoard)).label : "-";

            /**
             * PRIORITIES
             */
            String mShort = "", m = "";
            String shortText = "";
            String action = "";
            String actionShort = "";
            // Lower numbers are more urgent: 1 train cancelled, 2 stop or start cancelled, 3
            // change impossible, 4 critical or reduced change and start delay, 5 new platform, 11
            // countdowns. The first message reaching the lowest number supplies `mShort`, and 100
            // means none.
            int prio = 100;
            JourneyEntry tmpJourney = null;
            if (indexOfStopToBoard != -1) {
                tmpJourney = (JourneyEntry) arrayItems.elementAt(indexOfStopToBoard);
                int groupEnd = -1;
                boolean allStopsCancelled = true;
                // Scans from the current stop to the end. At each group end it checks the change
                // to the following group and the cancellations; `groupEnd` is recomputed when the
                // scan passes the previous one.
                for (int i = indexOfStopToBoard; i < arrayItems.size(); i++) {
                    if (groupEnd < i) {
                        groupEnd = findGroupEnd(i, arrayItems);
                    }
                    // The last group has no following change, so the transfer check only runs when
                    // another entry follows the group end.
                    if (i == groupEnd && groupEnd < arrayItems.size() - 1) {
                        JourneyEntry endJourney = (JourneyEntry) arrayItems.elementAt(groupEnd);
                        JourneyEntry nextJourney = (JourneyEntry) arrayItems.elementAt(groupEnd + 1);
                        // The planned transfer time in minutes, next departure minus this arrival;
                        // `delay` then becomes the time actually left. Example: plan 8, arrival
                        // late by 4 and departure on time gives 4, which is below 5, so the change
                        // is impossible (prio 3). Arrival late by 2 gives 6, a critical change at
                        // prio 4.
                        int plan = LocaleTimeUtil.createDateTime(trip.getRevision(), nextJourney.coordY).getMinutes() - LocaleTimeUtil.createDateTime(trip.getRevision(), endJourney.coordX).getMinutes();

                        int actualDelay = TextUtils.parseIntOrCancel(endJourney.infoA.trim());

                        int delay = plan;
                        if (actualDelay > 0) {
                            delay -= actualDelay;
                        }
                        actualDelay = TextUtils.parseIntOrCancel(nextJourney.infoB.trim());
                        if (actualDelay > 0) {
                            delay += actualDelay;
                        }

                        String changeMessage = null;
                        int curPrio = 3;
                        // No message when the time left is not below plan, e.g. when the next
                        // departure is late by at least as much as the arrival.
                        if (delay < plan) {
                            // CHANGE NOT POSS
                            if (delay < 5) {
                                changeMessage = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE_NOT_POSSIBLE", new String[]{
                                            nextJourney.label,
                                            nextJourney.name
                                        });
                                shortText = LocaleTimeUtil.translate("FOLLOW_ME_CHANGE_NOT_POSSIBLE_SHORT");
                            } else if (delay < 10) {
                                // CHANGE CRITICAL
                                changeMessage = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE_CRITICAL", new String[]{
                                            formatDuration(delay) + "",
                                            nextJourney.label,
                                            nextJourney.name
                                        });
                                shortText = LocaleTimeUtil.translate("FOLLOW_ME_CHANGE_CRITICAL_SHORT");
                                curPrio = 4;
                            } else {
                                // CHANGE POSS REDUCED
                                changeMessage = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE_REDUCED", new String[]{
                                            formatDuration(delay) + "",
                                            nextJourney.label,
                                            nextJourney.name
                                        });
                                shortText = LocaleTimeUtil.translate("FOLLOW_ME_CHANGE_REDUCED_SHORT");
                                curPrio = 4;
                            }
                            // All messages are kept in `m` for the detail dialog, while the short
                            // alert changes only when a strictly more urgent priority appears.
                            m = joinText(m, changeMessage, prio, curPrio);
                            if (prio > curPrio) {
                                mShort = shortText;
                                prio = curPrio;
                            }
                        }
                    }

                    // parseIntOrCancel returning -2 is the value this method treats as cancelled,
                    // in both infoA and infoB.
                    JourneyEntry curJourney = (JourneyEntry) arrayItems.elementAt(i);
                    int trainCancel = TextUtils.parseIntOrCancel(curJourney.infoA.trim());
                    int trainCancelDep = TextUtils.parseIntOrCancel(curJourney.infoB.trim());
                    // The flag stays true only while every entry of the current group so far has
                    // -2 in infoA or infoB; one other entry clears it until the group end resets
                    // it.
                    if (allStopsCancelled && (trainCancel == -2 || trainCancelDep == -2)) {
                        allStopsCancelled = true;
                    } else {
                        allStopsCancelled = false;
                    }
                    // Group-end checks: all stops cancelled means the train is cancelled (prio 1),
                    // and a cancelled group end means the exit stop is cancelled (prio 2).
                    if (i == groupEnd) {
                        if (allStopsCancelled) {
                            m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_TRAIN_CANCEL", new String[]{
                                        curJourney.label,
                                        ((JourneyEntry) arrayItems.elementAt(groupEnd)).name
                                    }), prio, 1);
                            shortText = LocaleTimeUtil.translate("FOLLOW_ME_TRAIN_CANCEL_SHORT");
                            if (prio > 1) {
                                mShort = shortText;
                                prio = 1;
                            }
                        }
                        // the next group starts with a fresh cancellation check
                        allStopsCancelled = true;
                        // `trainCancel` here is the group end's infoA, i.e. the stop where this
                        // leg is left.
                        if (trainCancel == -2) {
                            m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_STOP_CANCEL", new String[]{
                                        ((JourneyEntry) arrayItems.elementAt(groupEnd)).name,
                                        curJourney.label
                                    }), prio, 2);
                            shortText = LocaleTimeUtil.translate("FOLLOW_ME_STOP_CANCEL_SHORT");
                            if (prio > 2) {
                                mShort = shortText;
                                prio = 2;
                            }

                        }
                        // A cancelled departure (-2 in infoB) at the first entry of the next group
                        // is reported as a cancelled start at prio 2.
                        if (groupEnd < arrayItems.size() - 1) {
                            JourneyEntry nextJourney = (JourneyEntry) arrayItems.elementAt(groupEnd + 1);
                            trainCancelDep = TextUtils.parseIntOrCancel(nextJourney.infoB.trim());
                            if (trainCancelDep == -2) {
                                m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_START_CANCEL", new String[]{
                                            nextJourney.name,
                                            nextJourney.label
                                        }), prio, 2);
                                shortText = LocaleTimeUtil.translate("FOLLOW_ME_START_CANCEL_SHORT");
                                if (prio > 2) {
                                    mShort = shortText;
                                    prio = 2;
                                }
                            }
                        }
                    }
                }

                // action for ...
                if (status == 1) {
                    // Before boarding, infoD replaces infoC as the platform when it is non-empty,
                    // and the change is reported at prio 5.
                    String platToUse = tmpJourney.infoC;
                    if (tmpJourney.infoD != null && tmpJourney.infoD.length() > 0) {
                        platToUse = tmpJourney.infoD;
                        m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_NEW_PLAT", new String[]{
                                    tmpJourney.label,
                                    tmpJourney.name,
                                    tmpJourney.infoD,
                                    tmpJourney.infoC
                                }), prio, 5);
                        shortText = LocaleTimeUtil.translate("FOLLOW_ME_NEW_PLAT_SHORT");
                        if (prio > 5) {
                            mShort = shortText;
                            prio = 5;
                        }
                    }
                    // A positive departure delay is reported at prio 4 and shown in brackets after
                    // the time in the action text; zero or negative values, including -2, show no
                    // delay.
                    int actualDelay = 0;
                    actualDelay = TextUtils.parseIntOrCancel(tmpJourney.infoB.trim());
                    String delayMessage = "";
                    if (actualDelay <= 0) {
                        actualDelay = 0;
                    } else {

                        delayMessage = LocaleTimeUtil.formatMessage("FOLLOW_ME_START_DELAY", new String[]{
                                    tmpJourney.label, tmpJourney.name,
                                    formatDuration(actualDelay)
                                });
                        m = joinText(m, delayMessage, prio, 4);
                        shortText = LocaleTimeUtil.translate("FOLLOW_ME_START_DELAY_SHORT");
                        if (prio > 4) {
                            mShort = shortText;
                            prio = 4;
                        }
                    }

                    String delayInfoString = "";
                    if (actualDelay <= 0) {
                        delayInfoString = "";
                    } else {
                        delayInfoString = " (" + LocaleTimeUtil.translate("FOLLOW_ME_DELAY") + ": " + actualDelay + " " + LocaleTimeUtil.translate("DET_MIN") + ")";
                    }
                    // Entry 0 is the very first stop of the trip, so boarding there uses the ENTER
                    // texts; any later boarding stop is a change.
                    if (indexOfStopToBoard == 0) {
                        // enter
                        if (platToUse != null && platToUse.length() > 0) {
                            action = LocaleTimeUtil.formatMessage("FOLLOW_ME_ENTER", new String[]{
                                        tmpJourney.name,
                                        platToUse,
                                        tmpJourney.label,
                                        LocaleTimeUtil.formatTime(tmpJourney.coordY) + delayInfoString
                                    });
                            actionShort = LocaleTimeUtil.formatMessage("FOLLOW_ME_ENTER_SHORT", new String[]{
                                        tmpJourney.label,
                                        platToUse,});
                        } else {
                            action = LocaleTimeUtil.formatMessage("FOLLOW_ME_ENTER_NO_PLAT", new String[]{
                                        tmpJourney.name,
                                        tmpJourney.label,
                                        LocaleTimeUtil.formatTime(tmpJourney.coordY) + delayInfoString
                                    });
                            actionShort = LocaleTimeUtil.formatMessage("FOLLOW_ME_ENTER_NO_PLAT_SHORT", new String[]{
                                        tmpJourney.label,});
                        }
                    } else {
                        // change
                        if (platToUse != null && platToUse.length() > 0) {
                            action = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE", new String[]{
                                        tmpJourney.name,
                                        tmpJourney.label,
                                        platToUse,
                                        LocaleTimeUtil.formatTime(tmpJourney.coordY) + delayInfoString
                                    });
                        } else {
                            action = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE_NO_PLAT", new String[]{
                                        tmpJourney.name,
                                        tmpJourney.label,
                                        LocaleTimeUtil.formatTime(tmpJourney.coordY) + delayInfoString
                                    });
                        }
                        actionShort = LocaleTimeUtil.formatMessage("FOLLOW_ME_CHANGE_SHORT", new String[]{
                                    tmpJourney.name,});
                    }

                    // Re-reads infoB so a cancelled departure at the boarding stop is reported as
                    // a cancelled start even though the delay above was clamped to 0.
                    actualDelay = TextUtils.parseIntOrCancel(tmpJourney.infoB.trim());
                    if (actualDelay == -2) {
                        m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_START_CANCEL", new String[]{
                                    tmpJourney.name,
                                    tmpJourney.label
                                }), prio, 2);
                        shortText = LocaleTimeUtil.translate("FOLLOW_ME_START_CANCEL_SHORT");
                        if (prio > 2) {
                            mShort = shortText;
                            prio = 2;
                        }

                    }
                    // Minutes until departure, including a positive departure delay. It can go
                    // negative, which formatDuration prints as a negative minute count.
                    int tmin = LocaleTimeUtil.createDateTime(trip.getRevision(), tmpJourney.coordY).getMinutes() - nowtime.getMinutes();
                    if (actualDelay > 0) {
                        tmin = actualDelay + tmin;
                    }
                    m = joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_DEP_COUNTDOWN", new String[]{
                                formatDuration(tmin) + "",
                                tmpJourney.label,
                                tmpJourney.name
                            }), prio, 11);
                    if (prio > 11) {
                        mShort = LocaleTimeUtil.formatMessage("FOLLOW_ME_DEP_COUNTDOWN_SHORT", new String[]{
                                    formatDuration(tmin)
                                });
                        prio = 11;
                    }
                } else if (status == 0) {
                    // in journey: next change is the end of the current group
                    int exitIndex = findGroupEnd(indexOfStopToBoard, arrayItems);

                    // Only when the current leg is being ridden: the action names the group's last
                    // stop and its arrival time, and the countdown runs to that arrival including
                    // a positive arrival delay.
                    if (exitIndex != -1) {
                        String arrivalTime = "";
                        tmpJourney = (JourneyEntry) arrayItems.elementAt(exitIndex);
                        String delayString = "";
                        int actualDelay = TextUtils.parseIntOrCancel(tmpJourney.infoA.trim());
                        if (actualDelay <= 0) {
                            actualDelay = 0;
                        } else {
                            delayString = " (" + LocaleTimeUtil.translate("FOLLOW_ME_DELAY") + ": " + actualDelay + " " + LocaleTimeUtil.translate("DET_MIN") + ")";
                        }
                        arrivalTime = LocaleTimeUtil.formatTime(tmpJourney.coordX);
                        action = LocaleTimeUtil.formatMessage("FOLLOW_ME_DESCENT", new String[]{
                                    tmpJourney.name,
                                    arrivalTime + delayString,});
                        actionShort = action;

                        // COUNTDOWN
                        int tmin = actualDelay + LocaleTimeUtil.createDateTime(trip.getRevision(), tmpJourney.coordX).getMinutes() - nowtime.getMinutes();
                        // The stop count includes both ends; e.g. current entry 2 and exit 4 give
                        // 3.
                        int stopCount = exitIndex - indexOfStopToBoard + 1;
                        // When GPS distance is available, the KM variants of both the long and the
                        // short countdown text are used.
                        String dist = distanceText(arrayItems, coordCache, indexOfStopToBoard, exitIndex);
                        m = (dist.length() == 0 ? joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_NEXT_CHANGE_DESCR", new String[]{
                                    formatDuration(tmin) + "",
                                    stopCount + "",
                                    tmpJourney.name,}), prio, 11) : joinText(m, LocaleTimeUtil.formatMessage("FOLLOW_ME_NEXT_CHANGE_KM_DESCR", new String[]{
                                    formatDuration(tmin) + "",
                                    stopCount + "",
                                    dist,
                                    tmpJourney.name
                                }), prio, 11));

                        if (prio > 11) {
                            mShort = dist.length() == 0 ? LocaleTimeUtil.formatMessage("FOLLOW_ME_NEXT_CHANGE_DESCR_SHORT", new String[]{
                                        formatDuration(tmin) + "",
                                        stopCount + "",}) : LocaleTimeUtil.formatMessage("FOLLOW_ME_NEXT_CHANGE_KM_DESCR_SHORT", new String[]{
                                        formatDuration(tmin) + "",
                                        stopCount + "",
                                        dist
                                    });
                            prio = 11;
                        }
                    }
                } else {
                    action = "";
                }
            }

            // Stored for the detail dialog that the OK command opens on the "msg_detail" row.
            importantMessage = m;
            nextActionText = action;

            /**
             * REFRESH HEADER
             */
            state = status;
            // `targetId` becomes the start of the reroute request in `onAction`.
            targetId = indexOfStopToBoard == -1 ? null : ((JourneyEntry) arrayItems.elementAt(indexOfStopToBoard)).name;

            posLabel.setLine(posn);

            shortLabel.setLine(actionShort);

            alertLabel.setLine(mShort);

            // Alerts with priority 3 or more urgent are passed 0xff0000; others use `textColor`.
            if (prio <= 3) {
                alertLabel.setSpacing(0xff0000);
            } else {
                alertLabel.setSpacing(textColor);
            }

            // select
            if (indexOfStopToBoard != -1 && status != 3) {
                // The current entry is highlighted in red unless the target is reached;
                // `rebuildList` resets red highlights before the next `refresh`.
                RouteItemView act = ((JourneyEntry) arrayItems.elementAt(indexOfStopToBoard)).provider;

                act.setHighlight(0xff0000);
                // A user action since the last refresh restarts the two-minute window.
                if (detailChanged) {
                    alertStartTime = nowtime.getMillis();
                    detailChanged = false;
                }

                // The active entry is selected only after 120000 ms without a user action; before
                // that, re-applying the current index keeps the user's position in the list.
                if (nowtime.getMillis() - alertStartTime > 120000) {
                    selectItem(act);
                } else {
                    setSelectedIndex(getSelectedIndex());
                }
            }
        } else {
            // refresh interval elapsed: reload the connection
            lastUpdate = nowtime.getMillis();
            // Clears the loaded connection data, then issues the stopover command, the same path
            // `onShow` uses for the first load.
            trip.reset();
            onAction(stopoverOnCommand, this);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Only the first show starts loading; later shows, e.g. after a dialog closes, keep the
        // loaded data.
        if (!started) {
            trip.reset();
            // With a zero interval, stopovers cached by an earlier session are reused, and `run`
            // loads them from the cache instead of the network.
            if (intervalMs == 0) {
                RecordCache stopoverCache = RecordCache.open("stopover_assistant");
                if (!stopoverCache.isEmpty()) {
                    stopoverPending = true;
                }
                RecordCache.discard("stopover_assistant");
            }
            onAction(stopoverOnCommand, this);
            started = true;
            lastUpdate = new TalnolorTime().getMillis();
        }
    }

    @Override
    public void onSelect(int index) {
        // Shows the "no stopovers" error once after a stopover load, and only if the trip is still
        // incomplete.
        if (noStopovers) {
            if (!trip.isComplete()) {
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                        LocaleTimeUtil.translate("FOLLOW_ME_NO_STOPOVERS"), parent));
            }
            noStopovers = false;
        }
        // The coordinate download starts on the first selection after the trip is complete.
        // Setting loadState 999 before pushing the progress screen makes `run` take the coordinate
        // branch with this `task`.
        if (waitingForInet) {
            if (trip.isComplete()) {
                waitingForInet = false;
                loadState = 999;
                task = new ProgressScreen(LocaleTimeUtil.translate("CP2W_ASK_INET"), this, parent);
                Talnolor.pushScreen((Screen) task);
            }
        } else {
            super.onSelect(index);
        }
    }

    @Override
    public void onAction(Command cmd, Screen s) {
        RouteItemView actItem = getSelectedItem();
        // OK on the special rows: "msg_detail" shows all messages and the next action,
        // "follow_me_config" opens the settings with the current values, and "reroute_me" opens a
        // new request. Other rows and commands go to the superclass.
        if (cmd == okCommand) {
            detailChanged = true;
            if ("msg_detail".equals(actItem.getSelectMode())) {
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"),
                        LocaleTimeUtil.translate("FOLLOW_ME_IMPORTANT_MESSAGE") + ":\n"
                        + importantMessage + "\n\n" + LocaleTimeUtil.translate("FOLLOW_ME_NEXT_ACTION") + ":\n" + nextActionText, this));
            } else if ("follow_me_config".equals(actItem.getSelectMode())) {
                AssistantConfigMenu configScreen = new AssistantConfigMenu(trip, request, parent);
                configScreen.setInterval(useLocating, intervalMs / 60000);
                Talnolor.pushScreen(configScreen);
            } else if ("reroute_me".equals(actItem.getSelectMode())) {
                ConnectionRequestScreen qScreen = new ConnectionRequestScreen();
                // The trip's last code becomes the request field selected with type 2, and the
                // current stop becomes the field selected with type 1.
                qScreen.onSelected(new StopLocation(trip.getCode(trip.getCount() - 1)), 2);
                StopLocation stop = targetId == null ? null : new StopLocation(targetId);
                StopLocation tmpStopLoc = null;
                if (stop == null) {
                    tmpStopLoc = new StopLocation();
                    // Without a known current stop, a placeholder location of type index 98 is
                    // passed instead of a name.
                    tmpStopLoc.setTypeIndex(98);
                    qScreen.onSelected(tmpStopLoc, 1);

                } else {
                    qScreen.onSelected(stop, 1);
                }
                Talnolor.pushScreen(qScreen);
            } else {
                super.onAction(cmd, s);
            }
        } else {
            super.onAction(cmd, s);
        }
    }

    @Override
    public void onSelected(StopLocation stop, int prevTypeIndex) {
        super.onSelected(stop, prevTypeIndex);
        // 1000 is the value `refresh` passes to `PlaceholderView`; on that return this screen is
        // pushed again.
        if (prevTypeIndex == 1000) {
            Talnolor.pushScreen(this);
        }
    }

    @Override
    protected void onEnterDone(int updType) {
        detailChanged = true;
        // Skips the superclass handling only when `getIntSafe` gives 2 and the list has no items;
        // `detailChanged` is raised in every case.
        if (!(getIntSafe(this, updType) == 2
                && itemCount == 0)) {
            super.onEnterDone(updType);
        }
    }

    @Override
    protected synchronized void rebuildList() {
        // After the superclass rebuilds the rows, boarding, alighting and follow rows are
        // disabled, the config row shows the interval and GPS setting, and red highlights from the
        // last `refresh` are cleared. `refresh` then sets them again.
        super.rebuildList();
        RouteItemView act = null;
        String mode = "";
        for (int i = 0, imax = getItemCount(); i < imax; i++) {
            act = getItemAt(i);
            mode = act.getSelectMode();
            // Only red (0xff0000) highlights are reset, so other highlight colours from the
            // superclass remain.
            if (mode.equals("ein") || mode.equals("aus") || mode.equals("follow_me")) {
                act.setEnabled(false);
            }
            if (mode.equals("follow_me_config")) {
                act.setLine(LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CONFIG") + " ("
                        + (intervalMs / 60000) + " " + LocaleTimeUtil.translate("DET_MIN") + ", "
                        + (!useLocating ? LocaleTimeUtil.translate("KEINE") + " " : "") + LocaleTimeUtil.translate("CMD_GPS") + ")");
            }
            if (act.getHighlightColor() == 0xff0000) {
                act.setHighlight(0xffffffff);
            }

        }
        // Every rebuild ends in a recompute, so the header and highlight always match the current
        // list.
        refresh();
    }

    @Override
    public void run() {
        // loadState 2 loads stopovers for every kind-2 entry not yet loaded, first from the
        // network unless `stopoverPending`, then from the "stopover_assistant" cache if the trip
        // is still incomplete. Completed network results are written to that cache.
        if (loadState == 2) {
            noStopovers = true;
            RecordCache cache = RecordCache.open("stopover_assistant");
            Departure it = trip;
            TimeNavigator q = request;
            Hashtable stopovers = new Hashtable();
            StopoverScreen stopSC = new StopoverScreen(it, q, this);

            // The network fetch is skipped when `onShow` found cached stopovers, so the cache path
            // below does the whole load.
            boolean load = !stopoverPending;
            if (load) {
                task.setLevel(it.getOffset() + 1);

                for (int i = 0, k = 0; i < it.getCount(); i++) {
                    int kind = it.getKind(i);
                    if (kind == 2 && !it.isLoaded(i)) {
                        k++;
                        // A null result resets the trip and ends the network pass; the cache pass
                        // below then tries the stored data.
                        Vector v = stopSC.fetchStopovers(task, i, null, stopovers);
                        // ERROR
                        if (v == null) {
                            it.reset();
                            break;
                        }
                        it.setVector(v, i);
                    }

                    task.setTotal(k);
                }
                task.reset();
            }
            // Still incomplete after the network pass, or when it was skipped: cache entries are
            // keyed by the trip position as decimal text, e.g. "3".
            if (!trip.isComplete()) {
                task.setLevel(it.getOffset() + 1);

                for (int i = 0, k = 0; i < it.getCount(); i++) {
                    int kind = it.getKind(i);
                    if (kind == 2 && !it.isLoaded(i)) {
                        k++;
                        byte[] data = cache.getBytes("" + i);
                        // The first missing cache entry ends the pass, leaving the trip
                        // incomplete.
                        if (data == null) {
                            break;
                        }
                        Vector v = stopSC.loadStopoversFromBytes(task, i, data);
                        // ERROR
                        if (v == null) {
                            it.reset();
                            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                                    LocaleTimeUtil.translate("STOPOVER_ERR"), this));
                            RecordCache.discard("stopover_assistant");
                            return;
                        }
                        it.setVector(v, i);
                    }

                    task.setTotal(k);
                }
                task.reset();
                RecordCache.discard("stopover_assistant");
                // After the cache pass, a pending restore returns to this screen; otherwise it
                // shows the stopover error, since the network load did not complete the trip.
                stopoverActive = true;
                if (stopoverPending) {
                    Talnolor.pushScreen(this);
                    stopoverPending = false;
                    return;
                }
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
                        LocaleTimeUtil.translate("STOPOVER_ERR"), this));
                return;
            } else {
                // A complete network load is stored for the next session, with the keys that
                // `fetchStopovers` filled in.
                cache.putAll(stopovers);
                stopoverActive = true;
                RecordCache.discard("stopover_assistant");
                Talnolor.pushScreen(this);
            }
        } else if (loadState == 999) {
            int total = 0;
            NetworkException e = null;
            // loadState 999 rebuilds `coordCache`: each entry's name is looked up with
            // `StationListScreen.findStation`, falling back to a network search. The results are
            // then merged with and written back to "coords_assistant".
            coordCache.clear();
            Vector arrayItems = collectItems();
            task.setLevel(arrayItems.size());
            String s = null;
            StopLocation stop = null;
            for (total = 0; total < arrayItems.size(); total++) {
                stop = null;
                JourneyEntry tmpJourney = (JourneyEntry) arrayItems.elementAt(total);
                stop = StationListScreen.findStation(tmpJourney.name);
                if (stop == null) {
                    // The network search uses the stop name with "!" appended and takes the first
                    // location returned.
                    StopLocation stopSearch = new StopLocation(tmpJourney.name + "!");
                    try {
                        Vector locations = LocationSearchList.fetchLocations(task, stopSearch);
                        if (locations == null || locations.isEmpty()) {
                            stop = null;
                        } else {
                            stop = (StopLocation) locations.firstElement();
                        }
                    } catch (NetworkException ne) {
                        // A network error ends the loop; it is kept for the error screen only when
                        // `task.isActive()` is false.
                        if (task.isActive()) {
                            break;
                        } else {
                            e = ne;
                            break;
                        }
                    }

                    // The loop also ends after any network search while `task.isActive()` reports
                    // true.
                    if (task.isActive()) {
                        break;
                    }
                }

                task.setTotal(total);
                if (stop != null) {
                    coordCache.put(tmpJourney.name, stop);
                }
            }

            RecordCache tmpCache = RecordCache.open("coords_assistant");

            // if cancelled, check for loaded and restore
            if (total < arrayItems.size()) {
                // When the loop ended early, coordinates stored as "x y" text are loaded for every
                // entry that has them, including entries just found; malformed values are skipped.
                for (int i = 0; i < arrayItems.size(); i++) {
                    try {
                        JourneyEntry tmpJourney = (JourneyEntry) arrayItems.elementAt(i);
                        s = tmpCache.getString(tmpJourney.name);
                        if (s != null) {
                            String[] xy = TextUtils.split(s, " ");
                            if (xy != null && xy.length >= 2) {
                                StopLocation tmpStopComb = new StopLocation(tmpJourney.name);
                                tmpStopComb.setX(Integer.parseInt(xy[0]));
                                tmpStopComb.setY(Integer.parseInt(xy[1]));
                                coordCache.put(tmpJourney.name, tmpStopComb);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // The cache is rewritten only when at least one coordinate is known, and then holds
            // exactly the current entries' coordinates as "x y".
            if (coordCache.size() > 0) {
                tmpCache.clear();
                for (int i = 0; i < arrayItems.size(); i++) {
                    JourneyEntry tmpJourney = (JourneyEntry) arrayItems.elementAt(i);
                    Object o = coordCache.get(tmpJourney.name);
                    if (o != null) {
                        StopLocation tmpStopComb = (StopLocation) o;
                        tmpCache.putString(tmpJourney.name, tmpStopComb.getX() + " " + tmpStopComb.getY());
                    }
                }
            }

            RecordCache.discard("coords_assistant");

            // A recorded network error replaces this screen with the error screen that
            // `buildErrorScreen` returns; otherwise the assistant is shown again.
            Talnolor.pushScreen(e != null ? e.buildErrorScreen(this) : this);

        } else {
            super.run();
        }
    }
}
