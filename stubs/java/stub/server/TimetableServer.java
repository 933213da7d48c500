/*
 * Stand-in for the remote timetable servers the app calls (URL_*_SERVER in res/raw/config.properties):
 * one small HTTP server on the loopback interface that answers every endpoint from the timetable
 * file (stubs/timetable.txt) and the request, in the formats the app's parsers read: MLc XML
 * (/loc, /poi), the binary plan (/con, /data), XML (/board, /tid, /trip, /walk, /match), properties
 * (/order, /poll, /web, /lageplan) and plain text (/rt).
 * Start: java stub.server.TimetableServer <port> <timetable file> [-v]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import stub.server.Timetable.Delay;
import stub.server.Timetable.Journey;
import stub.server.Timetable.Leg;
import stub.server.Timetable.Nearby;
import stub.server.Timetable.Notice;
import stub.server.Timetable.Place;
import stub.server.Timetable.Poi;
import stub.server.Timetable.Station;
import stub.server.Timetable.Stop;
import stub.server.Timetable.StopEvent;
import stub.server.Timetable.Trip;

/**
 * Serves the app's remote timetable endpoints from one loaded Timetable, using an HTTP server
 * bound to the loopback interface with a pool of four threads. Each request goes through one
 * handler: it parses the query and body either into key/value parameters or into a raw XML
 * document, dispatches on the path to an endpoint method, and renders that method's answer as XML,
 * properties text, plain text, HTML, a PNG tile or a binary plan built with PlanWriter. An
 * exception thrown while parsing or dispatching becomes a 500 reply carrying error text. The
 * server keeps no per-client state. A connection reply carries its query as an ident and its
 * departure range as a "W|first|last" scroll value, and paging and footpath requests recompute the
 * journeys from those two values. An offline plan order packs all of its fields into a Base64
 * token that /order hands out and that /poll and /data decode again.
 */
public final class TimetableServer {

	/** Connections in a first reply, added per earlier/later page, and at most kept in one reply. */
	private static final int FIRST_PAGE = 5, PAGE_STEP = 4, MAX_PAGE = 12;
	/** Days of an ordered plan when the request does not say. */
	private static final int DEFAULT_PLAN_DAYS = 20;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Timetable tt;
	private final boolean verbose;

	private TimetableServer(HttpServer http, Timetable tt, boolean verbose) {
		this.http = http;
		this.tt = tt;
		this.verbose = verbose;
		this.executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/** Starts the server on the loopback interface (port 0 picks a free port). */
	public static TimetableServer start(int port, File timetable) throws IOException {
		return start(port, timetable, false);
	}

	public static TimetableServer start(int port, File timetable, boolean verbose) throws IOException {
		Timetable tt = Timetable.load(timetable);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		TimetableServer server = new TimetableServer(http, tt, verbose);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public Timetable getTimetable() {
		return tt;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: TimetableServer <port> <timetable file> [-v]");
			System.exit(2);
		}
		TimetableServer s = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 && args[2].equals("-v"));
		System.out.println("timetable server listening on " + s.http.getAddress());
	}

	// ---------------------------------------------------------------------------------------------
	// transport

	static final class Request {
		final String path, host;
		final Map<String, String> params = new LinkedHashMap<>();
		String xml;

		Request(String path, String host) {
			this.path = path;
			this.host = host;
		}

		String get(String key) {
			return params.get(key);
		}

		boolean has(String key) {
			String v = params.get(key);
			return v != null && !v.isEmpty() && !v.equals("---");
		}

