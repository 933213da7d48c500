package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A station's departure plans: ordered from the departure form, synced, shown as a stored board,
 * and kept in the station's plan list (open, info, update, delete, create new).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredBoardTest {
  static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  static String all() {
    return t("AN_AB_ABFAHRTEN") + ": " + t("AB_AN_ALL_PRODUCTS");
  }

  /** Synchronises the queued orders; one order opens its stored plan at once. */
  static void sync(AppDriver app) {
    StoredOrderTest.openSync(app);
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
  }

  @Test
  public void boardIsOrderedStoredShownAndKeptInThePlanList() throws Exception {
    AppDriver app = AppDriver.start();
    app.click(t("REQ_LOCAL"));
    app.click(t("ANAB_TITLE"));
    app.waitFor(DepartureRequestForm.class);
    app.type(t("LOC_STATION"), "Talbach Hbf");
    app.click(t("CR_SEARCH"));
    // the live board (or its service message) follows the order
    for (int i = 0; i < 200 && !(AppDriver.current() instanceof JourneyListScreen
        || AppDriver.current() instanceof MessageDialog); i++) {
      AppDriver.idle(100);
    }
    app.stop();

    app = AppDriver.start();
    StoredOrderTest.openSync(app);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Talbach Hbf->" + all()));
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(TimeSelectionDialog.class);
    assertTrue(Talnolor.currentRequest.getSourceDirection().isFlagTwo());
    app.click(t("TIM_NOW"));
    AppDriver.idle(2000);
    if (AppDriver.current() instanceof MessageDialog) {
      app.press(t("CMD_BACK"));
    }
    app.waitFor(JourneyListScreen.class);
    String board = AppDriver.describe();
    assertTrue(board, board.contains("Talbach Hbf (" + all() + ")") && board.contains("S 3"));
    app.stop();

    // the relation list opens the station's plans
    app = AppDriver.start();
    app.pickMenu(t("RL_REL"));
    app.waitFor(RelationList.class);
    AppDriver.idle(500);
    app.hold(all() + " | Departures Talbach Hbf", t("CMD_ASSUME"));
    app.waitFor(TafelEditScreen.class);
    String plans = AppDriver.describe();
    assertTrue(plans, plans.contains(all()));
    assertTrue(plans, plans.contains("<< " + t("AN_AB_NEW_TAFEL") + " >>"));

    app.pickMenu(t("CMD_INFO"));
    app.waitFor(MessageDialog.class);
    assertTrue(AppDriver.page(), AppDriver.page().contains("P2WBRD"));
    app.press(t("CMD_BACK"));
    app.waitFor(TafelEditScreen.class);

    app.click(all());
    app.waitFor(TimeSelectionDialog.class);
    app.back();
    app.waitFor(TafelEditScreen.class);

    // update: ordered again, polled and stored
    app.pickMenu(t("CMD_CR_UPDATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.back();
    TafelEditScreen screen = app.waitFor(TafelEditScreen.class);

    // create new: a board of one line
    app.click("<< " + t("AN_AB_NEW_TAFEL") + " >>");
    app.waitFor(DepartureFormScreen.class);
    app.click(t("AN_AB_TEXT"));
    app.waitFor(de.talnolor.android.ui.screen.ButtonBarScreen.class);
    app.type(t("MAP_TEXT"), "RE 5");
    app.press(t("CMD_OK"));
    app.waitFor(DepartureFormScreen.class);
    app.click(t("AN_AB_CREATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.stop();
    app = AppDriver.start();
    sync(app);
    app.stop();

    // both plans are listed; delete asks first
    app = AppDriver.start();
    app.pickMenu(t("RL_REL"));
    app.waitFor(RelationList.class);
    AppDriver.idle(500);
    app.hold(all() + " | Departures Talbach Hbf", t("CMD_ASSUME"));
    app.waitFor(TafelEditScreen.class);
    String line = all() + ", " + t("MAP_TEXT") + " RE 5";
    assertTrue(AppDriver.describe(), AppDriver.describe().contains(line));
    app.select(line);
    app.pickMenu(t("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("AN_AB_WIRKLICH_LOESCHEN")));
    app.press(t("CMD_YES"));
    app.waitFor(TafelEditScreen.class);
    AppDriver.idle(300);
    assertFalse(AppDriver.describe(), AppDriver.describe().contains(line));
    assertTrue(AppDriver.describe(), AppDriver.describe().contains(all()));
    app.stop();
  }
}
