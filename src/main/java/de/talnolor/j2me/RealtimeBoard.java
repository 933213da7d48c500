package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects up to 9 trains into one realtime request URL and maps the matching response lines back
 * to those trains.
 */
class RealtimeBoard
{
	private boolean departure;
	/**
	 * These five vectors run in parallel, so index i in each one belongs to the same train.
	 */
	private Vector trains, trainPositions, trainDays, trainKeys, trainTimes;
	private UrlBuilder realtimeRequest;

	public RealtimeBoard(String stationKey, boolean departure)
	{
		this.departure = departure;

		trains = new Vector();
		trainPositions = new Vector();
		trainDays = new Vector();
		trainKeys = new Vector();
		trainTimes = new Vector();

		// initialize request string
		realtimeRequest = new UrlBuilder((String)Talnolor.config.get("URL_REALTIME_SERVER"),
										 (String)Talnolor.config.get("URL_REALTIME_DOCUMENT"));
		// Device info is added first. Then the key/value pairs URL_REALTIME_KEY_0, _1, ... are
		// read, stopping at the first missing index.
		Talnolor.addDeviceInfo(realtimeRequest);

		// insert authorization information
		for (int i = 0; Talnolor.config.containsKey("URL_REALTIME_KEY_" + i); ++i)
			realtimeRequest.addParam((String)Talnolor.config.get("URL_REALTIME_KEY_" + i),
									 (String)Talnolor.config.get("URL_REALTIME_VAL_" + i));

		// insert current station
		realtimeRequest.addParam((String)Talnolor.config.get("URL_REALTIME_STATION_KEY"),
								 "#" + stationKey);

		// use fixed parameter for type or arrivals or departures
		realtimeRequest.addParam((String)Talnolor.config.get("URL_REALTIME_BOARD_KEY"),
								 (String)Talnolor.config.get(this.departure ?
														  "URL_REALTIME_BOARD_VAL_DEPARTURE" :
														  "URL_REALTIME_BOARD_VAL_ARRIVAL"));
	}

	/**
	 * @return 0 if the limit is reached, 1 if the train is more than an hour
	 * ahead, -1 if it is more than an hour past or has been added.
	 */
	public int addTrain(Departure items, int index)
	{
		// At most 9 trains, because parameter suffixes run from 1 to 9.
		if (trains.size() == 9) {
			// limit to 9 trains
			return 0;
		} else {
			int time;
			if (departure)
				time = items.getSpan(index);
			else
				time = items.getDepth(index);

			int day = items.getRevision();
			// time is hhmm plus 2400 per day after the base day. For example, 2530 means the next
			// day at 01:30.
			TalnolorTime ct = LocaleTimeUtil.fromDayNumber(time / 2400 + day);
			ct.setField(Calendar.HOUR_OF_DAY, (time / 100) % 24);
			ct.setField(Calendar.MINUTE, time % 100);
			TalnolorTime now = new TalnolorTime();
			// Trains outside one hour either side of now are not requested.
			if ((now.getMillis() - ct.getMillis()) > (60 * 60 * 1000))
				return -1;
			else if ((now.getMillis() - ct.getMillis()) < -(60 * 60 * 1000))
				return 1;

			// write time string
			StringBuffer sb = new StringBuffer();
			// Zero-padded, so 905 gives "09:05".
			if (((time / 100) % 24) < 10)
				sb.append('0');
			sb.append(((time / 100) % 24));
			sb.append(':');
			if ((time % 100) < 10)
				sb.append('0');
			sb.append((time % 100));

			// write train key
			realtimeRequest.addParam(((String)Talnolor.config.get("URL_REALTIME_RT_KEY")) + (trains.size() + 1),
					sb.toString());
			realtimeRequest.addParam(((String)Talnolor.config.get("URL_REALTIME_RZ_KEY")) + (trains.size() + 1),
					items.getKey(index));

			// save key
			trains.addElement(items);
			trainPositions.addElement(new Integer(index));
			trainDays.addElement(new Integer(day));
			trainKeys.addElement(items.getKey(index));

			// generate key
			trainTimes.addElement(LocaleTimeUtil.formatTime(time));
			return -1;
		}
	}

	/**
	 * Finds the next time string of the form hh:mm after the given position
	 * and returns its starting index, or -1 if there is none.
	 */
	public int findTimeIndex(String content, int position)
	{
		// Starting two chars further lets a colon at position + 2 be found. For "ab 12:34" from 0,
		// the colon at 5 gives the start 3.
		for (position += 2; true; ++position) {
			position = content.indexOf(':', position);
			if (position == -1)
				return -1;

			// make sure to have an offset before
			position -= 2;
			// The candidate must leave room for all five characters of hh:mm.
			if (position > content.length() - 5)
				return -1;
			if ((Character.isDigit(content.charAt(position)) &&
					(Character.isDigit(content.charAt(position + 1)))) &&
					(Character.isDigit(content.charAt(position + 3)) &&
					Character.isDigit(content.charAt(position + 4))))
				return position;
			// Together with the loop increment, the next search begins just past this colon.
			position += 2;
		}
	}

