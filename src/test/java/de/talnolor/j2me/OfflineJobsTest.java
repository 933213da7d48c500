/*
 * Runs the offline timetable features end to end through AppDriver. They cover searching with name
 * refinement, paging and details, favourites without a time, station suggestions while typing, and
 * the ask-online fallback. They also cover the about dialog, a tap while a filter runs, and a
 * route home from a GPS position. Each test starts its own app and stops it in finally, so a
 * failing assertion still stops it. t looks up a translated text, and page cuts the overview text
 * between the earlier and later buttons so two pages can be compared.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The offline timetable jobs, each run from the start of the app on the offline plan in
 * src/main/assets/talnolor-plans/plan (the "Talstadt" network) and, where the app goes online, on
 * the stand-in server's "Talbach" network.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineJobsTest {

  private static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  /** The rows of the connection overview between its earlier and later buttons. */
  private static String page() {
    String shown = AppDriver.describe();
    // The slice starts at CON_BEFORE and ends just before CON_AFTER. If either text is missing,
    // indexOf gives -1 and substring throws.
    return shown.substring(shown.indexOf(t("CON_BEFORE")), shown.indexOf(t("CON_AFTER")));
  }

  @Test
  public void offlineSearchResolvesNamesPagesShowsDetailsAndAsksTimeForFavourite() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      app.type(t("CR_START"), "Talstadt");
      app.type(t("CR_ZIEL"), "Seedo");
      app.click(t("CR_SEARCH"));
      // several stations match "Talstadt": the offline data offers them
      app.waitFor(LocationSearchList.class);
      String offered = AppDriver.describe();
      for (String name : new String[] {"Talstadt Flughafen", "Talstadt Hbf", "Talstadt Markt", "Talstadt Nord"}) {
        assertTrue(offered, offered.contains(name));
      }
      app.click("Talstadt Markt");
      // "Seedo" matches only Seedorf, which is taken; the kernel's connections are a walk to the
      // Hbf and the IC to Seedorf, 47 minutes
      app.waitFor(ConnectionOverviewScreen.class);
      String first = page();
      assertTrue(first, first.contains("0:47") && first.contains("IC"));
      app.click(t("CON_AFTER"));
      String later = page();
      // Paging to later connections must change the rows between the buttons.
      assertNotEquals(first, later);
      // the paging's progress dialog is dismissed, not only hidden
      AppDriver.idle(300);
      android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof android.app.ProgressDialog
          && org.robolectric.Shadows.shadowOf(progress).hasBeenDismissed());
      assertTrue(later, later.contains("0:47"));
      app.click(t("CON_BEFORE"));
      // Paging back must give exactly the text of the first page again.
      assertEquals(first, page());

      app.click("0:47");
      app.waitFor(ConnectionScreen.class);
      String details = AppDriver.describe();
      for (String text : new String[] {t("DET_FUSSWEG") + " 6 " + t("DET_MIN"), "Talstadt Markt", "Talstadt Hbf",
          "to Waldau", "Seedorf"}) {
        assertTrue(details, details.contains(text));
      }
      // Bergheim appears only after CMD_STOPOVER_EIN is clicked, so it must be absent before that
      // click.
      assertFalse(details, details.contains("Bergheim"));
      app.click(t("CMD_STOPOVER_EIN"));
      assertTrue(AppDriver.describe(), AppDriver.describe().contains("Bergheim"));

      // the search was kept as a favourite; opened from there it has no time, which is asked
      app.back();
      app.waitFor(ConnectionOverviewScreen.class);
      app.back();
      app.waitFor(ConnectionRequestScreen.class);
      assertTrue(AppDriver.describe().contains("Talstadt Markt") && AppDriver.describe().contains("Seedorf"));
      app.click(t("FAVORITEN"));
      app.waitFor(FavoriteListScreen.class);
      app.click("Talstadt Markt");
      app.waitFor(TimeSelectionDialog.class);
      app.click(t("TIM_NOW"));
      app.waitFor(ConnectionOverviewScreen.class);
      assertTrue(page(), page().contains("0:47"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void typingOffersOfflineStationsAndAPickedOneIsSearchedDirectly() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      // The lowercase prefix tal must offer exactly these four stations, in this order.
      assertEquals(Arrays.asList("Talstadt Flughafen", "Talstadt Hbf", "Talstadt Markt", "Talstadt Nord"),
          app.suggest(t("CR_START"), "tal"));
      app.pickSuggestion("Talstadt Hbf");
      assertEquals(Arrays.asList("Waldau", "Waldau Ortsmitte"), app.suggest(t("CR_ZIEL"), "wald"));
      app.pickSuggestion("Waldau Ortsmitte");
      String form = AppDriver.describe();
      assertTrue(form, form.contains("Talstadt Hbf") && form.contains("Waldau Ortsmitte"));
      // picked stations need no refinement: the overview follows at once
      app.click(t("CR_SEARCH"));
      app.waitFor(ConnectionOverviewScreen.class);
      assertTrue(page(), page().contains("IC"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void withoutOfflineConnectionTheAppAsksAndFollowsTheAnswer() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      app.type(t("CR_START"), "Talbach Hbf");
      app.type(t("CR_ZIEL"), "Talbach Nord");
      app.click(t("CR_SEARCH"));
      // Talbach Hbf to Talbach Nord has no offline connection, so the app asks whether to go
      // online. NO returns to the form, and a second search asks again.
      app.waitFor(ConfirmDialog.class);
      assertTrue(AppDriver.describe().contains(t("CORE_NO_CONNECTIONS_ASK_ONLINE")));
      app.answer(t("CMD_NO"));
      app.waitFor(ConnectionRequestScreen.class);
      app.click(t("CR_SEARCH"));
      app.waitFor(ConfirmDialog.class);
      app.answer(t("CMD_YES"));
      // the stand-in server's S 3 takes 7 minutes from Talbach Hbf to Talbach Nord
      app.waitFor(ConnectionOverviewScreen.class);
      assertTrue(page(), page().contains("0:07"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void aboutShowsTheOfflineDataVersions() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      app.pickMenu(t("REQ_TITLE"));
      app.waitFor(MainMenu.class);
      app.click(t("REQ_INFO"));
      app.waitFor(MessageDialog.class);
      String about = AppDriver.page();
      // The about dialog must name the offline data heading, the plan's asset folder, the kernel
      // with its version, the validity range and the timetable.
      for (String text : new String[] {t("CORE_OFFLINE_DATA"), "talnolor-plans/plan/", "Talnolor stand-in kernel 1.0",
          "01.01.2024 - 31.12.2030", "Stand-in timetable 2024"}) {
        assertTrue(about, about.contains(text));
      }
    } finally {
      app.stop();
    }
  }

  @Test
  public void aTapWhileTheFilterSearchesPicksTheRowShown() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      app.suggest(t("CR_START"), "tal");
      // The only AutoCompleteTextView under the current screen's view is taken as the field.
      android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) AppDriver.find(
          AppDriver.current().getView(), v -> v instanceof android.widget.AutoCompleteTextView);
      // the filter searches "wald" on its own thread, as on a phone; its results wait for the UI thread
      org.robolectric.shadow.api.Shadow.directlyOn(((android.widget.Filterable) field.getAdapter()).getFilter(),
          android.widget.Filter.class, "filter", org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, "wald"),
          org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.widget.Filter.FilterListener.class, field));
      // Sleeps in steps of 10 ms, up to 5 seconds, while the main looper is still idle. The loop
      // ends once the filter's results have been posted, so the tap comes before they are handled.
      for (int i = 0; i < 500 && org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
        Thread.sleep(10);
      }
      app.pickSuggestion("Talstadt Hbf");
      // After the tap, the field must hold Talstadt Hbf, the row that was shown, even though the
      // results for wald were pending.
      assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Talstadt Hbf]"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void routeHomeFromThePositionWalksToTheNearestStations() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      app.gpsAt(50.1101, 8.6681); // by Talstadt Markt, 10 minutes' walk from the Hbf
      app.click(t("REQ_HOME"));
      app.waitFor(StationListScreen.class);
      app.click("Waldau");
      app.waitFor(ConnectionRequestScreen.class);
      app.click(t("CR_SEARCH"));
      app.waitFor(ConnectionOverviewScreen.class);
      // 1:08 is the duration of the connection to pick. Its details must begin with the 10-minute
      // walk to Talstadt Hbf.
      app.click("1:08");
      app.waitFor(ConnectionScreen.class);
      String details = AppDriver.describe();
      assertTrue(details, details.contains(t("DET_FUSSWEG") + " 10 " + t("DET_MIN")) && details.contains("Talstadt Hbf"));
    } finally {
      app.stop();
    }
  }
}
