package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Ordering a relation's timetable with an online search, the sync that stores it, a search that
 * answers from it, and the order and sync error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredOrderTest {
  static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  /** From the request screen: Settings, Synchronise timetables. */
  static SyncCommandHandler openSync(AppDriver app) {
    app.pickMenu(t("REQ_CONF"));
    app.waitFor(SettingsScreen.class);
    app.click(t("REQ_SYNC"));
    return app.waitFor(SyncCommandHandler.class);
  }

  /** Searches start to target on the request screen; an online search is confirmed. */
  static void search(AppDriver app, String from, String to, boolean online) {
    app.type(t("CR_START"), from);
    app.type(t("CR_ZIEL"), to);
    app.click(t("CR_SEARCH"));
    if (online) {
      app.waitFor(ConfirmDialog.class);
      app.press(t("CMD_YES"));
    }
    app.waitFor(ConnectionOverviewScreen.class);
  }

  @Test
  public void orderIsQueuedSyncStoresItAndSearchAnswersFromIt() throws Exception {
    AppDriver app = AppDriver.start();
    // nothing queued: the list says so and a sync loads nothing
    openSync(app);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains(t("LIST_INIT")));
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page().contains(t("SYNC_CAP_SUMMARY")));
    assertFalse(AppDriver.page().contains(t("SYNC_CAP_SUCCESS")));
    app.stop();

    // an online search orders the relation's timetable; the server can't serve it yet: queued
    app = AppDriver.start();
    search(app, "Talbach Hbf", "Lindenau", true);
    assertEquals(null, Talnolor.currentRequest.getSourceDirection());
    app.stop();
    app = AppDriver.start();
    openSync(app);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Talbach Hbf->Lindenau"));

    // sync polls, stores the plan and opens it
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
    assertNotNull(Talnolor.currentRequest.getSourceDirection());
    app.stop();

    // the same search now answers from the stored plan, without asking to go online
    app = AppDriver.start();
    search(app, "Talbach Hbf", "Lindenau", false);
    BinaryDataReader plan = Talnolor.currentRequest.getSourceDirection();
    assertEquals("P2WREL", plan.getCode().trim());
    String first = AppDriver.describe();
    app.click(t("CON_AFTER"));
    AppDriver.idle(500);
    String later = AppDriver.describe();
    assertFalse(later, later.equals(first));
    app.click(t("CON_BEFORE"));
    AppDriver.idle(500);
    assertEquals(first, AppDriver.describe());
    app.stop();
  }

  @Test
  public void refusedOrderShowsTheServersText() throws Exception {
    AppDriver app = AppDriver.start();
    app.type(t("CR_START"), "Talbach Hbf");
    app.type(t("CR_ZIEL"), "Inselhafen");
    app.click(t("CR_SEARCH"));
    app.waitFor(ConfirmDialog.class);
    app.press(t("CMD_YES"));
    app.waitFor(MessageDialog.class);
    String shown = AppDriver.page();
    assertTrue(shown, shown.contains(t("CP2W_CAP_ERR_HTTP")));
    assertTrue(shown, shown.contains("No connection between Talbach Hbf and Inselhafen"));
    app.stop();
  }
}
