/*
 * Turns a Departure's legs into one calendar event inserted through the Android content resolver.
 * The event starts at the first leg's span and ends at the last leg's depth, with both times
 * shifted by the default time zone offset. The description holds one block per leg. The provider
 * URI is chosen from the API level, which is read by reflection. The result is 0 if the insert
 * fails, 1 if it succeeds, and 2 if it succeeds but the zone offset differs between start and end.
 */
package de.talnolor.j2me;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import java.util.TimeZone;

import de.talnolor.android.base.BaseMapActivity;

public class CalendarExporter
{
    public int addEventToCalendar(Departure model)
    {
        if (model == null)
        return 0;

        //get complete transfer duration
        TalnolorTime from = LocaleTimeUtil.createDateTime(model.getRevision(), model.getSpan(0));
        TalnolorTime to = LocaleTimeUtil.createDateTime(model.getRevision(), model.getDepth(model.getCount() - 1));

        //applying timezone correction
        TimeZone tz = TimeZone.getDefault();
        // Subtracting the default zone's offset at each instant turns the value into GMT, matching
        // the eventTimezone set below. For example, an offset of 3,600,000 ms (one hour ahead)
        // moves the time back one hour.
        long fromTimestamp = from.getMillis() - tz.getOffset(from.getMillis());
        long toTimestamp = to.getMillis() - tz.getOffset(to.getMillis());

        //building description text
        String description = "";
        // Each leg adds a numbered header line, a departure line (span time, caption, subtitle)
        // and an arrival line (depth time, code, description). Legs are separated by a blank line,
        // except after the last one.
        for(int row = 0; row < model.getCount(); row++)
        {
        	description += ((row + 1) + ")\t" + model.getCollapsedKey(row) + "\n");
        	description += ("\t" + LocaleTimeUtil.translate("OV_HEAD_AB") + " " + LocaleTimeUtil.formatTime(model.getSpan(row)))
                    	 + " " + model.getCaption(row);
        	// A subtitle or description of exactly "---" is left out, so the line ends at the
        	// caption or code.
        	if (!model.getSubtitle(row).equals("---"))
        	description += ", " + model.getSubtitle(row);
        	description += "\n";
        	description += ("\t" + LocaleTimeUtil.translate("OV_HEAD_AN") + " " + LocaleTimeUtil.formatTime(model.getDepth(row)))
                    	 + " " + model.getCode(row);
        	if (!model.getDescription(row).equals("---"))
        	description += ", " + model.getDescription(row);
        	description += "\n";
        	if (row != model.getCount() - 1) description += "\n";
        }

        //building event location and title
        String location = model.getCaption(0);
        String summary = LocaleTimeUtil.translate("CAL_FAHRT")
                       + ' ' + LocaleTimeUtil.translate("FROM") + ' ' + model.getCaption(0)
                       + ' ' + LocaleTimeUtil.translate("TO")  + ' ' + model.getCode(model.getCount() - 1)
                       + "; " + LocaleTimeUtil.translate("OV_HEAD_UM") + ": " + model.getOffset() + "x"
                       + "; " + LocaleTimeUtil.translate("OV_HEAD_DAUER") + ": " + LocaleTimeUtil.formatTime(model.getInitialIndex());

        //building URI depending on API
		int apiLevel = -1;
	    try {
			// SDK_INT is read first and the older String field SDK is the fallback. If both reads
			// fail, apiLevel stays -1, which is below 8, so the older provider URI is used.
			apiLevel = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception e) {
			// field not available
		}
	   	if (apiLevel == -1)
	   	{
		    try {
				apiLevel = Integer.parseInt((String) Build.VERSION.class.getField("SDK").get(null));
			} catch (Exception e) {
				// field not available
			}
	   	}

		Uri CALENDAR_URI;
		if (apiLevel < 8)
			CALENDAR_URI = Uri.parse("content://calendar/events");
		else
			CALENDAR_URI = Uri.parse("content://com.android.calendar/events");

		ContentResolver cr = BaseMapActivity.currentActivity.getContentResolver();
		ContentValues cv = new ContentValues();

		cv.put("eventTimezone", "GMT");
		// Events always go into calendar id 1.
		cv.put("calendar_id", 1);
        cv.put("title", summary);
        cv.put("allDay", 0);
        cv.put("dtstart", fromTimestamp);
        cv.put("dtend", toTimestamp);
        cv.put("description", description);
		cv.put("eventLocation", location);
		cv.put("transparency", 0);
		cv.put("visibility", 0);
		cv.put("hasAlarm", 0);

		Uri result = null;
		try {
			// Only IllegalArgumentException is caught here and leads to a return of 0; other
			// exceptions from the insert propagate.
			result = cr.insert(CALENDAR_URI, cv);
		} catch (IllegalArgumentException e) {
			// insert rejected
		}

		if (result == null)
			return 0;
		else if (tz.getOffset(from.getMillis()) == tz.getOffset(to.getMillis()))
    		return 1;
    	else
    		return 2;
    }
}