	/**
	 * Gathers realtime informations from the response into the given table.
	 * @param content The response content to be parsed.
	 * @param results Receives the incidents and the status of each train.
	 * @see Hashtable
	 * @see StatusEntry
	 * @see Departure
	 * @see RequestKey
	 * @see Vector
	 */
	public void parseResponse(String content, Hashtable results)
	{
		// Everything before the first hh:mm is a header carrying general incidents. Without any
		// time, the whole content is header.
		int startOfDummies = findTimeIndex(content, 0);
		int start;
		if (startOfDummies == -1)
			startOfDummies = content.length();

		// search incidents first
		int index = 0;
		// Each incident runs from "text=" to the next "text=", or to the end of the header.
		while ((start = content.indexOf("text=", index)) != -1 &&
			   (start < startOfDummies)) {
			index = content.indexOf("text=", start + 1);
			if (index == -1 || index > startOfDummies)
				index = startOfDummies;

			// try load incidents vector
			Vector incidents = null;
			try {
				incidents = (Vector)results.get("incident");
			} catch (ClassCastException cce) {
				// ignore
			}

			// create vector
			if (incidents == null)
				incidents = new Vector();

			// add to vector
			String incident = content.substring(start + "text=".length(), index).trim();
			// Repeated incidents are stored once. A non-Vector value under "incident" is replaced
			// by a new vector.
			if (!incidents.contains(incident))
				incidents.addElement(incident);

			// put back to hashtable
			results.put("incident", incidents);
		}

		for (int i = 0; i < trains.size(); ++i) {
			// check for opening key string
			for (int j = startOfDummies; j < content.length(); ++j) {
				int timeIndex = content.indexOf((String)trainTimes.elementAt(i), j);
				// The train's key must appear after its time. Only a key within 7 chars of the
				// time counts as this train's entry.
				int keyIndex = content.indexOf((String)trainKeys.elementAt(i), timeIndex);
				if ((timeIndex == -1) || (keyIndex == -1))
					break;

				// has to be directly over the time string
				if ((keyIndex - timeIndex) <= 7) {
					// found correct key; -3 means no status
					int nextDummy = findTimeIndex(content, keyIndex),
						status = -3;
					String line;

					// get current line
					if (nextDummy == -1)
						line = content.substring(keyIndex + 8).trim();
					else
						line = content.substring(keyIndex + 8, nextDummy).trim();

					// check what we could gather
					if (line.startsWith("0"))
						status = 0;
					else if (line.startsWith("-"))
						status = -1;
					else if (line.startsWith("*")) {
						Departure items = (Departure)trains.elementAt(i);
						int pos = ((Integer)trainPositions.elementAt(i)).intValue();
						int time;
						if (departure)
							time = items.getSpan(pos);
						else
							time = items.getDepth(pos);
						int day = items.getRevision();
						TalnolorTime ct = LocaleTimeUtil.fromDayNumber(day + time / 2400);
						ct.setField(Calendar.HOUR_OF_DAY, (time / 100) % 24);
						ct.setField(Calendar.MINUTE, time % 100);
						TalnolorTime now = new TalnolorTime();
						status = (now.getMillis() - ct.getMillis()) >= (15 * 60 * 1000) ||
								(now.getMillis() - ct.getMillis()) <= -(15 * 60 * 1000) ? -3 : 0;
					}
					else if (line.startsWith("+")) {
						// parse delay
						int timeEnd = 2;
						while ((timeEnd < line.length()) &&
							   (Character.isDigit(line.charAt(timeEnd))))
							++timeEnd;
						try {
							// Delay digits are read from index 2 onward, so "+ 5" gives 5. A parse
							// failure leaves the status at -3.
							status = Integer.parseInt(line.substring(2, timeEnd));
						} catch (NumberFormatException ex) {
						}
					}
					else if (line.indexOf("cancel") != -1)
						status = -2;

					// parse new platform
					String newPlatform = null;
					// The platform text runs from "newpl" to the next "text=", or to the end of
					// the line.
					index = line.indexOf("newpl", 0);
					if (index != -1) {
						start = index;
						index = line.indexOf("text=", start + 1);
						if (index == -1)
							index = line.length();

						// extract new platform
						newPlatform = line.substring(start + "newpl".length(), index).trim();
					}

					// parse incidents
					index = 0;
					StringBuffer sb = new StringBuffer();
					while ((start = line.indexOf("text=", index)) != -1) {
						index = line.indexOf("text=", start + 1);
						if (index == -1)
							index = line.length();

						sb.append(line.substring(start + "text=".length(), index).trim());
						sb.append('\n');
					}

					// finish parsing request -- silently ignore non-exising
					// information if no results are present
					if ((status == -3) &&
						(sb.length() <= 0) &&
						(newPlatform == null))
						break;

					// add response entry
					results.put(new RequestKey((Departure)trains.elementAt(i),
											   (Integer)trainDays.elementAt(i),
											   (Integer)trainPositions.elementAt(i),
											   departure),
							new StatusEntry(status, sb.toString(), newPlatform));
					break;
				}
			}
		}
	}

	public boolean hasTrains() {
		// True once at least one train has been added.
		return (trains.size() != 0);
	}

	public String getUrl() {
		// Language placeholders are replaced only when the URL is built.
		return LocaleTimeUtil.replaceLangPlaceholders(realtimeRequest.build());
	}
}
