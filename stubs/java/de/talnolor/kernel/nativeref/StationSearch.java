/* Stand-in for the offline kernel's Java binding (libtalnolor): station search by name in the loaded
 * plan. Matching ignores case; exact names come first, then names starting with the text, then names
 * with a word starting with it, then names containing it, each group by name. One result list is kept
 * per slot (0 = start, 1 = target, 2 = via); the last searched or reused one is the current list. */
package de.talnolor.kernel.nativeref;

import de.talnolor.nativeref.StationName;
import de.talnolor.nativeref.StationStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StationSearch {
	private static final String[] texts = new String[3];
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final List<Timetable.Station>[] lists = new List[3];
	private static List<Timetable.Station> current = new ArrayList<Timetable.Station>();

	/** True if the slot's last search was for the same text; that result list becomes current. */
	public static synchronized boolean hasResults(NativeLocation name, int slot) {
		if (texts[slot] != null && texts[slot].equals(name.text)) {
			current = lists[slot];
			return true;
		}
		return false;
	}

	public static synchronized void search(NativeLocation name, int slot) {
		final String text = name.text == null ? "" : name.text.trim().toLowerCase(Locale.GERMAN);
		List<Timetable.Station> found = new ArrayList<Timetable.Station>();
		final Map<Timetable.Station, Integer> ranks = new HashMap<Timetable.Station, Integer>();
		Timetable plan = NativeKernel.plan();
		if (plan != null && text.length() > 0) {
			for (Timetable.Station s : plan.stations.values()) {
				int rank = rank(s.name.toLowerCase(Locale.GERMAN), text);
				if (rank >= 0) {
					found.add(s);
					ranks.put(s, Integer.valueOf(rank));
				}
			}
		}
		Collections.sort(found, new Comparator<Timetable.Station>() {
			public int compare(Timetable.Station a, Timetable.Station b) {
				int ra = ranks.get(a).intValue();
				int rb = ranks.get(b).intValue();
				return ra != rb ? ra - rb : a.name.compareToIgnoreCase(b.name);
			}
		});
		texts[slot] = name.text;
		lists[slot] = found;
		current = found;
	}

	/** 0 exact, 1 prefix, 2 word prefix, 3 contained, -1 no match */
	private static int rank(String name, String text) {
		if (name.equals(text))
			return 0;
		if (name.startsWith(text))
			return 1;
		int at = name.indexOf(text);
		if (at < 0)
			return -1;
		for (; at > 0; at = name.indexOf(text, at + 1))
			if (!Character.isLetterOrDigit(name.charAt(at - 1)))
				return 2;
		return 3;
	}

	public static synchronized long getResultCount() {
		return current.size();
	}

	public static synchronized StationStop getResult(int index) {
		Timetable.Station s = current.get(index);
		return new StationStop(s.id, s.x, s.y, new StationName(s.name, -2));
	}
}
