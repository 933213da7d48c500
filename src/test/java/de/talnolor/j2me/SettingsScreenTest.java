/*
 * Walks the settings screen and the main menu as a user would, checking each choice's effect on
 * the stored state and on the screens that follow. openSettings goes through the request screen's
 * menu and then the main menu, so it must be called while a screen with that menu is current.
 * textSize searches the view tree, which lets font sizes be compared across rebuilt screens. The
 * tests also drive Android services through Robolectric shadows: a simulated GPS fix, the next
 * started activity and the killed process.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.talnolor.android.recordstore.RecordStore;
import de.talnolor.android.ui.screen.ListScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings the settings screen lists, each with its confirmation, and the main menu reached
 * from the request screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
  private static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  private static SettingsScreen openSettings(AppDriver app) {
    app.pickMenu(t("REQ_TITLE"));
    app.waitFor(MainMenu.class);
    app.click(t("REQ_CONF"));
    return app.waitFor(SettingsScreen.class);
  }

  private static float textSize(View view, String text) {
    // A depth-first search for the first TextView whose text equals the given text. It returns 0
    // when none is found, which is why only a size above 0 ends the search.
    if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
      return ((TextView) view).getTextSize();
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      float size = textSize(((ViewGroup) view).getChildAt(i), text);
      if (size > 0) {
        return size;
      }
    }
    return 0;
  }

  @Test
  public void settingsItemsWorkEachAfterItsConfirmation() throws Exception {
    AppDriver app = AppDriver.start();
    ConnectionRequestScreen first = app.waitFor(ConnectionRequestScreen.class);
    // The search button's size before any change is the baseline for both the larger font and the
    // reset.
    float medium = textSize(first.getView(), t("CR_SEARCH"));

    // font size: the start screen is built anew in the chosen size
    openSettings(app);
    app.click(t("CNF_FONT"));
    app.waitFor(ListScreen.class);
    app.pick(t("FONT2"));
    // FONT2 rebuilds the request screen, so a different instance is expected.
    ConnectionRequestScreen rebuilt = app.waitFor(ConnectionRequestScreen.class);
    assertNotSame(first, rebuilt);
    assertTrue(textSize(rebuilt.getView(), t("CR_SEARCH")) > medium);

    // home station from the station list
    openSettings(app);
    app.click(t("CNF_HOMELOC"));
    app.waitFor(StationListScreen.class);
    app.click("Waldau");
    app.waitFor(SettingsScreen.class);
    // The home is stored at once and also shown on the settings screen.
    assertEquals("Waldau", SettingsScreen.getHomeLocation().getName());
    assertTrue(AppDriver.describe().contains("Waldau"));

    // home station from the position, named by the user
    app.click(t("CNF_HOMELOC"));
    app.waitFor(StationListScreen.class);
    app.click(t("LOC_CURRENT"));
    app.waitFor(GpsPositionForm.class);
    LocationManager manager = (LocationManager) app.controller.get().getSystemService(Context.LOCATION_SERVICE);
    // The GPS provider is enabled before the fix is simulated, and the fix carries the current
    // time.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(49.2);
    fix.setLongitude(8.6);
    fix.setTime(System.currentTimeMillis());
    shadowOf(manager).simulateLocation(fix);
    AppDriver.idle(1500);
    app.type(t("GPS_NAME"), "Office");
    app.click(t("ACCEPT"));
    app.waitFor(SettingsScreen.class);
    String home = SettingsScreen.getHomeLocation().getName();
    // The stored name starts with the typed name and a dash; what follows the dash is not fixed by
    // this test.
    assertTrue(home, home.startsWith("Office-") && AppDriver.describe().contains(home));

    // sync is reached
    app.click(t("REQ_SYNC"));
    app.waitFor(SyncCommandHandler.class);
    app.back();
    app.waitFor(SettingsScreen.class);

    // delete all relations: cancel keeps them, yes removes them
    RecordStore.openStore("R1", true).closeStore();
    RecordCache relations = RecordCache.open("relationlist");
    relations.putString(TextUtils.join(new String[] {"Talstadt Hbf", "Waldau", "17000", "17020"}),
        TextUtils.join(new String[] {"R1", "Talstadt Hbf - Waldau", "0", ""}));
    app.click(t("CNF_RELDELETE"));
    // Abort must leave the entry in place; only Yes empties relationlist.
    app.answer(t("CMD_ABORT"));
    app.waitFor(SettingsScreen.class);
    assertFalse(relations.isEmpty());
    app.click(t("CNF_RELDELETE"));
    app.answer(t("CMD_YES"));
    app.waitFor(SettingsScreen.class);
    assertTrue(RecordCache.open("relationlist").isEmpty());

    // reset: asks, then wipes the records and starts afresh
    app.click(t("CNF_RESET"));
    assertTrue(AppDriver.describe().contains(t("CNF_ASK_RESET")));
    app.answer(t("CMD_YES"));
    ConnectionRequestScreen fresh = app.waitFor(ConnectionRequestScreen.class);
    assertEquals(null, RecordCache.open("HomeInfo").getString("home"));
    assertEquals(1, RouteItemView.getFontSize());
    assertEquals(medium, textSize(fresh.getView(), t("CR_SEARCH")), 0.01);
    app.stop();
  }

  @Test
  public void languageSwitchWithOfflineDataRestartsTheApp() throws Exception {
    AppDriver app = AppDriver.start();
    assertTrue(Talnolor.hasOfflineData());
    // the question that the language switch asks with offline data
    Talnolor.pushScreen(new ConfirmDialog(openSettings(app), t("CNF_LANG_RESTART"), t("CNF_LANG"), 6, t("CMD_YES"), t("CMD_NO")));
    app.waitFor(ConfirmDialog.class);
    app.answer(t("CMD_YES"));
    // Yes must start the app's main activity again and kill the process.
    android.content.Intent restart = shadowOf(app.controller.get()).getNextStartedActivity();
    assertEquals(Talnolor.class.getName(), restart.getComponent().getClassName());
    assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    app.stop();
  }

  @Test
  public void mainMenuEntriesOpenTheirScreensAndQuitAsksFirst() throws Exception {
    AppDriver app = AppDriver.start();
    // Each key is paired with the screen that its main-menu entry must open.
    Object[][] entries = {
        {"REQ_CONF", SettingsScreen.class}, {"REQ_LOCAL", TripMenuScreen.class},
        {"ANAB_TITLE", DepartureRequestForm.class}, {"REQ_INFO", MessageDialog.class},
        {"CR_TITEL", ConnectionRequestScreen.class}, {"FAVORITEN", FavoriteListScreen.class}};
    for (Object[] entry : entries) {
      app.pickMenu(t("REQ_TITLE"));
      app.waitFor(MainMenu.class);
      app.click(t((String) entry[0]));
      app.waitFor((Class<?>) entry[1]);
      if (entry[1] == MessageDialog.class) {
        // The info entry shows a web view whose loaded data must hold the non-empty version and
        // the app description.
        String about = shadowOf(AppDriver.dialogView(WebView.class)).getLastLoadDataWithBaseURL().data;
        assertFalse(Talnolor.getVersion().isEmpty());
        assertTrue(about, about.contains(Talnolor.getVersion())
            && about.contains((String) Talnolor.config.get("APP_DESCRIPTION")));
      }
      // Every screen except the request screen is left with Back to the main menu, and the request
      // screen is then opened, so the next round starts from its menu.
      if (!(AppDriver.current() instanceof ConnectionRequestScreen)) {
        app.back();
        app.waitFor(MainMenu.class);
        app.click(t("CR_TITEL"));
        app.waitFor(ConnectionRequestScreen.class);
      }
    }

    // route home: with no home yet it is chosen first, then it is the target
    app.pickMenu(t("REQ_TITLE"));
    app.waitFor(MainMenu.class);
    // With no home yet, the home entry goes through the station list and sets Waldau both as the
    // target and as the stored home.
    app.click(t("REQ_HOME"));
    app.waitFor(StationListScreen.class);
    app.click("Waldau");
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe().contains("Waldau"));
    assertEquals("Waldau", SettingsScreen.getHomeLocation().getName());

    app.pickMenu(t("REQ_TITLE"));
    app.waitFor(MainMenu.class);
    app.pickMenu(t("CMD_QUIT"));
    // Quit asks first, and the activity only finishes after Yes.
    assertTrue(AppDriver.describe().contains(t("ASK_QUIT")));
    assertFalse(app.controller.get().isFinishing());
    app.answer(t("CMD_YES"));
    assertTrue(app.controller.get().isFinishing());
    app.stop();
  }
}
