/*
 * Tests the departure rules without screens: live board XML parsed by XmlStreamParser into a
 * JourneyListScreen, realtime text replies parsed by RealtimeBoard, merged status codes, and
 * StopoverScreen rows and time parsing. The last three tests open screens through AppDriver, for a
 * stop listing, message links and the text filter editor. A fresh app is started before each test
 * and stopped after it, so no state carries between tests.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the departure jobs rest on: reading the live board's XML, reading a realtime reply,
 * and the realtime status of a departure and of a stop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeparturesRulesTest {
  private AppDriver app;

  @Before
  public void start() throws Exception {
    app = AppDriver.start();
  }

  @After
  public void stop() throws Exception {
    app.stop();
  }

  /** A board entry of the given train at the given day and HHMM time, as the live board makes it. */
  private static Departure train(String name, int day, int hhmm) {
    // Only name, day and HHMM time vary. The other fields are fixed, so a RequestKey of one of
    // these trains differs from another only by those three values.
    return new ListItemModel("Lindenau", "Weidenbrück", name, "1", day, hhmm, "---", -1, "---", "", null);
  }

  @Test
  public void liveBoardXmlGivesDelaysCancellationsPlatformsAndMessages() {
    TripRequest request = new TripRequest(new StopLocation("Lindenau"), "Departures", new TalnolorTime());
    JourneyListScreen board = new JourneyListScreen(new TimeNavigator(request, new ScheduleWindow(request), null, null), null);
    // The board is never shown. The parser fills its journeys vector and messages table, which the
    // asserts read directly.
    board.close();
    // The first journey carries a two-digit year, a new platform and both delay and e_delay. A
    // message follows it, then a cancelled train and one with an empty delay.
    new XmlStreamParser(board).parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResC>"
        + "<HIMMessage header=\"Talbach Hbf\" lead=\"Platform 4 is closed.\" display=\"x\" global=\"1\"/>"
        + "<Journey fpTime=\"17:05\" fpDate=\"16.12.26\" prod=\"RE 5\" targetLoc=\"Weidenbrück\" platform=\"1\""
        + " newpl=\"2\" delay=\"+3\" e_delay=\"+15\"/>"
        + "<HIMMessage header=\"Works\" lead=\"Up to 5 minutes late.\" display=\"Works\"/>"
        + "<Journey fpTime=\"18:01\" fpDate=\"16.12.2026\" prod=\"S 3\" targetLoc=\"Talbach Süd\" delay=\"cancel\"/>"
        + "<Journey fpTime=\"18:07\" fpDate=\"16.12.2026\" prod=\"S 3\" targetLoc=\"Mühlental\" delay=\"\"/>"
        + "</ResC>").getBytes(StandardCharsets.UTF_8));
    Vector journeys = board.journeys;
    assertEquals(3, journeys.size());
    Departure late = (Departure) journeys.elementAt(0);
    TalnolorTime date = new TalnolorTime();
    date.setField(java.util.Calendar.YEAR, 2026);
    // Calendar months count from 0, so 11 is December: 16.12.26 must be read as 16 December 2026,
    // the same day as 16.12.2026.
    date.setField(java.util.Calendar.MONTH, 11);
    date.setField(java.util.Calendar.DAY_OF_MONTH, 16);
    assertEquals(LocaleTimeUtil.toDayNumber(date), late.getRevision());
    // The scheduled time comes back as HHMM, 17:05 as 1705.
    assertEquals(1705, late.getSpan(0));
    // Both delays are given, and the limit is 15 from e_delay, not 3 from delay.
    assertEquals(15, late.getSubItemLimit());
    assertEquals(5, late.getFlags());
    // With true, the label is the new platform 2 instead of the scheduled platform 1.
    assertEquals("2", late.getLabel(0, true));
    // A message placed after a journey is attached to that journey, as the part its next index
    // points to.
    assertEquals("Works", late.getPartTitle(late.getNextIndex(0)));
    // delay="cancel" gives flags -2. The cancelled train is followed by a journey, not a message,
    // so its next index stays 0.
    assertEquals(-2, ((Departure) journeys.elementAt(1)).getFlags());
    assertEquals(0, ((Departure) journeys.elementAt(1)).getNextIndex(0));
    // An empty delay gives limit -1 and flags 0, the state of a train without realtime data.
    assertEquals(-1, ((Departure) journeys.elementAt(2)).getSubItemLimit());
    assertEquals(0, ((Departure) journeys.elementAt(2)).getFlags());
    // Only the first message, the one with global="1", is looked up here. It is stored under its
    // header as HTML, with the header in bold and a line break before the lead.
    assertEquals("<b>Talbach Hbf</b><br>Platform 4 is closed.", board.messages.get("Talbach Hbf"));
  }

  @Test
  public void realtimeReplyGivesStatusPlatformAndInfoPerTrainAndTheHeaderAsIncidents() {
    TalnolorTime now = new TalnolorTime();
    int day = LocaleTimeUtil.toDayNumber(now);
    int hhmm = LocaleTimeUtil.toTimeValue(now);
    TalnolorTime before = new TalnolorTime();
    before.setMillis(now.getMillis() - 30 * 60000);
    int early = LocaleTimeUtil.toTimeValue(before);
    // The day is taken from the earlier instant itself, so near midnight RB 2 falls on the
    // previous day as its key requires.
    int earlyDay = LocaleTimeUtil.toDayNumber(before);
    Departure[] trains = {train("RE 5", day, hhmm), train("S 3", day, hhmm), train("IC 7", day, hhmm),
        train("Bus 42", day, hhmm), train("RB 1", day, hhmm), train("RB 2", earlyDay, early)};
    RealtimeBoard request = new RealtimeBoard("8107", true);
    for (Departure d : trains) {
      // Each of the six trains is expected to return -1 when added.
      assertEquals(-1, request.addTrain(d, 0));
    }
    String at = LocaleTimeUtil.formatTime(hhmm);
    Hashtable results = new Hashtable();
    // A line starting with text= and no time is an incident. Other lines give time, train name,
    // then the status: "+ 15" a delay, "newpl 2" a platform, "text=" an info, or cancel, 0, - or
    // *.
    request.parseResponse("text=Talbach Hbf: Platform 4 is closed.\n"
        + at + " RE 5     + 15 newpl 2 text=Points failure\n"
        + at + " S 3      cancel\n"
        + at + " IC 7     0\n"
        + at + " Bus 42   -\n"
        + at + " RB 1     *\n"
        + LocaleTimeUtil.formatTime(early) + " RB 2     *\n", results);
    // The key is rebuilt from the same train, day, 0 and true used when parsing, so the lookup
    // finds the stored entry.
    StatusEntry late = (StatusEntry) results.get(new RequestKey(trains[0], day, 0, true));
    assertEquals(15, late.getDelay());
    assertEquals("2", late.getPlatform());
    // The info keeps the line's trailing newline.
    assertEquals("Points failure\n", late.getInfo());
    // Traced per train: S 3 cancel gives -2, IC 7 0 gives 0, Bus 42 - gives -1, and RB 1 * at the
    // current time gives 0.
    int[] expected = {-2, 0, -1, 0};
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], ((StatusEntry) results.get(new RequestKey(trains[i + 1], day, 0, true))).getDelay());
    }
    assertNull("'*' more than 15 minutes off gives no status", results.get(new RequestKey(trains[5], earlyDay, 0, true)));
    // Incidents are kept in the same table under the key "incident", as a Vector of texts with the
    // text= prefix removed.
    Vector incidents = (Vector) results.get("incident");
    assertEquals(1, incidents.size());
    assertEquals("Talbach Hbf: Platform 4 is closed.", incidents.elementAt(0));
  }

  @Test
  public void realtimeEntryWithNothingAfterItsKeyGivesNoStatus() {
    TalnolorTime now = new TalnolorTime();
    int day = LocaleTimeUtil.toDayNumber(now);
    int hhmm = LocaleTimeUtil.toTimeValue(now);
    Departure bare = train("RB 1", day, hhmm);
    Departure late = train("RE 5", day, hhmm);
    RealtimeBoard request = new RealtimeBoard("8107", true);
    request.addTrain(bare, 0);
    request.addTrain(late, 0);
    String at = LocaleTimeUtil.formatTime(hhmm);
    Hashtable results = new Hashtable();
    // The reply ends on RB 1 followed only by spaces and no newline. That entry must give no
    // status, while RE 5's "+ 3" before it still gives 3.
    request.parseResponse(at + " RE 5     + 3\n" + at + " RB 1    ", results);
    assertNull(results.get(new RequestKey(bare, day, 0, true)));
    assertEquals(3, ((StatusEntry) results.get(new RequestKey(late, day, 0, true))).getDelay());
  }

  @Test
  public void realtimeStatusOfStopsAndConnections() {
    // Worked cases: cancel -2 wins over a delay of 5, the larger delay 7 wins over 2, and a delay
    // of 3 wins over -1. Yet 0 with -1 gives -1, 0 replaces -3, and equal codes stay.
    assertEquals(3, RealtimeLoader.mergeStatus(3, -1));
    assertEquals(-2, RealtimeLoader.mergeStatus(5, -2));
    assertEquals(7, RealtimeLoader.mergeStatus(7, 2));
    assertEquals(-1, RealtimeLoader.mergeStatus(0, -1));
    assertEquals(0, RealtimeLoader.mergeStatus(-3, 0));
    assertEquals(-3, RealtimeLoader.mergeStatus(-3, -3));
    Departure day = train("RE 5", LocaleTimeUtil.toDayNumber(new TalnolorTime()), 1705);
    RouteItemView late = StopoverScreen.buildRow(8107, "Lindenau", 1704, 1705, "+15", "+15", "1", "2", "", -1, -1, day, 0);
    // The third line of a row holds the delay text, and its colour differs between a delay of 15
    // and one of 4.
    assertEquals("+15", late.getLines()[2]);
    assertEquals(0xff0000, late.getLineColors()[2]);
    RouteItemView small = StopoverScreen.buildRow(8107, "Lindenau", 1704, 1705, "+4", "+4", "1", "", "", -1, -1, day, 0);
    assertEquals(0xaa00, small.getLineColors()[2]);
    // A stop with no arrival (-1) whose departure status is cancel shows the cancelled-stop text
    // instead of a delay.
    RouteItemView cancelled = StopoverScreen.buildRow(8101, "Talbach Hbf", -1, 1725, "", "cancel", "3", "", "", -1, -1, day, 0);
    assertEquals(LocaleTimeUtil.translate("RT_CANCEL_STOP"), cancelled.getLines()[2]);
    StopoverScreen stops = new StopoverScreen(day, null, null);
    assertEquals(2350, stops.parseTime("23:50"));
    // A time after midnight counts on past 2400, so 00:10 gives 2410 and stays later than 23:50 on
    // a run that crosses midnight.
    assertEquals(2410, stops.parseTime("00:10"));
  }

  @Test
  public void aStopWithoutTimesIsListedAmongTheTrainsStops() {
    Departure day = train("RE 5", LocaleTimeUtil.toDayNumber(new TalnolorTime()), 1705);
    Vector rows = new Vector();
    // Weidenbrück has -1 for both times, and the test checks such a stop is still listed.
    rows.addElement(StopoverScreen.buildRow(8106, "Weidenbrück", -1, -1, "", "", "", "", "", -1, -1, day, 0));
    rows.addElement(StopoverScreen.buildRow(8107, "Lindenau", 1704, 1705, "", "", "1", "", "", -1, -1, day, 0));
    day.setVector(rows, 0);
    StopoverScreen stops = new StopoverScreen(day, null, AppDriver.current());
    // showStopsCommand opens a new StopoverScreen over the rows attached with setVector.
    stops.onAction(stops.showStopsCommand, stops);
    app.waitFor(StopoverScreen.class);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Weidenbrück"));
  }

  @Test
  public void phoneNumbersOfAMessageBecomeOneLinkEach() {
    String link = "<a href='tel:0301234567'>0301234567</a>";
    RouteItemView text = (RouteItemView) MessageDialog.parseText("Call 0301234567 or 0301234567").elementAt(0);
    // Every occurrence of the number becomes its own tel: link, not just the first.
    assertEquals("Call " + link + " or " + link, text.getLines()[0]);
    // A null text gives an empty vector rather than an exception.
    assertEquals(0, MessageDialog.parseText(null).size());
  }

  @Test
  public void theTextEditorKeepsTheTextFilter() {
    Talnolor.pushScreen(new DepartureFormScreen(new StopLocation("Talbach Hbf"), AppDriver.current()));
    app.waitFor(DepartureFormScreen.class);
    app.click(LocaleTimeUtil.translate("AN_AB_TEXT"));
    app.waitFor(de.talnolor.android.ui.screen.ButtonBarScreen.class);
    app.type(LocaleTimeUtil.translate("MAP_TEXT"), "RE 5");
    app.answer(LocaleTimeUtil.translate("CMD_OK"));
    app.waitFor(DepartureFormScreen.class);
    // opened again, the editor holds the text; OK keeps it
    app.click("RE 5");
    app.waitFor(de.talnolor.android.ui.screen.ButtonBarScreen.class);
    // OK is pressed without typing, so the assert checks the reopened editor held and returned the
    // old text.
    app.answer(LocaleTimeUtil.translate("CMD_OK"));
    app.waitFor(DepartureFormScreen.class);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("RE 5"));
  }
}
