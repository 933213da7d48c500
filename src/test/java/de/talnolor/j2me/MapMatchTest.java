/*
 * Walks one scenario through the on-the-way match screen. Searching by position before any GPS fix
 * shows NO_COOR. After gpsAt, the same search lists the Bus 9. A search by train name lists the
 * bus as the first hit and opens its stopovers, and with the name cleared nothing is found. Each
 * step returns to MatchMeScreen with back, because every following click expects that screen.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Which train am I on": by the position, by the train's name, and with neither. The Bus 9
 * between Seehof and Seewald is on its way at any hour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapMatchTest {
  @Test
  public void findsTheBusByPositionOrNameAndNothingWithNeither() throws Exception {
    AppDriver app = AppDriver.start();
    app.click(translate("REQ_LOCAL"));
    app.waitFor(TripMenuScreen.class);
    app.click(translate("ON_THE_WAY"));
    app.waitFor(MatchMeScreen.class);
    // the position is sent, but there is none yet
    app.click(translate("SEARCH_CURRENT_TRIP"));
    app.waitFor(MessageDialog.class);
    app.waitForText(translate("NO_COOR"), 5000);
    // The fix is set while the message dialog is still open. back then closes the dialog so the
    // search can be retried with a position.
    app.gpsAt(49.006, 9.415);
    app.back();
    app.waitFor(MatchMeScreen.class);
    app.click(translate("SEARCH_CURRENT_TRIP"));
    app.waitFor(MatchResultForm.class);
    assertTrue(AppDriver.describe(), AppDriver.describe().contains("\nBus 9 to "));
    app.back();
    app.waitFor(MatchMeScreen.class);

    app.click(translate("CR_MORE"));
    app.type(translate("TRAIN_NAME"), "Bus 9");
    app.tick(translate("SEND_POSITION"));
    app.click(translate("SEARCH_CURRENT_TRIP"));
    app.waitFor(MatchResultForm.class);
    // The second line of the screen text is taken as the first hit. Clicking that exact text opens
    // the stopover screen.
    String hit = AppDriver.describe().split("\n")[1];
    assertTrue(hit, hit.startsWith("Bus 9 to "));
    app.click(hit);
    app.waitFor(StopoverScreen.class);
    String stops = app.waitForText("Seewald\n" + translate("PLATF"), 5000);
    assertTrue(stops, stops.contains("Seehof\n" + translate("PLATF")));
    app.back();
    app.waitFor(MatchResultForm.class);
    app.back();
    app.waitFor(MatchMeScreen.class);

    // With the train name emptied and the position box as the earlier tick left it, the search is
    // expected to end in OV_NOFOUND.
    app.type(translate("TRAIN_NAME"), "");
    app.click(translate("SEARCH_CURRENT_TRIP"));
    app.waitFor(MatchResultForm.class);
    app.waitForText(translate("OV_NOFOUND"), 5000);
    app.stop();
  }
}