		int getInt(String key, int def) {
			try {
				return Integer.parseInt(params.get(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply text(String type, String s) {
		return new Reply(200, type + ";charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply props(String s) {
		return text("text/plain", s);
	}

	private static Reply xml(CharSequence body) {
		return text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	private static Reply binary(byte[] b) {
		return new Reply(200, "application/octet-stream", b);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		Request r = null;
		try {
			r = parse(ex);
			reply = dispatch(r);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain;charset=UTF-8", ("error=1\nerrortext=" + e).getBytes(StandardCharsets.UTF_8));
		}
		if (verbose)
			System.err.println(ex.getRequestMethod() + " " + (r != null ? r.path + " " + r.params + (r.xml != null ? " " + r.xml : "") : "?")
					+ " -> " + reply.status + " " + reply.body.length + " bytes");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Request parse(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
		Request r = new Request(ex.getRequestURI().getRawPath(), host);
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			if (query.startsWith("<") || query.startsWith("%3C") || query.startsWith("%3c"))
				r.xml = unescape(query);
			else
				pairs(query, r.params);
		}
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String text = decode(body);
		if (text.trim().startsWith("<"))
			r.xml = text.trim();
		else
			pairs(text, r.params);
		return r;
	}

	/** Strict UTF-8, else Latin-1. */
	static String decode(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	/** k=v& pairs; a name without '=' gets ""; %xx is a Latin-1 code, '+' stays '+'. */
	static void pairs(String s, Map<String, String> into) {
		for (String p : s.split("&")) {
			if (p.trim().isEmpty())
				continue;
			int eq = p.indexOf('=');
			if (eq < 0)
				into.put(unescape(p), "");
			else
				into.put(unescape(p.substring(0, eq)), twice(unescape(p.substring(eq + 1))));
		}
	}

	/** A value escaped twice (the stop-list URL goes through one more encoding step) is decoded again. */
	private static String twice(String v) {
		return ESCAPED.matcher(v).find() ? unescape(v) : v;
	}

	private static final Pattern ESCAPED = Pattern.compile("%[0-9a-fA-F]{2}");

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// a lone '%'
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private Reply dispatch(Request r) throws IOException {
		String p = r.path;
		if (p.startsWith("/lageplan/"))
			return lageplan(r, p.substring("/lageplan/".length()));
		switch (p) {
		case "/loc":
			return loc(r);
		case "/poi":
			return poi(r);
		case "/con":
			return con(r);
		case "/board":
			return board(r);
		case "/tid":
			return tid(r);
		case "/trip":
			return trip(r);
		case "/walk":
			return walk(r);
		case "/rt":
			return realtime(r);
		case "/order":
			return order(r);
		case "/poll":
			return poll(r);
		case "/data":
			return data(r);
		case "/web":
			return web(r);
		case "/html":
			return html(r);
		case "/match":
			return match(r);
		default:
			return new Reply(404, "text/plain;charset=UTF-8", ("no such document: " + p).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// common values

	private static final Pattern DATE = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{2,4})");
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

	private static LocalDateTime now() {
		return LocalDateTime.now();
	}

	/** Day number of a dd.MM.yyyy (or yy) value, today if missing. */
	static int day(String s) {
		Matcher m = s == null ? null : DATE.matcher(s.trim());
		if (m == null || !m.matches())
			return Timetable.dayNumber(now().toLocalDate());
		int y = Integer.parseInt(m.group(3));
		return Timetable.dayNumber(LocalDate.of(y < 100 ? 2000 + y : y, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1))));
	}

	/** Minute of day of a HH:MM value, now if missing. */
	static int minute(String s) {
		Matcher m = s == null ? null : TIME.matcher(s.trim());
		if (m == null || !m.matches()) {
			LocalDateTime n = now();
			return n.getHour() * 60 + n.getMinute();
		}
		return Integer.parseInt(m.group(1)) % 24 * 60 + Integer.parseInt(m.group(2));
	}

	static String hhmmText(int abs) {
		int m = Math.floorMod(abs, 1440);
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	static String dateText(int dayNumber) {
		LocalDate d = Timetable.date(dayNumber);
		return String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
	}

	private static int today() {
		return Timetable.dayNumber(now().toLocalDate());
	}

	private static int nowAbs() {
		LocalDateTime n = now();
		return Timetable.dayNumber(n.toLocalDate()) * 1440 + n.getHour() * 60 + n.getMinute();
	}

	/** The K=V parts of an id like A=1@O=Name@X=..@Y=..@L=123@. */
	static Map<String, String> idParts(String id) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String part : id.split("@")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				m.put(part.substring(0, eq).trim(), part.substring(eq + 1));
		}
		return m;
	}

	/** A location id as the app sends it: MLc id, A=1@L=123, 123, #123 or a plain name. */
	Place place(String id) {
		if (id == null)
			return null;
		id = id.trim();
		if (id.isEmpty() || id.equals("---"))
			return null;
		String s = id.startsWith("#") ? id.substring(1) : id;
		if (s.matches("\\d+"))
			return stationPlace(Integer.parseInt(s));
		Map<String, String> kv = idParts(id);
		if (!kv.isEmpty()) {
			if (kv.containsKey("L") && kv.get("L").trim().matches("\\d+")) {
				Place p = stationPlace(Integer.parseInt(kv.get("L").trim()));
				if (p != null)
					return p;
			}
			String name = kv.get("O");
			boolean coord = kv.containsKey("X") && kv.containsKey("Y");
			if (name != null && (!coord || "1".equals(kv.get("A")))) {
				Station st = tt.findStation(name);
				if (st != null)
					return Place.of(st);
			}
			if (coord) {
				try {
					return Place.at(name != null ? name : "Position", Integer.parseInt(kv.get("X").trim()), Integer.parseInt(kv.get("Y").trim()));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}
		Station st = tt.findStation(id);
		if (st == null) {
			List<Station> l = tt.findStations(id);
			st = l.size() == 1 ? l.get(0) : null;
		}
		return st == null ? null : Place.of(st);
	}

	private Place stationPlace(int id) {
		Station st = tt.getStation(id);
		if (st != null)
			return Place.of(st);
		for (Poi p : tt.getPois())
			if (p.id == id)
				return Place.at(p.name, p.x, p.y);
		return null;
	}

	static String stationId(Station s) {
		return "A=1@O=" + s.name + "@X=" + s.x + "@Y=" + s.y + "@L=" + s.id + "@";
	}

	static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c < ' ' ? ' ' : c);
			}
		}
		return sb.toString();
	}

	/** Attributes of the first element with the given name in a request document. */
	static Map<String, String> element(String xml, String name) {
		Map<String, String> a = new LinkedHashMap<>();
		if (xml == null)
			return a;
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*?)?/?>", Pattern.DOTALL).matcher(xml);
		if (!m.find() || m.group(1) == null)
			return a;
		return attributes(m.group(1));
	}

	static Map<String, String> attributes(String s) {
		Map<String, String> a = new LinkedHashMap<>();
		Matcher am = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(s);
		while (am.find())
			a.put(am.group(1), xmlUnescape(am.group(3) != null ? am.group(3) : am.group(4)));
		return a;
	}

	static String xmlUnescape(String s) {
		Matcher m = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
					: e.equals("apos") ? "'" : String.valueOf((char) Integer.parseInt(e.substring(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String url(Request r, String path, Map<String, String> params) {
		StringBuilder sb = new StringBuilder("http://").append(r.host).append(path);
		char sep = '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
			sep = '&';
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// MLc location lookup (A) and nearby stations/POIs (H)

	private static void mlc(StringBuilder sb, String type, String name, String id, int x, int y, int dist, String cat) {
		sb.append("<MLc t=\"").append(type).append("\" n=\"").append(esc(name)).append("\" i=\"").append(esc(id)).append("\" x=\"")
				.append(x).append("\" y=\"").append(y).append('"');
		if (dist >= 0)
			sb.append(" dist=\"").append(dist).append('"');
		if (cat != null)
			sb.append(" cat=\"").append(esc(cat)).append('"');
		sb.append("/>\n");
	}

	private static String poiId(Poi p) {
		return "A=4@O=" + p.name + "@X=" + p.x + "@Y=" + p.y + "@L=" + p.id + "@";
	}

	private Reply loc(Request r) {
		Map<String, String> a = element(r.xml, "MLc");
		StringBuilder sb = new StringBuilder("<ResC><MLcRes>\n");
		String type = a.getOrDefault("t", "ALLTYPE");
		String ref = a.containsKey("r") ? a.get("r") : a.get("i");
		Place p = ref != null ? place(ref) : null;
		if (p != null && p.station != null) {
			mlc(sb, "ST", p.station.name, stationId(p.station), p.x, p.y, -1, null);
		} else if (p != null) {
			// a coordinate: the stations around it
			for (Nearby n : tt.near(p.x, p.y, 2000, 5, null))
				mlc(sb, "ST", n.station.name, stationId(n.station), n.x(), n.y(), n.distance, null);
		} else {
			String name = a.getOrDefault("n", "");
			List<Station> found = type.equals("ADR") || type.equals("POI") ? new ArrayList<>() : tt.findStations(name);
			for (Station s : found)
				mlc(sb, "ST", s.name, stationId(s), s.x, s.y, -1, null);
			boolean exact = found.size() == 1 && tt.findStation(name) != null;
			if ((type.equals("POI") || type.equals("ALLTYPE")) && !exact && !Timetable.fold(name).isEmpty())
				for (Poi poi : tt.getPois())
					if (Timetable.fold(poi.name).startsWith(Timetable.fold(name)) || type.equals("POI") && Timetable.fold(poi.name).contains(Timetable.fold(name)))
						mlc(sb, "POI", poi.name, poiId(poi), poi.x, poi.y, -1, poi.category);
		}
		return xml(sb.append("</MLcRes></ResC>\n"));
	}

	private Reply poi(Request r) {
		int x = r.getInt("x", 0), y = r.getInt("y", 0);
		StringBuilder sb = new StringBuilder("<ResC><MLcRes>\n");
		// flags 4 (or a type) asks for POIs of the '|'-separated categories, flags 2 (or neither)
		// for stations; both together give one list, nearest first
		int flags = r.getInt("flags", 0);
		boolean pois = r.has("type") || (flags & 4) != 0;
		List<Nearby> found = new ArrayList<>();
		if (!pois || (flags & 2) != 0)
			found.addAll(tt.near(x, y, 5000, 10, null));
		if (pois)
			for (String cat : (r.has("type") ? r.get("type") : "*").split("\\|"))
				found.addAll(tt.near(x, y, 5000, 10, cat));
		found.sort(Comparator.comparingInt(n -> n.distance));
		for (Nearby n : found)
			if (n.station != null)
				mlc(sb, "ST", n.station.name, stationId(n.station), n.x(), n.y(), n.distance, null);
			else
				mlc(sb, "POI", n.poi.name, poiId(n.poi), n.x(), n.y(), n.distance, n.poi.category);
		return xml(sb.append("</MLcRes></ResC>\n"));
	}

	// ---------------------------------------------------------------------------------------------
	// binary plans

	private static PlanWriter.Loc loc(Place p) {
		return new PlanWriter.Loc(p.name, p.id(), p.x, p.y);
	}

	private static final String[] DAY_NAMES = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

	/** "daily", "Mon - Fri", "Sat, Sun" ... for a Monday-first weekday mask. */
	static String runsText(String mask) {
		if (mask.equals("1111111"))
			return "daily";
		if (mask.indexOf('1') < 0)
			return "not running";
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			if (mask.charAt(i) != '1')
				continue;
			int j = i;
			while (j + 1 < 7 && mask.charAt(j + 1) == '1')
				j++;
			if (j - i >= 2)
				parts.add(DAY_NAMES[i] + " - " + DAY_NAMES[j]);
			else
				for (int k = i; k <= j; k++)
					parts.add(DAY_NAMES[k]);
			i = j;
		}
		return String.join(", ", parts);
	}

	private static String journeyDays(Journey j) {
		char[] m = "1111111".toCharArray();
		for (Leg l : j.legs)
			if (l.isVehicle())
				for (int i = 0; i < 7; i++) {
					// the trip's service day may be the day before the journey's day
					int wd = Math.floorMod(i + l.serviceDay - j.depDay(), 7);
					if (l.trip.days.charAt(wd) != '1')
						m[i] = '0';
				}
		return new String(m);
	}

	/** The plan entry of a journey; times count from 00:00 of its departure day. */
	private PlanWriter.Entry entry(Journey j, byte[] days, String runs) {
		PlanWriter.Entry e = new PlanWriter.Entry();
		int base = j.depDay() * 1440;
		int maxDelay = 0;
		boolean cancelled = false;
		Set<String> seen = new LinkedHashSet<>();
		for (Leg l : j.legs) {
			PlanWriter.Section s = new PlanWriter.Section();
			s.kind = l.kind;
			s.dep = Timetable.hhmm(l.dep - base);
			s.arr = Timetable.hhmm(l.arr - base);
			s.from = loc(l.from);
			s.to = loc(l.to);
			if (l.isVehicle()) {
				Trip t = l.trip;
				s.line = t.binaryName();
				s.depPlatform = platform(t.stops.get(l.fromIndex));
				s.arrPlatform = platform(t.stops.get(l.toIndex));
				s.extra = t.destination();
				s.attributes = t.attributes;
				Delay d = tt.getDelay(t);
				if (d != null) {
					maxDelay = Math.max(maxDelay, d.minutesAt(l.toIndex));
					cancelled |= d.cancelled && d.appliesAt(l.toIndex);
					if (d.platformAt(l.fromIndex) != null)
						s.rtDep = d.platformAt(l.fromIndex);
					if (d.platformAt(l.toIndex) != null)
						s.rtArr = d.platformAt(l.toIndex);
				}
				for (Notice n : tt.getNotices())
					if (n.appliesTo(t) && seen.add(n.header))
						e.notices.add(new String[] { n.header, n.header, n.text });
			} else {
				s.extra = String.format("%04d", Timetable.hhmm(l.arr - l.dep));
			}
			e.sections.add(s);
		}
		e.days = days;
		e.runs = runs;
		e.changes = j.changes();
		e.duration = Timetable.hhmm(j.arr() - j.dep());
		e.rtFlags = cancelled ? 2 : maxDelay >= 5 ? 1 : 0;
		e.rtDelay = maxDelay;
		return e;
	}

	private static String platform(Stop s) {
		return s.platform == null ? "---" : s.platform;
	}

	private static int timeOfDay(PlanWriter.Entry e) {
		return e.sections.get(0).dep;
	}

	private PlanWriter newPlan(Place from, String fromRaw, Place to, String toRaw) {
		PlanWriter w = new PlanWriter();
		w.start = from != null ? loc(from) : new PlanWriter.Loc("---", 0, 0, 0);
		w.target = to != null ? loc(to) : new PlanWriter.Loc("---", 0, 0, 0);
		w.startId = fromRaw == null ? "---" : fromRaw;
		w.targetId = toRaw == null ? "---" : toRaw;
		w.created = today();
		w.firstDay = w.lastDay = today();
		w.label = (from != null ? from.name : "---") + " - " + (to != null ? to.name : "---");
		return w;
	}

	/** Checksum of a connection as BinaryDeparture.getChecksum computes it (without "_3"). */
	static String checksum(Journey j, int revision) {
		long c = 0;
		int base = j.depDay() * 1440;
		for (Leg l : j.legs) {
			if (!l.isVehicle())
				continue;
			int sp = Timetable.hhmm(l.dep - base), dp = Timetable.hhmm(l.arr - base);
			c += sp / 100 * 60 + sp % 100 + revision * 24 * 60;
			c = ((c & 0xffffL) << 16) + ((c & 0xffff0000L) >> 16);
			c += dp / 100 * 60 + dp % 100 + revision * 24 * 60;
			c = ((c & 0xffL) << 8) + ((c & 0xff000000L) >> 8) + ((c & 0xff0000L) << 8) + ((c & 0xff00L) >> 8);
			c = c + l.from.id() + l.to.id();
			StringBuilder key = new StringBuilder(l.trip.line);
			while (key.length() < 8)
				key.append(' ');
			String k = key.toString();
			while (k.contains("  "))
				k = k.replaceFirst("  ", " ");
			k = k.trim();
			int cnt = 1;
			for (int i = 0; i < k.length(); i++)
				if (k.charAt(i) != ' ')
					c += k.charAt(i) * cnt++;
		}
		String s = Integer.toHexString((int) (c & 0xffffffffL));
		return ("00000000".substring(s.length()) + s).toUpperCase(Locale.ROOT);
	}

	// ---------------------------------------------------------------------------------------------
	// connection search (B)

	/** The query of a connection reply, sent back as ident. */
	private static final class Query {
		String from, to, via, mask;

		String encode() {
			return "CON|" + from + "|" + to + "|" + (via == null ? "" : via) + "|" + (mask == null ? "" : mask);
		}

		static Query decode(String s) {
			String[] p = s.split("\\|", -1);
			if (p.length < 5 || !p[0].equals("CON"))
				return null;
			Query q = new Query();
			q.from = p[1];
			q.to = p[2];
			q.via = p[3].isEmpty() ? null : p[3];
			q.mask = p[4];
			return q;
		}
	}

	private static int span(List<Journey> l) {
		return l.isEmpty() ? 0 : l.get(l.size() - 1).dep() - l.get(0).dep();
	}

	private Reply conError(int status, int code, Place from, String fromRaw, Place to, String toRaw) {
		PlanWriter w = newPlan(from, fromRaw, to, toRaw);
		w.status = status;
		w.errorCode = code;
		w.code = "ONLINE";
		return binary(w.toBytes());
	}

	private Reply con(Request r) {
		Query q;
		int seq = 1;
		int first, last;
		List<Journey> window;
		Place from, to, via;
		if (r.has("ident") && !r.has("S")) {
			q = Query.decode(r.get("ident"));
			if (q == null)
				return conError(40, 1, null, null, null, null);
			from = place(q.from);
			to = place(q.to);
			via = place(q.via);
			if (from == null || to == null)
				return conError(40, 1, from, q.from, to, q.to);
			seq = r.getInt("seq", 0) + 1;
			String[] ld = r.has("ld") ? r.get("ld").split("\\|") : new String[0];
			if (ld.length != 3 || !ld[0].equals("W"))
				return conError(40, 2, from, q.from, to, q.to);
			first = Integer.parseInt(ld[1]);
			last = Integer.parseInt(ld[2]);
			boolean later = !"2".equals(r.get("dir"));
			window = new ArrayList<>();
			if (later) {
				int extra = 0;
				for (Journey j : tt.journeys(from, to, via, q.mask, first, last + 1440))
					if (j.dep() <= last || extra++ < PAGE_STEP)
						window.add(j);
				while (window.size() > MAX_PAGE || span(window) >= 23 * 60)
					window.remove(0);
			} else {
				List<Journey> before = tt.journeys(from, to, via, q.mask, first - 1440, first - 1);
				window.addAll(before.subList(Math.max(0, before.size() - PAGE_STEP), before.size()));
				window.addAll(tt.journeys(from, to, via, q.mask, first, last));
				while (window.size() > MAX_PAGE || span(window) >= 23 * 60)
					window.remove(window.size() - 1);
			}
		} else {
			q = new Query();
			q.from = r.get("S");
			q.to = r.get("Z");
			q.via = r.has("V") ? r.get("V") : null;
			q.mask = r.has("P") ? r.get("P") : "";
			from = place(q.from);
			to = place(q.to);
			via = place(q.via);
			if (from == null || to == null || q.via != null && via == null)
				return conError(40, 1, from, q.from, to, q.to);
			int t = day(r.get("date")) * 1440 + minute(r.get("time"));
			window = tt.journeysAfter(from, to, via, q.mask, t, FIRST_PAGE, 1439);
		}
		if (window.isEmpty())
			return conError(40, 890, from, q.from, to, q.to);
		PlanWriter w = newPlan(from, q.from, to, q.to);
		w.code = "ONLINE";
		w.sequence = seq;
		w.ident = q.encode();
		w.products = q.mask == null || q.mask.isEmpty() ? "---" : q.mask;
		if (via != null) {
			w.line26 = via.name;
			w.line28 = q.via;
		}
		w.scroll = "W|" + window.get(0).dep() + "|" + window.get(window.size() - 1).dep();
		w.realtime = true;
		w.firstDay = Integer.MAX_VALUE;
		w.lastDay = Integer.MIN_VALUE;
		for (Journey j : window) {
			w.firstDay = Math.min(w.firstDay, j.depDay());
			w.lastDay = Math.max(w.lastDay, j.depDay());
		}
		int days = w.lastDay - w.firstDay + 1;
		for (Journey j : window)
			w.entries.add(entry(j, PlanWriter.bitmap(days, List.of(j.depDay() - w.firstDay)), runsText(journeyDays(j))));
		// the walk-only connection is flagged in the extension header (E+30)
		Journey walk = via == null ? walkOnly(window, from, to) : null;
		PlanWriter.Entry walkEntry = null;
		if (walk != null) {
			walkEntry = entry(walk, PlanWriter.bitmap(days, List.of(walk.depDay() - w.firstDay)), runsText(journeyDays(walk)));
			w.entries.add(walkEntry);
		}
		w.entries.sort((a, b) -> timeOfDay(a) != timeOfDay(b) ? timeOfDay(a) - timeOfDay(b)
				: a.sections.get(a.sections.size() - 1).arr - b.sections.get(b.sections.size() - 1).arr);
		w.walkIndex = w.entries.indexOf(walkEntry);
		return binary(w.toBytes());
	}

	/** When a footpath joins start and target: the walk-only connection at the window's first departure. */
	private Journey walkOnly(List<Journey> window, Place from, Place to) {
		Integer walk = from.station == null || to.station == null || window.isEmpty() ? null : tt.footpaths(from.station.id).get(to.station.id);
		if (walk == null)
			return null;
		int dep = window.get(0).dep();
		return new Journey(List.of(new Leg(Leg.WALK, from, to, dep, dep + walk, null, 0, -1, -1)));
	}

	/** The journeys of a connection reply, found again from its ident and scroll context. */
	private List<Journey> window(Request r, String identKey, String ldKey) {
		Query q = r.has(identKey) ? Query.decode(r.get(identKey)) : null;
		String[] ld = r.has(ldKey) ? r.get(ldKey).split("\\|") : new String[0];
		if (q == null || ld.length != 3)
			return null;
		Place from = place(q.from), to = place(q.to), via = place(q.via);
		if (from == null || to == null)
			return null;
		List<Journey> js = tt.journeys(from, to, via, q.mask, Integer.parseInt(ld[1]), Integer.parseInt(ld[2]));
		Journey walk = via == null ? walkOnly(js, from, to) : null;
		if (walk != null)
			js.add(walk);
		return js;
	}

	// ---------------------------------------------------------------------------------------------
	// footpath details (G)

	private Reply walk(Request r) {
		List<Journey> js = window(r, "ident", "ld");
		String cs = r.has("cs") ? r.get("cs").trim() : "";
		int el = r.getInt("el", -1);
		Leg leg = null;
		if (js != null)
			for (Journey j : js)
				if (checksum(j, j.depDay()).equalsIgnoreCase(cs) && el >= 0 && el < j.legs.size()) {
					leg = j.legs.get(el);
					break;
				}
		if (leg == null || leg.isVehicle())
			return xml("<ResC><Err code=\"K1\" text=\"footpath not found\"/></ResC>\n");
		int dist = Timetable.distance(leg.from.x, leg.from.y, leg.to.x, leg.to.y);
		StringBuilder sb = new StringBuilder("<ResC>\n");
		sb.append("<segment icon=\"WALK\" text1=\"").append(esc("Leave " + leg.from.name)).append("\" text2=\"")
				.append(esc((leg.arr - leg.dep) + " min")).append("\" startIdx=\"0\" endIdx=\"1\"/>\n");
		sb.append("<segment icon=\"WALK\" text1=\"").append(esc("Walk to " + leg.to.name)).append("\" text2=\"").append(dist)
				.append(" m\" startIdx=\"1\" endIdx=\"2\"/>\n");
		sb.append("<koord x=\"").append(leg.from.x).append("\" y=\"").append(leg.from.y).append("\"/>\n");
		sb.append("<koord x=\"").append(leg.from.x).append("\" y=\"").append(leg.to.y).append("\"/>\n");
		sb.append("<koord x=\"").append(leg.to.x).append("\" y=\"").append(leg.to.y).append("\"/>\n");
		return xml(sb.append("</ResC>\n"));
	}

	// ---------------------------------------------------------------------------------------------
	// live departure board (D), train lookup (E), stop list (F)

	private String delayText(Delay d, int idx) {
		if (d == null)
			return "0";
		if (d.cancelled && d.appliesAt(idx))
			return "cancel";
		int m = d.minutesAt(idx);
		return m == 0 ? "0" : "+" + m;
	}

	private Station station(String id) {
		Place p = place(id);
		return p == null ? null : p.station;
	}

	private static boolean trainMatches(Trip t, String text) {
		String k = Timetable.lineKey(text);
		if (k.isEmpty())
			return true;
		String line = Timetable.lineKey(t.line);
		return line.equals(k) || k.matches("\\d+") && (line.replaceAll("\\D", "").equals(k) || String.valueOf(t.number).equals(k));
	}

	private Reply board(Request r) {
		Station st = station(r.get("S"));
		if (st == null)
			return xml("<ResC><Err code=\"H730\" text=\"unknown station\"/></ResC>\n");
		int t = day(r.get("date")) * 1440 + minute(r.get("time"));
		int max = r.getInt("maxJourneys", 20);
		int tnr = r.getInt("tnr", -1);
		Station dir = r.has("dir") ? tt.getStation(r.getInt("dir", -1)) : r.has("dirid") ? station(r.get("dirid")) : null;
		String textf = r.has("textf") ? r.get("textf") : null;
		StringBuilder sb = new StringBuilder("<ResC>\n");
		for (Notice n : tt.getNotices())
			if (n.isGlobal())
				sb.append("<HIMMessage header=\"").append(esc(n.header)).append("\" lead=\"").append(esc(n.text))
						.append("\" display=\"").append(esc(n.header)).append("\" global=\"1\"/>\n");
		int count = 0;
		for (StopEvent e : tt.departures(st.id, t, t + 1439, r.get("P"))) {
			if (count >= max && tnr < 0)
				break;
			if (tnr >= 0 && e.trip.number != tnr)
				continue;
			if (textf != null && !Timetable.lineKey(e.trip.line).contains(Timetable.lineKey(textf)))
				continue;
			if (dir != null && e.trip.indexOf(dir.id, e.index + 1) < 0)
				continue;
			Delay d = tt.getDelay(e.trip);
			sb.append("<Journey fpTime=\"").append(hhmmText(e.dep())).append("\" fpDate=\"").append(dateText(Math.floorDiv(e.dep(), 1440)))
					.append("\" prod=\"").append(esc(e.trip.line)).append("\" targetLoc=\"").append(esc(e.trip.destination()))
					.append("\" platform=\"").append(esc(e.stop().platform == null ? "" : e.stop().platform)).append("\" delay=\"")
					.append(delayText(d, e.index)).append('"');
			if (d != null && d.platformAt(e.index) != null)
				sb.append(" newpl=\"").append(esc(d.platformAt(e.index))).append('"');
			if (d != null && d.text != null && d.appliesAt(e.index))
				sb.append(" delayReason=\"").append(esc(d.text)).append('"');
			sb.append(" depStation=\"").append(esc(st.name)).append("\"/>\n");
			for (Notice n : tt.getNotices())
				if (n.appliesTo(e.trip))
					sb.append("<HIMMessage header=\"").append(esc(n.header)).append("\" lead=\"").append(esc(n.text))
							.append("\" display=\"").append(esc(n.header)).append("\"/>\n");
			count++;
			if (tnr >= 0)
				break;
		}
		return xml(sb.append("</ResC>\n"));
	}

	private Reply tid(Request r) {
		Station st = station(r.get("S"));
		int target = r.getInt("Z", 0);
		String train = r.has("train") ? r.get("train") : "";
		StopEvent best = null;
		if (st != null) {
			int t = day(r.get("date")) * 1440 + minute(r.get("time"));
			int bestScore = Integer.MAX_VALUE;
			for (StopEvent e : tt.departures(st.id, t - 120, t + 240, r.get("P"))) {
				if (!trainMatches(e.trip, train))
					continue;
				int score = Math.abs(e.dep() - t) + (target > 0 && e.trip.indexOf(target, e.index + 1) < 0 ? 10000 : 0);
				if (score < bestScore) {
					bestScore = score;
					best = e;
				}
			}
		}
		if (best == null)
			return xml("<ResC><Err code=\"H9380\" text=\"train not found\"/></ResC>\n");
		return xml("<ResC><JHandle tNr=\"" + best.trip.number + "\" cycle=\"0\" puic=\"" + st.id + "\" fpTime=\"" + hhmmText(best.dep())
				+ "\"/></ResC>\n");
	}

	private Reply trip(Request r) {
		Station st = r.has("station") ? station(r.get("station")) : station(r.get("S"));
		String train = r.has("train") ? r.get("train") : "";
		int day = day(r.get("date")), min = minute(r.get("time"));
		StopEvent e = null;
		if (st != null) {
			e = tt.findTripAt(train, st.id, day, min, true);
			if (e == null)
				e = tt.findTripAt(train, st.id, day, min, false);
		}
		if (e == null)
			return xml("<ResC><Err code=\"H9380\" text=\"train not found\"/></ResC>\n");
		Delay d = tt.getDelay(e.trip);
		StringBuilder sb = new StringBuilder("<ResC>\n");
		List<Stop> stops = e.trip.stops;
		for (int i = 0; i < stops.size(); i++) {
			Stop s = stops.get(i);
			sb.append("<St evaId=\"").append(s.station.id).append("\" name=\"").append(esc(s.station.name)).append("\" arrTime=\"")
					.append(s.arr < 0 ? "" : hhmmText(s.arr)).append("\" depTime=\"").append(s.dep < 0 ? "" : hhmmText(s.dep))
					.append("\" platform=\"").append(esc(s.platform == null ? "" : s.platform)).append('"');
			String delay = delayText(d, i).equals("0") ? "+0" : delayText(d, i);
			if (s.arr >= 0)
				sb.append(" arrDelay=\"").append(delay).append('"');
			if (s.dep >= 0)
				sb.append(" depDelay=\"").append(delay).append('"');
			if (d != null && d.platformAt(i) != null)
				sb.append(" newpl=\"").append(esc(d.platformAt(i))).append('"');
			if (d != null && d.text != null && d.appliesAt(i))
				sb.append(" realinfo=\"").append(esc(d.text)).append('"');
			sb.append("/>\n");
		}
		return xml(sb.append("</ResC>\n"));
	}

	// ---------------------------------------------------------------------------------------------
	// realtime board (J)

	private Reply realtime(Request r) {
		Station st = station(r.get("S"));
		boolean departures = !"arr".equals(r.get("board"));
		StringBuilder sb = new StringBuilder();
		for (Notice n : tt.getNotices())
			if (n.isGlobal())
				sb.append("text=").append(n.header).append(": ").append(n.text).append('\n');
		int now = nowAbs();
		for (int i = 1; i <= 9; i++) {
			String time = r.get("t" + i), key = r.get("z" + i);
			if (time == null || key == null)
				continue;
			StopEvent best = null;
			if (st != null && TIME.matcher(time).matches())
				for (int day = today() - 1; day <= today() + 1; day++) {
					StopEvent e = tt.findTripAt(key.trim(), st.id, day, minute(time), departures);
					if (e != null && (best == null || Math.abs(e.dep() - now) < Math.abs(best.dep() - now)))
						best = e;
				}
			StringBuilder k = new StringBuilder(key);
			while (k.length() < 8)
				k.append(' ');
			sb.append(time).append(' ').append(k).append(' ');
			if (best == null) {
				sb.append("-\n");
				continue;
			}
			Delay d = tt.getDelay(best.trip);
			String status = delayText(d, best.index);
			sb.append(status.startsWith("+") ? "+ " + status.substring(1) : status);
			if (d != null && d.platformAt(best.index) != null)
				sb.append(" newpl ").append(d.platformAt(best.index));
			if (d != null && d.text != null && d.appliesAt(best.index))
				sb.append(" text=").append(d.text);
			sb.append('\n');
		}
		return text("text/plain", sb.toString());
	}

	// ---------------------------------------------------------------------------------------------
	// offline plan order (C): /order -> /poll -> /data

	private static String token(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String[] untoken(String t) {
		try {
			return new String(Base64.getUrlDecoder().decode(t), StandardCharsets.UTF_8).split("\u001f", -1);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Order fields: type, start, target/direction, via/text filter, mask, first day, day count. */
	private static final class Order {
		boolean board;
		String start, target, via, mask, text;
		int firstDay, days;

		String encode() {
			return token(String.join("\u001f", board ? "1" : "0", start, nz(target), nz(via), nz(mask), nz(text), String.valueOf(firstDay),
					String.valueOf(days)));
		}

		static Order decode(String t) {
			String[] p = t == null ? null : untoken(t);
			if (p == null || p.length != 8)
				return null;
			Order o = new Order();
			o.board = p[0].equals("1");
			o.start = p[1];
			o.target = p[2].isEmpty() ? null : p[2];
			o.via = p[3].isEmpty() ? null : p[3];
			o.mask = p[4];
			o.text = p[5].isEmpty() ? null : p[5];
			try {
				o.firstDay = Integer.parseInt(p[6]);
				o.days = Integer.parseInt(p[7]);
			} catch (NumberFormatException e) {
				return null;
			}
			return o;
		}

		private static String nz(String s) {
			return s == null ? "" : s;
		}
	}

	/** Why the order can't be served, or null. */
	private String check(Order o) {
		Place from = place(o.start);
		if (from == null || o.board && from.station == null)
			return "Unknown station " + o.start;
		if (o.board) {
			Station dir = o.target == null ? null : station(o.target);
			if (o.target != null && dir == null)
				return "Unknown direction " + o.target;
			for (int d = o.firstDay; d < o.firstDay + Math.min(7, o.days); d++)
				if (!boardEvents(o, from.station, dir, d).isEmpty())
					return null;
			return "No departures at " + from.name;
		}
		Place to = place(o.target), via = place(o.via);
		if (to == null)
			return "Unknown station " + o.target;
		if (o.via != null && (via == null || via.station == null))
			return "Unknown station " + o.via;
		for (int d = o.firstDay; d < o.firstDay + Math.min(7, o.days); d++)
			if (!tt.journeysAfter(from, to, via, o.mask, d * 1440, 1, 1439).isEmpty())
				return null;
		return "No connection between " + from.name + " and " + to.name;
	}

	private List<StopEvent> boardEvents(Order o, Station st, Station dir, int day) {
		List<StopEvent> l = new ArrayList<>();
		for (StopEvent e : tt.departures(st.id, day * 1440, day * 1440 + 1439, o.mask))
			if ((dir == null || e.trip.indexOf(dir.id, e.index + 1) >= 0)
					&& (o.text == null || Timetable.lineKey(e.trip.line).contains(Timetable.lineKey(o.text))))
				l.add(e);
		return l;
	}

	private Reply order(Request r) {
		Order o = new Order();
		o.board = "board".equals(r.get("kind"));
		o.start = r.get("S");
		if (o.board) {
			o.target = r.has("dir") ? r.get("dir") : null;
			o.text = r.has("textf") ? r.get("textf") : null;
			String p = r.has("P") ? r.get("P") : "";
			o.mask = p.startsWith("1:") ? p.substring(2) : p;
		} else {
			o.target = r.get("Z");
			o.via = r.has("V") ? r.get("V") : null;
			o.mask = r.has("P") ? r.get("P") : "";
		}
		int days = Math.abs(r.getInt("days", 0));
		o.days = Math.max(1, Math.min(60, days == 0 ? DEFAULT_PLAN_DAYS : days));
		o.firstDay = today();
		String problem = o.start == null ? "No station given" : check(o);
		if (problem != null)
			return props("error=1\nerrortext=" + problem + "\n");
		Map<String, String> q = new LinkedHashMap<>();
		q.put("id", o.encode());
		return props("time=1m\nurl=" + url(r, "/poll", q) + "\nq=0\n");
	}

	private Reply poll(Request r) {
		Order o = Order.decode(r.get("id"));
		if (o == null)
			return props("error=1\nerrortext=Unknown order\n");
		Map<String, String> q = new LinkedHashMap<>();
		q.put("id", r.get("id"));
		return props("error=0\nurl=" + url(r, "/data", q) + "\n");
	}

	private Reply data(Request r) {
		Order o = Order.decode(r.get("id"));
		String problem = o == null ? "Unknown order" : check(o);
		if (problem != null)
			return new Reply(404, "text/plain;charset=UTF-8", ("error=1\nerrortext=" + problem + "\n").getBytes(StandardCharsets.UTF_8));
		Place from = place(o.start);
		int last = o.firstDay + o.days - 1;
		// entries of the same shape share one bitmap of running days
		Map<String, Object[]> shapes = new TreeMap<>();
		PlanWriter w;
		if (o.board) {
			Station dir = o.target == null ? null : station(o.target);
			w = newPlan(from, o.start, dir != null ? Place.of(dir) : from, o.target);
			w.flags = 2;
			w.label = "Departures " + from.name + (dir != null ? " towards " + dir.name : "");
			w.line26 = o.text == null ? "---" : o.text;
			w.line28 = o.target == null ? "---" : o.target;
			for (int d = o.firstDay; d <= last; d++)
				for (StopEvent e : boardEvents(o, from.station, dir, d)) {
					Stop end = e.trip.stops.get(e.trip.stops.size() - 1);
					Leg leg = new Leg(Leg.VEHICLE, Place.of(e.stop().station), Place.of(end.station), e.dep(),
							e.serviceDay * 1440 + end.arr, e.trip, e.serviceDay, e.index, e.trip.stops.size() - 1);
					Journey j = new Journey(List.of(leg));
					Object[] s = shapes.computeIfAbsent(String.format("%08d|%s", e.dep() - d * 1440 + 100000, j.key()),
							k -> new Object[] { j, new ArrayList<Integer>() });
					@SuppressWarnings("unchecked")
					List<Integer> set = (List<Integer>) s[1];
					set.add(Math.floorDiv(e.dep(), 1440) - o.firstDay);
				}
		} else {
			Place to = place(o.target), via = place(o.via);
			w = newPlan(from, o.start, to, o.target);
			if (via != null) {
				w.line26 = via.name;
				w.line28 = o.via;
			}
			for (int d = o.firstDay; d <= last; d++)
				for (Journey j : tt.journeys(from, to, via, o.mask, d * 1440, d * 1440 + 1439)) {
					Object[] s = shapes.computeIfAbsent(String.format("%08d|%s", j.dep() - d * 1440 + 100000, j.key()),
							k -> new Object[] { j, new ArrayList<Integer>() });
					@SuppressWarnings("unchecked")
					List<Integer> set = (List<Integer>) s[1];
					set.add(j.depDay() - o.firstDay);
				}
		}
		w.code = o.board ? "P2WBRD" : "P2WREL";
		w.firstDay = o.firstDay;
		w.lastDay = last;
		w.products = o.mask == null || o.mask.isEmpty() ? "---" : o.mask;
		for (Object[] s : shapes.values()) {
			@SuppressWarnings("unchecked")
			List<Integer> set = (List<Integer>) s[1];
			char[] wd = "0000000".toCharArray();
			for (int d : set)
				wd[Timetable.weekday(o.firstDay + d)] = '1';
			PlanWriter.Entry e = entry((Journey) s[0], PlanWriter.bitmap(o.days, set), set.size() == o.days ? "daily" : runsText(new String(wd)));
			e.notices.clear(); // messages belong to live replies only
			w.entries.add(e);
		}
		return binary(w.toBytes());
	}

	// ---------------------------------------------------------------------------------------------
	// web page (I)

	private Reply web(Request r) {
		Place from = place(r.get("S")), to = place(r.get("Z"));
		if (from == null || to == null)
			return props("error=1\nerrortext=Unknown station\n");
		Map<String, String> q = new LinkedHashMap<>();
		for (String k : new String[] { "S", "Z", "V", "P", "time", "date" })
			if (r.has(k))
				q.put(k, r.get(k));
		return props("url=" + url(r, "/html", q) + "\n");
	}

	private Reply html(Request r) {
		Place from = place(r.get("S")), to = place(r.get("Z")), via = place(r.get("V"));
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
		if (from == null || to == null)
			return text("text/html", sb.append("Unknown station</title></head><body><p>Unknown station</p></body></html>\n").toString());
		sb.append(esc(from.name)).append(" - ").append(esc(to.name)).append("</title></head><body>\n<h1>").append(esc(from.name))
				.append(" &#8594; ").append(esc(to.name)).append("</h1>\n<table>\n<tr><th>Dep</th><th>Arr</th><th>Changes</th><th>Trains</th></tr>\n");
		int t = day(r.get("date")) * 1440 + minute(r.get("time"));
		for (Journey j : tt.journeysAfter(from, to, via, r.has("P") ? r.get("P") : "", t, FIRST_PAGE, 1439)) {
			StringBuilder trains = new StringBuilder();
			for (Leg l : j.legs)
				if (l.isVehicle())
					trains.append(trains.length() > 0 ? ", " : "").append(esc(l.trip.line));
			sb.append("<tr><td>").append(dateText(j.depDay())).append(' ').append(hhmmText(j.dep())).append("</td><td>").append(hhmmText(j.arr()))
					.append("</td><td>").append(j.changes()).append("</td><td>").append(trains).append("</td></tr>\n");
		}
		return text("text/html", sb.append("</table>\n</body></html>\n").toString());
	}

	// ---------------------------------------------------------------------------------------------
	// which train am I on (K)

	private static int segmentDistance(int px, int py, Station a, Station b) {
		// nearest point of the straight line a-b, in a local metric plane
		double k = Math.cos(Math.toRadians(py / 1e6));
		double ax = (a.x - px) * k, ay = a.y - py, bx = (b.x - px) * k, by = b.y - py;
		double dx = bx - ax, dy = by - ay;
		double len = dx * dx + dy * dy;
		double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
		double qx = (ax + f * dx) / k + px, qy = ay + f * dy + py;
		return Timetable.distance(px, py, (int) Math.round(qx), (int) Math.round(qy));
	}

	private Reply match(Request r) {
		String name = element(r.xml, "MatchReq").get("searchString");
		List<Map<String, String>> points = new ArrayList<>();
		if (r.xml != null) {
			Matcher m = Pattern.compile("<TracePoint(\\s[^>]*?)/?>").matcher(r.xml);
			while (m.find())
				points.add(attributes(m.group(1)));
		}
		// neither a train name nor a position: nothing to match
		if ((name == null || name.trim().isEmpty()) && points.isEmpty())
			return xml("<ResC><Err code=\"M1\" text=\"no train name and no position\"/></ResC>\n");
		int t = nowAbs();
		Integer px = null, py = null;
		if (!points.isEmpty()) {
			Map<String, String> p = points.get(points.size() - 1);
			try {
				px = Integer.parseInt(p.get("x").trim());
				py = Integer.parseInt(p.get("y").trim());
			} catch (RuntimeException e) {
				px = py = null;
			}
			if (p.get("timeStop") != null && TIME.matcher(p.get("timeStop").trim()).matches())
				t = today() * 1440 + minute(p.get("timeStop"));
		}
		List<Object[]> hits = new ArrayList<>();
		for (int day = Math.floorDiv(t, 1440) - 1; day <= Math.floorDiv(t, 1440); day++)
			for (Trip trip : tt.getTrips()) {
				if (!trip.runsOn(day) || name != null && !name.trim().isEmpty() && !trainMatches(trip, name))
					continue;
				for (int i = 0; i + 1 < trip.stops.size(); i++) {
					Stop a = trip.stops.get(i), b = trip.stops.get(i + 1);
					int dep = day * 1440 + a.dep, arr = day * 1440 + (b.arr >= 0 ? b.arr : b.dep);
					if (dep > t || arr < t)
						continue;
					int dist = px == null ? 0 : segmentDistance(px, py, a.station, b.station);
					if (dist <= 3000)
						hits.add(new Object[] { trip, day, i, dist });
				}
			}
		hits.sort((a, b) -> (Integer) a[3] - (Integer) b[3]);
		StringBuilder sb = new StringBuilder("<ResC><MatchRes>\n");
		for (Object[] h : hits.subList(0, Math.min(5, hits.size()))) {
			Trip trip = (Trip) h[0];
			int day = (Integer) h[1], i = (Integer) h[2];
			Stop a = trip.stops.get(i), b = trip.stops.get(i + 1);
			LocalDate d = Timetable.date(day);
			int arr = b.arr >= 0 ? b.arr : b.dep;
			sb.append("<MatchResEntry name=\"").append(esc(trip.line)).append("\" date=\"")
					.append(String.format("%04d%02d%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth())).append("\" direction=\"")
					.append(esc(trip.destination())).append("\">\n");
			sb.append("<JHandle tNr=\"").append(trip.number).append("\" puic=\"").append(a.station.id).append("\" cycle=\"0\" ptimestamp=\"")
					.append(day).append("\"/>\n");
			sb.append("<PrevStop><Station name=\"").append(esc(a.station.name)).append("\" externalStationNr=\"").append(a.station.id)
					.append("\"/><Dep><Time>").append(String.format("%02dd%02d:%02d", a.dep / 1440, a.dep % 1440 / 60, a.dep % 60))
					.append("</Time></Dep></PrevStop>\n");
			sb.append("<NextStop><Station name=\"").append(esc(b.station.name)).append("\" externalStationNr=\"").append(b.station.id)
					.append("\"/><Arr><Time>").append(String.format("%02dd%02d:%02d", arr / 1440, arr % 1440 / 60, arr % 60))
					.append("</Time></Arr></NextStop>\n</MatchResEntry>\n");
		}
		return xml(sb.append("</MatchRes></ResC>\n"));
	}

	// ---------------------------------------------------------------------------------------------
	// station site map (L)

	private static final int TILE_COLS = 2, TILE_ROWS = 2, TILE_SIZE = 128;

	private Reply lageplan(Request r, String rest) throws IOException {
		if (rest.startsWith("tiles/")) {
			Matcher m = Pattern.compile("tiles/(\\d+)_(\\d+)\\.png").matcher(rest);
			if (!m.matches() || tt.getStation(Integer.parseInt(m.group(1))) == null || Integer.parseInt(m.group(2)) >= TILE_COLS * TILE_ROWS)
				return new Reply(404, "text/plain;charset=UTF-8", "no such tile".getBytes(StandardCharsets.UTF_8));
			return new Reply(200, "image/png", tile(tt.getStation(Integer.parseInt(m.group(1))), Integer.parseInt(m.group(2))));
		}
		String key = decode(unescape(rest).getBytes(StandardCharsets.ISO_8859_1));
		if (key.endsWith(".properties"))
			key = key.substring(0, key.length() - ".properties".length());
		Station st = r.has("S") ? station(r.get("S")) : r.has("station") ? station(r.get("station")) : station(key.replace('_', ' '));
		if (st == null)
			st = station(key);
		if (st == null)
			return props("error=1\nerrortext=No site map for " + key + "\n");
		return props("error=0\nX1=" + TILE_COLS + "\nY1=" + TILE_ROWS + "\nTileUrl=tiles/" + st.id + "_[TILENUMBER].png\n");
	}

	/** One tile of a simple drawn site map: platforms as grey bars, tracks as lines. */
	private static byte[] tile(Station st, int n) throws IOException {
		BufferedImage img = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xf4f1e8));
		g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
		int col = n % TILE_COLS, row = n / TILE_COLS;
		int tracks = 2 + Math.floorMod(st.id, 3);
		for (int k = 0; k < tracks; k++) {
			int y = 20 + k * 40 - row * TILE_SIZE + TILE_SIZE / 2;
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, y, TILE_SIZE, 3);
			g.setColor(new Color(0xb0b0b0));
			if (k % 2 == 0)
				g.fillRect(col == 0 ? 24 : 0, y + 8, col == 0 ? TILE_SIZE - 24 : TILE_SIZE - 24, 16);
		}
		g.setColor(new Color(0x2060c0));
		g.fillRect(4 + col * 10, 4 + row * 10, 12, 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
