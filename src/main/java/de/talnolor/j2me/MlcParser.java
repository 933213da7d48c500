/*
 * Converts between location entries and MLc XML elements. parseResponse runs an XmlStreamParser
 * over the response bytes with this object as handler. Each MLc element reaches handleRequest,
 * which turns its attributes into a StopLocation through parseEntry and keeps it unless its name
 * was already seen. entries and seenNames are reset by each parseResponse call and shared with
 * handleRequest, so one parse must finish before the next starts. In the other direction,
 * buildRequest wraps the element that toXml writes for one location in a request envelope.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains methods for extracting
 * StopLocations (search results) from a MLc
 * response, and for creating the request document that gets
 * results based on a StopLocation.
 */

public class MlcParser implements RequestHandler {

	/**
	 * Results of the current parseResponse call, in document order; filled by handleRequest.
	 */
	private Vector entries;

	/**
	 * Names already added to entries; only the keys matter, the values are empty strings.
	 */
	private Hashtable seenNames;

	/**
	 * Maps a type name to its index, the inverse of typeName: "ST" gives 1, "ADR" 2, "POI" 3, and
	 * anything else, including "ALLTYPE", 0.
	 */
	public static int parseTypeCode(String name) {
		int code;

		if (name.equals("ADR")) {
			code = 2;
		} else if (name.equals("POI")) {
			code = 3;
		} else if (name.equals("ST")) {
			code = 1;
		} else {
			code = 0;
		}

		return code;
	}

	/**
	 * Generate a StopLocation object from a <MLc> response element.
	 */
	public static StopLocation parseEntry(Hashtable attr) {
		StopLocation entry = new StopLocation();
		Enumeration enl = attr.keys();
		// Info lines are appended in the hashtable's key enumeration order, which need not match
		// the attribute order.
		String info = "";

		while (enl.hasMoreElements()) {
			String key = (String) enl.nextElement();
			String val = (String) attr.get(key);

			if (key.equals("n")) {
				entry.setName(val);
			} else if (key.equals("i")) {
				entry.setExtra(val);
				entry.setCurrent(false);
			} else if (key.equals("t")) {
				entry.setTypeIndex(parseTypeCode(val));
			} else if (key.equals("r")) {
				entry.setCurrent(true);
				entry.setExtra(val);
			} else if (key.equals("infotext_pn")) {
				info += LocaleTimeUtil.translate("CALLBIKE_INFO") + " " + val
						+ "\n";
			} else if (key.equals("infotext_CT") || key.equals("infotext_CC")
					|| 
					key.equals("infotext_CA") || key.equals("infotext_RR")
					|| key.equals("infotext_RG") 
					|| key.equals("infotext_FT")) {
				info += val + "\n";
			} else if (key.equals("x")) {
				// A malformed coordinate becomes 0 instead of dropping the entry.
				try {
					entry.setX(Integer.parseInt(val));
				} catch (NumberFormatException e) {
					entry.setX(0);
				}
			} else if (key.equals("y")) {
				try {
					entry.setY(Integer.parseInt(val));
				} catch (NumberFormatException e) {
					entry.setY(0);
				}
			} else if (key.equals("o")) {
				entry.setRegion(val);
			} else if (key.equals("cat")) {
				// The district comes from the first listed category that matches: configured POIn
				// entries with three colon parts are checked on their second part, then the car
				// POI, then the bike POI. Example: POI1 "a:12:NAME" and cat "7|12" give district
				// "NAME".
				String[] pois = TextUtils.split(val, "|");

				for (int i = 0; i < pois.length; i++) {
					int j = 1;

					while (Talnolor.config.containsKey("POI" + j)) {
						String[] c = TextUtils.split((String) Talnolor.config
								.get("POI" + j), ":");
						if (c.length == 3 && c[1].equals(pois[i])) {
							entry.setDistrict(c[2]);
							// Setting i to pois.length ends the outer loop and makes the checks
							// below skip the car and bike comparisons.
							i = pois.length;
							break;
						}
						j++;
					}

					if (i != pois.length) {
						if (TripMenuScreen.getCarPoi(1).equals(pois[i])) {
							entry.setDistrict(TripMenuScreen.getCarPoi(2));
							i = pois.length;
						}
					}

					if (i != pois.length) {
						if (TripMenuScreen.getBikePoi(1).equals(pois[i])) {
							entry.setDistrict(TripMenuScreen.getBikePoi(2));
							i = pois.length;
						}
					}
				}
			} else if (key.equals("dist")) {
				entry.setDistance(Integer.parseInt(val));
			}
		}

		// An entry without a non-blank extra value and a non-blank name is dropped, so the method
		// returns null.
		if (!isValid(entry)) {
			entry = null;
		}

		if (entry != null && info != null && info.trim().length() != 0) {
			entry.setInfo(info.trim());
		}

		return entry;
	}

