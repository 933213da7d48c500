/*
 * Checks the position features through AppDriver: location fixes fed in with locate(), lists of
 * stations and places near a position or near a chosen stop, the distances they show, the radar
 * drawn for a compass heading, and the From, To and For entries of a stop's menu. Tests that read
 * position or heading call newSensors() before opening those screens. Shown text is checked with
 * describe() or through assertShown. radar() renders the RadarView into a bitmap, so drawings for
 * different headings can be compared pixel by pixel.
 */
package de.talnolor.j2me;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.talnolor.android.RadarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The current position (from the location service), the stations and places near it or near a
 * stop, the radar, and the stop menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationsPositionTest {
  private AppDriver app;

  @After
  public void stop() throws Exception {
    app.stop();
  }

  /**
   * Checks through the driver's untilShown rather than a single describe() snapshot.
   */
  private void assertShown(String text) {
    app.untilShown(text);
  }

  @Test
  public void stationsNearCurrentPositionAndRadar() throws Exception {
    app = AppDriver.start();
    app.newSensors();
    app.click(translate("REQ_LOCAL"));
    app.waitFor(TripMenuScreen.class);
    app.click(translate("GPS_NEAR"));
    app.waitFor(GpsPositionForm.class);
    // Before any fix arrives, the form shows the GPS_ST_BUILDCON text.
    assertShown(translate("GPS_ST_BUILDCON"));
    app.locate(GPS_PROVIDER, 49.201, 8.601, 20);
    // The form echoes the fix as latitude, longitude and the given accuracy in metres.
    assertShown("49.201 8.601 (20m)");
    app.click(translate("ACCEPT"));
    app.waitFor(PoiSelectionScreen.class);
    app.tick(translate("POI_SHOP"));
    app.tick(translate("POI_FOOD"));
    app.tick(translate("POI_SIGHT"));
    app.click(translate("CMD_CONTINUE"));
    // Even with these three categories ticked, the list below holds only stations, and
    // "Markthalle" is absent.
    app.waitFor(LocationSearchList.class);
    // Rows are ordered by distance, nearest first (132m, 202m, 1.5km, 1.7km, 4.7km). Distances
    // under a kilometre show in metres, and larger ones in km with one decimal.
    assertShown("Talbach Hbf\n132m\nTalbach Markt\n202m\nTalbach Nord\n1.5km\nTalbach Süd\n1.7km\nMühlental\n4.7km");
    assertFalse(AppDriver.describe().contains("Markthalle"));

    app.click("Talbach Markt");
    app.waitFor(TripMenuScreen.class);
    // The stop's menu shows the same 202m on its radar entry as the list did.
    assertShown(translate("GPS_RADAR") + "\n202m");
    Bitmap none = radar();
    app.heading(0);
    Bitmap north = radar();
    app.heading(180);
    Bitmap south = radar();
    // Before any heading is set, the radar draws nothing: its bitmap equals a fresh blank bitmap
    // of the same size and config.
    assertTrue(none.sameAs(Bitmap.createBitmap(none.getWidth(), none.getHeight(), none.getConfig())));
    assertFalse(north.sameAs(none));
    // With a heading, something is drawn, and the drawing changes between north (0) and south
    // (180).
    assertFalse(north.sameAs(south));
  }

  /**
   * Takes the first RadarView under the current screen and draws it into an ARGB_8888 bitmap of
   * its measured size. The view must already be measured, because Bitmap.createBitmap rejects a
   * width or height of 0.
   */
  private static Bitmap radar() {
    View view = AppDriver.find(AppDriver.current().getView(), RadarView.class::isInstance);
    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** Distances: a network position is approximate, a GPS fix wins over later network positions. */
  @Test
  public void distancesFollowTheBestProvider() throws Exception {
    app = AppDriver.start();
    app.newSensors();
    app.dropdown(translate("CR_START"));
    app.click(translate("SL_NEARCURRENT"));
    app.waitFor(GpsPositionForm.class);
    // The network fix comes with 150 m accuracy. In the result, later rows carry "ca.", and the
    // first row shows LOCATING_INACCURATE instead of a distance.
    app.locate(NETWORK_PROVIDER, 49.201, 8.601, 150);
    app.click(translate("ACCEPT"));
    app.waitFor(LocationSearchList.class);
    assertShown("Talbach Hbf\n" + translate("LOCATING_INACCURATE") + "\nTalbach Markt\nca. 202m\nTalbach Nord\nca. 1.5km");
    app.locate(GPS_PROVIDER, 49.2, 8.6, 10);
    app.locate(NETWORK_PROVIDER, 49.3, 8.7, 10);
    // After the GPS fix, "Talbach Markt" moves from "ca. 202m" to an exact 324m. The network fix
    // sent after it, although its stated accuracy is also 10, does not replace it.
    assertShown("Talbach Hbf\n" + translate("LOCATING_INACCURATE") + "\nTalbach Markt\n324m\nTalbach Nord\n1.6km");
    app.click("Talbach Markt");
    app.waitFor(ConnectionRequestScreen.class);
    assertShown("[|Talbach Markt]");
  }

  @Test
  public void placesByCategoryAroundAStop() throws Exception {
    app = AppDriver.start();
    app.newSensors();
    app.click(translate("REQ_LOCAL"));
    app.waitFor(TripMenuScreen.class);
    // The stop is typed in on the station input screen rather than picked from the list, and the
    // trip menu then reads "FOR Talbach Markt".
    app.click(translate("SL_CHOOSESTATION"));
    app.waitFor(StationListScreen.class);
    app.pickMenu(translate("SE_TITLE"));
    app.waitFor(StationInputScreen.class);
    app.type(translate("SE_INPUT_LOCATION"), "Talbach Markt");
    app.click(translate("CMD_VERIFY"));
    app.waitFor(TripMenuScreen.class);
    assertShown(translate("FOR") + " Talbach Markt");
    app.click(translate("GPS_NEAR"));
    // For a stop, the near entry opens the category choice directly, with no GPS form in between.
    app.waitFor(PoiSelectionScreen.class);
    // a check box's label reads on its row
    TextView box = (TextView) AppDriver.find(AppDriver.current().getView(), CheckBox.class::isInstance);
    View row = (View) box.getParent();
    while (row.getBackground() == null) {
      row = (View) row.getParent();
    }
    int back = ((ColorDrawable) row.getBackground().getCurrent()).getColor();
    assertTrue(Math.abs(Color.luminance(box.getCurrentTextColor()) - Color.luminance(back)) > 0.5);
    app.tick(translate("POI_FOOD"));
    app.tick(translate("POI_SIGHT"));
    app.click(translate("CMD_CONTINUE"));
    app.waitFor(LocationSearchList.class);
    // The stop itself heads the list with LOCATING_UNKNOWN in place of a distance, followed by
    // "Markthalle Talbach".
    assertShown("Talbach Markt\n" + translate("LOCATING_UNKNOWN") + "\nMarkthalle Talbach\n");
    assertShown("Talbach Hbf");
    assertFalse(AppDriver.describe().contains("Bahnhofsbistro") || AppDriver.describe().contains("Rathaus"));

    app.back();
    app.waitFor(PoiSelectionScreen.class);
    app.back();
    app.waitFor(TripMenuScreen.class);
    // The bike entry lists only bike rentals: "Bike rental Talbach Hbf", with no Lindenau or
    // car-sharing entries.
    app.click(translate("CALL_BIKE"));
    app.waitFor(LocationSearchList.class);
    assertShown("Bike rental Talbach Hbf");
    assertFalse(AppDriver.describe().contains("Lindenau") || AppDriver.describe().contains("Carsharing"));
  }

  @Test
  public void stopMenuFromToAndDepartures() throws Exception {
    app = AppDriver.start();
    openStopMenu("Talstadt Hbf");
    app.click(translate("FROM") + " Talstadt Hbf");
    app.waitFor(ConnectionRequestScreen.class);
    assertShown("[|Talstadt Hbf]");

    openStopMenu("Talstadt Nord");
    app.click(translate("TO") + " Talstadt Nord");
    app.waitFor(ConnectionRequestScreen.class);
    // Choosing To fills the destination, and the start field shows the SL_CURRENT text.
    assertShown(translate("SL_CURRENT"));
    assertShown("[|Talstadt Nord]");

    openStopMenu("Talstadt Nord");
    app.click(translate("FOR") + " Talstadt Nord");
    app.waitFor(DepartureRequestForm.class);
    assertShown("[|Talstadt Nord]");
  }

  /**
   * From the request screen, goes through the local menu and the station list to the given stop's
   * menu. Each call starts over, because every menu choice leaves the app on another screen.
   */
  private void openStopMenu(String station) {
    app.click(translate("REQ_LOCAL"));
    app.waitFor(TripMenuScreen.class);
    app.click(translate("SL_CHOOSESTATION"));
    app.waitFor(StationListScreen.class);
    app.click(station);
    app.waitFor(TripMenuScreen.class);
  }
}
