/*
 * Stand-in for the remote timetable servers: writes the binary "plan" (format version 5) that the
 * app's BinaryDataReader/BinaryDeparture read, for online connection replies and for ordered
 * offline plans. All numbers little-endian; string references are offsets into the string table
 * (UTF-8, NUL-terminated, "---" at offset 0). See the layout comments below.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlanWriter {

	/** A location of the location pool: 14 bytes {strref name; int id; int x; int y}. */
	static final class Loc {
		final String name;
		final int id, x, y;

		Loc(String name, int id, int x, int y) {
			this.name = name;
			this.id = id;
			this.x = x;
			this.y = y;
		}

		String key() {
			return id + "|" + x + "|" + y + "|" + name;
		}
	}

	/** One section record (20 bytes). Times are HHMM from 00:00 of the entry's day (may pass 2400). */
	static final class Section {
		int kind, dep, arr;
		Loc from, to;
		String line = "---", depPlatform = "---", arrPlatform = "---";
		/** Direction for vehicles; walking minutes as HHMM text for walks. */
		String extra = "---";
		List<String> attributes = Collections.emptyList();
		/** Realtime block: changed arrival / departure platform, or "---". */
		String rtArr = "---", rtDep = "---";
	}

	static final class Entry {
		final List<Section> sections = new ArrayList<>();
		/** Running days, bit i = first day + i, MSB first. */
		byte[] days;
		String runs = "---";
		int changes, duration;
		/** Realtime record: flags low byte (1 late, 2 cancelled), maximum delay (255 unknown). */
		int rtFlags, rtDelay;
		/** Messages: {key, title, text}. */
		final List<String[]> notices = new ArrayList<>();
	}

	// main header
	Loc start, target;
	String startId = "---", targetId = "---";
	int firstDay, lastDay, created;
	String label = "---", code = "";
	int flags;
	final List<Entry> entries = new ArrayList<>();
	// extension header
	int status = 30, sequence = 1, errorCode;
	String ident = "---", products = "---", line26 = "---", line28 = "---", scroll = "---";
	int walkIndex = -1;
	boolean realtime;

	private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
	private final Map<String, Integer> stringRefs = new HashMap<>();

	private int str(String s) {
		if (s == null)
			s = "---";
		Integer ref = stringRefs.get(s);
		if (ref == null) {
			ref = strings.size();
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			strings.write(b, 0, b.length);
			strings.write(0);
			stringRefs.put(s, ref);
		}
		return ref;
	}

	/** Little-endian buffer. */
	private static final class Buf {
		byte[] b = new byte[256];
		int len;

		void ensure(int n) {
			if (n > b.length) {
				byte[] nb = new byte[Math.max(n, b.length * 2)];
				System.arraycopy(b, 0, nb, 0, len);
				b = nb;
			}
		}

		Buf s(int v) {
			ensure(len + 2);
			b[len++] = (byte) v;
			b[len++] = (byte) (v >> 8);
			return this;
		}

		Buf i(int v) {
			ensure(len + 4);
			for (int k = 0; k < 4; k++)
				b[len++] = (byte) (v >> (8 * k));
			return this;
		}

		Buf bytes(byte[] v) {
			ensure(len + v.length);
			System.arraycopy(v, 0, b, len, v.length);
			len += v.length;
			return this;
		}

		void putShort(int at, int v) {
			b[at] = (byte) v;
			b[at + 1] = (byte) (v >> 8);
		}

		void putInt(int at, int v) {
			for (int k = 0; k < 4; k++)
				b[at + k] = (byte) (v >> (8 * k));
		}
	}

	private static void check16(int v, String what) {
		if (v < 0 || v > 0xffff)
			throw new IllegalStateException(what + " out of range: " + v);
	}

	byte[] toBytes() {
		str("---"); // offset 0
		int n = entries.size();

		// locations
		List<Loc> locs = new ArrayList<>();
		Map<String, Integer> locIndex = new HashMap<>();
		// attribute pool: entry 0 is the empty list
		Buf att = new Buf();
		att.s(0);
		Map<String, Integer> attIndex = new HashMap<>();
		// bitmap pool
		Buf days = new Buf();
		Map<String, Integer> dayIndex = new HashMap<>();

		// section records, relative to 0x4a
		Buf secs = new Buf();
		int[] secOff = new int[n];
		int[] dayOff = new int[n];
		int base = 12 * n;
		for (int e = 0; e < n; e++) {
			Entry en = entries.get(e);
			String dk = en.runs + "|" + java.util.Arrays.toString(en.days);
			Integer d = dayIndex.get(dk);
			if (d == null) {
				d = days.len;
				days.s(str(en.runs)).s(0).s(en.days.length).bytes(en.days);
				dayIndex.put(dk, d);
			}
			dayOff[e] = d;
			secOff[e] = base + secs.len;
			for (Section s : en.sections) {
				String ak = String.join("\n", s.attributes);
				Integer a = attIndex.get(ak);
				if (a == null) {
					a = att.len;
					att.s(s.attributes.size());
					for (String t : s.attributes)
						att.s(str(t));
					attIndex.put(ak, a);
				}
				secs.s(s.dep).s(loc(s.from, locs, locIndex)).s(s.arr).s(loc(s.to, locs, locIndex)).s(s.kind).s(str(s.line))
						.s(str(s.depPlatform)).s(str(s.arrPlatform)).s(str(s.extra)).s(a);
			}
		}
		int headerLocStart = loc(start, locs, locIndex); // keep the header stations in the pool too
		int headerLocTarget = loc(target, locs, locIndex);
		if (headerLocStart < 0 || headerLocTarget < 0)
			throw new IllegalStateException();
		Buf locBuf = new Buf();
		for (Loc l : locs)
			locBuf.s(str(l.name)).i(l.id).i(l.x).i(l.y);

		// realtime block, version 0: A = 4, B = 8, C = 8
		Buf rt = null;
		if (realtime && n > 0) {
			rt = new Buf();
			rt.s(0).s(0);
			int recs = 4 + 2 * n;
			int[] recOff = new int[n];
			Buf body = new Buf();
			for (int e = 0; e < n; e++) {
				Entry en = entries.get(e);
				recOff[e] = recs + body.len;
				body.i((en.rtFlags & 0xff) | (Math.min(255, en.rtDelay) & 0xff) << 16).i(0);
				for (Section s : en.sections)
					body.s(0).s(0).s(str(s.rtArr)).s(str(s.rtDep));
			}
			for (int e = 0; e < n; e++) {
				check16(recOff[e], "realtime offset");
				rt.s(recOff[e]);
			}
			rt.bytes(java.util.Arrays.copyOf(body.b, body.len));
		}

		// message table: short 0, n chain heads, entries of 18 bytes
		Buf him = null;
		boolean anyNotice = false;
		for (Entry en : entries)
			anyNotice |= !en.notices.isEmpty();
		if (anyNotice) {
			him = new Buf();
			him.s(0);
			int pos = 2 + 2 * n;
			Buf body = new Buf();
			for (int e = 0; e < n; e++) {
				List<String[]> ns = entries.get(e).notices;
				if (ns.isEmpty()) {
					him.s(0);
					continue;
				}
				him.s(pos + body.len);
				for (int k = 0; k < ns.size(); k++) {
					int next = k + 1 < ns.size() ? pos + body.len + 18 : 0;
					String[] m = ns.get(k);
					body.s(str("him")).s(0).s(3).s(0).s(0).s(str(m[0])).s(str(m[1])).s(str(m[2])).s(next);
				}
			}
			check16(pos + body.len, "message table");
			him.bytes(java.util.Arrays.copyOf(body.b, body.len));
		}

		// extension header fields that are strings
		int identRef = str(ident), prodRef = str(products), l26 = str(line26), l28 = str(line28), cs = str("UTF-8"),
				ldRef = str(scroll);
		int startName = str(start.name), startIdRef = str(startId), targetName = str(target.name), targetIdRef = str(targetId),
				labelRef = str(label);
		check16(strings.size(), "string table");

		int pSec = 0x4a + 12 * n;
		int pDays = pSec + secs.len;
		int pLoc = pDays + days.len;
		int pAtt = pLoc + locBuf.len;
		int pRt = rt == null ? 0 : pAtt + att.len;
		int pHim = him == null ? 0 : (rt == null ? pAtt + att.len : pRt + rt.len);
		int pExt = (him != null ? pHim + him.len : rt != null ? pRt + rt.len : pAtt + att.len);
		int pStr = pExt + 36;

		Buf out = new Buf();
		out.s(5).s(startName).s(startIdRef).s(start.id & 0xffff).i(start.x).i(start.y);
		out.s(targetName).s(targetIdRef).s(target.id & 0xffff).i(target.x).i(target.y);
		out.s(n).i(pDays).i(pStr).s(firstDay).s(lastDay).s(created).s(labelRef);
		byte[] codeBytes = java.util.Arrays.copyOf(code.getBytes(StandardCharsets.ISO_8859_1), 6);
		out.bytes(codeBytes);
		out.i(pLoc).i(pAtt).i(0).i(flags).i(pExt);
		if (out.len != 0x4a)
			throw new IllegalStateException("header size " + out.len);
		for (int e = 0; e < n; e++) {
			Entry en = entries.get(e);
			check16(dayOff[e], "day offset");
			out.s(dayOff[e]).i(secOff[e]).s(en.sections.size()).s(en.changes).s(en.duration);
		}
		out.bytes(java.util.Arrays.copyOf(secs.b, secs.len));
		out.bytes(java.util.Arrays.copyOf(days.b, days.len));
		out.bytes(java.util.Arrays.copyOf(locBuf.b, locBuf.len));
		out.bytes(java.util.Arrays.copyOf(att.b, att.len));
		if (rt != null)
			out.bytes(java.util.Arrays.copyOf(rt.b, rt.len));
		if (him != null)
			out.bytes(java.util.Arrays.copyOf(him.b, him.len));
		if (out.len != pExt)
			throw new IllegalStateException("layout");
		out.i(36).i(status).s(sequence).s(identRef).i(pRt).s(errorCode).s(prodRef).i(pHim).s(0).s(l26).s(l28)
				.s(walkIndex < 0 ? 0xffff : walkIndex).s(cs).s(ldRef);
		out.bytes(strings.toByteArray());
		return java.util.Arrays.copyOf(out.b, out.len);
	}

	private static int loc(Loc l, List<Loc> locs, Map<String, Integer> index) {
		Integer i = index.get(l.key());
		if (i == null) {
			i = locs.size();
			locs.add(l);
			index.put(l.key(), i);
		}
		return i;
	}

	/** Bitmap of c bytes with the given day offsets set, MSB first. */
	static byte[] bitmap(int dayCount, Iterable<Integer> set) {
		byte[] b = new byte[Math.max(1, (dayCount + 7) / 8)];
		for (int d : set)
			b[d >> 3] |= (byte) (0x80 >> (d & 7));
		return b;
	}
}
