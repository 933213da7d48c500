/*
 * Fetches realtime delay data for the connections in Talnolor.currentRequest and publishes it in
 * the static statusCache. The static lookups read that cache through a RequestKey built from a
 * connection's revision, a stop index and a departure flag. The constructor makes the new loader
 * current and switches to a ProgressScreen that is given this runnable. run calls refresh, which
 * builds RealtimeBoard requests per rank and per priority id, downloads and parses each into one
 * Hashtable, then sets statusCache and cacheTime. run then rebuilds the overview list when data
 * was found and shows the result in a dialog or a toast.
 */
package de.talnolor.j2me;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RealtimeLoader implements Runnable {

    /**
     * Progress screen for this load; once its isActive reports true, no further board is
     * downloaded or parsed, the cache is cleared and run shows no result screen.
     */
    private ProgressScreen task;
    private ConnectionOverviewScreen listener;
    private Screen parent;
    /**
     * Maps RequestKey to StatusEntry, and the key "incident" may hold a Vector of message strings;
     * null means no realtime data, as hasData reports.
     */
    public static Hashtable statusCache;
    public static TalnolorTime cacheTime;
    /**
     * The loader started last; Talnolor.resetState clears it.
     */
    public static RealtimeLoader current;

    public RealtimeLoader(Screen parent) {
        this(parent, null);
    }

    public RealtimeLoader(Screen parent, ConnectionOverviewScreen overview) {
        listener = overview;
        this.parent = parent;
        current = this;
        task = new ProgressScreen(LocaleTimeUtil.translate("RT_ASK_INET"), this, parent);
        ScreenController.getInstance(Talnolor.instance).switchTo(task);
    }

    /**
     * Combines two status codes by precedence: -2 (shown with the RT_CANCEL text) wins, then the
     * larger positive delay, then -1, then 0, else -3. Examples: (5, -1) gives 5, (-1, 0) gives
     * -1, (3, -2) gives -2, (-3, -3) gives -3.
     */
    public static int mergeStatus(int status, int other) {
        if (status == -2 || other == -2) {
            status = -2;
        } else if (status > 0 || other > 0) {
            if (status > other) {
                status = status;
            } else {
                status = other;
            }
        } else if (status == -1 || other == -1) {
            status = -1;
        } else if (status == 0 || other == 0) {
            status = 0;
        } else {
            status = -3;
        }
        return status;
    }

    /**
     * Folds the departure=true and departure=false status of every stop into one code, starting
     * from -3, so a connection with no stops or no cached entries yields -3.
     */
    public static int combineStatus(Departure traffic) {
        int state = -3;

        for (int i = 0; i < traffic.getCount(); i++) {
            state = mergeStatus(state, lookupStatus(traffic, i, true));
            state = mergeStatus(state, lookupStatus(traffic, i, false));
        }
        return state;
    }

    public static int lookupStatus(Departure connection, int stopIndex, boolean departure) {
        int result = -3;

        Hashtable m = statusCache;
        if (m != null) {
            int day = connection.getRevision();
            Object k = new RequestKey(connection, day, stopIndex, departure);
            StatusEntry r = (StatusEntry) m.get(k);
            if (r != null) {
                result = r.getDelay();
            }
        }
        return result;
    }

    /**
     * A NetworkException from the download propagates to refresh; the parsed entries go into the
     * shared table only if the task is still not active once the download has finished.
     */
    private void loadRealtimeInto(RealtimeBoard realtimeRequest, Hashtable status) throws NetworkException {
        byte[] rawResponse = HttpRequestWorker.download(realtimeRequest.getUrl(), task);
        if (!task.isActive()) {
            String response = TextUtils.decodeText(rawResponse);
            realtimeRequest.parseResponse(response, status);
        }
    }

    /**
     * Adds one or more RealtimeBoard per distinct id, where an id is a stop's rank or, when
     * sortedByRank is false, its priority, as text. Ids are filtered by the optional
     * REALTIME_PREFIX config value, and stops by the optional comma separated REALTIME_TRAINPREFIX
     * list matched against the stop key.
     */
    private void collectUpdates(boolean sortedByRank, Vector requests) {
        Hashtable ids = new Hashtable();
        TimeNavigator departures = Talnolor.currentRequest;
        for (int i = 0; i < departures.getCount(); i++) {
            Departure connection = departures.itemAt(i);
            for (int j = 0; j < connection.getCount(); j++) {
                ids.put(sortedByRank
                        ? String.valueOf(connection.getRank(j))
                        : String.valueOf(connection.getPriority(j)),
                        new Integer(1));
            }
        }
        String lcTrainPrefix = (String) Talnolor.config.get("REALTIME_TRAINPREFIX");
        String[] trainPrefixes = null;
        if (lcTrainPrefix != null) {
            trainPrefixes = TextUtils.split(lcTrainPrefix, ",");
        }
        String lcPrefix = (String) Talnolor.config.get("REALTIME_PREFIX");
        Enumeration idEnum = ids.keys();
        while (idEnum.hasMoreElements()) {
            String id = (String) idEnum.nextElement();
            if (lcPrefix == null || id.startsWith(lcPrefix)) {
                int result;
                RealtimeBoard request = new RealtimeBoard(id, sortedByRank);
                for (int i = 0; i < departures.getCount(); i++) {
                    Departure connection = departures.itemAt(i);
                    for (int j = 0; j < connection.getCount(); j++) {
                        if (trainPrefixes != null) {
                            String train = connection.getKey(j);
                            boolean matches = false;
                            for (int k = 0; k < trainPrefixes.length; k++) {
                                // Each prefix is trimmed before matching, so "S, RE" matches keys
                                // starting with "S" or "RE".
                                if (train.startsWith(trainPrefixes[k].trim())) {
                                    matches = true;
                                }
                            }
                            if (!matches) {
                                continue;
                            }
                        }
                        if (id.equals(sortedByRank
                                ? String.valueOf(connection.getRank(j))
                                : String.valueOf(connection.getPriority(j)))) {
                            // While addTrain returns 0 the current board is stored and the same
                            // stop is retried on a fresh board; a positive result sets both
                            // counters to their limits and so ends both loops for this id, and a
                            // negative one moves on to the next stop.
                            while ((result = request.addTrain(connection, j)) == 0) {
                                requests.addElement(request);
                                request = new RealtimeBoard(id, sortedByRank);
                            }
                            if (result > 0) {
                                i = departures.getCount();
                                j = connection.getCount();
                            }
                        }
                    }
                }
                // An id whose stops all fail the filters adds no board.
                if (request.hasTrains()) {
                    requests.addElement(request);
                }
            }
        }
    }

    public static boolean hasData() {
        return statusCache != null;
    }

    /**
     * Formats a cached status: -3 gives "", 0 gives "+0", -1 gives "+?", -2 the translated
     * RT_CANCEL text, and any other value a plus sign before the number, e.g. 7 gives "+7".
     */
    public static String getStatusText(Departure route, int index, boolean departure) {
        String label = "";
        int status = lookupStatus(route, index, departure);
        if (status == -3) {
            label = "";
        } else if (status == 0) {
            label = "+0";
        } else if (status == -1) {
            label = "+?";
        } else if (status == -2) {
            label = LocaleTimeUtil.translate("RT_CANCEL");
        } else {
            label = "+" + status;
        }
        return label;
    }

    public static String getInfoText(Departure connection, int stopIndex, boolean departure) {
        String result = "";
        Hashtable m = statusCache;
        if (m != null) {
            int day = connection.getRevision();
            Object k = new RequestKey(connection, day, stopIndex, departure);
            StatusEntry r = (StatusEntry) m.get(k);
            if (r != null) {
                result = r.getInfo();
            }
        }
        return result;
    }

    /**
     * Rank boards come before priority boards; null rather than an empty array signals that
     * nothing needs loading.
     */
    private RealtimeBoard[] buildUpdates() {
        Vector requests = new Vector();
        collectUpdates(true, requests);
        collectUpdates(false, requests);
        RealtimeBoard[] result = null;
        if (requests.size() != 0) {
            result = new RealtimeBoard[requests.size()];
            requests.copyInto(result);
        }
        return result;
    }

    public static String getDescription(Departure connection, int stopIndex, boolean departure) {
        String result = "---";
        Hashtable m = statusCache;
        if (m != null) {
            int day = connection.getRevision();
            Object k = new RequestKey(connection, day, stopIndex, departure);
            StatusEntry r = (StatusEntry) m.get(k);
            if (r != null && r.getPlatform() != null) {
                result = r.getPlatform();
            }
        }
        return result;
    }

    /**
     * Returns 0 when no realtime server is configured, no board was built, the task became active
     * or nothing was parsed; otherwise the entry count plus the incident messages, minus one for
     * the "incident" key itself. Example: 12 entries, one of them "incident" with 3 messages, give
     * 12 + 3 - 1 = 14. Without an "incident" entry the cast call throws and the count stays at the
     * entry count.
     */
    public int refresh() throws NetworkException {
        int result;
        if (!Talnolor.hasRealtimeServer()) {
            result = 0;
        } else {
            TalnolorTime currentTime = new TalnolorTime();
            Hashtable combinedStatus = new Hashtable();
            task.setLevel(2);
            RealtimeBoard[] boards;

            // The lock on currentRequest covers the temporary change of its current time, so code
            // synchronizing on the same object does not see the shifted time.
            synchronized (Talnolor.currentRequest) {
                if (Talnolor.currentRequest.hasFallback()) {
                    boards = buildUpdates();
                } else {
                    TalnolorTime backup = Talnolor.currentRequest.getCurrentTime();
                    TalnolorTime rtTime = new TalnolorTime();
                    // Without a fallback the boards are built as if the time were 8 hours
                    // (28,800,000 ms) earlier; the saved time is restored right after.
                    rtTime.setMillis(rtTime.getMillis() - (8 * 60 * 60 * 1000));
                    Talnolor.currentRequest.setCurrentTime(rtTime);
                    boards = buildUpdates();
                    Talnolor.currentRequest.setCurrentTime(backup);
                }
            }
            if (boards == null) {
                cacheTime = currentTime;
                statusCache = null;
                result = 0;
            } else {
                task.setTotal(1);
                task.setLevel(boards.length);
                for (int i = 0; i < boards.length; i++) {
                    task.setTotal(i);
                    if (!task.isActive()) {
                        loadRealtimeInto(boards[i], combinedStatus);
                    }
                }
                if (task.isActive() || combinedStatus.size() == 0) {
                    cacheTime = currentTime;
                    statusCache = null;
                    result = 0;
                } else {
                    cacheTime = currentTime;
                    statusCache = combinedStatus;
                    result = statusCache.size();
                    try {
                        int sz = ((Vector) statusCache.get("incident")).size();
                        result += sz - 1;
                    } catch (Exception e) {
                    }
                    task.reset();
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        int result;
        String message = LocaleTimeUtil.translate("RT_NOINFO");
        boolean hasIncidents = false;
        try {
            // On a NetworkException an error screen is pushed only while the task is not active,
            // and run returns without switching screens.
            result = refresh();
        } catch (NetworkException e) {
            if (!task.isActive()) {
                Talnolor.pushScreen(e.buildErrorScreen(parent));
            }
            return;
        }
        if (!task.isActive()) {
            if (result > 0) {
                message = LocaleTimeUtil.translate("RT_GEFINFO") + " " + result;
            }

            try {
                // When statusCache is null or holds no incident list, the exception is swallowed
                // and hasIncidents stays false.
                Vector msgs = (Vector) statusCache.get("incident");
                hasIncidents = !msgs.isEmpty();
                for (int i = 0; i < msgs.size(); i++) {
                    message += "\n" + ((String) msgs.elementAt(i));
                }
            } catch (Exception e) {
            }
            // Found data rebuilds the overview list, the parent first, else the listener.
            if (result > 0 && parent instanceof ConnectionOverviewScreen) {
                ((ConnectionOverviewScreen) parent).rebuildList();
            } else if (result > 0 && listener != null) {
                listener.rebuildList();
            }
            // Incidents are shown in a MessageDialog over parent; otherwise the view returns to
            // parent and the message is shown as a toast posted to the UI thread.
            if (hasIncidents) {
                Screen dialog = new MessageDialog(LocaleTimeUtil.translate("CAP_INFO"), message, parent);
                ScreenController.getInstance(Talnolor.instance).switchTo(dialog);
            } else {
                ScreenController.getInstance(Talnolor.instance).switchTo(parent);
                BaseMapActivity.currentActivity.runOnUiThread(new ToastMessage(this, message));
            }
        }
    }
}
