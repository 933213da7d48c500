package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ScreenController;

/**
 * A DataLoader object takes a relation between two bhf as parameters and is
 * able to utilize this data. This includes moving between time periods, loading
 * correct data files for a relation and returning the data at a specified time.
 * 
 */
public final class DataLoader {

    /**
     * Loading failures are rethrown unchecked with a translated prefix.
     */
    public DepartureSchedule view;
    public BinaryDataReader data;

    private TripRequest settings;

    public DataLoader(TripRequest settings) {
        try {
            this.settings = settings;
            try {
                data = new BinaryDataReader(RelationList.loadData(settings.getStart(), settings.getTarget(), null));
            } catch (Throwable ex) {
                throw new Throwable(LocaleTimeUtil.translate("ERR_HC_DATA") + ex.getMessage());
            }
            // Settings are filled from the data file only once. Marking them complete keeps later
            // loads from overwriting them. "---" marks an empty field in the file.
            if (!settings.isComplete()) {
                // Without flag two the request becomes type 0, with optional products and via
                // stop. With flag two it becomes type 1, with products, destination and text
                // filter.
                if (!data.isFlagTwo()) {
                    settings.setType(0);
                    String line = data.getProductFilter();
                    if (!line.equals("---")) {
                        settings.setProducts(line);
                    }
                    line = data.getViaName();
                    if (!line.equals("---")) {
                        settings.setVia(new StopLocation(line, data.getViaId()));
                    }
                    settings.setComplete(true);

                } else if (data.isFlagTwo()) {
                    settings.setType(1);
                    // setFilter des productString
                    String line = data.getProductFilter();
                    if (!line.equals("---")) {
                        settings.setProducts(line);
                    }
                    line = data.getDestinationId();
                    if (!line.equals("---")) {
                        settings.setPossibleDestinations(new StopLocation[]{new StopLocation("dummy", line)});
                    }
                    line = data.getTextFilter();
                    if (!line.equals("---")) {
                        settings.setTextFilter(line);
                    }
                    settings.setComplete(true);
                }
            }
            view = new DepartureSchedule(data);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public DepartureSchedule getRoot() {
        return view;
    }

    /**
     * Moves to any time period for which data is available.
     *
     * @param target the TalnolorTime to move to
     * @return the result of updating the active view, or true if loading new data failed
     */
    public synchronized boolean updateForDate(TalnolorTime target) {

        boolean updated = view.updateActive(target);

        // A new file is loaded only when no entry is active for the target time, the relation
        // applies to it, and its time range differs from the loaded one.
        if (view.getActiveCount() == 0 && RelationList.matchesRelation(settings, target)) {

            int range[] = RelationList.getTimeRange(settings.getStart(), settings.getTarget(), target);
            if (range[0] != data.getStartDate() || range[1] != data.getEndDate()) {

                // The realtime status cache is cleared together with the old data. The old data
                // comes back when the new file fails to load.
                RealtimeLoader.statusCache = null;
                DepartureSchedule oldView = view;
                BinaryDataReader oldData = data;
                view = null;
                data = null;

                try {
                    data = new BinaryDataReader(RelationList.loadData(settings.getStart(), settings.getTarget(), target));
                } catch (Throwable ex) {
                    view = oldView;
                    data = oldData;
                    ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("ERR_HC_DATA") + ex, null));
                    return true;
                }

                view = new DepartureSchedule(data);
                updated = view.updateActive(target);
            }
        }
        return updated;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
