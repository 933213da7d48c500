/*
 * Stand-in for the remote timetable servers (and shared with the offline-kernel stand-in): a small
 * timetable loaded from a text file (stubs/timetable.txt), with station lookups, boards, trip lookup
 * and an earliest-arrival connection search (connection scan) with changes, footpaths, via and
 * product filter. Times are "absolute minutes": dayNumber * 1440 + minute of day, where day number
 * 1 is 1 Jan 1980 (the app's LocaleTimeUtil.toDayNumber).
 */
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class Timetable {

	public static final class Station {
		public final int id;
		public final String name;
		public final int x, y;

		Station(int id, String name, int x, int y) {
			this.id = id;
			this.name = name;
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			return name + " (" + id + ")";
		}
	}

	public static final class Poi {
		public final int id;
		public final String name, category;
		public final int x, y;

		Poi(int id, String name, String category, int x, int y) {
			this.id = id;
			this.name = name;
			this.category = category;
			this.x = x;
			this.y = y;
		}
	}

	/** One call of a trip: arr/dep are minutes after 00:00 of the service day (may pass 1440), -1 = none. */
	public static final class Stop {
		public final Station station;
		public final int arr, dep;
		public final String platform;

		Stop(Station station, int arr, int dep, String platform) {
			this.station = station;
			this.arr = arr;
			this.dep = dep;
			this.platform = platform;
		}

		/** Departure, or arrival at the last stop. */
		public int time() {
			return dep >= 0 ? dep : arr;
		}
	}

	public static final class Trip {
		/** Running number (the train number handed out by the train lookup). */
		public final int number;
		/** "template/HHMM" of its first departure, as used by delay lines. */
		public final String id;
		/** Line name as shown, e.g. "RE 5". */
		public final String line;
		public final int productClass;
		/** Running weekdays, Monday first, e.g. "1111100". */
		public final String days;
		public final List<Stop> stops;
		public final List<String> attributes;
		final String direction;

		Trip(int number, String id, String line, int productClass, String days, List<Stop> stops,
				List<String> attributes, String direction) {
			this.number = number;
			this.id = id;
			this.line = line;
			this.productClass = productClass;
			this.days = days;
			this.stops = stops;
			this.attributes = attributes;
			this.direction = direction;
		}

		/** Product word: the first word of the line name ("RE 5" gives "RE"). */
		public String product() {
			int i = line.indexOf(' ');
			return i < 0 ? line : line.substring(0, i);
		}

		/** Line name as written in the binary plan: "RE 5#RE". */
		public String binaryName() {
			return line + "#" + product();
		}

		public boolean runsOn(int dayNumber) {
			return days.charAt(weekday(dayNumber)) == '1';
		}

		public String destination() {
			return direction != null ? direction : stops.get(stops.size() - 1).station.name;
		}

		/** Index of the first call at the station at or after from, or -1. */
		public int indexOf(int stationId, int from) {
			for (int i = Math.max(0, from); i < stops.size(); i++)
				if (stops.get(i).station.id == stationId)
					return i;
			return -1;
		}

		@Override
		public String toString() {
			return line + " " + id;
		}
	}

	/** Realtime data of one trip: a delay (or cancellation) from one of its stops on. */
	public static final class Delay {
		public final int minutes;
		public final boolean cancelled;
		/** First stop index the delay applies to. */
		public final int fromIndex;
		/** Changed platform at the stop fromIndex, or null. */
		public final String newPlatform;
		public final String text;

		Delay(int minutes, boolean cancelled, int fromIndex, String newPlatform, String text) {
			this.minutes = minutes;
			this.cancelled = cancelled;
			this.fromIndex = fromIndex;
			this.newPlatform = newPlatform;
			this.text = text;
		}

		public boolean appliesAt(int stopIndex) {
			return stopIndex >= fromIndex;
		}

		/** Delay at the stop in minutes, 0 before the affected part. */
		public int minutesAt(int stopIndex) {
			return appliesAt(stopIndex) ? minutes : 0;
		}

		public String platformAt(int stopIndex) {
			return stopIndex == fromIndex ? newPlatform : null;
		}
	}

	/** A traffic notice; line null means global. */
	public static final class Notice {
		public final String line, header, text;

		Notice(String line, String header, String text) {
			this.line = line;
			this.header = header;
			this.text = text;
		}

		public boolean isGlobal() {
			return line == null;
		}

		public boolean appliesTo(Trip trip) {
			return line != null && line.equalsIgnoreCase(trip.line);
		}
	}

	/** Origin or destination of a search: a station, or a coordinate with a name. */
	public static final class Place {
		public final Station station;
		public final String name;
		public final int x, y;

		private Place(Station station, String name, int x, int y) {
			this.station = station;
			this.name = name;
			this.x = x;
			this.y = y;
		}

		public static Place of(Station s) {
			return new Place(s, s.name, s.x, s.y);
		}

		public static Place at(String name, int x, int y) {
			return new Place(null, name, x, y);
		}

		/** Station id, 0 for a coordinate. */
		public int id() {
			return station == null ? 0 : station.id;
		}

		boolean same(Place o) {
			return o != null && (station != null ? o.station == station : o.station == null && o.x == x && o.y == y);
		}
	}

	public static final class Leg {
		public static final int WALK = 1, VEHICLE = 2, TRANSFER = 3;
		public final int kind;
		public final Place from, to;
		/** Absolute minutes. */
		public final int dep, arr;
		/** Vehicle legs: trip, its service day and the stop indices; null/-1 for walks. */
		public final Trip trip;
		public final int serviceDay, fromIndex, toIndex;

		Leg(int kind, Place from, Place to, int dep, int arr, Trip trip, int serviceDay, int fromIndex, int toIndex) {
			this.kind = kind;
			this.from = from;
			this.to = to;
			this.dep = dep;
			this.arr = arr;
			this.trip = trip;
			this.serviceDay = serviceDay;
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}

		public boolean isVehicle() {
			return kind == VEHICLE;
		}
	}

	public static final class Journey {
		public final List<Leg> legs;

		Journey(List<Leg> legs) {
			this.legs = Collections.unmodifiableList(legs);
		}

		public int dep() {
			return legs.get(0).dep;
		}

		public int arr() {
			return legs.get(legs.size() - 1).arr;
		}

		/** Calendar day number of the departure. */
		public int depDay() {
			return Math.floorDiv(dep(), 1440);
		}

		public int changes() {
			int n = 0;
			for (Leg l : legs)
				if (l.isVehicle())
					n++;
			return Math.max(0, n - 1);
		}

		/** Identifies the journey's shape, relative to its departure day. */
		public String key() {
			StringBuilder sb = new StringBuilder();
			int base = depDay() * 1440;
			for (Leg l : legs)
				sb.append(l.kind).append(',').append(l.from.id()).append(',').append(l.to.id()).append(',')
						.append(l.dep - base).append(',').append(l.arr - base).append(',')
						.append(l.trip == null ? 0 : l.trip.number).append(';');
			return sb.toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Leg l : legs)
				sb.append(hhmm(l.dep)).append(' ').append(l.from.name).append(" -").append(l.trip == null ? "walk" : l.trip.line)
						.append("-> ").append(hhmm(l.arr)).append(' ').append(l.to.name).append("; ");
			return sb.toString();
		}
	}

	/** A trip at one of its stops on one service day. */
	public static final class StopEvent {
		public final Trip trip;
		public final int serviceDay, index;

		StopEvent(Trip trip, int serviceDay, int index) {
			this.trip = trip;
			this.serviceDay = serviceDay;
			this.index = index;
		}

		public Stop stop() {
			return trip.stops.get(index);
		}

		/** Absolute departure (or arrival where there is none). */
		public int dep() {
			return serviceDay * 1440 + stop().time();
		}

		/** Absolute arrival (or departure where there is none). */
		public int arr() {
			Stop s = stop();
			return serviceDay * 1440 + (s.arr >= 0 ? s.arr : s.dep);
		}
	}

	public static final class Nearby {
		public final Station station;
		public final Poi poi;
		public final int distance;

		Nearby(Station station, Poi poi, int distance) {
			this.station = station;
			this.poi = poi;
			this.distance = distance;
		}

		public String name() {
			return station != null ? station.name : poi.name;
		}

		public int x() {
			return station != null ? station.x : poi.x;
		}

		public int y() {
			return station != null ? station.y : poi.y;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// data

	private final Map<Integer, Station> stations = new LinkedHashMap<>();
	private final List<Poi> pois = new ArrayList<>();
	private final List<Trip> trips = new ArrayList<>();
	private final Map<Integer, Map<Integer, Integer>> footpaths = new HashMap<>();
	private final Map<Integer, Integer> changeTimes = new HashMap<>();
	private int defaultChange = 3;
	private final Map<Trip, Delay> delays = new HashMap<>();
	private final List<Notice> notices = new ArrayList<>();

	/** Walking speed in metres per minute and detour factor for walks from or to a coordinate. */
	private static final int WALK_SPEED = 75;
	private static final int WALK_RADIUS = 2000;

	private Timetable() {
	}

	public static Timetable load(File file) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			return load(r);
		}
	}

	/**
	 * Reads the text format described at the top of timetable.txt: station, poi, footpath, change,
	 * trip ... end, delay and notice lines.
	 */
	public static Timetable load(Reader reader) throws IOException {
		Timetable tt = new Timetable();
		BufferedReader in = new BufferedReader(reader);
		List<String[]> delayLines = new ArrayList<>();
		String line;
		int lineNo = 0;
		int tripNumber = 1;
		try {
			while ((line = in.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] t = line.split("\\s+");
				switch (t[0]) {
				case "station": {
					Station s = new Station(Integer.parseInt(t[1]), rest(line, 4), Integer.parseInt(t[2]), Integer.parseInt(t[3]));
					tt.stations.put(s.id, s);
					break;
				}
				case "poi":
					tt.pois.add(new Poi(Integer.parseInt(t[1]), rest(line, 5), t[4], Integer.parseInt(t[2]), Integer.parseInt(t[3])));
					break;
				case "footpath": {
					int a = Integer.parseInt(t[1]), b = Integer.parseInt(t[2]), m = Integer.parseInt(t[3]);
					tt.station(a);
					tt.station(b);
					tt.footpaths.computeIfAbsent(a, k -> new HashMap<>()).put(b, m);
					tt.footpaths.computeIfAbsent(b, k -> new HashMap<>()).put(a, m);
					break;
				}
				case "change":
					if (t[1].equals("*"))
						tt.defaultChange = Integer.parseInt(t[2]);
					else
						tt.changeTimes.put(tt.station(Integer.parseInt(t[1])).id, Integer.parseInt(t[2]));
					break;
				case "trip": {
					String template = t[1];
					int cls = Integer.parseInt(t[2]);
					String days = t[3];
					if (!days.matches("[01]{7}"))
						throw new IOException("bad day mask " + days);
					int every = Integer.parseInt(t[4]);
					int count = Integer.parseInt(t[5]);
					String name = rest(line, 6);
					List<String> attrs = new ArrayList<>();
					String dir = null;
					List<Object[]> calls = new ArrayList<>();
					while (true) {
						String l = in.readLine();
						lineNo++;
						if (l == null)
							throw new IOException("trip " + template + " has no end");
						l = l.trim();
						if (l.isEmpty() || l.startsWith("#"))
							continue;
						if (l.equals("end"))
							break;
						String[] c = l.split("\\s+");
						if (c[0].equals("attr"))
							attrs.add(rest(l, 1));
						else if (c[0].equals("dir"))
							dir = rest(l, 1);
						else
							calls.add(new Object[] { tt.station(Integer.parseInt(c[0])), parseTime(c[1]), parseTime(c[2]),
									c.length > 3 ? rest(l, 3) : null });
					}
					for (int k = 0; k < count; k++) {
						int shift = k * every;
						List<Stop> stops = new ArrayList<>();
						for (Object[] c : calls) {
							int a = (Integer) c[1], d = (Integer) c[2];
							stops.add(new Stop((Station) c[0], a < 0 ? -1 : a + shift, d < 0 ? -1 : d + shift, (String) c[3]));
						}
						String id = template + "/" + String.format("%04d", hhmm(stops.get(0).dep));
						tt.trips.add(new Trip(tripNumber++, id, name, cls, days, Collections.unmodifiableList(stops),
								Collections.unmodifiableList(attrs), dir));
					}
					break;
				}
				case "delay":
					delayLines.add(new String[] { line, String.valueOf(lineNo) });
					break;
				case "notice": {
					String[] p = rest(line, 1).split("\\|", 3);
					String l = p[0].trim();
					tt.notices.add(new Notice(l.equals("*") ? null : l, p[1].trim(), p.length > 2 ? p[2].trim() : ""));
					break;
				}
				default:
					throw new IOException("unknown entry " + t[0]);
				}
			}
			for (String[] d : delayLines) {
				lineNo = Integer.parseInt(d[1]);
				tt.addDelay(d[0]);
			}
		} catch (RuntimeException e) {
			throw new IOException("timetable line " + lineNo + ": " + e, e);
		}
		return tt;
	}

	// delay <tripId|template/*> <+N|cancel> [from=<stationId>] [newpl=<platform>] [text=<rest>]
	private void addDelay(String line) throws IOException {
		String text = null;
		int ti = line.indexOf("text=");
		if (ti >= 0) {
			text = line.substring(ti + 5).trim();
			line = line.substring(0, ti).trim();
		}
		String[] t = line.split("\\s+");
		boolean cancelled = t[2].equals("cancel");
		int minutes = cancelled ? 0 : Integer.parseInt(t[2].replace("+", ""));
		int from = -1;
		String newpl = null;
		for (int i = 3; i < t.length; i++) {
			if (t[i].startsWith("from="))
				from = Integer.parseInt(t[i].substring(5));
			else if (t[i].startsWith("newpl="))
				newpl = t[i].substring(6);
		}
		boolean any = false;
		for (Trip trip : trips) {
			boolean match = t[1].endsWith("/*") ? trip.id.startsWith(t[1].substring(0, t[1].length() - 1)) : trip.id.equals(t[1]);
			if (match) {
				int idx = from < 0 ? 0 : trip.indexOf(from, 0);
				if (idx < 0)
					throw new IOException("delay " + t[1] + ": trip does not call at " + from);
				delays.put(trip, new Delay(minutes, cancelled, idx, newpl, text));
				any = true;
			}
		}
		if (!any)
			throw new IOException("delay for unknown trip " + t[1]);
	}

	private static String rest(String line, int skipTokens) {
		String s = line.trim();
		for (int i = 0; i < skipTokens; i++) {
			int sp = s.indexOf(' ');
			int tab = s.indexOf('\t');
			int cut = sp < 0 ? tab : tab < 0 ? sp : Math.min(sp, tab);
			if (cut < 0)
				return "";
			s = s.substring(cut).trim();
		}
		return s;
	}

	private Station station(int id) {
		Station s = stations.get(id);
		if (s == null)
			throw new IllegalArgumentException("unknown station " + id);
		return s;
	}

	/** "HH:MM" (hours may pass 24) to minutes; "-" gives -1. */
	public static int parseTime(String s) {
		if (s.equals("-"))
			return -1;
		int c = s.indexOf(':');
		return Integer.parseInt(s.substring(0, c)) * 60 + Integer.parseInt(s.substring(c + 1));
	}

	/** Minutes (possibly negative or past a day) to HHMM of the same day offset, e.g. 1470 gives 2430. */
	public static int hhmm(int minutes) {
		return minutes / 60 * 100 + minutes % 60;
	}

	// ---------------------------------------------------------------------------------------------
	// calendar

	private static final long EPOCH = LocalDate.of(1979, 12, 31).toEpochDay();

	/** Day number as in the app: 1 = 1 Jan 1980. */
	public static int dayNumber(LocalDate d) {
		return (int) (d.toEpochDay() - EPOCH);
	}

	public static LocalDate date(int dayNumber) {
		return LocalDate.ofEpochDay(EPOCH + dayNumber);
	}

	/** 0 = Monday ... 6 = Sunday. */
	public static int weekday(int dayNumber) {
		return date(dayNumber).getDayOfWeek().getValue() - 1;
	}

	// ---------------------------------------------------------------------------------------------
	// lookups

	public List<Station> getStations() {
		return new ArrayList<>(stations.values());
	}

	public Station getStation(int id) {
		return stations.get(id);
	}

	public List<Poi> getPois() {
		return Collections.unmodifiableList(pois);
	}

	public List<Trip> getTrips() {
		return Collections.unmodifiableList(trips);
	}

	public Trip getTrip(int number) {
		return number >= 1 && number <= trips.size() ? trips.get(number - 1) : null;
	}

	public Delay getDelay(Trip trip) {
		return delays.get(trip);
	}

	public List<Notice> getNotices() {
		return Collections.unmodifiableList(notices);
	}

	/** Minimum change time between two trips at the station. */
	public int changeTime(int stationId) {
		Integer m = changeTimes.get(stationId);
		return m != null ? m : defaultChange;
	}

	/** Footpaths from the station: station id to walking minutes. */
	public Map<Integer, Integer> footpaths(int stationId) {
		Map<Integer, Integer> m = footpaths.get(stationId);
		return m != null ? Collections.unmodifiableMap(m) : Collections.emptyMap();
	}

	static String fold(String s) {
		s = s.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
		return s.replaceAll("[^a-z0-9]+", " ").trim();
	}

	/** A station whose name equals the text (ignoring case, umlaut spelling and punctuation). */
	public Station findStation(String name) {
		String f = fold(name);
		for (Station s : stations.values())
			if (fold(s.name).equals(f))
				return s;
		return null;
	}

	/**
	 * Stations for a typed name: the exact match alone if there is one, else those whose name or
	 * one of its words starts with the text (then those containing it), by name.
	 */
	public List<Station> findStations(String query) {
		String q = fold(query);
		List<Station> result = new ArrayList<>();
		if (q.isEmpty())
			return result;
		Station exact = findStation(query);
		if (exact != null) {
			result.add(exact);
			return result;
		}
		List<Station> contains = new ArrayList<>();
		for (Station s : stations.values()) {
			String f = fold(s.name);
			if (f.startsWith(q) || f.contains(" " + q))
				result.add(s);
			else if (q.length() >= 3 && f.contains(q))
				contains.add(s);
		}
		Comparator<Station> byName = Comparator.comparing(s -> s.name);
		result.sort(byName);
		contains.sort(byName);
		result.addAll(contains);
		return result;
	}

	/** Metres between two lon/lat points given in micro-degrees. */
	public static int distance(int x1, int y1, int x2, int y2) {
		double lat = Math.toRadians((y1 + y2) / 2e6);
		double dx = (x2 - x1) / 1e6 * 111320.0 * Math.cos(lat);
		double dy = (y2 - y1) / 1e6 * 110540.0;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}

	/** Walking minutes for a straight-line distance (with a detour factor). */
	public static int walkMinutes(int metres) {
		return Math.max(1, (metres * 5 / 4 + WALK_SPEED - 1) / WALK_SPEED);
	}

	/**
	 * Stations (category null) or POIs of a category ("*" = all) within maxMetres, nearest first.
	 */
	public List<Nearby> near(int x, int y, int maxMetres, int limit, String poiCategory) {
		List<Nearby> result = new ArrayList<>();
		if (poiCategory == null) {
			for (Station s : stations.values()) {
				int d = distance(x, y, s.x, s.y);
				if (d <= maxMetres)
					result.add(new Nearby(s, null, d));
			}
		} else {
			for (Poi p : pois) {
				int d = distance(x, y, p.x, p.y);
				if (d <= maxMetres && (poiCategory.equals("*") || poiCategory.equalsIgnoreCase(p.category)))
					result.add(new Nearby(null, p, d));
			}
		}
		result.sort(Comparator.comparingInt(n -> n.distance));
		return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
	}

	public static boolean allowed(Trip trip, String mask) {
		return mask == null || mask.isEmpty() || trip.productClass >= mask.length() || mask.charAt(trip.productClass) == '1';
	}

	// ---------------------------------------------------------------------------------------------
	// boards and trips

	/** Departures at the station in [fromAbs, toAbs], in time order (last stops excluded). */
	public List<StopEvent> departures(int stationId, int fromAbs, int toAbs, String mask) {
		return events(stationId, fromAbs, toAbs, mask, true);
	}

	/** Arrivals at the station in [fromAbs, toAbs], in time order (first stops excluded). */
	public List<StopEvent> arrivals(int stationId, int fromAbs, int toAbs, String mask) {
		return events(stationId, fromAbs, toAbs, mask, false);
	}

	private List<StopEvent> events(int stationId, int fromAbs, int toAbs, String mask, boolean departures) {
		List<StopEvent> result = new ArrayList<>();
		for (int day = Math.floorDiv(fromAbs, 1440) - 1; day <= Math.floorDiv(toAbs, 1440); day++) {
			for (Trip t : trips) {
				if (!t.runsOn(day) || !allowed(t, mask))
					continue;
				for (int i = 0; i < t.stops.size(); i++) {
					Stop s = t.stops.get(i);
					int m = departures ? s.dep : s.arr;
					if (s.station.id == stationId && m >= 0) {
						int abs = day * 1440 + m;
						if (abs >= fromAbs && abs <= toAbs)
							result.add(new StopEvent(t, day, i));
					}
				}
			}
		}
		result.sort(Comparator.comparingInt((StopEvent e) -> departures ? e.dep() : e.arr()).thenComparingInt(e -> e.trip.number));
		return result;
	}

	static String lineKey(String s) {
		return s.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * The trip of the line (name compared without spaces and case) that departs (or arrives) at the
	 * station on the calendar day at minute of day; null if there is none.
	 */
	public StopEvent findTripAt(String line, int stationId, int dayNumber, int minuteOfDay, boolean departure) {
		String key = lineKey(line);
		for (int day = dayNumber - 1; day <= dayNumber; day++)
			for (Trip t : trips) {
				if (!lineKey(t.line).equals(key) || !t.runsOn(day))
					continue;
				for (int i = 0; i < t.stops.size(); i++) {
					Stop s = t.stops.get(i);
					int m = departure ? s.dep : s.arr;
					if (m < 0 && i == (departure ? t.stops.size() - 1 : 0))
						m = s.time();
					if (s.station.id == stationId && m >= 0 && day * 1440 + m == dayNumber * 1440 + minuteOfDay)
						return new StopEvent(t, day, i);
				}
			}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// connection search

	private static final class Conn {
		final Trip trip;
		final int day, idx;
		final int from, to, dep, arr;
		final long key;

		Conn(Trip trip, int day, int idx) {
			this.trip = trip;
			this.day = day;
			this.idx = idx;
			Stop a = trip.stops.get(idx), b = trip.stops.get(idx + 1);
			from = a.station.id;
			to = b.station.id;
			dep = day * 1440 + a.dep;
			arr = day * 1440 + (b.arr >= 0 ? b.arr : b.dep);
			key = (long) trip.number << 32 | (day & 0xffffffffL);
		}
	}

	private static final int START = 0, WALKED = 1, RODE = 2;

	private static final class Label {
		final int kind, time, board, vehicles;
		final Label prev;
		final Place at, walkFrom;
		final Conn enter, exit;

		Label(int kind, int time, int board, int vehicles, Label prev, Place at, Place walkFrom, Conn enter, Conn exit) {
			this.kind = kind;
			this.time = time;
			this.board = board;
			this.vehicles = vehicles;
			this.prev = prev;
			this.at = at;
			this.walkFrom = walkFrom;
			this.enter = enter;
			this.exit = exit;
		}

		boolean betterThan(Label o) {
			return o == null || time < o.time || time == o.time && vehicles < o.vehicles;
		}

		boolean boardsBefore(Label o) {
			return o == null || board < o.board || board == o.board && vehicles < o.vehicles;
		}
	}

	private List<Conn> connections(int fromAbs, int toAbs, String mask) {
		List<Conn> list = new ArrayList<>();
		for (int day = Math.floorDiv(fromAbs, 1440) - 1; day <= Math.floorDiv(toAbs, 1440); day++)
			for (Trip t : trips) {
				if (!t.runsOn(day) || !allowed(t, mask))
					continue;
				for (int i = 0; i + 1 < t.stops.size(); i++) {
					if (t.stops.get(i).dep < 0)
						continue;
					Conn c = new Conn(t, day, i);
					if (c.dep >= fromAbs && c.dep <= toAbs)
						list.add(c);
				}
			}
		list.sort(Comparator.comparingInt((Conn c) -> c.dep).thenComparingInt(c -> c.arr));
		return list;
	}

	/** Stations reachable on foot from the place at the start, with minutes (the station itself with 0). */
	private Map<Integer, Integer> access(Place p) {
		Map<Integer, Integer> m = new LinkedHashMap<>();
		if (p.station != null) {
			m.put(p.station.id, 0);
			m.putAll(footpaths(p.station.id));
		} else {
			for (Nearby n : near(p.x, p.y, WALK_RADIUS, 5, null))
				m.put(n.station.id, walkMinutes(n.distance));
			if (m.isEmpty())
				for (Nearby n : near(p.x, p.y, 10000, 1, null))
					m.put(n.station.id, walkMinutes(n.distance));
		}
		return m;
	}

	private Place place(int stationId) {
		return Place.of(stations.get(stationId));
	}

	/**
	 * Earliest arrival at to, leaving from at or after t0 with at least one vehicle. start, if not
	 * null, replaces the start label (via searches); stay is a connection that may be ridden without
	 * boarding (staying in the train at a via).
	 */
	private Label earliest(Place from, Place to, int t0, List<Conn> conns, Label start, Conn stay) {
		Map<Integer, Label> arrival = new HashMap<>(), boarding = new HashMap<>();
		Map<Long, Label> enterLabel = new HashMap<>();
		Map<Long, Conn> enterConn = new HashMap<>();
		if (start == null)
			start = new Label(START, t0, t0, 0, null, from, null, null, null);
		for (Map.Entry<Integer, Integer> a : access(from).entrySet()) {
			Label l = a.getValue() == 0 && from.station != null ? start
					: new Label(WALKED, start.time + a.getValue(), start.time + a.getValue(), 0, start, place(a.getKey()), from, null, null);
			boarding.put(a.getKey(), l);
		}
		if (stay != null) {
			enterLabel.put(stay.key, start);
			enterConn.put(stay.key, stay);
		}
		Map<Integer, Integer> egress = to.station != null ? null : access(to);
		Label best = null;
		for (Conn c : conns) {
			if (c.dep < t0)
				continue;
			if (best != null && c.dep > best.time)
				break;
			Label e = enterLabel.get(c.key);
			if (e == null) {
				Label b = boarding.get(c.from);
				if (b == null || b.board > c.dep)
					continue;
				e = b;
				enterLabel.put(c.key, b);
				enterConn.put(c.key, c);
			}
			Label v = new Label(RODE, c.arr, c.arr + changeTime(c.to), e.vehicles + 1, e, place(c.to), null, enterConn.get(c.key), c);
			if (!v.betterThan(arrival.get(c.to)))
				continue;
			arrival.put(c.to, v);
			if (v.boardsBefore(boarding.get(c.to)))
				boarding.put(c.to, v);
			if (to.station != null && to.station.id == c.to && v.betterThan(best))
				best = v;
			for (Map.Entry<Integer, Integer> fp : footpaths(c.to).entrySet()) {
				int t = c.arr + fp.getValue();
				Label w = new Label(WALKED, t, t, v.vehicles, v, place(fp.getKey()), v.at, null, null);
				if (w.betterThan(arrival.get(fp.getKey()))) {
					arrival.put(fp.getKey(), w);
					if (to.station != null && to.station.id == fp.getKey() && w.betterThan(best))
						best = w;
				}
				if (w.boardsBefore(boarding.get(fp.getKey())))
					boarding.put(fp.getKey(), w);
			}
			if (egress != null && egress.containsKey(c.to)) {
				int t = c.arr + egress.get(c.to);
				Label w = new Label(WALKED, t, t, v.vehicles, v, to, v.at, null, null);
				if (w.betterThan(best))
					best = w;
			}
		}
		return best;
	}

	private static List<Leg> legs(Label end) {
		List<Leg> legs = new ArrayList<>();
		for (Label l = end; l != null && l.kind != START; l = l.prev) {
			if (l.kind == RODE)
				legs.add(0, new Leg(Leg.VEHICLE, Place.of(l.enter.trip.stops.get(l.enter.idx).station), l.at, l.enter.dep,
						l.exit.arr, l.exit.trip, l.exit.day, l.enter.idx, l.exit.idx + 1));
			else
				legs.add(0, new Leg(Leg.WALK, l.walkFrom, l.at, l.prev.time, l.time, null, 0, -1, -1));
		}
		return legs;
	}

	private Journey search(Place from, Place to, Place via, int t0, List<Conn> conns, Map<Long, Conn> byTripStop) {
		List<Leg> legs;
		if (via == null) {
			Label end = earliest(from, to, t0, conns, null, null);
			if (end == null)
				return null;
			legs = legs(end);
		} else {
			Label mid = earliest(from, via, t0, conns, null, null);
			if (mid == null)
				return null;
			legs = legs(mid);
			Leg last = legs.get(legs.size() - 1);
			Conn stay = null;
			Label start;
			if (last.isVehicle()) {
				stay = byTripStop.get(((long) last.trip.number << 32 | (last.serviceDay & 0xffffffffL)) * 64 + last.toIndex);
				start = new Label(START, last.arr, last.arr + changeTime(via.id()), 0, null, via, null, null, null);
			} else
				start = new Label(START, last.arr, last.arr, 0, null, via, null, null, null);
			Label end = earliest(via, to, last.arr, conns, start, stay);
			if (end == null)
				return null;
			List<Leg> more = legs(end);
			Leg first = more.get(0);
			if (last.isVehicle() && first.isVehicle() && first.trip == last.trip && first.serviceDay == last.serviceDay) {
				legs.set(legs.size() - 1, new Leg(Leg.VEHICLE, last.from, first.to, last.dep, first.arr, last.trip, last.serviceDay,
						last.fromIndex, first.toIndex));
				more.remove(0);
			}
			legs.addAll(more);
		}
		// walks: the first ends when the first vehicle leaves, walks between vehicles are transfers
		List<Leg> out = new ArrayList<>();
		for (int i = 0; i < legs.size(); i++) {
			Leg l = legs.get(i);
			if (!l.isVehicle()) {
				int dur = l.arr - l.dep;
				if (i == 0 && legs.size() > 1)
					l = new Leg(Leg.WALK, l.from, l.to, legs.get(1).dep - dur, legs.get(1).dep, null, 0, -1, -1);
				else if (i > 0 && i < legs.size() - 1)
					l = new Leg(Leg.TRANSFER, l.from, l.to, l.dep, l.arr, null, 0, -1, -1);
			}
			out.add(l);
		}
		return new Journey(out);
	}

	/**
	 * All useful journeys (none departs earlier and arrives later than another; fewer changes win
	 * ties) that depart in [fromAbs, toAbs], by departure. via may be null; mask is the product
	 * mask ('1' = allowed per class, "" = all).
	 */
	public List<Journey> journeys(Place from, Place to, Place via, String mask, int fromAbs, int toAbs) {
		List<Journey> result = new ArrayList<>();
		if (from.same(to))
			return result;
		int lookahead = 6 * 60;
		List<Conn> conns = connections(fromAbs - 60, toAbs + lookahead + 20 * 60, mask);
		Map<Long, Conn> byTripStop = new HashMap<>();
		for (Conn c : conns)
			byTripStop.put(c.key * 64 + c.idx, c);
		TreeSet<Integer> candidates = new TreeSet<>();
		Map<Integer, Integer> access = access(from);
		for (Conn c : conns) {
			Integer w = access.get(c.from);
			if (w != null && c.dep - w >= fromAbs && c.dep - w <= toAbs + lookahead)
				candidates.add(c.dep - w);
		}
		Map<String, Journey> found = new LinkedHashMap<>();
		for (int t : candidates) {
			Journey j = search(from, to, via, t, conns, byTripStop);
			if (j != null)
				found.putIfAbsent(j.key() + j.depDay(), j);
		}
		List<Journey> all = new ArrayList<>(found.values());
		for (Journey j : all) {
			boolean dominated = false;
			for (Journey k : all)
				if (k != j && k.dep() >= j.dep() && k.arr() <= j.arr()
						&& (k.dep() > j.dep() || k.arr() < j.arr() || k.changes() < j.changes())) {
					dominated = true;
					break;
				}
			if (!dominated && j.dep() >= fromAbs && j.dep() <= toAbs)
				result.add(j);
		}
		result.sort(Comparator.comparingInt(Journey::dep).thenComparingInt(Journey::arr).thenComparingInt(Journey::changes));
		return result;
	}

	/** The next count journeys departing at or after startAbs (looking at most horizon minutes ahead). */
	public List<Journey> journeysAfter(Place from, Place to, Place via, String mask, int startAbs, int count, int horizon) {
		List<Journey> all = journeys(from, to, via, mask, startAbs, startAbs + horizon);
		return all.size() > count ? new ArrayList<>(all.subList(0, count)) : all;
	}

	/** The last count journeys departing before endAbs (looking at most horizon minutes back). */
	public List<Journey> journeysBefore(Place from, Place to, Place via, String mask, int endAbs, int count, int horizon) {
		List<Journey> all = journeys(from, to, via, mask, endAbs - horizon, endAbs - 1);
		return all.size() > count ? new ArrayList<>(all.subList(all.size() - count, all.size())) : all;
	}
}
