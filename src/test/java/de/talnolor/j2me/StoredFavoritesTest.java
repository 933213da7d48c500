/*
 * Checks the favourites list that every connection search fills. Two searches create two entries,
 * shown newest first, and pinning one moves it to the top. Sorting by destination, by start or by
 * time reorders the list, and a filter narrows it. Opening an entry asks for the time and runs the
 * search again. Deleting one entry and then all of them leaves the empty-list text.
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

/** Favourites: every request is kept; list, sort, filter, open, pin, delete, delete all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredFavoritesTest {
  /**
   * Must be called on the request screen. It opens the favourites list and waits 500 ms for its
   * rows.
   */
  static void openFavorites(AppDriver app) {
    app.waitFor(ConnectionRequestScreen.class);
    app.click(t("FAVORITEN"));
    app.waitFor(FavoriteListScreen.class);
    AppDriver.idle(500);
  }

  @Test
  public void favouriteJobs() throws Exception {
    AppDriver app = AppDriver.start();
    StoredOrderTest.search(app, "Talstadt Hbf", "Waldau", false);
    app.waitFor(ConnectionOverviewScreen.class);
    app.back();
    StoredOrderTest.search(app, "Talstadt Nord", "Seedorf", false);
    app.waitFor(ConnectionOverviewScreen.class);
    app.back();
    openFavorites(app);
    String shown = AppDriver.describe();
    // Newest first: the later search to "Seedorf" is listed above the one to "Waldau".
    assertTrue(shown, shown.indexOf("-> Seedorf") < shown.indexOf("-> Waldau"));

    app.longClick("-> Waldau", t("CMD_MARKFAV"));
    app.back();
    openFavorites(app);
    shown = AppDriver.describe();
    // The pinned "Waldau" entry now heads the list, above the newer "Seedorf".
    assertTrue(shown, shown.indexOf("-> Waldau") < shown.indexOf("-> Seedorf"));

    app.pickMenu(t("CMD_DEST"));
    AppDriver.idle(500);
    shown = AppDriver.describe();
    // Sorted by destination, rows read destination then "<- start", and "Seedorf" precedes
    // "Waldau".
    assertTrue(shown, shown.indexOf("Seedorf\n <- Talstadt Nord") < shown.indexOf("Waldau\n <- Talstadt Hbf"));
    app.filter("wal");
    assertFalse(AppDriver.describe().contains("Seedorf"));
    app.back();
    // Back clears the filter but stays on the favourites list.
    assertTrue(AppDriver.current() instanceof FavoriteListScreen);
    app.pickMenu(t("CMD_START"));
    AppDriver.idle(500);
    shown = AppDriver.describe();
    assertTrue(shown, shown.indexOf("Talstadt Hbf\n -> Waldau") < shown.indexOf("Talstadt Nord\n -> Seedorf"));
    app.pickMenu(t("CMD_TIME"));
    AppDriver.idle(500);

    // open runs the request again, asking for the time first
    app.click("-> Seedorf");
    app.waitFor(TimeSelectionDialog.class);
    app.click(t("TIM_NOW"));
    app.waitFor(ConnectionOverviewScreen.class);
    // The rerun request takes its start from the opened favourite.
    assertEquals("Talstadt Nord", Talnolor.currentRequest.getOwner().getStart().getName());
    app.back();

    openFavorites(app);
    app.longClick("-> Seedorf", t("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    assertTrue(AppDriver.describe().contains(t("RL_ASK_DELETE1") + "Talstadt Nord -> Seedorf"));
    StoredOrderTest.yes(app, FavoriteListScreen.class);
    assertFalse(AppDriver.describe().contains("Seedorf"));
    app.pickMenu(t("CMD_DELETEALL"));
    StoredOrderTest.yes(app, FavoriteListScreen.class);
    // With every favourite deleted, the list shows the LIST_INIT text.
    assertTrue(AppDriver.describe(), AppDriver.describe().contains(t("LIST_INIT")));
    app.stop();
  }
}
