package de.talnolor.j2me;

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
  static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  static RelationList openList(AppDriver app) {
    app.pickMenu(t("RL_REL"));
    RelationList list = app.waitFor(RelationList.class);
    AppDriver.idle(500);
    return list;
  }

  @Test
  public void relationListJobs() throws Exception {
    AppDriver app = AppDriver.start();
    StoredOrderTest.search(app, "Talbach Hbf", "Lindenau", true);
    app.stop();
    app = AppDriver.start();
    StoredOrderTest.search(app, "Talbach Hbf", "Kreuzfeld", true);
    app.stop();
    app = AppDriver.start();
    StoredOrderTest.openSync(app);
    app.pickMenu(t("CMD_SYNC"));
    app.waitFor(MessageDialog.class);
    app.stop();

    app = AppDriver.start();
    openList(app);
    String lindenau = "-> Lindenau | Talbach Hbf - Lindenau";
    String kreuzfeld = "-> Kreuzfeld | Talbach Hbf - Kreuzfeld";
    String shown = AppDriver.describe();
    assertTrue(shown, shown.contains(lindenau) && shown.contains(kreuzfeld));

    app.hold(lindenau, t("CMD_INFO"));
    app.waitFor(MessageDialog.class);
    String info = AppDriver.page();
    assertTrue(info, info.contains("Talbach Hbf -> Lindenau") && info.contains("P2WREL"));
    app.press(t("CMD_BACK"));
    app.waitFor(RelationList.class);

    // sorted by destination with headings, filtered by the heading
    app.pickMenu(t("CMD_DEST"));
    AppDriver.idle(500);
    shown = AppDriver.describe();
    assertTrue(shown, shown.indexOf("Kreuzfeld\n <- Talbach Hbf") < shown.indexOf("Lindenau\n <- Talbach Hbf"));
    app.filter("lin");
    assertFalse(AppDriver.describe().contains("Kreuzfeld"));
    app.back();
    assertTrue(AppDriver.current() instanceof RelationList);
    app.pickMenu(t("CMD_TIME"));
    AppDriver.idle(500);

    // open fills the request screen
    app.click(lindenau);
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe().contains("Lindenau"));

    // update one: ordered, polled and stored again
    openList(app);
    app.hold(kreuzfeld, t("CMD_CR_UPDATE"));
    app.waitFor(TimeSelectionDialog.class);
    app.stop();

    // update all queues both orders
    app = AppDriver.start();
    openList(app);
    app.pickMenu(t("CMD_CR_UPDATEALL"));
    for (int i = 0; i < 200 && !(AppDriver.current() instanceof SyncCommandHandler); i++) {
      AppDriver.idle(100);
      if (AppDriver.current().getDialog() != null && AppDriver.page().contains(t("CP2W_VALID_MSG_1P"))) {
        app.press(t("CMD_BACK"));
      }
    }
    shown = AppDriver.describe();
    assertTrue(shown, shown.contains("Talbach Hbf->Lindenau") && shown.contains("Talbach Hbf->Kreuzfeld"));
    app.stop();

    // delete one, the out-of-date ones (none) and all, each confirmed
    app = AppDriver.start();
    openList(app);
    app.hold(kreuzfeld, t("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("RL_ASK_DELETE1") + "Talbach Hbf -> Kreuzfeld"));
    app.press(t("CMD_YES"));
    app.waitFor(RelationList.class);
    AppDriver.idle(300);
    assertFalse(AppDriver.describe().contains(kreuzfeld));
    app.pickMenu(t("CMD_DELETEOUTOFDATE"));
    app.waitFor(ConfirmDialog.class);
    app.press(t("CMD_YES"));
    app.waitFor(RelationList.class);
    AppDriver.idle(300);
    assertTrue(AppDriver.describe().contains(lindenau));
    app.pickMenu(t("CMD_DELETEALL"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("RL_ASK_DELETEALL")));
    app.press(t("CMD_YES"));
    app.waitFor(RelationList.class);
    AppDriver.idle(300);
    assertEquals(0, RecordCache.open("relationlist").size());
    assertTrue(AppDriver.describe().contains(t("LIST_INIT")));
    app.stop();
  }
}
