/*
 * Shows one train's details and, on request, its list of stopovers. A show request either starts a
 * StopsLoadTask or switches to a ProgressScreen, and run() then calls loadStopovers.
 * fetchStopovers builds the request URL from config, downloads the response and parses it with
 * XmlStreamParser, which calls handleRequest for each element. Each "St" element becomes a row
 * through addStopoverFromHash, parseTime and buildRow. The rows collect in the shared stopovers
 * vector. run() hands that vector to journey, and refreshRows rebuilds the whole item list from
 * journey. A task is scheduled for the next full minute whenever the screen is shown or an item is
 * selected.
 */
package de.talnolor.j2me;

import de.talnolor.android.TripDataModel;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Implements RequestHandler so the parser can report each element, and Runnable for the
 * ProgressScreen path; run() reads progressScreen, which only that path in onAction sets.
 */
public class StopoverScreen extends FormScreen
		implements ActionListener, RequestHandler, ItemSelectListener, Runnable {
	private ProgressScreen progressScreen;

	/**
	 * Source of all train data shown here, always read through trainIndex.
	 */
	Departure journey = null;

	private Screen parentScreen;

	/**
	 * A single row with the logo and infoTexts, handed to setCommands in the constructor.
	 */
	private RouteItemView[] rows;

	private TimeNavigator stationView = null;

	private Vector stopovers = null;

	/**
	 * Stop ids of the current train, taken from journey.getRank and getPriority;
	 * addStopoverFromHash compares each stop's evaId with them to mark the selected and last
	 * index.
	 */
	private int stopId = -1;

	private int locationStopId = -1;

	/**
	 * Index of the train inside journey; run(), refreshRows and the toggle commands all use it.
	 */
	private int trainIndex = 0;

	private String[] infoTexts = { LocaleTimeUtil.translate("TRAIN_INFO"), "" };

	private String[] lineCodes = { "BL", "BR" };

	private boolean initialized;

	/**
	 * Set by an "Err" element during parsing and cleared at the start of each fetch; run() treats
	 * it as a failed load.
	 */
	private boolean hasError = false;

	private Timer refreshTimer;

	/**
	 * Third constructor argument of every stop row; cancelled stops swap it for cancelHeadTexts
	 * through setAlignments.
	 */
	private static String[] overviewHeadTexts = {
			"  " + LocaleTimeUtil.translate("OV_HEAD_AB"), " R00:00", "BR+00",
			"  ", "  " };

	private static String[] cancelHeadTexts = {
			"  " + LocaleTimeUtil.translate("OV_HEAD_AB"), " R00:00",
			"  " + LocaleTimeUtil.translate("RT_CANCEL_STOP"), "  ", "  " };

	/**
	 * Slot 2 of each colour array lines up with field 2, the delay text: red for delays and
	 * cancellations, green (0xaa00) by default.
	 */
	private static int[] delayColors = { 0, 0, 0xff0000, 0, 0 };

	private static int[] delayColorsAlt = { 0, 0, 0xff0000, 0, 0 };

	private static int[] normalColors = { 0, 0, 0xaa00, 0, 0 };

	private static int[] normalColorsAlt = { 0, 0, 0xaa00, 0, 0 };

	private static int[] alertColors = { 0xff0000 };

	/**
	 * First time parsed by parseTime, used as the day anchor; only parseTime writes it, so it
	 * keeps its value for the life of the screen.
	 */
	private int baseTime = -1;

	/**
	 * Always the first item added by refreshRows.
	 */
	private RouteItemView headerRow = Talnolor.createBackCommand();

	// Converts "hh:mm" to hhmm; times before the first parsed one are
	// moved to the next day
	public int parseTime(String p_time) {
		// Example: with baseTime 2330, "00:15" gives 15, which is below the base, so it becomes
		// 2415. A string without ':' returns -1 and leaves baseTime untouched. A non-numeric part
		// makes Integer.parseInt throw.
		int time = -1;
		if (p_time.indexOf(':') != -1) {
			time = (Integer.parseInt(p_time.substring(0, p_time.indexOf(':'))) * 100)
					+ Integer.parseInt(p_time.substring(p_time.indexOf(':') + 1,
									p_time.length()));
			if (baseTime == -1)
				baseTime = time;
			if (baseTime > time)
				time += 2400;
		}
		return time;
	}

	public StopoverScreen(Departure p_journey, TimeNavigator p_view,
			Screen p_parent) {
		journey = p_journey;
		stationView = p_view;

		parentScreen = p_parent;

		addItem(okCommand);
		addItem(backCommand);
		setActionListener(this);

		fillHeight = false;
		fillWidth = false;

		rows = new RouteItemView[1];
		rows[0] = new RouteItemView(new IconSprite[] { new IconSprite(
				Talnolor.logoImage) }, infoTexts, lineCodes);
		rows[0].setIndent(0);
		infoTexts[1] = "";

		// initialized only decides whether refreshRows clears infoTexts[1]; it is fixed here from
		// the selection at construction time.
		if (-1 >= getSelectedIndex()) {
			initialized = false;
			infoTexts[1] = "";
		} else
			initialized = true;

		setCommands(rows);
		addColoredItem(new RouteItemView(""));
	}

	/**
	 * Builds the row for one stop. The fields hold: 0 the arrival or departure label, 1 the time,
	 * 2 the delay, 3 the name plus platform, 4 the info. The select mode starts with "so", and the
	 * details text uses <br> separators.
	 */
	public static RouteItemView buildRow(int p_evaId, String p_name,
			int p_arrivalTime, int p_departureTime, String p_arrivalDelay,
			String p_departureDelay, String p_platform,
			String p_platformChange, String p_info, int p_stopId,
			int p_locationStopId, Departure p_journey, int p_trainIndex) {
		String[] l_fields = { "", "", "", p_name, "" };
		StringBuffer l_details = new StringBuffer();
		l_details.setLength(0);
		RouteItemView l_row = new RouteItemView(null, l_fields,
				overviewHeadTexts);

		int l_time;
		TalnolorTime l_date;
		boolean l_departure;
		String l_head;
		// The departure time is shown unless it is missing or this stop is the location stop.
		// Example: the location stop with both times set falls to the arrival branch.
		if (p_departureTime != -1 && p_locationStopId != p_evaId) {
			l_head = LocaleTimeUtil.translate("OV_HEAD_AB");
			l_date = LocaleTimeUtil.createDateTime(p_journey.getRevision(),
					p_departureTime);
			l_time = p_departureTime;
			l_departure = true;
		} else if (p_arrivalTime != -1) {
			l_head = LocaleTimeUtil.translate("OV_HEAD_AN");
			l_date = LocaleTimeUtil.createDateTime(p_journey.getRevision(),
					p_arrivalTime);
			l_departure = false;
			l_time = p_arrivalTime;
		} else {
			l_time = -1;
			l_date = null;
			l_head = "";
			l_departure = true;
		}

		// Default green; the delay checks below may replace it with red.
		l_row.setLineColors(normalColors);
		l_row.setIndents(normalColorsAlt);

		// The data vector is read by position elsewhere: 0 name, 1 evaId, 2 TalnolorTime (null when
		// neither time is set), 3 key, 4 train index, 5 arrival time. refreshRows and onAction
		// cast these slots, so the order must stay as it is.
		Vector l_data = new Vector();
		l_data.addElement(p_name);
		l_data.addElement(new Integer(p_evaId));
		l_data.addElement(l_date);
		// Joins every input with '|', so rows built from identical data carry equal key strings.
		StringBuffer l_key = new StringBuffer();
		l_key.append(p_evaId).append('|').append(p_name).append('|')
				.append(p_arrivalTime).append('|').append(p_departureTime)
				.append('|').append(p_arrivalDelay).append('|')
				.append(p_departureDelay).append('|').append(p_platform)
				.append('|').append(p_platformChange).append('|')
				.append(p_info).append('|').append(p_stopId).append('|')
				.append(p_locationStopId);
		l_data.addElement(l_key.toString());
		l_data.addElement(new Integer(p_trainIndex));
		l_data.addElement(new Integer(p_arrivalTime));
		l_row.setTag(l_data);

		// A delay of -2 marks a cancelled stop
		int l_depDelay = TextUtils.identity(TextUtils
				.parseIntOrCancel(p_departureDelay));
		String l_depDelayText;
		// Example: departure delay "5" on a departure row shows "+5". It turns the row red only if
		// colorFor(5) returns 0xff0000. An arrival delay never recolours a departure row.
		if (l_depDelay >= 0) {
			l_depDelayText = "+" + l_depDelay;
			if (l_departure
					&& TextUtils.colorFor(l_depDelay) == 0xff0000) {
				l_row.setLineColors(delayColors);
				l_row.setIndents(delayColorsAlt);
			}
		} else if (l_departure && l_depDelay == -2) {
			l_row.setLineColors(delayColors);
			l_row.setIndents(delayColorsAlt);
			l_row.setAlignments(cancelHeadTexts);
			l_depDelayText = LocaleTimeUtil.translate("RT_CANCEL_STOP");
		} else {
			l_depDelayText = "";
		}

		// Mirrors the departure logic, but recolours only rows that show the arrival time.
		int l_arrDelay = TextUtils.identity(TextUtils
				.parseIntOrCancel(p_arrivalDelay));
		String l_arrDelayText;
		if (l_arrDelay >= 0) {
			l_arrDelayText = "+" + l_arrDelay;
			if (!l_departure
					&& TextUtils.colorFor(l_arrDelay) == 0xff0000) {
				l_row.setLineColors(delayColors);
				l_row.setIndents(delayColorsAlt);
			}
		} else if (!l_departure && l_arrDelay == -2) {
			l_row.setLineColors(delayColors);
			l_row.setIndents(delayColorsAlt);
			l_row.setAlignments(cancelHeadTexts);
			l_arrDelayText = LocaleTimeUtil.translate("RT_CANCEL_STOP");
		} else {
			l_arrDelayText = "";
		}

		// The details text lists arrival, then departure. Each part has its label, time, optional
		// delay and date, and the details form the row's primary text.
		if (p_arrivalTime != -1) {
			l_details.append(LocaleTimeUtil.translate("OV_HEAD_AN"))
					.append(" ").append(LocaleTimeUtil.formatTime(p_arrivalTime));
			if (!l_arrDelayText.equals("")) {
				l_details.append(l_arrDelayText).append(" ");
			}
			l_details.append(" ").append(
					LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
							p_journey.getRevision(), p_arrivalTime)));
		}
		if (p_departureTime != -1) {
			l_details.append("<br>");
			l_details.append(LocaleTimeUtil.translate("OV_HEAD_AB"))
					.append(" ")
					.append(LocaleTimeUtil.formatTime(p_departureTime));
			if (!l_depDelayText.equals("")) {
				l_details.append(l_depDelayText).append(" ");
			}
			l_details.append(" ").append(
					LocaleTimeUtil.formatDate(LocaleTimeUtil.createDateTime(
							p_journey.getRevision(), p_departureTime)));
		}

		String l_tag;
		// A platform change wins over the regular platform. Both add a line to the name field and
		// a line to the details. The select mode is "so" followed by the platform text, and
		// focusCommand reads it back after the first two characters.
		if (!p_platformChange.equals("")) {
			l_tag = "so" + LocaleTimeUtil.translate("CAL_HEUTE") + " "
					+ LocaleTimeUtil.translate("PLATF") + " "
					+ p_platformChange;
			l_fields[3] = l_fields[3] + "\n"
					+ LocaleTimeUtil.translate("CAL_HEUTE") + " "
					+ LocaleTimeUtil.translate("PLATF") + " "
					+ p_platformChange;
			l_details.append("<br>");
			l_details.append(LocaleTimeUtil.translate("CAL_HEUTE"))
					.append(" ").append(LocaleTimeUtil.translate("PLATF"))
					.append(" ").append(p_platformChange);
		} else if (p_platform != null && !p_platform.equals("")) {
			l_tag = "so" + LocaleTimeUtil.translate("PLATF") + " "
					+ p_platform;
			l_fields[3] = l_fields[3] + "\n"
					+ LocaleTimeUtil.translate("PLATF") + " " + p_platform;
			l_details.append("<br>");
			l_details.append(LocaleTimeUtil.translate("PLATF")).append(" ")
					.append(p_platform);
		} else {
			l_tag = "so";
		}

		String l_infoText;
		// Info is trimmed, added to the details and shown in parentheses in field 4; empty info
		// leaves field 4 empty.
		if (!p_info.equals("")) {
			l_details.append("<br>");
			l_details.append(p_info.trim());
			l_infoText = "(" + p_info.trim() + ")";
		} else {
			l_infoText = p_info;
		}

		l_row.setSelectMode(l_tag);
		l_fields[0] = l_head;
		l_fields[1] = LocaleTimeUtil.formatTime(l_time);
		if (l_departure)
			l_fields[2] = l_depDelayText;
		else
			l_fields[2] = l_arrDelayText;
		l_fields[4] = l_infoText;
		l_row.setPrimaryText(l_details.toString().trim());
		return l_row;
	}

	/**
	 * Passes no bytes and no cache, so fetchStopovers always downloads.
	 */
	public Vector loadStopovers(ProgressScreen p_screen, int p_index) {
		return fetchStopovers(p_screen, p_index, null, null);
	}

	/**
	 * With bytes given, the network step is skipped and the bytes are parsed directly.
	 */
	public Vector loadStopoversFromBytes(ProgressScreen p_screen, int p_index,
			byte[] p_bytes) {
		return fetchStopovers(p_screen, p_index, p_bytes, null);
	}

	/**
	 * Returns null when no TR server is configured, on a network error or on a parse failure.
	 * Otherwise it returns the vector that handleRequest filled during parsing, which may still be
	 * null if no "St" element arrived.
	 */
	public Vector fetchStopovers(ProgressScreen p_screen, int p_index,
			byte[] p_bytes, Hashtable p_stopoverCache) {
		byte[] bytes = null;
		if (!Talnolor.hasTrServer()) {
			return null;
		}

		p_screen.setLevel(3);
		// Cleared before parsing so addStopoverFromHash starts a fresh vector and a stale "Err"
		// does not fail this load.
		stopovers = null;
		hasError = false;
		trainIndex = p_index;

		if (p_bytes == null) {
			UrlBuilder l_url = new UrlBuilder(
					(String) Talnolor.config.get("URL_TR_SERVER"),
					(String) Talnolor.config.get("URL_TR_DOCUMENT"));
			Talnolor.addDeviceInfo(l_url);

			// Adds URL_TR_KEY_i/URL_TR_VAL_i pairs for i = 0, 1, … while URL_TR_VAL_i exists; a
			// gap in the numbering stops the loop.
			for (int i = 0; Talnolor.config.containsKey("URL_TR_VAL_"
					+ i); i++)
				l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_" + i),
						(String) Talnolor.config.get("URL_TR_VAL_" + i));

			// ListItemModel journeys are queried by station name. Any other journey is queried by
			// stop ids, which also sets stopId and locationStopId for the later matching.
			if (journey instanceof ListItemModel) {
				l_url.addParam(
						(String) Talnolor.config.get("URL_TR_KEY_STATION"),
						stationView.getOwner().getStation().getName());
			} else {
				stopId = journey.getRank(p_index);
				locationStopId = journey.getPriority(p_index);
				l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_STID"),
						"#" + stopId);
				l_url.addParam(
						(String) Talnolor.config.get("URL_TR_KEY_LOCF_STID"), ""
								+ locationStopId);
			}
			l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_TEXTF"),
					journey.getCollapsedKey(p_index));
			// Product filter order: the source direction's filter first, then the secondary
			// source's filter unless it is "---", else the fixed all-ones string.
			if (stationView != null && stationView.getSourceDirection() != null)
				l_url.addParam(
						(String) Talnolor.config.get("URL_TR_KEY_PRODF"),
						stationView.getSourceDirection().getProductFilter());
			else if (stationView != null
					&& stationView.getSecondarySource() != null
					&& !stationView.getSecondarySource().getProductFilter().equals("---"))
				l_url.addParam(
						(String) Talnolor.config.get("URL_TR_KEY_PRODF"),
						stationView.getSecondarySource().getProductFilter());
			else
				l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"),
						"11111111111111");

			TalnolorTime depTime = LocaleTimeUtil.createDateTime(journey.getRevision(),
					journey.getSpan(p_index));
			int l_time = LocaleTimeUtil.toTimeValue(depTime);

			StringBuffer l_timeStr = new StringBuffer();
			// l_time is hhmm, and the hour is taken modulo 24. Example: 2415 gives hour 0 and
			// minute 15, formatted "00:15".
			if ((l_time / 100 % 24) < 10)
				l_timeStr.append('0');
			l_timeStr.append(l_time / 100 % 24);
			l_timeStr.append(':');
			if ((l_time % 100) < 10)
				l_timeStr.append('0');
			l_timeStr.append(l_time % 100);
			l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_TIME"),
					l_timeStr.toString());

			// The date is built as dd.mm.yyyy; Calendar.MONTH counts from 0, so day 5 with MONTH 2
			// gives "05.03." followed by the year.
			StringBuffer l_dateStr = new StringBuffer();
			int l_day = depTime.getField(Calendar.DAY_OF_MONTH);
			if (l_day < 10)
				l_dateStr.append('0');
			l_dateStr.append(l_day);
			l_dateStr.append('.');
			int l_month = depTime.getField(Calendar.MONTH) + 1;
			if (l_month < 10)
				l_dateStr.append('0');
			l_dateStr.append(l_month);
			l_dateStr.append('.');
			l_dateStr.append(depTime.getField(Calendar.YEAR));
			l_url.addParam((String) Talnolor.config.get("URL_TR_KEY_DATE"),
					l_dateStr.toString());

			p_screen.setTotal(0);
			try {
				if (false) {
					throw (NetworkException) null;
				}
				String l_urlS = l_url.build();
				l_urlS = LocaleTimeUtil.replaceLangPlaceholders(l_urlS);
				bytes = HttpRequestWorker.download(l_urlS, p_screen);
				// The cache stores the raw bytes under the train index as a string, for later use
				// with loadStopoversFromBytes-style calls.
				if (p_stopoverCache != null)
					p_stopoverCache.put("" + p_index, bytes);
			} catch (NetworkException e) {
				// If the progress screen still reports active, the method returns null without an
				// error screen; otherwise an error screen leading back to parentScreen is pushed.
				if (p_screen.isActive())
					return null;
				Talnolor.pushScreen(e.buildErrorScreen(parentScreen));
				return null;
			}
		} else {
			p_screen.setTotal(0);
			// Bytes supplied by the caller still need the stop ids, so addStopoverFromHash can
			// mark the selected and last stops.
			if (!(journey instanceof ListItemModel)) {
				stopId = journey.getRank(p_index);
				locationStopId = journey.getPriority(p_index);
			}
			bytes = p_bytes;
		}

		p_screen.setTotal(1);
		XmlStreamParser xp = new XmlStreamParser(this);
		try {
			// The parser calls handleRequest for each element, which fills stopovers and hasError
			// as a side effect.
			xp.parse(bytes);
		} catch (Exception e) {
			// Any parse exception resets journey and shows an error dialog that returns to
			// parentScreen.
			journey.reset();
			Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
					LocaleTimeUtil.translate("STOPOVER_ERR"), parentScreen));
			return null;
		}

		p_screen.setTotal(2);
		p_screen.reset();

		return stopovers;
	}

	/**
	 * Synchronized and rebuilt from scratch each time. The items are added in this order: header
	 * row, header info rows, stops toggle (only with a TR server), stop rows when shown, then
	 * service messages. The previous selection index is kept.
	 */
	final synchronized void refreshRows() {
		if (showStopovers && journey.isLoaded(trainIndex)) {
			stopovers = journey.getVector(trainIndex);
		}
		int selectedIndex = getSelectedIndex();
		Vector l_items = new Vector();
		TalnolorTime now = new TalnolorTime();

		if (initialized) {
			infoTexts[1] = "";
		}

		l_items.addElement(headerRow);

		String l_prod = journey.getExtra(trainIndex);
		String l_text = journey.getCollapsedKey(trainIndex);
		StringBuffer l_headerInfo = new StringBuffer();

		l_headerInfo.append("<b>").append(l_text).append("</b><br><br>");

		// The destination comes from getExtra unless it is "---", then from getCode unless that is
		// "---"; otherwise no destination line is added.
		if (!l_prod.equals("---")) {
			l_headerInfo.append(LocaleTimeUtil.translate("TO") + " " + l_prod)
					.append("<br><br>");
		} else if (!journey.getCode(trainIndex).equals("---")) {
			l_headerInfo.append(LocaleTimeUtil.translate("TO") + " "
					+ journey.getCode(trainIndex)).append("<br><br>");
		}

		// A flags value of -2 adds the cancellation notice to the header.
		if (journey.getFlags() == -2)
			l_headerInfo.append("<br>")
					.append(LocaleTimeUtil.translate("RT_CANCEL"))
					.append("<br><br>");

		if (extraHtml != null)
			l_headerInfo.append(extraHtml);

		l_text = "";
		// Each sub item must be at least two characters long, since substring(0, 2) throws
		// otherwise; the first two characters are shown bold.
		for (int stop = 0, numStops = journey.getSubItemCount(trainIndex); stop < numStops; stop++) {
			String l_info = journey.getSubItem(trainIndex, stop);

			l_text = l_text + "<b>" + l_info.substring(0, 2) + "</b>"
					+ l_info.substring(2) + "<br>";
		}
		l_headerInfo.append(l_text);

		// The collected HTML-like header text is split into display rows by
		// MessageDialog.parseText.
		Vector l_infoRows = de.talnolor.j2me.MessageDialog.parseText(l_headerInfo
				.toString());
		for (int i = 0; i < l_infoRows.size(); i++) {
			l_items.addElement(l_infoRows.elementAt(i));
		}

		if (Talnolor.hasTrServer()) {
			RouteItemView row = null;
			// The toggle's select mode is "aus" while stops are visible and "ein" otherwise;
			// onAction maps these to hideStopsCommand and showStopsCommand.
			if (showStopovers && journey.isLoaded(trainIndex)) {
				row = new RouteItemView(new IconSprite("buttons", "WENIGER"),
						LocaleTimeUtil.translate("TRAIN_AUS"));
				row.setSelectMode("aus");
				stopovers = journey.getVector(trainIndex);
			} else {
				row = new RouteItemView(new IconSprite("buttons", "MEHR"),
						LocaleTimeUtil.translate("TRAIN_EIN"));
				row.setSelectMode("ein");
			}

			row.setStyleQuiet("TA_BUTTON_TYPE1");
			l_items.addElement(row);
		}

		// Highlight the first stop that has not been passed yet
		RouteItemView row = null;
		boolean found = false;
		for (int i = 0; showStopovers && stopovers != null
				&& i < stopovers.size(); i++) {
			row = (RouteItemView) stopovers.elementAt(i);

			// Example: stop times with getMinutes values 600, 660 and 720 at now 650. The first
			// stop gets -1, the second turns red and ends the search, and the third gets -1. A
			// match at index 0 ends the search without changing that row's highlight.
			if (!found && ((Vector) row.getTag()).elementAt(2) != null
					&& ((TalnolorTime) ((Vector) row
							.getTag()).elementAt(2)).getMinutes() >= now
							.getMinutes()) {

				if (i > 0) {
					row.setHighlight(0xff0000);

					found = true;
				} else
					found = true;
			} else {
				row.setHighlight(-1);
			}

			// Group styles frame the list; a single stop gets only TA_GROUP_TOP.
			if (i == 0)
				row.applyStyle("TA_GROUP_TOP", false, false);
			else if (i == stopovers.size() - 1)
				row.applyStyle("TA_GROUP_LAST", false, false);
			else
				row.applyStyle("TA_GROUP_MEMBER", false, false);

			l_items.addElement(row);
		}

		// Service messages of the train, linked by id until 0
		int l_msg = journey.getNextIndex(0);
		while (l_msg != 0) {
			IconSprite l_icon = null;

			// An icon that cannot be created leaves the message row without an icon.
			try {
				l_icon = new IconSprite("rt", journey.getPartNote(l_msg));
			} catch (Exception e) {
			}
			String l_title = journey.getPartTitle(l_msg);
			String l_msgText = journey.getPartSubtitle(l_msg);

			// The id advances before the title check, so messages with an empty title are skipped
			// without stalling the loop.
			l_msg = journey.getNextIndex(l_msg);

			if (l_title.length() != 0) {
				RouteItemView l_line = new RouteItemView(l_icon, l_title);
				l_line.setMargin(1);
				l_line.setSelectMode("him");
				// The header buffer is reused here because its text has already been parsed into
				// rows.
				l_headerInfo.setLength(0);
				l_headerInfo.append("<b>").append(l_title).append("</b><br><br>");
				if (!l_msgText.equals("---")) {
					l_headerInfo.append(l_msgText);
				}

				l_line.setPrimaryText(l_headerInfo.toString());
				l_line.setStyleQuiet("TA_HIM");
				l_items.addElement(l_line);
			}
		}

		RouteItemView[] items = new RouteItemView[l_items.size()];
		l_items.copyInto(items);
		this.setItems(items, selectedIndex);
	}

	@Override
	public void onShow() {
		super.onShow();
		refreshRows();

		UiTimerTask task = new UiTimerTask(this);
		refreshTimer = new Timer();
		// The delay runs to the next minute boundary. Example: 45000 ms into the current minute
		// gives a delay of 15000 ms.
		refreshTimer.schedule(task, ((60000L - (new Date())
				.getTime() % 60000L)));
	}

	@Override
	public void onHide() {
		super.onHide();

		// Relies on onShow having created refreshTimer first.
		refreshTimer.cancel();
	}

	@Override
	public void onSelect(int p_index) {
		refreshRows();

		UiTimerTask task = new UiTimerTask(this);
		// The old timer is cancelled before a new one replaces it, so only one pending task exists
		// per screen.
		refreshTimer.cancel();
		refreshTimer = new Timer();
		refreshTimer.schedule(task, ((60000L - (new Date())
				.getTime() % 60000L)));

	}

	@Override
	public void onAction(Command p_command, Screen p_screen) {
		// Dispatch. The OK command acts on the selected row's select mode only when
		// MessageDialog.isSelectable reports the row as not selectable.
		RouteItemView current = getSelectedItem();

		if (p_command == backCommand) {
			Talnolor.pushScreen(parentScreen);
		} else if (p_command == okCommand) {
			if (!MessageDialog.isSelectable(current)) {
				if (current.getSelectMode() != null && current.getSelectMode().equals("ein")) {
					// Re-dispatches to the show/hide branches, so the button rows and the commands
					// share one path.
					onAction(showStopsCommand, p_screen);
				} else if (current.getSelectMode() != null
						&& current.getSelectMode().equals("aus")) {
					onAction(hideStopsCommand, p_screen);
				} else if (current.getSelectMode() != null
						&& current.getSelectMode().startsWith("him")) {
					Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil
							.translate("CAP_INFO"), current.getPrimaryText(),
							this));
				} else if (current.getSelectMode() != null
						&& current.getSelectMode().startsWith("so")) {
					int stopLoc = -1;
					int stopIndex = -1;
					int scheduledTime = -1;

					// Reads tag slots 0, 1, 4 and 5 as written by buildRow.
					String name = (String) ((Vector) current.getTag())
							.elementAt(0);
					stopLoc = ((Integer) ((Vector) current
							.getTag()).elementAt(1)).intValue();
					stopIndex = ((Integer) ((Vector) current
							.getTag()).elementAt(4)).intValue();
					scheduledTime = ((Integer) ((Vector) current
							.getTag()).elementAt(5)).intValue();

					// A station not found by name becomes a new StopLocation with type index 1.
					StopLocation loc = StationListScreen.findStation(name);
					if (loc == null) {
						loc = new StopLocation(name);
						loc.setTypeIndex(1);
					}

					TripMenuScreen scr = new TripMenuScreen(loc, current
							.getPrimaryText(), stopLoc, this, journey,
							trainIndex, scheduledTime);
					Talnolor.pushScreen(scr);
				} else {
					Talnolor.pushScreen(parentScreen);
				}
			}
		} else if (p_command == showStopsCommand && journey != null) {
			// If stops are already loaded in journey, they are only shown. Otherwise a
			// TripDataModel loads them through StopsLoadTask, and any other journey goes through a
			// ProgressScreen.
			if (journey.isLoaded(trainIndex)) {
				showStopovers = true;
				if (ScreenController.getInstance(Talnolor.instance)
						.getCurrentScreen() != this)
					Talnolor.pushScreen(this);
				else
					refreshRows();
			} else {
				if (journey instanceof TripDataModel) {
					StopsLoadTask task = new StopsLoadTask(this);
					task.execute(new Void[0]);
				} else {
					progressScreen = new ProgressScreen(LocaleTimeUtil
							.translate("CMD_STOPOVER_EIN"), this, this);
					ScreenController.getInstance(Talnolor.instance)
							.switchTo(progressScreen);
				}
			}
		} else if (p_command == hideStopsCommand) {
			showStopovers = false;

			refreshRows();
		} else if (p_command == focusCommand) {
			// Builds a one-line summary of the selected stop: its date, then " | " and the text
			// after "so" when that text is not empty.
			String[] fields = { "", "", "" };
			String[] aligns = { "  ", "  ", "  " };
			RouteItemView focusRow = new RouteItemView(null, fields, aligns);

			if (current.getSelectMode() != null && current.getSelectMode().startsWith("so")) {

				if (((Vector) current.getTag()).elementAt(2) != null)
					fields[0] = LocaleTimeUtil.formatDate((TalnolorTime) ((Vector) current
							.getTag()).elementAt(2));

				String info = current.getSelectMode().substring(2,
						current.getSelectMode().length());
				if (info.length() != 0)
					fields[1] = " | ";
				fields[2] = info;
			}
			addColoredItem(focusRow);
			invalidateView();
		}
	}

	@Override
	public void run() {
		// On success the stops are stored in journey and the screen comes back. On failure,
		// journey is reset and the local list is dropped.
		stopovers = loadStopovers(progressScreen, trainIndex);

		if (!hasError && stopovers != null) {
			showStopovers = true;
			journey.setVector(stopovers, trainIndex);
			ScreenController.getInstance(Talnolor.instance).switchTo(this);
		} else {
			stopovers = null;
			journey.reset();
			// A cancelled load returns to this screen without an error.
			if (!progressScreen.isActive())
				Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("CAP_ERROR"),
						LocaleTimeUtil.translate("STOPOVER_ERR"), parentScreen));
		}
	}

	boolean showStopovers = false;

	public final Command showStopsCommand = new Command(
			LocaleTimeUtil.translate("TRAIN_EIN"), Command.SCREEN, 5);

	private final Command hideStopsCommand = new Command(
			LocaleTimeUtil.translate("TRAIN_AUS"), Command.SCREEN, 5);

	@Override
	public boolean handleRequest(String command, Hashtable query,
			boolean secLvl, String protVer) {
		// "St" adds one stop row, and "Err" flags the load as failed and prints the attribute
		// values; false is returned in every case.
		if (command.equals("St")) {
			addStopoverFromHash(query);
		} else if (command.equals("Err")) {
			hasError = true;
			Enumeration attr = query.elements();

			while (attr.hasMoreElements()) {
				System.out.println((String) attr.nextElement());
			}
		}

		return false;
	}

	private String extraHtml = null;

	/**
	 * Appended to the header info on every refreshRows.
	 */
	public void setExtraHtml(String p_html) {
		extraHtml = p_html;
	}

	/**
	 * Converts one parsed stop into a row. A non-numeric evaId drops the stop silently, while a
	 * missing evaId keeps -1.
	 */
	public void addStopoverFromHash(Hashtable p_query) {
		int evaId = -1;

		if (p_query.get("evaId") != null)
			try {
				evaId = Integer.parseInt((String) p_query
						.get("evaId"));
			} catch (Exception e) {
				return;
			}

		String l_name = "";
		if (p_query.get("name") != null)
			l_name = (String) p_query.get("name");

		String l_platform = "";
		String l_firstLineAdd = "";
		String l_arrivalTime = "";
		String l_departureTime = "";
		String l_arrivalDelay = "";
		String l_departureDelay = "";
		String l_platformChange = "";

		if (p_query.get("arrTime") != null)
			l_arrivalTime = (String) p_query.get("arrTime");

		// "adelay" takes precedence over "arrDelay", and likewise "ddelay" over "depDelay".
		if (p_query.get("adelay") != null)
			l_arrivalDelay = (String) p_query.get("adelay");
		else if (p_query.get("arrDelay") != null)
			l_arrivalDelay = (String) p_query.get("arrDelay");

		if (p_query.get("depTime") != null)
			l_departureTime = (String) p_query.get("depTime");

		if (p_query.get("ddelay") != null)
			l_departureDelay = (String) p_query.get("ddelay");
		else if (p_query.get("depDelay") != null)
			l_departureDelay = (String) p_query.get("depDelay");

		if (p_query.get("platform") != null)
			l_platform = ((String) p_query.get("platform")).trim();
		if (p_query.get("newpl") != null)
			l_platformChange = ((String) p_query.get("newpl"));

		if (p_query.get("realinfo") != null) {
			l_firstLineAdd = ((String) p_query.get("realinfo"));
		}

		// Info follows realinfo after a space, so info alone arrives as " text"; buildRow trims
		// it.
		if (p_query.get("info") != null)
			l_firstLineAdd += " " + ((String) p_query.get("info"));

		RouteItemView current = buildRow(evaId, l_name,
				parseTime(l_arrivalTime), parseTime(l_departureTime),
				l_arrivalDelay, l_departureDelay,
				l_platform, l_platformChange, l_firstLineAdd,
				stopId, locationStopId, journey,
				trainIndex);

		if (stopovers == null)
			stopovers = new Vector();
		stopovers.addElement(current);

		// Records in journey the list positions of the stops that match stopId and locationStopId.
		if (stopId == evaId)
			journey.setSelectedIndex(stopovers.size() - 1, trainIndex);
		if (locationStopId == evaId)
			journey.setLastIndex(stopovers.size() - 1, trainIndex);
	}

	public void setTrainIndex(int p_train) {
		trainIndex = p_train;
	}

	@Override
	public void reset() {
	}

	@Override
	public void close() {
	}
}
