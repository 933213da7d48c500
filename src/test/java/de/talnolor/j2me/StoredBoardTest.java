/*
 * Follows a departure board of "Talbach Hbf" through its stored life, using StoredOrderTest's
 * helpers. The test orders the board online and restarts the app. It then syncs and sees the
 * board, and opens the stored board again with the server stopped. Next it reads the plan's info,
 * updates it, and creates a second board limited to one line. That board is synced and then
 * deleted, which leaves the first board in place. The app is stopped and started between stages,
 * so each check reads state that survived a restart.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.StoredOrderTest.t;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A station's departure plans: ordered, synced, shown; open, info, update, delete, create new. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredBoardTest {
  /**
   * Opens the relation list and waits for its rows. It then long-clicks the board's row, which is
   * labelled with the all-products heading and "Departures Talbach Hbf", chooses CMD_ASSUME, and
   * returns the plan edit screen.
   */
  static TafelEditScreen openPlans(AppDriver app, String all) {
    app.pickMenu(t("RL_REL"));
    app.waitFor(RelationList.class);
    AppDriver.idle(500);
    app.longClick(all + " | Departures Talbach Hbf", t("CMD_ASSUME"));
    return app.waitFor(TafelEditScreen.class);
  }

  @Test
  public void boardIsOrderedStoredShownAndKeptInThePlanList() throws Exception {
    AppDriver app = AppDriver.start();
    // The label the whole board carries: the departures heading, a colon, and the all-products
    // text.
    String all = t("AN_AB_ABFAHRTEN") + ": " + t("AB_AN_ALL_PRODUCTS");
    app.click(t("REQ_LOCAL"));
    app.click(t("ANAB_TITLE"));
    app.waitFor(DepartureRequestForm.class);
    app.type(t("LOC_STATION"), "Talbach Hbf");
    app.click(t("CR_SEARCH"));
    // Waits at most 200 × 100 ms = 20 s for either the live board or a message dialog. It then
    // stops the app whether or not one appeared.
    for (int i = 0; i < 200 && !(AppDriver.current() instanceof JourneyListScreen
        || AppDriver.current() instanceof MessageDialog); i++) {
      AppDriver.idle(100); // the live board or its service message follows the order
    }
    app.stop();
    app = AppDriver.start();
    StoredOrderTest.openSync(app);
    // The sync list shows the queued order as the station, "->" and the board label.
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Talbach Hbf->" + all));
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
    assertTrue(Talnolor.currentRequest.getSourceDirection().isFlagTwo());
    app.click(t("TIM_NOW"));
    AppDriver.idle(2000);
    // A message dialog after the sync is dismissed, so that the board can follow.
    if (AppDriver.current() instanceof MessageDialog) {
      app.answer(t("CMD_BACK"));
    }
    app.waitFor(JourneyListScreen.class);
    String board = AppDriver.describe();
    assertTrue(board, board.contains("Talbach Hbf (" + all + ")") && board.contains("S 3"));
    app.stop();

    // opened from the plan list, the stored board shows with the server stopped
    app = AppDriver.start();
    // With the server stopped, the board opened below can only come from what the sync stored.
    AppDriver.stopServer();
    openPlans(app, all);
    app.click(all);
    app.waitFor(TimeSelectionDialog.class);
    app.click(t("TIM_NOW"));
    app.waitFor(JourneyListScreen.class);
    app.stop();

    app = AppDriver.start();
    openPlans(app, all);
    assertTrue(AppDriver.describe().contains("<< " + t("AN_AB_NEW_TAFEL") + " >>"));
    app.pickMenu(t("CMD_INFO"));
    app.waitFor(MessageDialog.class);
    // The info text names the plan type P2WBRD, where a relation's stored plan in StoredOrderTest
    // reports P2WREL.
    assertTrue(AppDriver.page(), AppDriver.page().contains("P2WBRD"));
    app.answer(t("CMD_BACK"));
    app.waitFor(TafelEditScreen.class);
    app.click(all);
    app.waitFor(TimeSelectionDialog.class);
    app.back();
    app.waitFor(TafelEditScreen.class);
    app.pickMenu(t("CMD_CR_UPDATE")); // ordered again, polled and stored
    app.waitFor(TimeSelectionDialog.class);
    app.back();

    // create new: a board of one line
    app.waitFor(TafelEditScreen.class);
    // The "<< >>" row opens the form for a new board, whose text filter is set to "RE 5" below.
    app.click("<< " + t("AN_AB_NEW_TAFEL") + " >>");
    app.waitFor(DepartureFormScreen.class);
    app.click(t("AN_AB_TEXT"));
    app.waitFor(de.talnolor.android.ui.screen.ButtonBarScreen.class);
    app.type(t("MAP_TEXT"), "RE 5");
    app.answer(t("CMD_OK"));
    app.waitFor(DepartureFormScreen.class);
    app.click(t("AN_AB_CREATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.stop();
    app = AppDriver.start();
    // The new board is only an order until the next sync fetches it.
    StoredOrderTest.openSync(app);
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
    app.stop();

    app = AppDriver.start();
    openPlans(app, all);
    // The new board's row adds the MAP_TEXT filter to the all-products label.
    String line = all + ", " + t("MAP_TEXT") + " RE 5";
    assertTrue(AppDriver.describe(), AppDriver.describe().contains(line));
    app.select(line);
    app.pickMenu(t("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("AN_AB_WIRKLICH_LOESCHEN")));
    StoredOrderTest.yes(app, TafelEditScreen.class);
    assertFalse(AppDriver.describe().contains(line));
    // Deleting the one-line board leaves the all-products board in the list.
    assertTrue(AppDriver.describe().contains(all));
    app.stop();
  }
}
