/*
 * Drives the app through AppDriver to check the stored station list behind the start field. The
 * seeded names appear, typed words narrow the list, and picking or completing a name fills a
 * request field. Deleting one entry removes only that entry, and deleting all leaves only the
 * near-position entry. A second test runs SuggestionAdapter's filter directly on a fixed name
 * array and reads back the names it shows, in order. Each test starts the driver into the app
 * field, and the @After method stops it.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stored station list (seeded with the offline Talstadt stations): pick, filter as you type,
 * delete one, delete all; the autocomplete of its field and of the request screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationsListTest {
  /**
   * Assigned by each test from AppDriver.start(), so every test runs against a freshly started
   * app.
   */
  private AppDriver app;

  @After
  public void stop() throws Exception {
    app.stop();
  }

  @Test
  public void pickFilteredStationCompleteAndDelete() throws Exception {
    app = AppDriver.start();
    app.dropdown(translate("CR_START"));
    String list = AppDriver.describe();
    assertTrue(list, list.contains("Seedorf") && list.contains("Waldau Ortsmitte"));

    // every typed word must occur in the name, in any order
    app.pressKeys("markt tal");
    list = AppDriver.describe();
    // The row framed in "<<< >>>" with the ACCEPT text stays in the filtered list beside the
    // matching name.
    assertTrue(list, list.contains("Talstadt Markt") && list.contains("<<< " + translate("ACCEPT") + " >>>"));
    assertFalse(list, list.contains("Talstadt Hbf") || list.contains("Seedorf"));
    app.click("Talstadt Markt");
    app.waitFor(ConnectionRequestScreen.class);
    // The pick closes the list and puts the name into the start field, which describe() renders in
    // this bracket form.
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Talstadt Markt]"));

    // the request screen's own field completes from the stations it knows
    app.type(translate("CR_ZIEL"), "Talstadt N");
    // "Talstadt N" is a prefix of the known station "Talstadt Nord", which the destination field's
    // completion offers.
    app.suggestion(translate("CR_ZIEL"), "Talstadt Nord");
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Talstadt Nord]"));

    // the list's field suggests stored names; a picked one goes straight to the request
    app.dropdown(translate("CR_START"));
    // the field's station comes first
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("Talstadt Markt\n" + translate("SL_CURRENT")));
    app.pressKeys("wal");
    // A null field means the suggestion comes from the list screen's own input. Choosing it
    // returns to the request screen without any further click.
    app.suggestion(null, "Waldau Ortsmitte");
    app.waitFor(ConnectionRequestScreen.class);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("[|Waldau Ortsmitte]"));

    app.dropdown(translate("CR_START"));
    // The long click opens the row's menu and chooses delete, which still has to be confirmed.
    app.longClick("Seedorf", translate("CMD_DELETE"));
    app.waitFor(ConfirmDialog.class);
    app.answer(translate("CMD_YES"));
    app.waitFor(StationListScreen.class);
    list = AppDriver.describe();
    assertTrue(list, list.contains("Waldau") && !list.contains("Seedorf"));
    app.pickMenu(translate("CMD_DELETEALL"));
    app.waitFor(ConfirmDialog.class);
    app.answer(translate("CMD_YES"));
    app.waitFor(StationListScreen.class);
    list = AppDriver.describe();
    // After delete-all, only the entry for stations near the current position remains. Seeded
    // names and names stored by picking are all gone.
    assertTrue(list, list.contains(translate("SL_NEARCURRENT")));
    assertFalse(list, list.contains("Talstadt") || list.contains("Waldau"));
  }

  /** The suggestion filter: names starting with the text first, then those holding every word. */
  @Test
  public void suggestionsStartWithPrefixMatchesThenAllWords() throws Exception {
    app = AppDriver.start();
    String[] names = {"Alt Waldau", "Waldau Ortsmitte", "Talstadt Hbf", "Waldau", "Hbf Nord"};
    // Prefix matches come first in their array order ("Waldau Ortsmitte" before "Waldau"). "Alt
    // Waldau", which only contains the word, follows them.
    assertEquals("[Waldau Ortsmitte, Waldau, Alt Waldau]", filter(names, "wal"));
    // Case is ignored: "Hbf Nord" starts with "HBF", while "Talstadt Hbf" only holds it.
    assertEquals("[Hbf Nord, Talstadt Hbf]", filter(names, "HBF"));
    // Every word must occur as part of the name: "ort" matches inside "Ortsmitte".
    assertEquals("[Waldau Ortsmitte]", filter(names, "ort wal"));
    // One word that occurs nowhere ("x") empties the result, even though "wal" matches.
    assertEquals("[]", filter(names, "wal x"));
  }

  /**
   * Android's Filter works off the calling thread and publishes later. The idle(300) gives it time
   * to post before visibleItems is read. Each visible item is a map holding the name under
   * "Name.KEY".
   */
  private static String filter(String[] names, String text) {
    SuggestionAdapter adapter = new SuggestionAdapter(SuggestionAdapter.toMapList(names));
    Filter filter = adapter.getFilter();
    filter.filter(text);
    AppDriver.idle(300);
    ArrayList<String> shown = new ArrayList<String>();
    for (Object item : adapter.visibleItems) {
      shown.add((String) ((HashMap<?, ?>) item).get("Name.KEY"));
    }
    return shown.toString();
  }
}
