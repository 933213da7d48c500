/*
 * Runs one long scenario through the relation list screen. Four stations and three relation plans
 * are stored directly, and the list is then driven with menu picks, clicks and long clicks and
 * read back through AppDriver.describe and page. Each phase builds on the one before it: sorting
 * and info, destination grouping and filtering, opening a relation into the request screen,
 * updating one relation and then all of them, and the three delete commands. The app is stopped
 * and started again between phases, and the stored stations and relations must survive these
 * restarts.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.StoredOrderTest.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The list of stored relations: list, sort, filter, open, info, update, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredRelationListTest {
  /**
   * Waits for the list screen and then idles half a second, so its rows are in place before a
   * caller reads the screen.
   */
  static void openList(AppDriver app) {
    app.pickMenu(t("RL_REL"));
    app.waitFor(RelationList.class);
    AppDriver.idle(500);
  }

  @Test
  public void relationListJobs() throws Exception {
    AppDriver app = AppDriver.start();
    String[] names = {"Talbach Hbf", "Lindenau", "Kreuzfeld", "Bergheim"};
    StopLocation[] stops = new StopLocation[names.length];
    for (int i = 0; i < names.length; i++) {
      // The index table gives the ids 8101, 8107, 8108 and 8105 for the four names, the same
      // station numbers the plans below are ordered for.
      stops[i] = new StopLocation(names[i], "A=1@L=" + (8101 + new int[] {0, 6, 7, 4}[i]));
      stops[i].setTypeIndex(1);
      StationListScreen.saveStation(stops[i]);
    }
    RelationList.storeRelation(stops[0], stops[1], StoredRulesTest.plan("8101", "8107"));
    RelationList.storeRelation(stops[0], stops[2], StoredRulesTest.plan("8101", "8108"));
    // This plan is altered before it is stored. Its 16-bit fields at offsets 40 and 42 are set to
    // 20 days and one day before the start date read from the unaltered plan. That makes it the
    // only relation that CMD_DELETEOUTOFDATE removes.
    byte[] expired = StoredRulesTest.plan("8101", "8105");
    int today = new BinaryDataReader(expired).getStartDate();
    StoredRulesTest.putShort(expired, 40, today - 20);
    StoredRulesTest.putShort(expired, 42, today - 1);
    RelationList.storeRelation(stops[0], stops[3], expired);

    openList(app);
    String toLindenau = "-> Lindenau | Talbach Hbf - Lindenau";
    String toKreuzfeld = "-> Kreuzfeld | Talbach Hbf - Kreuzfeld";
    String shown = AppDriver.describe();
    // In the order the list opens with, the rows run Bergheim, Kreuzfeld, Lindenau, which is
    // alphabetical by destination.
    assertTrue(shown, shown.indexOf("-> Bergheim") < shown.indexOf(toKreuzfeld) && shown.indexOf(toKreuzfeld) < shown.indexOf(toLindenau));
    app.longClick(toLindenau, t("CMD_INFO"));
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page(), AppDriver.page().contains("Talbach Hbf -> Lindenau") && AppDriver.page().contains("P2WREL"));
    app.answer(t("CMD_BACK"));
    app.waitFor(RelationList.class);

    app.pickMenu(t("CMD_DEST")); // grouped under the destinations, filtered by them
    AppDriver.idle(500);
    shown = AppDriver.describe();
    assertTrue(shown, shown.indexOf("Kreuzfeld\n <- Talbach Hbf") < shown.indexOf("Lindenau\n <- Talbach Hbf"));
    app.filter("lin");
    assertFalse(AppDriver.describe().contains("Kreuzfeld"));
    app.back();
    // Back only leaves the filtered destination view; the list screen itself stays open.
    assertTrue(AppDriver.current() instanceof RelationList);
    app.pickMenu(t("CMD_TIME"));
    AppDriver.idle(500);
    app.click(toLindenau); // open fills the request screen
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe().contains("Lindenau"));

    openList(app);
    app.longClick(toKreuzfeld, t("CMD_CR_UPDATE")); // ordered, polled and stored again
    app.waitFor(TimeSelectionDialog.class);
    app.stop();
    app = AppDriver.start();
    openList(app);
    app.pickMenu(t("CMD_CR_UPDATEALL")); // queues every order
    // Waits up to 200 × 100 ms for the sync screen. Any validity message that comes up meanwhile
    // is answered with back, so queueing can go on.
    for (int i = 0; i < 200 && !(AppDriver.current() instanceof SyncCommandHandler); i++) {
      AppDriver.idle(100);
      if (AppDriver.current().getDialog() != null && AppDriver.page().contains(t("CP2W_VALID_MSG_1P"))) {
        app.answer(t("CMD_BACK"));
      }
    }
    shown = AppDriver.describe();
    assertTrue(shown, shown.contains("Talbach Hbf->Lindenau") && shown.contains("Talbach Hbf->Kreuzfeld"));
    app.stop();

    app = AppDriver.start();
    openList(app);
    app.longClick(toKreuzfeld, t("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("RL_ASK_DELETE1") + "Talbach Hbf -> Kreuzfeld"));
    StoredOrderTest.yes(app, RelationList.class);
    assertFalse(AppDriver.describe().contains(toKreuzfeld));
    app.pickMenu(t("CMD_DELETEOUTOFDATE")); // the plan that ended yesterday goes
    StoredOrderTest.yes(app, RelationList.class);
    shown = AppDriver.describe();
    assertTrue(shown, shown.contains(toLindenau) && !shown.contains("Bergheim"));
    app.pickMenu(t("CMD_DELETEALL"));
    StoredOrderTest.yes(app, RelationList.class);
    // Deleting all relations empties the relationlist record cache, and the list then shows its
    // LIST_INIT text.
    assertEquals(0, RecordCache.open("relationlist").size());
    assertTrue(AppDriver.describe().contains(t("LIST_INIT")));
    app.stop();
  }
}
