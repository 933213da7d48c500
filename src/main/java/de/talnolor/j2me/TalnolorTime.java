/*
 * Holds a time as local wall-clock milliseconds (UTC plus the static zoneOffset) and converts it
 * to and from calendar fields with its own arithmetic from 1968, treating every fourth year as a
 * leap year. Fields and millis are kept in step lazily through three flags; setField, getField and
 * getMillis recompute one side from the other as needed. loadOffsets reads the zone offset plus
 * stored offsets from the "MyCalendar" record cache, and syncOffset and setPimOffset write them
 * back. zoneOffset stays 0 until one of these runs.
 */
package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TalnolorTime {

	/**
	 * Days before each month in a non-leap year; index 2, March, holds 59.
	 */
	private static final int MONTHS_DAYS[] = { 0, 31, 59, 90, 120, 151, 181,
			212, 243, 273, 304, 334 };

	private static long pimOffset = 0;

	/**
	 * Added to UTC in the constructors and subtracted in toDate.
	 */
	private static long zoneOffset = 0;

	private static long defaultOffset = 0;

	private int fields[] = null;

	private boolean fieldsValid = false;

	/**
	 * Set by computeFields and setField and cleared by setMillis; false means the fields must
	 * first be derived from millis.
	 */
	private boolean millisValid = false;

	private long millis;

	private boolean millisCurrent = true;

	public TalnolorTime() {
		millis = System.currentTimeMillis() + zoneOffset;
	}

	public TalnolorTime(TalnolorTime t) {
		millis = t.getMillis();
	}

	public TalnolorTime(Date d) {
		millis = d.getTime() + zoneOffset;
	}

	/**
	 * Rounds the gap between s and system time, less defaultOffset, to the nearest 30 minutes by
	 * adding or subtracting 15 minutes before truncating division: +44 min gives +30, and -44 min
	 * gives -30. Values of 24 h or more become 23.5 h, and likewise for negatives.
	 */
	public static void syncOffset(TalnolorTime s) {
		int offset = (int) (s.getMillis() - System.currentTimeMillis() - defaultOffset);

		if (offset < 0) {
			offset = offset - 15 * 60 * 1000;
		} else {
			offset = offset + 15 * 60 * 1000;
		}

		offset = offset / (30 * 60 * 1000);
		offset *= 30 * 60 * 1000;

		if (offset >= 864000 * 100) {
			offset = 846 * 1000 * 100;
		}

		if (offset <= -864000 * 100) {
			offset = -846 * 1000 * 100;
		}

		RecordCache props = RecordCache.open("MyCalendar");

		props.putString("offset", String.valueOf(offset));
		zoneOffset = defaultOffset + offset;
	}

	/**
	 * Unsupported fields fall back to index 6, the millisecond slot.
	 */
	private int toFieldIndex(int field) {
		if (field == Calendar.MONTH) {
			return 1;
		} else if (field == Calendar.DATE) {
			return 0;
		} else if (field == Calendar.YEAR) {
			return 2;
		} else if (field == Calendar.HOUR_OF_DAY) {
			return 3;
		} else if (field == Calendar.MINUTE) {
			return 4;
		} else if (field == Calendar.SECOND) {
			return 5;
		} else if (field == Calendar.MILLISECOND) {
			return 6;
		}
		return 6;
	}

	public static void setPimOffset(long ofs) {
		pimOffset = ofs;
		RecordCache props = RecordCache.open("MyCalendar");

		props.putString("pimoffset", String.valueOf(pimOffset));
	}

	public static void loadOffsets() {
		Calendar c = Calendar.getInstance();

		// Era 1 plus the current date and time of day, so the offset includes any daylight saving
		// in force at loading.
		defaultOffset = TimeZone.getDefault().getOffset(1,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK),
				((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
						+ c.get(Calendar.MILLISECOND));
		zoneOffset = defaultOffset;

		RecordCache props = RecordCache.open("MyCalendar");
		String offsetString = props.getString("offset");

		// A stored value that fails to parse is ignored.
		if (offsetString != null) {
			try {
				int off = Integer.parseInt(offsetString);

				zoneOffset += off;
			} catch (NumberFormatException nfe) {
			}
		}

		String pimString = props.getString("pimoffset");

		if (pimString != null) {
			try {
				int off = Integer.parseInt(pimString);

				pimOffset = off;
			} catch (NumberFormatException nfe) {

			}
		}
	}

	public static long getPimOffset() {
		return pimOffset;
	}

	private void computeFields() {
		if (fields == null) {
			fields = new int[7];
		}

		if (millis < 0) {
			millis = 0;
		}

		int minutes = (int) (millis / (60 * 1000));

		// 1-based day count starting at 1 Jan 1968 (731 days before 1970)
		int days = (1052640 + minutes + 1440) / 1440;

		// With millis 0, days is 1054080 / 1440 = 732; the year loop subtracts 366 and then 365,
		// leaving year 2 (1970) and day 1.
		int leap = 0;
		int year = 0;
		int npy = 366;

		while (days > npy) {
			year++;
			days -= npy;

			if (year % 4 == 0) {
				npy = 366;
			} else {
				npy = 365;
			}
		}

		// In leap years, days from 60 on drop by one so the non-leap table applies. For 29 Feb,
		// day 60 becomes 59, lands in February and is restored to 60 below, giving the 29th.
		if (year % 4 == 0 && days >= 60) {
			days--;
			leap = 1;
		}

		int month = 11;

		while (month > 0 && MONTHS_DAYS[month] >= days) {
			month--;
		}

		if (leap != 0 && days == 59) {
			days++;
		}

		days -= MONTHS_DAYS[month];
		year += 1968;

		fields[2] = year; // years
		fields[1] = month + 1 - 1; // 0-based month
		fields[0] = days; // days
		int hours = (minutes % 1440);

		fields[3] = hours / 60;
		fields[4] = minutes % 60;
		fields[5] = (int) (millis % 60000) / 1000;
		fields[6] = (int) (millis % 1000);
		fieldsValid = true;
		millisValid = true;
	}

	/**
	 * Years before 1970 are clamped to 1970, and (dy + 3) / 4 counts leap years from 1968 up to
	 * the year before. 1 Jan 1970 gives dy 2, days 732 and millis 0. Days past a month's end roll
	 * over, so 32 January equals 1 February.
	 */
	private void computeMillis() {
		int days;
		int dy = fields[2];
		int dm = fields[1] + 1;
		int dd = fields[0];

		if (dy < 1970) {
			dy = 1970;
		}

		dy -= 1968;
		days = 365 * dy + (dy + 3) / 4 + MONTHS_DAYS[dm - 1];

		if (dm > 2 && dy % 4 == 0) {
			days++;
		}

		days += dd;
		millis = (1440 * days - 1052640 - 1440 + (fields[3] * 60 + fields[4]))
				* (60 * 1000L) + fields[5] * 1000L + fields[6];
		millisCurrent = true;
	}

	public int getField(int field) {
		int index = toFieldIndex(field);

		// After setField, millis is rebuilt from the fields and the fields are recomputed, so an
		// out-of-range value is normalised before reading.
		if (millisValid && !fieldsValid) {
			computeMillis();
			computeFields();
		} else if (!millisValid) {
			computeFields();
		}

		return fields[index];
	}

	/**
	 * millisCurrent == false means fields changed and millis is stale.
	 */
	public long getMillis() {
		if (!millisCurrent)
			computeMillis();

		return millis;
	}

	/**
	 * Format this time relative to now.
	 */
	public final String formatRelative(boolean now_for_offsets) {
		long now_ms;
		String output = new String();

		TalnolorTime now = new TalnolorTime();
		now_ms = now.getMillis();

		if (now_ms <= getMillis() && getMillis() < now_ms + (55 * 60 * 1000)) { // relative
																				// minutes
			long min_diff = (getMillis() - now_ms + 59999)
					/ (60 * 1000); // round up
			if (min_diff == 1)
				output = LocaleTimeUtil.translate("TIM_IN_CA") + " " + min_diff
						+ " " + LocaleTimeUtil.translate("TIM_1MIN");
			else
				output = LocaleTimeUtil.translate("TIM_IN_CA") + " " + min_diff
						+ " " + LocaleTimeUtil.translate("TIM_MIN");
			if (now_for_offsets) {
				output = LocaleTimeUtil.translate("TIM_NOW");
			}
		} else if (now_ms + (55 * 60 * 1000) <= getMillis()
				&& getMillis() < now_ms + (240 * 60 * 1000)) { // relative hours
			long hour_diff = (getMillis() - now_ms + (30 * 60 * 1000))
					/ (3600 * 1000); // rounded
			output = LocaleTimeUtil.translate("TIM_IN_CA") + " " + hour_diff;
			if (hour_diff == 1)
				output = output + " " + LocaleTimeUtil.translate("TIM_1STD");
			else
				output = output + " " + LocaleTimeUtil.translate("TIM_STD");
			if (now_for_offsets) {
				output = LocaleTimeUtil.translate("TIM_NOW");
			}
		} else if (now_ms >= getMillis() && now_ms < getMillis() + 60 * 60
				* 1000) {
			output = LocaleTimeUtil.translate("TIM_NOW");
		} else { // absolute times/days
			// Start of today.
			now.setField(Calendar.HOUR_OF_DAY, 0);
			now.setField(Calendar.MINUTE, 0);
			now.setField(Calendar.SECOND, 0);
			now.setField(Calendar.MILLISECOND, 0);
			long millis = now.getMillis();
			if (millis <= getMillis() && getMillis() < millis + 86400 * 1000) {
				output = output + LocaleTimeUtil.translate("CAL_HEUTE");
			} else if (millis - (86400 * 1000) <= getMillis()
					&& getMillis() < millis) {
				output = output + LocaleTimeUtil.translate("CAL_GESTERN");
			} else if (millis + (86400 * 1000) <= getMillis()
					&& getMillis() < millis + 2 * (86400 * 1000)) {
				output = output + LocaleTimeUtil.translate("CAL_MORGEN");
			} else {
				output = output + LocaleTimeUtil.formatDate(this);
			}
			output = output + " " + LocaleTimeUtil.formatTime(this);
		}
		return output;
	}

	public void setField(int field, int value) {
		int index = toFieldIndex(field);

		// Fields are derived first, so the untouched ones reflect the current millis before one is
		// overwritten.
		if (!millisValid) {
			computeFields();
		}

		fields[index] = value;
		fieldsValid = false;
		millisValid = true;
		millisCurrent = false;
	}

	public void setMillis(long millis) {
		this.millis = millis;

		fieldsValid = false;
		millisValid = false;
		millisCurrent = true;
	}

	public int getMinutes() {
		return (int) (getMillis() / (60 * 1000));
	}

	public Date toDate() {
		return new Date(getMillis() - zoneOffset);
	}

	public final String format() {
		return formatRelative(false);
	}

}
