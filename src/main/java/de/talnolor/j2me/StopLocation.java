/*
 * Value object for one location, with a name, a type index into typeNames, coordinates, a distance
 * and an extra string that can carry a numeric location id. serialize writes extra, type, x and y
 * joined with "§", parseStop reads such data back, and getLocationId extracts the id from extra.
 * Equality and hash code use the name alone.
 */
package de.talnolor.j2me;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopLocation {

    /**
     * Localized type labels: index 0 is all types, 1 station, 2 address and 3 POI. getTypeName
     * indexes this array, so a type index outside 0 to 3, such as 98, makes it throw.
     */
    public static final String[] typeNames = new String[]{
        LocaleTimeUtil.translate("LOC_ALLTYPE"), LocaleTimeUtil.translate("LOC_STATION"), LocaleTimeUtil.translate("LOC_ADDRESS"), LocaleTimeUtil.translate("LOC_POI")};
    private String name = null;
    private String region = null;
    private String district = null;
    private String info = null;
    private String extra = null;
    private int typeIndex = 0;
    private int distance;
    private boolean current = false;
    private int x = 0;
    private int y = 0;

    public StopLocation() {
    }

    public StopLocation(String name) {
        this.name = name;
    }

    /**
     * With id 42, extra becomes "A=1@L=42", from which getLocationId returns 42.
     */
    public StopLocation(String name, int id, int x, int y) {
        extra = "A=1@L=" + id;
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public StopLocation(String name, String extra) {
        this.name = name;
        this.extra = extra;
    }

    /**
     * Reads serialize() output: extra, type index, then x and y only when more than three parts.
     * Null data gives null; data needs at least two parts.
     */
    public static StopLocation parseStop(String name, String data) {
        StopLocation location = null;
        if (data != null) {
            String[] parts = TextUtils.split(data, "\n§");
            if (parts.length > 0) {
                location = new StopLocation(name);
                location.setExtra(parts[0]);
                location.setTypeIndex(Integer.parseInt(parts[1]));
                if (parts.length > 3) {
                    location.setX(Integer.parseInt(parts[2]));
                    location.setY(Integer.parseInt(parts[3]));
                }
            }
        }
        return location;
    }

    public String getExtra() {
        return extra;
    }

    public void setTypeIndex(int idx) {
        typeIndex = idx;
        // Type 98 also replaces the name with the localized current-location label; it does not
        // set the current flag.
        if (98 == idx) {
            name = "<<< " + LocaleTimeUtil.translate("LOC_CURRENT") + " >>>";
        }
    }

    public void setExtra(String s) {
        extra = s;
    }

    public void setCurrent(boolean value) {
        current = value;
    }

    public String getName() {
        return name;
    }

    public void setDistance(int newDistance) {
        distance = newDistance;
    }

    public void setName(String n) {
        name = n;
    }

    public String getRegion() {
        return region;
    }

    public void setX(int cx) {
        x = cx;
    }

    public void setRegion(String r) {
        region = r;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setY(int cy) {
        y = cy;
    }

    public void setDistrict(String d) {
        district = d;
    }

    public void setInfo(String i) {
        info = i;
    }

    public boolean isCurrent() {
        return current;
    }

    @Override
    public boolean equals(Object o) {
        // Two locations with the same name are equal whatever their coordinates, type or extra;
        // the name on this side must not be null.
        if (o instanceof StopLocation) {
            StopLocation other = (StopLocation) o;
            return getName().equals(other.getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public String getDistrict() {
        return district;
    }

    public void setTypeByName(String typeName) {
        // Matches against the localized labels; no match leaves the type unchanged.
        for (int i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(typeName)) {
                setTypeIndex(i);
            }
        }
    }

    public int getDistance() {
        return distance;
    }

    public String getInfo() {
        return info;
    }

    public String getTypeName() {
        return typeNames[typeIndex];
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Fields go in the order extra, type, x, y, the same order parseStop reads them.
     */
    public String serialize() {
        return TextUtils.join(new String[]{
            getExtra(), String.valueOf(getTypeIndex()), String.valueOf(getX()), String.valueOf(getY())}, "§");
    }

    /**
     * A plain number in extra is the id itself. "A=1@L=42" fails to parse, so the match "L=42"
     * gives 42 from the digits after "L=". Without an extra or a match, the result is 0.
     */
    public int getLocationId() {
        int id = 0;
        try {
            id = Integer.parseInt(extra);
        } catch (NumberFormatException ignored) {
            // not a plain number: take the value of the "L=" part, if there is an extra at all
            if (extra == null) return 0;
            Matcher matcher = Pattern.compile("L=[0-9]+").matcher(extra);
            if (matcher.find()) {
                id = Integer.valueOf(extra.substring(matcher.start() + 2, matcher.end()));
            }
        }
        return id;
    }

    @Override
    public String toString() {
        // Returns the raw name, which may be null.
        return name;
    }
}
