/*
 * Tests the travel assistant against the real wall clock, not AppDriver.setClock: bus computes the
 * times of the 10-minute buses from LocalTime.now. busList searches Seehof to Seewald and loads
 * earlier connections. follow then opens one connection, configures the assistant with a 5-minute
 * update and optional GPS, and waits for its screen text. Each test starts the app itself, and the
 * @After stop shuts it down.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The travel assistant on the Bus 9 from Seehof to Seewald, which leaves every 10 minutes at
 * :00, :10, ... and takes 15 minutes: so one bus is always on its way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAssistantTest {
  private AppDriver app;

  @After
  public void stop() throws Exception {
    app.stop();
  }

  /** The time of the bus that left the given minutes before the last one (negative: later). */
  private static String bus(int minutesBefore) {
    LocalTime now = LocalTime.now();
    // Rounds the minute down to the last slot and shifts it. At 14:37 the slot is 14:30, so bus(0)
    // is 14:30, bus(-15) is 14:45 and bus(20) is 14:10. LocalTime wraps across midnight.
    LocalTime time = now.withMinute(now.getMinute() / 10 * 10).minusMinutes(minutesBefore);
    return String.format("%02d:%02d", time.getHour(), time.getMinute());
  }

  private void busList() {
    app.searchOnline("Seehof", "Seewald");
    // The earlier connections are loaded so that buses that already left, as bus(0) and bus(20),
    // are listed too.
    app.click(translate("CON_BEFORE"));
    AppDriver.idle(500);
    app.waitFor(ConnectionOverviewScreen.class);
  }

  /** Follows the connection at the given time, with 5 minutes' updates; returns the assistant's texts. */
  private String follow(String departure, boolean gps) {
    app.click(departure);
    app.waitFor(ConnectionScreen.class);
    app.click(translate("FOLLOW_ME"));
    app.waitFor(AssistantConfigMenu.class);
    if (gps) {
      app.tick(translate("CMD_GPS"));
    }
    app.click(translate("FOLLOW_ASSISTANT_CFG_RT_INTERVAL"));
    app.pick("5 " + translate("DET_MIN"));
    app.waitFor(AssistantConfigMenu.class);
    app.click(translate("ACCEPT"));
    // The assistant may need up to 20 seconds to show the destination stop with its platform.
    return shown("Seewald\n" + translate("PLATF"), 20000);
  }

  /** Waits until the assistant shows the text, and returns all it shows. */
  private String shown(String text, long millis) {
    app.waitFor(FollowAssistant.class);
    return app.waitForText(text, millis);
  }

  @Test
  public void followsTheBusOnItsWayWithGpsAndAgainAfterARestart() throws Exception {
    app = AppDriver.start();
    busList();
    // The get-off time is 15 minutes after bus(0), the trip's length.
    String getOff = LocaleTimeUtil.formatMessage("FOLLOW_ME_DESCENT", new String[] {"Seewald", bus(-15)});
    String shown = follow(bus(0), true);
    assertTrue(shown, shown.contains(translate("FOLLOW_ASSISTANT") + "\nBus 9 (to Seewald)\n" + getOff));
    // with the stops' places, looked up at the next full minute, the way left from the position
    app.gpsAt(49.006, 9.415);
    shown("1 stops (1 km)", 70000);

    // After a restart the assistant is reopened from the start screen and must still know the
    // connection and its config, 5 minutes with GPS.
    app.stop();
    app = AppDriver.start();
    app.click(translate("FOLLOW_ASSISTANT"));
    shown = shown(getOff, 20000);
    assertTrue(shown, shown.contains(translate("FOLLOW_ASSISTANT_CONFIG") + " (5 " + translate("DET_MIN") + ", GPS)"));
  }

  @Test
  public void nextStepIsBoardingBeforeTheBusAndNoneAfterArrival() throws Exception {
    app = AppDriver.start();
    busList();
    // bus(-20) leaves at least 10 minutes from now, so the next step is boarding at Seehof.
    String shown = follow(bus(-20), false);
    assertTrue(shown, shown.contains(translate("FOLLOW_ASSISTANT") + "\nSeehof\n"
        + LocaleTimeUtil.formatMessage("FOLLOW_ME_ENTER_SHORT", new String[] {"Bus 9 (to Seewald)", "1"})
        + "\nDeparture in "));
    app.back();
    app.waitFor(ConnectionOverviewScreen.class);
    // bus(20) left 20 minutes ago and arrived at least 5 minutes ago, so no step remains and only
    // the show-message text follows Seewald.
    shown = follow(bus(20), false);
    assertTrue(shown, shown.startsWith(translate("FOLLOW_ASSISTANT") + "\nSeewald\n"
        + translate("FOLLOW_ASSISTANT_SHOW_MESSAGE")));
  }
}