	/**
	 * Generate an XML string from the given location.
	 */
	public static String toXml(StopLocation entry) {
		String xml = "", name = entry.getName();
		int type = entry.getTypeIndex();
		String extra = entry.getExtra();

		// Without a name the type attribute is left out as well.
		if (name != null) {
			xml += "<MLc n=\"" + escape(name) + "\" t=\"" + typeName(type) + "\" ";
		} else {
			xml += "<MLc ";
		}

		if (extra != null) {
			// A current entry is written with r only; otherwise i is written with the coordinates
			// and the optional region, the same keys parseEntry reads.
			if (entry.isCurrent()) {
				xml += "r";
				xml += "=\"" + escape(extra) + "\" ";
			} else {
				xml += "i";
				xml += "=\"" + escape(extra) + "\" ";
				xml += "x" + "=\"" + (entry.getX()) + "\" ";
				xml += "y" + "=\"" + (entry.getY()) + "\" ";
				if (entry.getRegion() != null) {
					xml += "o" + "=\"" + escape(entry.getRegion()) + "\" ";
				}
			}
		}

		xml += "/>";

		return xml;
	}

	// Attribute values are written with their markup characters as entities.
	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Static function to return the internal Id for a given type name.
	 */
	public static String typeName(int typeIndex) {
		// Indices other than 1, 2 and 3 map to "ALLTYPE".
		String type = "ALLTYPE";
		
		switch (typeIndex) {
		case 1:
			type = "ST";
			break;
		case 2:
			type = "ADR";
			break;
		case 3:
			type = "POI";
			break;
		}

		return type;
	}

	private static boolean isValid(StopLocation entry) {
		if (entry == null) {
			return false;
		}

		if (entry.getExtra() != null && !entry.getExtra().trim().equals("")) {
			if (entry.getName() != null && !entry.getName().trim().equals("")) {
				return true;
			}
		}

		return false;
	}

	// Request document for a MLc request; the location is rendered by toXml.
	public String buildRequest(StopLocation entry) {
		String xml = "";

		xml += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ReqC ver=\""
				+ Talnolor.getVersion() + "\" prod=\"h2gversion\" lang=\"DE\">";
		xml += "<MLcReq>";
		xml += toXml(entry);
		xml += "</MLcReq></ReqC>";

		return xml;
	}

	public Vector parseResponse(byte[] data) {
		XmlStreamParser parser = new XmlStreamParser(this);
		entries = new Vector();
		seenNames = new Hashtable();

		// A parse failure is printed, and the entries collected before it are still returned.
		try {
			parser.parse(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entries;
	}

	@Override
	public boolean handleRequest(String xmlTag, Hashtable data, boolean end,
			String cdata) {
		if (xmlTag.equals("MLc")) {
			StopLocation entry = parseEntry(data);
			// Duplicates are judged by name alone, so the first entry with a given name wins.
			if (entry != null && !seenNames.containsKey(entry.getName())) {
				entries.addElement(entry);
				seenNames.put(entry.getName(), "");
			}
		} else if (xmlTag.equals("Err")) {
			// Attribute values of an error element are only printed to standard output; they add
			// no entry.
			Enumeration values = data.elements();
			while (values.hasMoreElements()) {
				String value = (String) values.nextElement();
				System.out.println(value);
			}
		}
		return false;
	}

	@Override
	public void close() {

	}

	@Override
	public void reset() {

	}

}
