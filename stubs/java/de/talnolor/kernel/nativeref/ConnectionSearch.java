/* Stand-in for the offline kernel's connection search (libtalnolor): an earliest-arrival connection
 * scan over the plan's trips, repeated to list the connections departing at or after a time (or the
 * last ones before a time), with changes, footpaths, an optional via, product bits and running days.
 * Times inside are minutes since 1970-01-01 00:00 (epoch day * 1440 + minute of day). */
package de.talnolor.kernel.nativeref;

import de.nativeref.core.model.RoutePart;
import de.nativeref.core.model.Segment;
import de.nativeref.core.model.Transfer;
import de.talnolor.nativeref.RouteList;
import de.talnolor.nativeref.RoutePoint;
import de.talnolor.nativeref.StationName;
import de.talnolor.nativeref.StationStop;
import de.timetable.request.data.RequestTask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class ConnectionSearch {
	/** connections per page */
	static final int PAGE = 4;
	private static final long NONE = Long.MAX_VALUE;

	/** One ride of a trip from one stop to the next, on one day. */
	private static final class Hop {
		Timetable.Trip trip;
		long day;
		/** identifies the trip on this day */
		long key;
		int from;
		int to;
		long departure;
		long arrival;
	}

	/** A leg on a trip (trip != null, stop indexes from/to) or a walk (trip == null, station ids from/to). */
	static final class Part {
		Timetable.Trip trip;
		long day;
		long key;
		int from;
		int to;
		int minutes;
		long departure;
		long arrival;
	}

	static final class Journey {
		List<Part> parts = new ArrayList<Part>();
		long departure;
		long arrival;
	}

	private final Timetable plan;
	private final int start;
	private final int target;
	/** -1 without via */
	private final int via;
	private final boolean[] products;
	private final Map<Long, List<Hop>> hopsByDay = new HashMap<Long, List<Hop>>();

	ConnectionSearch(Timetable plan, int start, int target, int via, boolean[] products) {
		this.plan = plan;
		this.start = start;
		this.target = target;
		this.via = via;
		this.products = products.clone();
	}

	/** The first PAGE connections departing at or after time, none dominated by a later one. */
	List<Journey> from(long time) {
		List<Journey> page = new ArrayList<Journey>();
		long limit = time + 3 * 1440;
		while (time < limit) {
			Journey j = find(time);
			if (j == null)
				break;
			while (!page.isEmpty() && page.get(page.size() - 1).arrival >= j.arrival)
				page.remove(page.size() - 1);
			page.add(j);
			// one more than a page is found, so that the last one shown is not dominated
			if (page.size() > PAGE)
				break;
			time = j.departure + 1;
		}
		return page.size() > PAGE ? new ArrayList<Journey>(page.subList(0, PAGE)) : page;
	}

	/** The last PAGE connections departing before time, looking back at most one day. */
	List<Journey> before(long end) {
		List<Journey> page = new ArrayList<Journey>();
		for (int back : new int[] { 180, 720, 1440 }) {
			page.clear();
			long time = end - back;
			while (true) {
				Journey j = find(time);
				if (j == null)
					break;
				while (!page.isEmpty() && page.get(page.size() - 1).arrival >= j.arrival)
					page.remove(page.size() - 1);
				if (j.departure >= end)
					break;
				page.add(j);
				time = j.departure + 1;
			}
			if (page.size() >= PAGE)
				break;
		}
		return page.size() > PAGE ? new ArrayList<Journey>(page.subList(page.size() - PAGE, page.size())) : page;
	}

	/** The connection with the earliest arrival departing at or after time, or null. */
	private Journey find(long time) {
		if (start == target || !plan.stations.containsKey(start) || !plan.stations.containsKey(target))
			return null;
		List<Part> parts;
		if (via == -1 || via == start || via == target) {
			parts = earliest(start, target, time, time, -1);
		} else {
			if (!plan.stations.containsKey(via))
				return null;
			parts = earliest(start, via, time, time, -1);
			if (parts == null)
				return null;
			Part last = parts.get(parts.size() - 1);
			List<Part> rest = earliest(via, target, last.arrival, last.arrival + change(via),
					last.trip != null ? last.key : -1);
			if (rest == null)
				return null;
			// staying on the same trip through the via is one leg
			Part first = rest.get(0);
			if (last.trip != null && first.trip != null && last.key == first.key && last.to == first.from) {
				last.to = first.to;
				last.arrival = first.arrival;
				rest.remove(0);
			}
			parts.addAll(rest);
		}
		if (parts == null)
			return null;
		Journey j = new Journey();
		j.parts = parts;
		boolean leg = false;
		for (int i = 0; i < parts.size(); i++) {
			Part p = parts.get(i);
			if (p.trip != null) {
				leg = true;
			} else if (i == 0 && parts.size() > 1 && parts.get(1).trip != null) {
				// a walk at the start begins just in time for the first trip
				p.arrival = parts.get(1).departure;
				p.departure = p.arrival - p.minutes;
			} else {
				p.departure = i == 0 ? time : parts.get(i - 1).arrival;
				p.arrival = p.departure + p.minutes;
			}
		}
		if (!leg)
			return null;
		j.departure = parts.get(0).departure;
		j.arrival = parts.get(parts.size() - 1).arrival;
		return j;
	}

	private int change(int station) {
		return plan.stations.get(station).change;
	}

	/**
	 * Connection scan from station "from" at time to station "to". ready is the time from which
	 * other trips can be boarded at "from"; the trip with key stay can be boarded there at any time.
	 * Returns the parts (legs and walks; walk times are set by the caller) or null.
	 */
	private List<Part> earliest(int from, int to, long time, long ready, long stay) {
		Map<Integer, Long> arrivals = new HashMap<Integer, Long>();
		Map<Integer, Long> readies = new HashMap<Integer, Long>();
		Map<Integer, Part> labels = new HashMap<Integer, Part>();
		Map<Long, Hop> boarded = new HashMap<Long, Hop>();
		arrivals.put(from, time);
		readies.put(from, ready);
		for (Timetable.Walk w : plan.walksFrom(from)) {
			if (w.to != to)
				improve(arrivals, readies, labels, walk(w), time + w.minutes);
		}
		for (Hop h : hops(Math.floorDiv(time, 1440))) {
			if (h.departure < time)
				continue;
			if (get(arrivals, to) <= h.departure)
				break;
			Hop entry = boarded.get(h.key);
			if (entry == null) {
				int station = h.trip.stops.get(h.from).station;
				if (h.trip.stops.get(h.from).departure == -1)
					continue;
				if (!(get(readies, station) <= h.departure || (h.key == stay && station == from)))
					continue;
				boarded.put(h.key, h);
				entry = h;
			}
			Timetable.Stop stop = h.trip.stops.get(h.to);
			if (stop.arrival == -1 || h.arrival >= get(arrivals, stop.station))
				continue;
			Part leg = new Part();
			leg.trip = h.trip;
			leg.day = h.day;
			leg.key = h.key;
			leg.from = entry.from;
			leg.to = h.to;
			leg.departure = entry.departure;
			leg.arrival = h.arrival;
			improve(arrivals, readies, labels, leg, h.arrival);
			readies.put(stop.station, h.arrival + change(stop.station));
			for (Timetable.Walk w : plan.walksFrom(stop.station))
				improve(arrivals, readies, labels, walk(w), h.arrival + w.minutes);
		}
		if (get(arrivals, to) == NONE)
			return null;
		LinkedList<Part> parts = new LinkedList<Part>();
		for (int station = to; station != from;) {
			Part p = labels.get(station);
			if (p == null || parts.size() > 100)
				return null;
			parts.addFirst(p);
			station = p.trip != null ? p.trip.stops.get(p.from).station : p.from;
		}
		return new ArrayList<Part>(parts);
	}

	private static Part walk(Timetable.Walk w) {
		Part p = new Part();
		p.from = w.from;
		p.to = w.to;
		p.minutes = w.minutes;
		return p;
	}

	private static long get(Map<Integer, Long> times, int station) {
		Long t = times.get(station);
		return t == null ? NONE : t.longValue();
	}

	private static void improve(Map<Integer, Long> arrivals, Map<Integer, Long> readies, Map<Integer, Part> labels,
			Part part, long arrival) {
		int station = part.trip != null ? part.trip.stops.get(part.to).station : part.to;
		if (arrival < get(arrivals, station)) {
			arrivals.put(station, arrival);
			readies.put(station, arrival);
			labels.put(station, part);
		}
	}

	/** The hops of the trips running from two days before to one day after the day, by departure. */
	private List<Hop> hops(long day) {
		List<Hop> list = hopsByDay.get(day);
		if (list != null)
			return list;
		list = new ArrayList<Hop>();
		for (long d = day - 2; d <= day + 1; d++) {
			LocalDate date = LocalDate.ofEpochDay(d);
			for (int t = 0; t < plan.trips.size(); t++) {
				Timetable.Trip trip = plan.trips.get(t);
				if (trip.productBit < 0 || trip.productBit >= products.length || !products[trip.productBit]
						|| !plan.runsOn(trip, date))
					continue;
				for (int i = 0; i + 1 < trip.stops.size(); i++) {
					Timetable.Stop a = trip.stops.get(i);
					Timetable.Stop b = trip.stops.get(i + 1);
					Hop h = new Hop();
					h.trip = trip;
					h.day = d;
					h.key = d * 100000 + t;
					h.from = i;
					h.to = i + 1;
					h.departure = d * 1440 + (a.departure != -1 ? a.departure : a.arrival);
					h.arrival = d * 1440 + (b.arrival != -1 ? b.arrival : b.departure);
					list.add(h);
				}
			}
		}
		Collections.sort(list, new Comparator<Hop>() {
			public int compare(Hop a, Hop b) {
				return a.departure != b.departure ? Long.compare(a.departure, b.departure)
						: Long.compare(a.arrival, b.arrival);
			}
		});
		hopsByDay.put(day, list);
		return list;
	}

	// ---- building the kernel's result objects

	/**
	 * The connection as the kernel hands it out: date = day of its departure, times as DateTime
	 * packed with day 0 = that date. texts = { walk title, change title, daily, Mo..Su }.
	 */
	RequestTask toTask(Journey j, String[] texts) {
		long day = Math.floorDiv(j.departure, 1440);
		long base = day * 1440;
		LocalDate date = LocalDate.ofEpochDay(day);
		List<RoutePart> parts = new ArrayList<RoutePart>();
		Part previous = null;
		for (int i = 0; i < j.parts.size(); i++) {
			Part p = j.parts.get(i);
			if (p.trip != null) {
				if (previous != null && previous.trip != null) {
					Timetable.Stop arrived = previous.trip.stops.get(previous.to);
					Timetable.Stop leaving = p.trip.stops.get(p.from);
					parts.add(new Transfer(
							point(arrived.station, null, arrived.platform, -1, pack(previous.arrival - base)),
							point(leaving.station, leaving.platform, null, pack(p.departure - base), -1),
							(int) (p.departure - previous.arrival), titled(texts[1])));
				}
				RoutePoint[] points = new RoutePoint[p.to - p.from + 1];
				for (int s = p.from; s <= p.to; s++) {
					Timetable.Stop stop = p.trip.stops.get(s);
					long dayBase = p.day * 1440 - base;
					int arrival = s == p.from || stop.arrival == -1 ? -1 : pack(dayBase + stop.arrival);
					int departure = s == p.to || stop.departure == -1 ? -1 : pack(dayBase + stop.departure);
					points[s - p.from] = point(stop.station, stop.platform, stop.platform, arrival, departure);
				}
				String[][][] sections = new String[4][][];
				sections[1] = new String[][] { { "", p.trip.direction } };
				sections[2] = new String[][] { { "", p.trip.shortName } };
				sections[3] = new String[][] { { "", p.trip.name } };
				parts.add(new RouteList(points, (int) (p.arrival - p.departure), sections));
			} else {
				String before = i > 0 && previous.trip != null ? previous.trip.stops.get(previous.to).platform : null;
				Part next = i + 1 < j.parts.size() ? j.parts.get(i + 1) : null;
				String after = next != null && next.trip != null ? next.trip.stops.get(next.from).platform : null;
				parts.add(new Segment(point(p.from, null, before, -1, pack(p.departure - base)),
						point(p.to, after, null, pack(p.arrival - base), -1), p.minutes, titled(texts[0])));
			}
			previous = p;
		}
		int legs = 0;
		for (Part p : j.parts)
			if (p.trip != null)
				legs++;
		return new RequestTask(date.getDayOfMonth() * 1000000L + date.getMonthValue() * 10000 + date.getYear(),
				pack(j.departure - base), pack(j.arrival - base), pack(j.arrival - j.departure), legs - 1,
				parts.toArray(new RoutePart[parts.size()]), runningDays(j, day, texts), validity());
	}

	/** day * 1000000 + hour * 10000 + minute * 100, as DateTime reads it */
	private static int pack(long minutes) {
		return (int) (minutes / 1440 * 1000000 + minutes % 1440 / 60 * 10000 + minutes % 60 * 100);
	}

	private RoutePoint point(int station, String arrivalPlatform, String departurePlatform, int arrival, int departure) {
		Timetable.Station s = plan.stations.get(station);
		return new RoutePoint(new StationStop(s.id, s.x, s.y, new StationName(s.name, -2)), arrivalPlatform,
				departurePlatform, arrival, departure);
	}

	private static String[][][] titled(String title) {
		return new String[][][] { null, null, null, { { "", title } } };
	}

	/** The weekdays on which all trips of the journey run, e.g. "Mo - Fr". */
	private String runningDays(Journey j, long day, String[] texts) {
		boolean[] runs = new boolean[7];
		int count = 0;
		for (int w = 0; w < 7; w++) {
			runs[w] = true;
			for (Part p : j.parts)
				if (p.trip != null)
					runs[w] &= p.trip.weekdays[(int) Math.floorMod(w + p.day - day, 7L)];
			if (runs[w])
				count++;
		}
		if (count == 7)
			return texts[2];
		StringBuilder text = new StringBuilder();
		for (int w = 0; w < 7; w++) {
			if (!runs[w])
				continue;
			int end = w;
			while (end + 1 < 7 && runs[end + 1])
				end++;
			if (text.length() > 0)
				text.append(", ");
			text.append(texts[3 + w]);
			if (end - w >= 2)
				text.append(" - ").append(texts[3 + end]);
			else if (end > w)
				text.append(", ").append(texts[3 + end]);
			w = end;
		}
		return text.toString();
	}

	/** The plan's validity period, or null if the plan gives none. */
	private String validity() {
		if (plan.firstDay == null || plan.lastDay == null)
			return null;
		return String.format("%02d.%02d.%04d - %02d.%02d.%04d", plan.firstDay.getDayOfMonth(),
				plan.firstDay.getMonthValue(), plan.firstDay.getYear(), plan.lastDay.getDayOfMonth(),
				plan.lastDay.getMonthValue(), plan.lastDay.getYear());
	}
}
