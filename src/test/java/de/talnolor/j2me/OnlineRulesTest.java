/*
 * Queries the local test server through TalnolorRequestTask and checks how the replies are read.
 * It covers BinaryDataReader's header fields, the Departure sections of a connection with a walk
 * and a train, and paging with the scroll context. It also covers a stored plan mixed into an
 * online window through TimeNavigator, times past midnight and day numbers, URL parameters, and
 * CountdownDialog's second button. @Before starts a fresh app and sets day to the day number of
 * OnlineSearchTest.DAY, and @After stops the app. query builds a request from names and ids, and
 * list keeps a reply's connections from a given time on.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.talnolor.android.CountdownDialog;
import de.talnolor.android.base.BaseMapActivity;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules under the online search: the binary reply as BinaryDataReader and BinaryDeparture
 * read it, the paging context sent back for earlier/later, and times past midnight. The replies
 * come from the stand-in server through the app's own TalnolorRequestTask.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineRulesTest {
  /**
   * Returns false from isActive and ignores every update, so requests run without any status
   * display.
   */
  private static final StatusSink SINK = new StatusSink() {
    public boolean isActive() { return false; }
    public void setTotal(int total) {}
    public void setLevel(int level) {}
    public void reset() {}
    public void setMessage(String message) {}
    public void setCode(int code) {}
    public void clear() {}
  };

  private AppDriver app;
  private int day;

  @Before
  public void start() throws Exception {
    app = AppDriver.start();
    // The day number that the tests compare with getRevision and add days to.
    day = LocaleTimeUtil.toDayNumber(date(OnlineSearchTest.DAY.getYear(), OnlineSearchTest.DAY.getMonthValue(),
        OnlineSearchTest.DAY.getDayOfMonth()));
  }

  @After
  public void stop() throws Exception {
    app.stop();
  }

  private static BinaryDataReader query(String from, int fromId, String to, int toId, TalnolorTime at) {
    // Stations are given by name and id, with zero coordinates.
    TripRequest request = new TripRequest(new StopLocation(from, fromId, 0, 0), new StopLocation(to, toId, 0, 0), at);
    return TalnolorRequestTask.queryJourney(SINK, request, null, at);
  }

  /** The connections of a reply from the given time on, as the overview gets them. */
  private static DepartureSchedule list(BinaryDataReader reply, TalnolorTime at) {
    DepartureSchedule list = new DepartureSchedule(reply);
    // updateActive keeps the connections from at onward, as the overview does.
    list.updateActive(at);
    return list;
  }

  @Test
  public void binaryReplyFieldsOfAConnectionWithWalkAndTrain() {
    TalnolorTime at = LocaleTimeUtil.createDateTime(day, 600);
    BinaryDataReader reply = query("Talbach Markt", 8104, "Weidenbrück", 8106, at);
    assertEquals(30, reply.getResultCode());
    assertEquals("Talbach Markt", reply.getStartName());
    assertEquals("Weidenbrück", reply.getDestinationName());
    Departure c = list(reply, at).getEntry(0);
    assertEquals(day, c.getRevision());
    assertEquals(2, c.getCount());
    assertEquals(0, c.getOffset());
    // getInitialIndex is the total duration. Here it is 45 minutes: the 5-minute walk plus the
    // train from 625 to 705, that is 06:25 to 07:05, 40 minutes.
    assertEquals(45, c.getInitialIndex());
    assertEquals("RE", c.joinNames());
    // the walk to the main station
    assertEquals(1, c.getKind(0));
    assertEquals(5, c.getWeight(0));
    assertEquals("Talbach Markt", c.getCaption(0));
    assertEquals("Talbach Hbf", c.getCode(0));
    // the train
    assertEquals(2, c.getKind(1));
    assertEquals("RE 5", c.getCollapsedKey(1));
    assertEquals("RE", c.getShortName(1));
    // Times are hhmm values, so 625 is 06:25 and 705 is 07:05.
    assertEquals(625, c.getSpan(1));
    assertEquals(705, c.getDepth(1));
    assertEquals("3", c.getSubtitle(1));
    assertEquals("2", c.getDescription(1));
    // Rank and priority of the train section hold the ids of its start and end stations, 8101 and
    // 8106.
    assertEquals(8101, c.getRank(1));
    assertEquals(8106, c.getPriority(1));
  }

  @Test
  public void pagingContextGivesLaterAndEarlierConnections() {
    TalnolorTime at = LocaleTimeUtil.createDateTime(day, 630);
    BinaryDataReader first = query("Talbach Hbf", 8101, "Lindenau", 8107, at);
    // The first reply's window is the reference for the earliest and latest times of the later
    // pages.
    ScheduleWindow window = new ScheduleWindow(null, first, at);
    // A later page is asked for with the previous reply's label, sequence and scroll context, and
    // true for later.
    BinaryDataReader later = TalnolorRequestTask.queryJourneyPage(SINK, first.getLabel(), first.getSequence(),
        first.getScrollContext(), true, null);
    // Each page request raises the sequence by one, so later and then earlier ends at first + 2.
    assertEquals(first.getSequence() + 1, later.getSequence());
    assertTrue(new ScheduleWindow(null, later, null).getLatest().getMillis() > window.getLatest().getMillis());
    BinaryDataReader earlier = TalnolorRequestTask.queryJourneyPage(SINK, later.getLabel(), later.getSequence(),
        later.getScrollContext(), false, null);
    assertEquals(first.getSequence() + 2, earlier.getSequence());
    // The earlier page, paged from the later reply's context, must still reach before the first
    // window's earliest connection.
    assertTrue(new ScheduleWindow(null, earlier, null).getEarliest().getMillis() < window.getEarliest().getMillis());
  }

  @Test
  public void laterDropsAStoredTrainInsideTheOnlineWindow() throws Exception {
    StopLocation hbf = new StopLocation("Talbach Hbf", 8101, 0, 0);
    StopLocation lindenau = new StopLocation("Lindenau", 8107, 0, 0);
    RelationList.storeRelation(hbf, lindenau, StoredRulesTest.plan("8101", "8107"));
    // online RE 5 only (06:53, 07:53 ...); the stored plan has IC 7 at 06:39 inside that window too
    TripRequest request = new TripRequest(hbf, lindenau, null);
    request.setProducts("0010000000");
    TalnolorTime at = LocaleTimeUtil.createDateTime(day, 600);
    ScheduleWindow online = new ScheduleWindow(request, TalnolorRequestTask.queryJourney(SINK, request, null, at), at);
    DataLoader stored = new DataLoader(new TripRequest(hbf, lindenau, null));
    TimeNavigator list = new TimeNavigator(request, online, stored, null);
    list.setCurrentTime(at);
    // selectNext from 06:00 skips the stored IC 7 at 06:39, which lies inside the online window,
    // and lands on 654.
    assertTrue(list.selectNext());
    assertEquals(654, LocaleTimeUtil.toTimeValue(list.getCurrentTime()));
    // without the online window, as a new time selection leaves it, the whole stored plan shows
    list.setSecondaryList(null);
    // setSecondaryList(null) drops the online window, after which every active stored connection
    // is counted.
    assertEquals(stored.getRoot().getActiveCount(), list.getCount());
  }

  @Test
  public void connectionsAcrossMidnight() {
    // The reply from 23:30 on holds the 23:53 train first and then the early trains of the next
    // day.
    TalnolorTime at = LocaleTimeUtil.createDateTime(day, 2330);
    DepartureSchedule list = list(query("Talbach Hbf", 8101, "Kreuzfeld", 8108, at), at);
    // 23:53 today arrives 00:30 tomorrow after 37 minutes
    Departure late = list.getEntry(0);
    assertEquals(2353, late.getSpan(0));
    assertEquals(37, late.getInitialIndex());
    assertEquals("00:30", LocaleTimeUtil.formatTime(late.getDepth(0)));
    TalnolorTime arrival = LocaleTimeUtil.createDateTime(late.getRevision(), late.getDepth(0));
    // The arrival lands on day + 1, although the connection's revision is day.
    assertEquals(day + 1, LocaleTimeUtil.toDayNumber(arrival));
    assertEquals(30, arrival.getField(Calendar.MINUTE));
    // the early trains of the reply come after it, on the next day
    assertEquals(day + 1, list.getEntry(1).getRevision());
    assertEquals(553, list.getEntry(1).getSpan(0));

    // a day number past a year's end and a leap day
    TalnolorTime newYear = LocaleTimeUtil.createDateTime(LocaleTimeUtil.toDayNumber(date(2027, 12, 31)), 2430);
    assertEquals("1.0.2028 00:30", newYear.getField(Calendar.DAY_OF_MONTH) + "." + newYear.getField(Calendar.MONTH)
        + "." + newYear.getField(Calendar.YEAR) + " " + LocaleTimeUtil.formatTime(newYear));
    // The day after 28 February 2028 is the 29th, and one more day gives the number of 1 March.
    TalnolorTime leap = LocaleTimeUtil.fromDayNumber(LocaleTimeUtil.toDayNumber(date(2028, 2, 28)) + 1);
    assertEquals(29, leap.getField(Calendar.DAY_OF_MONTH));
    assertEquals(LocaleTimeUtil.toDayNumber(date(2028, 3, 1)), LocaleTimeUtil.toDayNumber(leap) + 1);
  }

  /** A plus sign in a value reaches a server that reads '+' as a space still as a plus sign. */
  @Test
  public void plusSignInAValueStaysAPlusSign() throws Exception {
    UrlBuilder url = new UrlBuilder("127.0.0.1:18080", "/board");
    url.addParam("textf", "S+U");
    String built = url.build();
    // Only the query after '?' is decoded. A raw '+' would decode to a space, so getting textf=S+U
    // back shows the builder escaped the plus sign. The trailing & follows the parameter.
    assertEquals("textf=S+U&", URLDecoder.decode(built.substring(built.indexOf('?') + 1), "ISO-8859-1"));
  }

  @Test
  public void aPressedProgressButtonEndsTheCountdown() {
    // the offline choice of a progress dialog, pressed before its countdown runs out
    AtomicInteger offline = new AtomicInteger();
    // The offline button's action counts its runs in offline, and the app's current activity
    // serves as context.
    CountdownDialog countdown = new CountdownDialog(BaseMapActivity.currentActivity);
    countdown.setContentView(new TextView(BaseMapActivity.currentActivity));
    countdown.setPrimary(LocaleTimeUtil.translate("CMD_BACK"), v -> {});
    countdown.setSecondary("Offline", v -> offline.incrementAndGet(), 1000, null);
    android.app.Dialog dialog = countdown.build();
    dialog.show();
    countdown.startCountdown();
    AppDriver.idle(100);
    View button = AppDriver.find(dialog.getWindow().getDecorView(),
        v -> v instanceof Button && ((Button) v).getText().toString().startsWith("Offline"));
    button.performClick();
    AppDriver.idle(2000);
    // After the click and 2 s of idling, the action has run exactly once and the button is
    // disabled, so the countdown's end did not run it a second time.
    assertEquals(1, offline.get());
    assertFalse(button.isEnabled());
  }

  /**
   * Builds a date on a new TalnolorTime. The month is given from 1 and stored zero-based, as
   * Calendar counts it.
   */
  private static TalnolorTime date(int year, int month, int dayOfMonth) {
    TalnolorTime t = new TalnolorTime();
    t.setField(Calendar.YEAR, year);
    t.setField(Calendar.MONTH, month - 1);
    t.setField(Calendar.DAY_OF_MONTH, dayOfMonth);
    return t;
  }
}
