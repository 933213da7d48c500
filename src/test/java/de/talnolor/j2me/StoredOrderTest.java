/*
 * Holds the shared helpers the stored-plan tests use (t, openSync, search, yes) and checks a
 * relation's stored timetable. An online search queues an order for its relation. A later sync
 * stores the plan, and the same search then answers from it without going online, paging earlier
 * and later around the selected connection. A second test puts a local relay between the app and
 * the poll url to abort the first sync and strip the "error=0" line. A third checks that a refused
 * order shows the server's text.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A relation's timetable ordered by an online search, synced, answering a search; error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredOrderTest {
  /**
   * Shorthand for LocaleTimeUtil.translate, imported statically by the other stored-plan tests.
   */
  static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  /** From the request screen: Settings, Synchronise timetables. */
  static void openSync(AppDriver app) {
    app.pickMenu(t("REQ_CONF"));
    app.waitFor(SettingsScreen.class);
    app.click(t("REQ_SYNC"));
    app.waitFor(SyncCommandHandler.class);
  }

  /** Searches on the request screen; an online search is confirmed. */
  static void search(AppDriver app, String from, String to, boolean online) {
    // Typing fills both fields directly. When online is true, the search is expected to ask before
    // going online.
    app.type(t("CR_START"), from);
    app.type(t("CR_ZIEL"), to);
    app.click(t("CR_SEARCH"));
    if (online) {
      app.waitFor(ConfirmDialog.class);
      app.answer(t("CMD_YES"));
    }
  }

  /** Answers the confirmation with Yes and waits for the given screen. */
  static void yes(AppDriver app, Class<?> then) {
    app.waitFor(ConfirmDialog.class);
    app.answer(t("CMD_YES"));
    app.waitFor(then);
    // Gives the screen time to refill after the answer.
    AppDriver.idle(300);
  }

  /** Day and departure of a connection row, else the row's select mode. */
  static String departure(RouteItemView row) {
    // A null row gives "no row". A row tagged with a Departure gives its revision and first span.
    // Any other row gives its select mode, so a mismatch shows up in the assert message.
    Object tag = row == null ? null : row.getTag();
    return tag instanceof Departure ? ((Departure) tag).getRevision() + " " + ((Departure) tag).getSpan(0)
        : row == null ? "no row" : row.getSelectMode();
  }

  /** Day and departure of the first and of the last connection the overview shows. */
  static String[] departures(ConnectionOverviewScreen overview) {
    // Only rows in "con" select mode count. ends[0] keeps the first and ends[1] is overwritten up
    // to the last: rows con A, other, con B give [A, B]. With no such row, both stay null.
    String[] ends = new String[2];
    for (RouteItemView row : overview.getItems()) {
      if ("con".equals(row.getSelectMode())) {
        ends[0] = ends[0] == null ? departure(row) : ends[0];
        ends[1] = departure(row);
      }
    }
    return ends;
  }

  @Test
  public void orderIsQueuedSyncStoresItAndSearchAnswersFromIt() throws Exception {
    AppDriver app = AppDriver.start();
    openSync(app);
    // With nothing queued, the sync list shows LIST_INIT. Syncing then shows a summary without the
    // success line.
    assertTrue(AppDriver.describe().contains(t("LIST_INIT")));
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page().contains(t("SYNC_CAP_SUMMARY")));
    assertFalse(AppDriver.page().contains(t("SYNC_CAP_SUCCESS")));
    app.stop();

    app = AppDriver.start();
    search(app, "Talbach Hbf", "Lindenau", true);
    app.waitFor(ConnectionOverviewScreen.class);
    // An answer fetched online has no source direction. The stored answer below reports P2WREL.
    assertNull(Talnolor.currentRequest.getSourceDirection());
    app.stop();
    app = AppDriver.start();
    openSync(app);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Talbach Hbf->Lindenau"));
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
    AppDriver.setClock(5, 0); // the pages below start and turn at the same connections on every run
    app.stop();

    // the same search answers from the stored plan, without asking to go online
    app = AppDriver.start();
    search(app, "Talbach Hbf", "Lindenau", false);
    ConnectionOverviewScreen overview = app.waitFor(ConnectionOverviewScreen.class);
    assertEquals("P2WREL", Talnolor.currentRequest.getSourceDirection().getCode().trim());
    String first = AppDriver.describe();
    // a page turns around the connection shown last (later) or first (earlier), which is selected
    for (int i = 0; i < 2; i++) {
      String last = departures(overview)[1];
      app.click(t("CON_AFTER"));
      AppDriver.idle(500);
      assertEquals(last, departure(overview.getSelectedItem()));
    }
    String later = AppDriver.describe();
    assertFalse(later.equals(first));
    // Turning earlier selects the connection that was shown first before the turn.
    String earliest = departures(overview)[0];
    app.click(t("CON_BEFORE"));
    AppDriver.idle(500);
    assertFalse(AppDriver.describe().equals(later));
    assertEquals(earliest, departure(overview.getSelectedItem()));
    app.stop();

    // the pair without long-distance trains is another request: it goes online, without the IC
    app = AppDriver.start();
    // Leaving out long-distance trains makes a different request, which has no stored plan. The
    // search asks to go online again, and its result has no IC row.
    app.untickProduct(t("PROD_LONG"));
    search(app, "Talbach Hbf", "Lindenau", true);
    app.waitFor(ConnectionOverviewScreen.class);
    assertFalse(AppDriver.describe().contains("\nIC\n"));
    app.stop();
  }

  /**
   * The order's poll reply comes without its "error=0" line: a sync aborted as the reply arrives
   * keeps the order, and the next sync follows the reply's url and stores the plan.
   */
  @Test
  public void abortedSyncKeepsTheOrderAndAReplyWithOnlyAUrlIsFollowed() throws Exception {
    // True only until the first poll reply, so only the first sync is disturbed.
    AtomicBoolean abort = new AtomicBoolean(true);
    // Port 0 lets the system pick a free port, which is read back below with
    // getAddress().getPort().
    HttpServer poll = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    poll.createContext("/poll", ex -> {
      byte[] reply;
      // Relays the posted body as a query string to the poll url on port 18080. It then removes
      // the "error=0" line from that reply.
      try (InputStream in = new URL("http://127.0.0.1:18080/poll?"
          + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).openStream()) {
        reply = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("error=0\n", "").getBytes(StandardCharsets.UTF_8);
      }
      // The first reply changes the current ProgressScreen's state before the reply is sent, which
      // aborts the waiting sync. The flag is then cleared.
      if (abort.get()) {
        ((ProgressScreen) AppDriver.current()).state = 2;
        abort.set(false);
      }
      ex.sendResponseHeaders(200, reply.length);
      ex.getResponseBody().write(reply);
      ex.close();
    });
    poll.start();
    try {
      AppDriver app = AppDriver.start();
      search(app, "Talbach Hbf", "Lindenau", true);
      app.waitFor(ConnectionOverviewScreen.class);
      app.stop();
      app = AppDriver.start();
      String key = "Talbach Hbf->Lindenau";
      RecordCache orders = RecordCache.open("hafasrequestmap");
      // Points the stored order's url from port 18080 to the relay's port, in hafasrequestmap
      // under the relation's key. This has to happen before the sync reads the order.
      orders.putString(key, orders.getString(key).replace(":18080/", ":" + poll.getAddress().getPort() + "/"));
      openSync(app);

      app.pickMenu(t("CMD_SYNC"));
      // Waits up to 30 s for the relay to handle the first poll.
      for (long end = System.currentTimeMillis() + 30000; abort.get() && System.currentTimeMillis() < end;) {
        AppDriver.idle(50);
      }
      app.waitFor(SyncCommandHandler.class);
      AppDriver.idle(500);
      // The aborted sync leaves the order in hafasrequestmap.
      assertTrue(RecordCache.open("hafasrequestmap").containsKey(key));

      app.pickMenu(t("CMD_SYNC"));
      app.waitFor(TimeSelectionDialog.class);
      // The second sync follows the reply's url and stores the plan, and the order's key is gone
      // from hafasrequestmap.
      assertFalse(RecordCache.open("hafasrequestmap").containsKey(key));
      app.stop();
    } finally {
      // Stopping in finally closes the relay even when an assertion fails.
      poll.stop(0);
    }
  }

  @Test
  public void refusedOrderShowsTheServersText() throws Exception {
    AppDriver app = AppDriver.start();
    search(app, "Talbach Hbf", "Inselhafen", true);
    app.waitFor(MessageDialog.class);
    String shown = AppDriver.page();
    assertTrue(shown, shown.contains(t("CP2W_CAP_ERR_HTTP")));
    // The dialog shows the CP2W_CAP_ERR_HTTP caption together with the text the server sent for
    // "Inselhafen".
    assertTrue(shown, shown.contains("No connection between Talbach Hbf and Inselhafen"));
    app.stop();
  }
}
