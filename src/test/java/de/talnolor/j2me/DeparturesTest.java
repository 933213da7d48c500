/*
 * Drives departure boards, live boards, a train's stops, realtime and footpaths end to end through
 * AppDriver, starting each test from a fresh app with its clock at 16:45. Helpers open the board
 * form, dismiss the live board's global message and search connections online. Assertions match
 * the newline-joined text that AppDriver.describe returns, with labels looked up through
 * LocaleTimeUtil.translate so they follow the app's language.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Departure boards, live boards, a train's stops, realtime delays and footpaths, each from the
 * app's start against the stand-in server. The app's clock is set to about 16:45 where a job
 * needs the delays of stubs/timetable.txt (RE 5 from Kreuzfeld at 16:45 is 15 minutes late from
 * Lindenau on, with platform 2 there).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeparturesTest {
  private static String t(String key) {
    // Shortens the many translated label lookups below.
    return LocaleTimeUtil.translate(key);
  }

  private AppDriver app;

  @Before
  public void start() throws Exception {
    app = AppDriver.start();
    // The clock is set after start, so every screen a test opens computes its times from 16:45.
    AppDriver.setClock(16, 45);
  }

  @After
  public void stop() throws Exception {
    app.stop();
  }

  private void openBoardForm() {
    app.pickMenu(t("REQ_TITLE"));
    app.waitFor(MainMenu.class);
    app.click(t("ANAB_TITLE"));
    app.waitFor(DepartureRequestForm.class);
  }

  /** The live board first shows the global messages; Back leads to the list. */
  private JourneyListScreen board() {
    // The global message must come first: board fails if the message dialog does not appear.
    MessageDialog messages = app.waitFor(MessageDialog.class);
    assertTrue(messages.getText(), messages.getText().contains("Platform 4 is closed until further notice."));
    app.back();
    return app.waitFor(JourneyListScreen.class);
  }

  @Test
  public void boardRequestWithFiltersListsOnlyMatchingDepartures() throws Exception {
    openBoardForm();
    app.click(t("CR_SEARCH"));
    // Searching with the station still empty gives the incomplete-input message.
    assertEquals(t("CR_UNVOLLST"), app.waitFor(MessageDialog.class).getText());
    app.back();
    app.waitFor(DepartureRequestForm.class);
    app.type(t("LOC_STATION"), "Talbach Hbf");
    // CR_MORE opens the direction and text filter fields.
    app.click(t("CR_MORE"));
    app.type(t("AN_AB_DIRECTION"), "Weidenbrück");
    app.type(t("AN_AB_TEXT"), "RE");
    app.click(t("CR_SEARCH"));
    board();
    String shown = AppDriver.describe();
    assertTrue(shown, shown.contains("RE 5") && shown.contains(t("TO") + " Weidenbrück"));
    // Each filter must drop something: S 3 and IC 7 fail the text filter, and Kreuzfeld fails the
    // direction.
    assertFalse(shown, shown.contains("S 3") || shown.contains("IC 7") || shown.contains("Kreuzfeld"));
  }

  @Test
  public void liveBoardShowsDelayNewPlatformAndTheTrainsStops() throws Exception {
    openBoardForm();
    app.type(t("LOC_STATION"), "Lindenau");
    app.click(t("CR_SEARCH"));
    board();
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("17:05\n+15\nRE 5\n" + t("PLATF") + " 2 | "));
    assertEquals(0xFFFF0000, AppDriver.textColor("+15"));
    app.click("17:05");
    app.waitFor(StopoverScreen.class);
    assertTrue(AppDriver.describe().contains("Construction work at Bergheim"));
    app.click(t("TRAIN_EIN"));
    app.waitFor(StopoverScreen.class);
    // The idle time lets the train's stops load before describe reads the screen.
    AppDriver.idle(500);
    String stops = AppDriver.describe();
    assertTrue(stops, stops.contains("16:45\n+0\nKreuzfeld"));
    // At Lindenau the row joins time, delay, stop, the today label with the new platform, and the
    // info in parentheses.
    assertTrue(stops, stops.contains("17:05\n+15\nLindenau\n" + t("CAL_HEUTE") + " " + t("PLATF") + " 2\n(Points failure at Lindenau)"));
    assertTrue(stops, stops.contains("18:05\n+15\nWeidenbrück"));
  }

  /** The live threads of java.util.Timer, on which the screens' minute refresh runs. */
  private static long timerThreads() {
    // java.util.Timer names its threads "Timer-" followed by a serial number, so this counts every
    // live Timer in the process.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
  }

  @Test
  public void minuteRefreshesOfTheBoardAndOfATrainsStopsKeepOneTimerEach() throws Exception {
    openBoardForm();
    app.type(t("LOC_STATION"), "Lindenau");
    app.click(t("CR_SEARCH"));
    JourneyListScreen board = board();
    // The count is taken once the board's own refresh is running. Three more refreshes must not
    // raise it, so each one has to reuse or replace its timer instead of adding one.
    long timers = timerThreads();
    // each minute the refresh calls onSelect
    for (int i = 0; i < 3; i++) {
      board.onSelect(0);
    }
    AppDriver.idle(300);
    assertTrue(timerThreads() + " > " + timers, timerThreads() <= timers);
    app.click("17:05");
    StopoverScreen stops = app.waitFor(StopoverScreen.class);
    timers = timerThreads();
    for (int i = 0; i < 3; i++) {
      stops.onSelect(0);
    }
    AppDriver.idle(300);
    assertTrue(timerThreads() + " > " + timers, timerThreads() <= timers);
  }

  /** Searches a connection online, from the start screen the menu opens anew at the app's time. */
  private void searchOnline(String from, String to) {
    app.pickMenu(t("CR_TITEL"));
    app.waitFor(ConnectionRequestScreen.class);
    app.type(t("CR_START"), from);
    app.type(t("CR_ZIEL"), to);
    app.click(t("CR_SEARCH"));
    // The online search first asks for confirmation, and yes must be answered before the overview
    // appears.
    app.waitFor(ConfirmDialog.class);
    app.answer(t("CMD_YES"));
    app.waitFor(ConnectionOverviewScreen.class);
  }

  @Test
  public void realtimeOfTheOverviewShowsInTheConnection() throws Exception {
    searchOnline("Lindenau", "Bergheim");
    app.pickMenu(t("CMD_ECHTINF"));
    String info = app.waitFor(MessageDialog.class).getText();
    assertTrue(info, info.startsWith(t("RT_GEFINFO")));
    // The info starts with the found-info text and ends with the global message on its own line.
    assertTrue(info, info.endsWith("\nTalbach Hbf: Platform 4 is closed until further notice."));
    app.back();
    app.waitFor(ConnectionOverviewScreen.class);
    app.click("17:05");
    app.waitFor(ConnectionScreen.class);
    String shown = AppDriver.describe();
    assertTrue(shown, shown.contains("17:05\n+15\nLindenau\n" + t("CAL_HEUTE") + " " + t("PLATF") + " 2"));
  }

  @Test
  public void stopsOfAConnectionsTrainLeadToTheBoardOfThatTrain() throws Exception {
    searchOnline("Lindenau", "Bergheim");
    app.click("17:05");
    app.waitFor(ConnectionScreen.class);
    app.click("RE 5");
    app.waitFor(StopoverScreen.class);
    app.click(t("TRAIN_EIN"));
    AppDriver.idle(500);
    app.waitFor(StopoverScreen.class);
    app.click("Talbach Hbf\n" + t("PLATF") + " 3");
    app.waitFor(TripMenuScreen.class);
    app.click(t("CON_LINKS"));
    board();
    String shown = AppDriver.describe();
    assertTrue(shown, shown.contains("17:25\n+15\nRE 5\n"));
    // indexOf equal to lastIndexOf means RE 5 appears exactly once on that board.
    assertEquals(shown, shown.indexOf("RE 5\n"), shown.lastIndexOf("RE 5\n"));
  }

  @Test
  public void firstWalkShowsTheFootpathDetails() throws Exception {
    searchOnline("Bike rental Lindenau", "Bergheim");
    app.click("17:03");
    app.waitFor(ConnectionScreen.class);
    app.click("Walk 2 min");
    app.waitFor(MapDetailMenu.class);
    String shown = AppDriver.describe();
    // The first leg is a walk, and its details name the start, the duration and the stop walked
    // to.
    assertTrue(shown, shown.contains("Leave Bike rental Lindenau\n2 min\nWalk to Lindenau\n"));
  }

  @Test
  public void trainUnknownToTheServerShowsNotFound() throws Exception {
    app.pickMenu(t("CR_TITEL"));
    app.waitFor(ConnectionRequestScreen.class);
    app.type(t("CR_START"), "Talstadt Hbf");
    app.type(t("CR_ZIEL"), "Seedorf");
    app.click(t("CR_SEARCH"));
    // Unlike searchOnline, no confirmation dialog is answered on this path.
    app.waitFor(ConnectionOverviewScreen.class);
    app.click("18:05");
    app.waitFor(ConnectionScreen.class);
    app.click("IC 2022");
    app.waitFor(StopoverScreen.class);
    app.click(t("TRAIN_EIN"));
    AppDriver.idle(1000);
    app.click("Bergheim\n" + t("PLATF") + " 2");
    app.waitFor(TripMenuScreen.class);
    app.click(t("CON_LINKS"));
    // The board's answer for a train it does not know is shown unchanged, including the double
    // space after IC.
    assertEquals("IC  2022 notfound", app.waitFor(MessageDialog.class).getText());
  }
}
