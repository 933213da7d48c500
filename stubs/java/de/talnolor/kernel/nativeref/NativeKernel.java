/* Stand-in for the offline kernel's Java binding (libtalnolor): the kernel facade. init loads the
 * stand-in plan file (see Timetable) from the plan directory; calculate and recalculate run
 * ConnectionSearch for the KernelConfig and keep the current page of connections. */
package de.talnolor.kernel.nativeref;

import de.talnolor.nativeref.StationName;
import de.talnolor.nativeref.StationStop;
import de.talnolor.nativeref.StopRef;
import de.timetable.request.data.RequestTask;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class NativeKernel {
	/** Kernel texts per language (0..3 = d, e, f, i): walk, change, daily, Monday..Sunday. */
	private static final String[][] TEXTS = {
			{ "Fußweg", "Umstieg", "täglich", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" },
			{ "Walk", "Change", "daily", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" },
			{ "Marche", "Correspondance", "tous les jours", "lu", "ma", "me", "je", "ve", "sa", "di" },
			{ "A piedi", "Cambio", "giornaliero", "lu", "ma", "me", "gi", "ve", "sa", "do" } };

	private static String planDir;
	private static int startMode;
	private static int cacheMode;
	private static String lastError = "";
	private static Timetable plan;
	private static String[] texts = TEXTS[0];
	private static final KernelConfig config = new KernelConfig();

	private static ConnectionSearch search;
	/** earlier pages end before pageStart, later pages begin at pageEnd */
	private static long pageStart;
	private static long pageEnd;
	private static SearchResults results = new SearchResults(new ArrayList<RequestTask>());

	public static synchronized void setPlanDir(String dir) {
		planDir = dir;
	}

	public static synchronized void setStartMode(int mode) {
		startMode = mode;
	}

	public static synchronized void setCacheMode(int mode) {
		cacheMode = mode;
	}

	/** Loads the plan; lang 0..3 picks the language of the kernel's own texts. */
	public static synchronized boolean init(int lang) {
		texts = TEXTS[lang >= 0 && lang < TEXTS.length ? lang : 0];
		try {
			plan = Timetable.load(planDir);
			lastError = "";
			return true;
		} catch (IOException e) {
			plan = null;
			lastError = e.getMessage();
			return false;
		}
	}

	public static synchronized String getLastError() {
		return lastError;
	}

	static synchronized Timetable plan() {
		return plan;
	}

	public static KernelConfig getConfig() {
		return config;
	}

	/** The version texts of the plan (V records); "" where the plan gives none. */
	public static synchronized StationName getVersionInfo(int index) {
		String text = plan == null ? null : plan.versions.get(index);
		return new StationName(text == null ? "" : text, -2);
	}

	/**
	 * Searches the first page of connections for the configured stops, products, date and time.
	 * False only without a loaded plan or without date and time; without start or target there are
	 * no connections. A place or address joins the plan under its own id (-2 - slot), linked on foot
	 * to the stations within 2 km.
	 */
	public static synchronized boolean calculate() {
		search = null;
		results = new SearchResults(new ArrayList<RequestTask>());
		if (plan == null) {
			lastError = "no plan loaded";
			return false;
		}
		long time;
		synchronized (config) {
			if (config.date == null || config.time == null) {
				lastError = "no date or time";
				return false;
			}
			time = LocalDate.of(config.date.getYear(), config.date.getMonth(), config.date.getDay()).toEpochDay() * 1440
					+ config.time.getHour() * 60 + config.time.getMinute();
			if (config.stops[0] == null || config.stops[1] == null) {
				pageStart = pageEnd = time;
				return true;
			}
			Timetable places = plan;
			int[] ids = { -1, -1, -1 };
			for (int slot = 0; slot < 3; slot++) {
				StopRef stop = config.stops[slot];
				if (stop instanceof StationStop)
					ids[slot] = ((StationStop) stop).getId();
				else if (stop != null)
					places = places.withPlace(ids[slot] = -2 - slot, stop.getName().getText(-2), stop.getX(), stop.getY());
			}
			search = new ConnectionSearch(places, ids[0], ids[1], ids[2], config.productBits);
		}
		pageStart = pageEnd = time;
		show(search.from(time));
		return true;
	}

	/** Replaces the page with the next later (kernel index 0) or earlier (1) one, which may be empty. */
	public static synchronized boolean recalculate() {
		if (search == null)
			return false;
		if (config.kernelIndex == 1)
			show(search.before(pageStart));
		else
			show(search.from(pageEnd));
		return true;
	}

	public static synchronized SearchResults getResults() {
		return results;
	}

	/** An empty page leaves the bounds, so that the next page turned lies beside the last one shown. */
	private static void show(List<ConnectionSearch.Journey> journeys) {
		List<RequestTask> tasks = new ArrayList<RequestTask>();
		for (ConnectionSearch.Journey j : journeys)
			tasks.add(search.toTask(j, texts));
		results = new SearchResults(tasks);
		if (!journeys.isEmpty()) {
			pageStart = journeys.get(0).departure;
			pageEnd = journeys.get(journeys.size() - 1).departure + 1;
		}
	}
}
