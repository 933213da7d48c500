/*
 * Downloads the segment description for one element of a departure and collects it as the
 * RequestHandler that XmlStreamParser calls back. Each "segment" element becomes a five-string
 * array (icon, two text lines, and start and end index as decimal strings), and each "koord"
 * element becomes an x/y int pair. loadSegments builds the URL from URL_FW_* config and the
 * current request's secondary source, downloads it and parses it; the accessors then read the
 * collected vectors. The vectors are only set to null on a parse failure and are not cleared
 * before a new load, so a second successful load appends to them. Until an element of a kind has
 * been parsed, its vector is null and its count and get accessors cannot be used.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SegmentParser
        implements RequestHandler {

    private Vector coordinates;
    private Vector segments;

    public int getSegmentCount() {
        return segments.size();
    }

    /**
     * n indexes the array: 0 icon, 1 first text, 2 second text, 3 start index, 4 end index.
     */
    public String getSegmentField(int s, int n) {
        return ((String[]) segments.elementAt(s))[n];
    }

    /**
     * Returns false when there is no secondary source, on a network error, on a parse error, or
     * when no segment was parsed.
     */
    public boolean loadSegments(BinaryDeparture r, int idx, ProgressScreen p) {
        p.setLevel(3);
        UrlBuilder builder = new UrlBuilder((String) Talnolor.config.get("URL_FW_SERVER"), (String) Talnolor.config.get("URL_FW_DOCUMENT"));
        Talnolor.addDeviceInfo(builder);
        int i = 0;
        // Fixed parameters come from URL_FW_KEY_i and URL_FW_VAL_i for i = 0, 1, ... up to the
        // first missing index.
        while (Talnolor.config.containsKey("URL_FW_KEY_" + i)) {
            builder.addParam((String) Talnolor.config.get("URL_FW_KEY_" + i), (String) Talnolor.config.get("URL_FW_VAL_" + i));
            i++;
        }
        if (Talnolor.currentRequest.getSecondarySource() == null) {
            return false;
        }
        // A scroll context of "---" means no context parameter is sent.
        if (!Talnolor.currentRequest.getSecondarySource().getScrollContext().equals("---")) {
            builder.addParam((String) Talnolor.config.get("URL_FW_LD"), Talnolor.currentRequest.getSecondarySource().getScrollContext());
        }
        builder.addParam((String) Talnolor.config.get("URL_FW_SEQNR"), "" + Talnolor.currentRequest.getSecondarySource().getSequence());
        builder.addParam((String) Talnolor.config.get("URL_FW_IDENT"), Talnolor.currentRequest.getSecondarySource().getLabel());
        builder.addParam((String) Talnolor.config.get("URL_FW_ELEMENT"), "" + idx);
        // "<checksum>_<version>"
        String combined = r.getChecksum();
        // For example, "ab12_3" gives checksum "ab12" and version "3"; the value must contain '_',
        // because indexOf returns -1 otherwise and substring(0, -1) throws.
        String checksum = combined.substring(0, combined.indexOf('_'));
        String version = combined.substring(combined.indexOf('_') + 1);
        builder.addParam((String) Talnolor.config.get("URL_FW_CHECKSUM"), checksum);
        builder.addParam((String) Talnolor.config.get("URL_FW_VERSION"), version);
        p.setTotal(1);
        byte[] raw = null;
        try {
            // Language placeholders in the built URL are replaced before the download.
            raw = HttpRequestWorker.download(LocaleTimeUtil.replaceLangPlaceholders(builder.build()), p);
        } catch (NetworkException en) {
            return p.isActive() ? false : false;
        }
        p.setTotal(2);
        XmlStreamParser parser = new XmlStreamParser(this);
        try {
            parser.parse(raw);
        } catch (Exception e) {
            e.printStackTrace();
            // Both vectors are dropped on a parse failure, so no partial data from this response
            // is kept.
            coordinates = null;
            segments = null;
            return false;
        }
        p.setTotal(3);
        p.reset();
        // Success needs at least one segment; coordinates may still be absent.
        return segments != null;
    }

    @Override
    public boolean handleRequest(String path, Hashtable dat, boolean valid, String data) {
        if (path.equals("segment")) {
            Enumeration keys = dat.keys();
            String icon = "UNKNOWN";
            String line1 = "";
            String line2 = "";
            int start = 0;
            int end = 1;
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) dat.get(key);
                if (key.equals("icon")) {
                    icon = value;
                } else if (key.equals("text1")) {
                    line1 = value;
                } else if (key.equals("text2")) {
                    line2 = value;
                } else if (key.equals("startIdx")) {
                    try {
                        start = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (key.equals("endIdx")) {
                    try {
                        end = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                }
            }
            String[] segment = new String[]{
                icon, line1, line2, "" + start, "" + end};
            if (segments == null) {
                segments = new Vector();
            }
            segments.addElement(segment);
        } else if (path.equals("koord")) {
            Enumeration keys = dat.keys();
            int[] point = new int[2];
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) dat.get(key);
                if (key.equals("x")) {
                    // Unlike the segment indexes, a non-numeric x or y is not caught here; a
                    // missing one stays 0.
                    point[0] = Integer.parseInt(value);
                } else if (key.equals("y")) {
                    point[1] = Integer.parseInt(value);
                }
            }
            if (coordinates == null) {
                coordinates = new Vector();
            }
            coordinates.addElement(point);
        }
        return false;
    }

    public int[] getCoordinate(int idx) {
        return (int[]) coordinates.elementAt(idx);
    }

    public int getCoordinateCount() {
        return coordinates.size();
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }
}
