/*
 * Drives the app through whole online searches as a user would, and checks what each screen shows
 * against the timetable server's answers. The static helpers chain screens in a fixed order. type
 * fills start and target. setTime walks the time choice and the date and time pickers back to the
 * request screen. search confirms the online question. Each test composes these helpers, then
 * waits on screen text through await or assertRoute, which both read the text dump from
 * AppDriver.describe. Every test keeps its driver in the shared app field, so the After method can
 * stop it.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The online connection search as a user walks it from the app's start, against the stand-in
 * timetable server (stubs/timetable.txt, the "Talbach" network). Names unknown to the offline plan
 * make the app ask "Search online?", which is answered Yes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineSearchTest {
  /** A Wednesday, so that every line of the timetable runs. */
  static final LocalDate DAY = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));

  /**
   * Each test assigns this as its first step, because stop calls app.stop without a check.
   */
  private AppDriver app;

  @After
  public void stop() throws Exception {
    // Idles for 500 ms before stopping, so steps still pending from the test's last action do not
    // meet a stopped app.
    AppDriver.idle(500);
    app.stop();
  }

  static String t(String key) {
    // Turns a text key into the shown text, so clicks and assertions match the texts of whatever
    // language the app runs in.
    return LocaleTimeUtil.translate(key);
  }

  static String day() {
    // Formats DAY the way the app formats dates: the start of that day in the system zone, wrapped
    // as a TalnolorTime. Expected strings then compare equal to the overview's date line.
    return LocaleTimeUtil.formatDate(new TalnolorTime(Date.from(DAY.atStartOfDay(ZoneId.systemDefault()).toInstant())));
  }

  /** Sets DAY and the given time through the date row's time choice ("Set time"). */
  static void setTime(AppDriver app, int hour, int minute) {
    // Each waitFor below blocks until the named screen is current, so every click lands on the
    // screen it is meant for.
    app.clickIcon(t("CAL_TIMEDATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.click(t("TIM_SETTIME"));
    app.waitFor(SetTimeScreen.class);
    app.click(t("CAL_DATE"));
    app.waitFor(DialogPanel.class);
    // The month is passed 1-based, as LocalDate gives it.
    app.pick(DAY.getYear(), DAY.getMonthValue(), DAY.getDayOfMonth());
    app.waitFor(SetTimeScreen.class);
    app.click(t("CAL_TIME"));
    app.waitFor(DialogPanel.class);
    // The same pick call serves the time picker: hour, minute and a trailing zero.
    app.pick(hour, minute, 0);
    app.waitFor(SetTimeScreen.class);
    // Continue leaves the set-time screen and returns to the request form with the chosen date and
    // time.
    app.click(t("CMD_CONTINUE"));
    app.waitFor(ConnectionRequestScreen.class);
  }

  static void type(AppDriver app, String from, String to) {
    // The fields are found by their labels. The names need not be in the offline plan; that is
    // what makes Search ask about going online.
    app.type(t("CR_START"), from);
    app.type(t("CR_ZIEL"), to);
  }

  /** Presses Search and answers the offline plan's question "Search online?" with Yes. */
  static void search(AppDriver app) {
    app.click(t("CR_SEARCH"));
    // This helper only suits names the offline plan does not know, since it waits for the question
    // dialog before answering.
    app.waitFor(ConfirmDialog.class);
    app.answer(t("CMD_YES"));
  }

  /** Waits until the current screen shows the text. */
  static String await(String text) {
    // Polls every 100 ms for up to 15 seconds, because the overview can already be current before
    // the server's answer fills it.
    long end = System.currentTimeMillis() + 15000;
    while (!AppDriver.describe().contains(text) && System.currentTimeMillis() < end) {
      AppDriver.idle(100);
    }
    // Reads the screen once more after the loop, so a timeout fails with the text actually shown.
    // The returned dump lets callers check more on the same state.
    String shown = AppDriver.describe();
    assertTrue(text + " not in\n" + shown, shown.contains(text));
    return shown;
  }

  /** The request screen shows the given start and target (typed or as the hint of a chosen station). */
  static void assertRoute(String from, String to) {
    String shown = AppDriver.describe();
    // Matches a label line, then a bracketed field line holding the name anywhere inside the
    // brackets, first for start and then for target. Pattern.quote keeps names and labels literal.
    // For example "<start label>\n[Mühlental]\n" matches, and so does a field whose hint surrounds
    // the name.
    assertTrue(shown, Pattern.compile(Pattern.quote(t("CR_START")) + "\n\\[[^]]*" + Pattern.quote(from) + "[^]]*\\]\n"
        + Pattern.quote(t("CR_ZIEL")) + "\n\\[[^]]*" + Pattern.quote(to) + "[^]]*\\]\n").matcher(shown).find());
  }

  @Test
  public void searchWithViaTimeAndProductsListsTheServersConnections() throws Exception {
    app = AppDriver.start();
    type(app, "Talbach Süd", "Lindenau");
    // Via, products and time are all set before Search, so the single request carries them
    // together.
    app.click(t("CR_MORE"));
    app.type(t("CR_VIA"), "Talbach Hbf");
    app.click(t("CR_PROD"));
    app.waitFor(ProductFilterScreen.class);
    // Ticking toggles the long-distance box; the assertions below show that trains of that kind no
    // longer come back.
    app.tick(t("PROD_LONG"));
    app.click(t("ACCEPT"));
    app.waitFor(ConnectionRequestScreen.class);
    setTime(app, 6, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    String shown = AppDriver.describe();
    // departure, arrival, changes, duration, products; the S 3 + IC 7 at 06:00 is filtered out
    assertTrue(shown, shown.contains(day() + "\n06:30\n07:10\n1x\n0:40\nS RE\n"));
    // "S IC" would be the products line of the connection that is filtered out.
    assertFalse(shown, shown.contains("S IC"));
  }

  @Test
  public void earlierAndLaterConnections() throws Exception {
    app = AppDriver.start();
    type(app, "Talbach Hbf", "Lindenau");
    setTime(app, 6, 30);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    // From 06:30 the first connection shown is the 06:39 IC. Neither the 05:53 RE nor the 10:53 RE
    // may show yet, so the clicks below prove that they are fetched.
    String shown = await(day() + "\n06:39\n06:52\n-\n0:13\nIC\n");
    assertFalse(shown, shown.contains("05:53\n06:10") || shown.contains("10:53\n11:10"));
    app.click(t("CON_BEFORE"));
    // Earlier puts the 05:53 RE directly ahead of the 06:39 IC, checked as adjacent rows in the
    // dump.
    await(day() + "\n05:53\n06:10\n-\n0:17\nRE\n06:39\n");
    app.click(t("CON_AFTER"));
    // Later adds the 10:53 RE. Only its own rows are checked, since what lies before it depends on
    // the connections already listed.
    await("10:53\n11:10\n-\n0:17\nRE\n");
  }

  @Test
  public void detailsShowSectionsAndStopoversOnAndOff() throws Exception {
    app = AppDriver.start();
    type(app, "Talbach Markt", "Weidenbrück");
    setTime(app, 6, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    await("06:20\n07:05\n-\n0:45\nRE\n");
    // A row is opened by clicking its departure time text.
    app.click("06:20");
    app.waitFor(ConnectionScreen.class);
    // The details start with a 5-minute walk to Talbach Hbf, then the RE 5 section with its two
    // platforms. Bergheim is a stopover and stays hidden until stopovers are switched on.
    await(t("DET_FUSSWEG") + " 5 " + t("DET_MIN") + "\n06:20\nTalbach Markt\n06:25\nTalbach Hbf\n"
        + "RE 5\n" + t("TO") + " Weidenbrück\n06:25\nTalbach Hbf\n" + t("PLATF") + " 3\n"
        + "07:05\nWeidenbrück\n" + t("PLATF") + " 2\n");
    assertFalse(AppDriver.describe().contains("\nBergheim\n"));
    app.click(t("CMD_STOPOVER_EIN"));
    // Switching on adds Bergheim with its time and a +0 line. After switching off, the dump is
    // checked once the switch-on label is back.
    await("06:50\n+0\nBergheim\n");
    app.click(t("CMD_STOPOVER_AUS"));
    assertFalse(await(t("CMD_STOPOVER_EIN")).contains("\nBergheim\n"));
  }

  @Test
  public void stopsShownMarkTheBoardingStopWhereTheTrainStarts() throws Exception {
    app = AppDriver.start();
    type(app, "Weidenbrück", "Lindenau");
    setTime(app, 6, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    await("06:05\n06:52\n");
    app.click("06:05");
    // The details screen is kept so that its items can be read directly after the stopovers are
    // shown.
    ConnectionScreen details = app.waitFor(ConnectionScreen.class);
    app.click(t("CMD_STOPOVER_EIN"));
    await("06:18\n+0\nBergheim\n");
    // IC 7 starts at Weidenbrück; waiting to board, its row bears the red mark
    assertTrue(details.getItemAt(1).getLines()[1].equals("06:05") && details.getItemAt(1).isHighlighted());
  }

  @Test
  public void stopAtMidnightKeepsItsTimeInItsDetails() throws Exception {
    app = AppDriver.start();
    type(app, "Seehof", "Seewald");
    setTime(app, 0, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    // Searching from 00:00 finds a departure at exactly midnight, whose details are opened below.
    await("00:00\n00:15\n");
    app.click("00:00");
    app.waitFor(ConnectionScreen.class);
    app.click(t("CMD_STOPOVER_EIN"));
    await(t("CMD_STOPOVER_AUS"));
    // The boarding stop row is clicked by its name and platform lines; this opens the trip menu
    // for that stop.
    app.click("Seehof\n" + t("PLATF") + " 1");
    app.waitFor(TripMenuScreen.class);
    // The trip menu's page must give the departure as 00:00 with day offset +0 on DAY.
    assertTrue(AppDriver.page(), AppDriver.page().contains(t("OV_HEAD_AB") + " 00:00+0  " + day()));
  }

  @Test
  public void returnJourneyFromEachScreenAndRouteHome() throws Exception {
    app = AppDriver.start();
    type(app, "Talbach Nord", "Mühlental");
    // Swapping before any search exchanges the two typed fields in place.
    app.pickMenu(t("CMD_CR_BACKCON"));
    assertRoute("Mühlental", "Talbach Nord");
    setTime(app, 7, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    await("07:15\n07:23\n");
    // From the overview, the return journey leads back to the request screen with start and target
    // swapped again. The next search therefore runs from Talbach Nord to Mühlental.
    app.pickMenu(t("CMD_CR_BACKCON"));
    app.waitFor(ConnectionRequestScreen.class);
    assertRoute("Talbach Nord", "Mühlental");
    setTime(app, 7, 0);
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    await("07:14\n07:22\n");
    app.click("07:14");
    app.waitFor(ConnectionScreen.class);
    // From the details of the 07:14 connection, the swap is taken once more.
    app.pickMenu(t("CMD_CR_BACKCON"));
    app.waitFor(ConnectionRequestScreen.class);
    assertRoute("Mühlental", "Talbach Nord");

    // no home yet: the home is chosen from the stations, then stored for the next start
    String here = "<<< " + t("LOC_CURRENT") + " >>>";
    // With no home stored, the home button first opens the station list. The picked station then
    // becomes the target, and the current position becomes the start.
    app.click(t("REQ_HOME"));
    app.waitFor(StationListScreen.class);
    app.click("Talstadt Nord");
    app.waitFor(ConnectionRequestScreen.class);
    assertRoute(here, "Talstadt Nord");
    app.stop();
    // A fresh driver shows that the home was stored: the button now fills the form directly,
    // without the station list.
    app = AppDriver.start();
    app.click(t("REQ_HOME"));
    await(here);
    assertRoute(here, "Talstadt Nord");
  }

  @Test
  public void travelTimeChoiceAndSavedTime() throws Exception {
    app = AppDriver.start();
    type(app, "Talbach Nord", "Ostmoor");
    setTime(app, 7, 0);
    // After setTime the form shows the time on the line above DAY's date.
    assertTrue(AppDriver.describe().contains("07:00\n" + day()));
    search(app);
    app.waitFor(ConnectionOverviewScreen.class);
    await("07:32\n07:50\n-\n0:18\nBus\n");
    // Choosing save-time from the 07:32 row's long-click menu opens the time choice, which lists
    // the saved time as an entry.
    app.longClick("07:32", t("CMD_SAVETIME"));
    app.waitFor(TimeSelectionDialog.class);
    await("07:32 " + day());
    // Two backs return through the overview to the request form without applying anything.
    app.back();
    app.waitFor(ConnectionOverviewScreen.class);
    app.back();
    app.waitFor(ConnectionRequestScreen.class);

    // the saved time is offered on the request screen's time choice
    app.clickIcon(t("CAL_TIMEDATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.click("07:32 " + day());
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe().contains("07:32\n" + day()));
    app.clickIcon(t("CAL_TIMEDATE"));
    app.waitFor(TimeSelectionDialog.class);
    // Now sets the current time. Only today's date is compared, since the minute can change while
    // the test runs.
    app.click(t("TIM_NOW"));
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe().contains(LocaleTimeUtil.formatDate(new TalnolorTime())));
  }

  @Test
  public void errorPaths() throws Exception {
    app = AppDriver.start();
    // With empty fields, Search shows the incomplete-request message instead of the online
    // question.
    app.click(t("CR_SEARCH"));
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page().contains(t("CR_UNVOLLST")));
    app.answer(t("CMD_BACK"));
    app.waitFor(ConnectionRequestScreen.class);

    // Inselhafen has no service
    type(app, "Inselhafen", "Talbach Hbf");
    // The server answers this pair with its first error text, shown as a message.
    search(app);
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page().contains(t("TALNOLOR_SERVER_ERROR_1")));
    app.answer(t("CMD_BACK"));
    app.waitFor(ConnectionRequestScreen.class);

    // the same, now known, stations again with the server gone
    AppDriver.stopServer();
    search(app);
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.describe().contains(t("INET_ERR_PRE")));
    assertTrue(AppDriver.page().contains(t("INET_ERR_2")));
  }
}
