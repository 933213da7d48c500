/* Stand-in for the offline kernel's data (libtalnolor's plan files): reads the stand-in's own plain text
 * plan file "planatr" from the plan directory and holds its stations, trips and footpaths.
 *
 * Format: one record per line, fields separated by ';', lines starting with '#' and empty lines skipped.
 *   V;<index>;<text>                  version text for NativeKernel.getVersionInfo(index)
 *   D;<yyyymmdd>;<yyyymmdd>           first and last day the plan is valid
 *   C;<minutes>                       default minimum change time
 *   S;<id>;<name>;<x>;<y>[;<minutes>] station, x/y = lon/lat x 1e6, optional own minimum change time
 *   T;<name>;<short name>;<product bit>;<direction>;<days>
 *                                     trip; days = 7 flags '0'/'1' for Monday to Sunday
 *   P;<station id>;<arr>;<dep>;<platform>
 *                                     next stop of the last trip; times HH:MM (past 24:00 on the
 *                                     next day) or '-'
 *   W;<station id>;<station id>;<minutes>  footpath, usable both ways
 */
package de.talnolor.kernel.nativeref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Timetable {

	static final class Station {
		int id;
		String name;
		int x;
		int y;
		int change;
	}

	static final class Stop {
		int station;
		/** minutes after midnight of the trip's day, -1 if none */
		int arrival;
		int departure;
		String platform;
	}

	static final class Trip {
		String name;
		String shortName;
		int productBit;
		String direction;
		boolean[] weekdays = new boolean[7];
		List<Stop> stops = new ArrayList<Stop>();
	}

	static final class Walk {
		int from;
		int to;
		int minutes;
	}

	final Map<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
	final List<Trip> trips = new ArrayList<Trip>();
	final Map<Integer, List<Walk>> walks = new HashMap<Integer, List<Walk>>();
	final Map<Integer, String> versions = new HashMap<Integer, String>();
	LocalDate firstDay;
	LocalDate lastDay;

	static Timetable load(String planDir) throws IOException {
		Timetable plan = new Timetable();
		int defaultChange = 0;
		List<String[]> stationLines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(planDir, "planatr")), "UTF-8"));
		try {
			String line;
			int number = 0;
			Trip trip = null;
			while ((line = in.readLine()) != null) {
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split(";", -1);
				try {
					switch (f[0].charAt(0)) {
					case 'V':
						plan.versions.put(Integer.valueOf(f[1].trim()), f[2]);
						break;
					case 'D':
						plan.firstDay = parseDay(f[1]);
						plan.lastDay = parseDay(f[2]);
						break;
					case 'C':
						defaultChange = Integer.parseInt(f[1].trim());
						break;
					case 'S':
						stationLines.add(f);
						break;
					case 'T':
						trip = new Trip();
						trip.name = f[1];
						trip.shortName = f[2];
						trip.productBit = Integer.parseInt(f[3].trim());
						trip.direction = f[4];
						for (int i = 0; i < 7; i++)
							trip.weekdays[i] = f[5].charAt(i) == '1';
						plan.trips.add(trip);
						break;
					case 'P':
						Stop stop = new Stop();
						stop.station = Integer.parseInt(f[1].trim());
						stop.arrival = parseTime(f[2]);
						stop.departure = parseTime(f[3]);
						stop.platform = f.length > 4 ? f[4] : "";
						trip.stops.add(stop);
						break;
					case 'W':
						plan.addWalk(Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()));
						plan.addWalk(Integer.parseInt(f[2].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[3].trim()));
						break;
					default:
						throw new IOException("unknown record");
					}
				} catch (RuntimeException e) {
					throw new IOException("planatr line " + number + ": " + line, e);
				}
			}
		} finally {
			in.close();
		}
		for (String[] f : stationLines) {
			Station s = new Station();
			s.id = Integer.parseInt(f[1].trim());
			s.name = f[2];
			s.x = Integer.parseInt(f[3].trim());
			s.y = Integer.parseInt(f[4].trim());
			s.change = f.length > 5 ? Integer.parseInt(f[5].trim()) : defaultChange;
			plan.stations.put(Integer.valueOf(s.id), s);
		}
		for (Trip t : plan.trips)
			for (Stop s : t.stops)
				if (!plan.stations.containsKey(Integer.valueOf(s.station)))
					throw new IOException("trip " + t.name + ": unknown station " + s.station);
		return plan;
	}

	private void addWalk(int from, int to, int minutes) {
		Walk w = new Walk();
		w.from = from;
		w.to = to;
		w.minutes = minutes;
		List<Walk> list = walks.get(Integer.valueOf(from));
		if (list == null)
			walks.put(Integer.valueOf(from), list = new ArrayList<Walk>());
		list.add(w);
	}

	/**
	 * A copy of the plan with the place as a station of the given id, linked on foot both ways to
	 * the stations within 2 km of it (none farther away: a place outside the plan's area stays
	 * unlinked and has no connections).
	 */
	Timetable withPlace(int id, String name, int x, int y) {
		Timetable plan = new Timetable();
		plan.stations.putAll(stations);
		plan.trips.addAll(trips);
		for (Map.Entry<Integer, List<Walk>> e : walks.entrySet())
			plan.walks.put(e.getKey(), new ArrayList<Walk>(e.getValue()));
		plan.firstDay = firstDay;
		plan.lastDay = lastDay;
		Station place = new Station();
		place.id = id;
		place.name = name;
		place.x = x;
		place.y = y;
		plan.stations.put(Integer.valueOf(id), place);
		for (Station s : stations.values()) {
			int metres = metres(place, s);
			if (metres <= 2000) {
				plan.addWalk(id, s.id, walkMinutes(metres));
				plan.addWalk(s.id, id, walkMinutes(metres));
			}
		}
		return plan;
	}

	/** Metres between two stations (x/y = lon/lat x 1e6). */
	private static int metres(Station a, Station b) {
		double dx = (b.x - a.x) / 1e6 * 111320.0 * Math.cos(Math.toRadians((a.y + b.y) / 2e6));
		double dy = (b.y - a.y) / 1e6 * 110540.0;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}

	/** Walking minutes at 75 m a minute, with a quarter added for the detour; at least 1. */
	private static int walkMinutes(int metres) {
		return Math.max(1, (metres * 5 / 4 + 74) / 75);
	}

	List<Walk> walksFrom(int station) {
		List<Walk> list = walks.get(Integer.valueOf(station));
		return list == null ? new ArrayList<Walk>() : list;
	}

	/** True if the trip runs on the given day (its first stop's date). */
	boolean runsOn(Trip trip, LocalDate day) {
		if (firstDay != null && day.isBefore(firstDay))
			return false;
		if (lastDay != null && day.isAfter(lastDay))
			return false;
		return trip.weekdays[day.getDayOfWeek().getValue() - 1];
	}

	private static LocalDate parseDay(String s) {
		s = s.trim();
		return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
				Integer.parseInt(s.substring(6, 8)));
	}

	private static int parseTime(String s) {
		s = s.trim();
		if (s.equals("-") || s.length() == 0)
			return -1;
		int colon = s.indexOf(':');
		return Integer.parseInt(s.substring(0, colon)) * 60 + Integer.parseInt(s.substring(colon + 1));
	}
}
