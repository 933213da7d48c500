/*
 * Drives the app under Robolectric to check two actions on a searched connection: opening its
 * ticket page in the browser, and saving it to the calendar. Each test starts its own AppDriver in
 * the shared field app. The @After method first restores the default time zone captured at class
 * load, because the calendar test replaces it twice, and then stops the app. assertBrowserOpened
 * waits for the started VIEW intent and returns its URL, so callers can check parts of the query.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A connection's ticket page and its calendar entry, from the connection list and the details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapConnectionTest {
  /**
   * Captured once at class load so that stop can restore it. The calendar test makes UTC and then
   * a custom zone the default, and without the restore later tests in the same JVM would run in
   * that zone.
   */
  private static final TimeZone ZONE = TimeZone.getDefault();
  private AppDriver app;

  @After
  public void stop() throws Exception {
    TimeZone.setDefault(ZONE);
    app.stop();
  }

  @Test
  public void ticketPageOpensInTheBrowser() throws Exception {
    app = AppDriver.start();
    app.searchOnline("Talbach Hbf", "Lindenau");
    // The first hh:mm text on the overview is taken as the first connection's departure. The same
    // text later finds that row again and opens its details.
    String departure = MapTest.firstTime();
    // The long-press menu here and the details' own command further down must both open the same
    // kind of ticket page.
    app.longClick(departure, translate("CMD_WAP"));
    assertBrowserOpened("Lindenau");
    app.waitFor(ConnectionOverviewScreen.class);
    app.click(departure);
    app.waitFor(ConnectionScreen.class);
    app.click(translate("CMD_WAP"));
    assertBrowserOpened("Lindenau");
  }

  /** A walk from 23:56 to the S 3 at 00:01: the ticket page is for the train's day. */
  @Test
  public void ticketPageOfATrainAfterMidnight() throws Exception {
    app = AppDriver.start();
    OnlineSearchTest.type(app, "Talbach Markt", "Talbach Süd");
    OnlineSearchTest.setTime(app, 23, 50);
    OnlineSearchTest.search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    app.longClick("23:56", translate("CMD_WAP"));
    // The walk starts at 23:56, but the S 3 leaves at 00:01 on the day after OnlineSearchTest.DAY.
    // The URL must therefore carry 00:01, with the colon encoded as %3A, and the next day's date
    // in dd.MM.yyyy form.
    String page = assertBrowserOpened("Talbach");
    assertTrue(page, page.contains("time=00%3A01&date=" + OnlineSearchTest.DAY.plusDays(1).format(
        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
  }

  /** The browser gets the page the web server names for the connection. */
  private String assertBrowserOpened(String to) {
    Intent started = null;
    // Polls up to 100 times with 50 ms idles between them, about 5 seconds, because the browser
    // intent is started after work off the test thread. If no intent arrives, started is still
    // null after the loop.
    for (int i = 0; i < 100 && started == null; i++) {
      AppDriver.idle(50);
      started = shadowOf(app.controller.get()).getNextStartedActivity();
    }
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    String page = started.getDataString();
    assertTrue(page, page.startsWith("http://127.0.0.1:18080/html?") && page.contains(to));
    return page;
  }

  @Test
  public void connectionGoesIntoTheCalendar() throws Exception {
    // UTC comes first, so the first save is made in a zone without offset and its events keep the
    // times exactly as shown.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    app = AppDriver.start();
    app.searchOnline("Talbach Hbf", "Lindenau");
    String departure = MapTest.firstTime();
    app.longClick(departure, translate("CMD_SAVE_CALEN"));
    app.waitForText(translate("CAL_SAVED"), 5000);
    app.back();
    app.waitFor(ConnectionOverviewScreen.class);
    app.click(departure);
    Departure trip = app.waitFor(ConnectionScreen.class).connection;
    // Start and end of the trip in whole minutes since the epoch, taken from the first section's
    // departure (getSpan) and the last section's arrival (getDepth), both on the trip's day number
    // from getRevision.
    long from = LocaleTimeUtil.createDateTime(trip.getRevision(), trip.getSpan(0)).getMillis() / 60000;
    long to = LocaleTimeUtil.createDateTime(trip.getRevision(), trip.getDepth(trip.getCount() - 1)).getMillis() / 60000;
    // the phone's summer time (+2 h, else +1 h) ends during the trip
    Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // The trip's midpoint in UTC becomes the moment the zone's summer time ends, so the start lies
    // in summer time and the end in standard time.
    end.setTimeInMillis((from + to) / 2 * 60000);
    // Builds a zone at UTC+1 with one extra daylight hour from 1 January 00:00 UTC until the
    // trip's midpoint. The trip therefore starts at +2 h and ends at +1 h.
    TimeZone.setDefault(new SimpleTimeZone(3600000, "Test", Calendar.JANUARY, 1, 0, 0, SimpleTimeZone.UTC_TIME,
        end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0,
        end.get(Calendar.HOUR_OF_DAY) * 3600000 + end.get(Calendar.MINUTE) * 60000, SimpleTimeZone.UTC_TIME, 3600000));
    // The second save, made under the new zone, is expected to show the CAL_TIMEZONE text before
    // the events are read.
    app.pickMenu(translate("CMD_SAVE_CALEN"));
    app.waitForText(translate("CAL_TIMEZONE"), 5000);

    Cursor events = app.controller.get().getContentResolver()
        .query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
    // One event for each of the two saves.
    assertEquals(2, events.getCount());
    // times in UTC: as shown in UTC, then each end less the offset it has in the zone
    long[][] expected = {{from, to}, {from - 120, to - 60}};
    // Worked example: for a trip shown from 10:00 to 11:00, the first event is stored as 10:00 and
    // 11:00 UTC. The second is stored as 08:00 and 10:00 UTC, because the start loses 120 minutes
    // and the end loses 60.
    for (long[] times : expected) {
      events.moveToNext();
      assertEquals(times[0] * 60000, events.getLong(events.getColumnIndex("dtstart")));
      assertEquals(times[1] * 60000, events.getLong(events.getColumnIndex("dtend")));
      assertTrue(events.getString(events.getColumnIndex("title")).contains("Talbach Hbf to Lindenau"));
      assertTrue(events.getString(events.getColumnIndex("description")).contains(translate("OV_HEAD_AB") + " " + departure + " Talbach Hbf"));
    }
  }
}
