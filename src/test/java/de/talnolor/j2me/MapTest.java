/*
 * Checks the map features reached from a searched connection: a footpath route with zoom,
 * satellite and panel toggles, a station's site plan, and nearby places shown on the map. The
 * tests share the field app, which the @After method stops. firstTime picks the first hh:mm text
 * on screen and is also called by other test classes. assertRouteDrawn renders the MapView into a
 * bitmap and checks each route point against it.
 */
package de.talnolor.j2me;

import static de.talnolor.j2me.LocaleTimeUtil.translate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A footpath, the stations near a stop and a station's site plan on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
  private AppDriver app;

  @After
  public void stop() throws Exception {
    app.stop();
  }

  @Test
  public void footpathOnTheMapWithZoomSatelliteAndSettings() throws Exception {
    app = AppDriver.start();
    app.searchOnline("Talbach Markt", "Talbach Hbf");
    String[] rows = AppDriver.describe().split("\n");
    String walkArrival = null;
    // Looks for a row reading 0:05 two rows below another row; the row above is kept as
    // walkArrival and later picks the footpath connection. The last match wins, and walkArrival
    // stays null if no row matches.
    for (int i = 0; i + 2 < rows.length; i++) {
      walkArrival = rows[i + 2].equals("0:05") ? rows[i] : walkArrival;
    }
    // the footpath-only connection gets no calendar entry
    app.longClick(walkArrival, translate("CMD_SAVE_CALEN"));
    app.waitForText(translate("CAL_NOSAVED"), 5000);
    app.back();
    app.waitFor(ConnectionOverviewScreen.class);
    app.click(walkArrival);
    app.waitFor(ConnectionScreen.class);
    app.click(translate("DET_FUSSWEG") + " 5 " + translate("DET_MIN"));
    app.waitFor(MapDetailMenu.class);
    app.waitForText("Walk to Talbach Hbf", 5000);
    app.click(translate("DET_SHOW_MAP"));
    MapScreen map = app.waitFor(MapScreen.class);
    assertRouteDrawn(map);

    // The latitude span before zooming. Panel child 1 must halve it, allowing 1 for rounding, and
    // child 0 must restore it exactly, so the order of the two clicks matters.
    int span = map.mapView.getLatitudeSpan();
    map.panel.getChildAt(1).performClick();
    assertEquals(span / 2, map.mapView.getLatitudeSpan(), 1);
    map.panel.getChildAt(0).performClick();
    assertEquals(span, map.mapView.getLatitudeSpan());
    map.satelliteButtonView.performClick();
    assertTrue(map.mapView.isSatellite());
    // The settings view toggles the panel: the first click hides it with GONE and the second shows
    // it again.
    map.settingsView.performClick();
    assertEquals(View.GONE, map.panel.getVisibility());
    map.settingsView.performClick();
    assertEquals(View.VISIBLE, map.panel.getVisibility());

    // the details' own map row of the footpath
    app.back();
    app.waitFor(ConnectionScreen.class);
    app.click(translate("DET_SHOW_MAP"));
    assertRouteDrawn(app.waitFor(MapScreen.class));
  }

  /** The first time on the screen: the departure of the first connection. */
  static String firstTime() {
    for (String text : AppDriver.describe().split("\n")) {
      // Only exact two-digit hh:mm texts count, so a duration such as 0:47 is skipped. The method
      // returns null when the screen has no such text.
      if (text.matches("\\d\\d:\\d\\d")) {
        return text;
      }
    }
    return null;
  }

  private static Bitmap render(MapScreen map) {
    // Draws the MapView into an ARGB bitmap of its own size so that pixels can be read back. This
    // relies on the native graphics mode the classes run with.
    Bitmap shown = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
    map.mapView.draw(new Canvas(shown));
    return shown;
  }

  /** Every point of the route lies inside the map, and something is drawn where it projects. */
  private static void assertRouteDrawn(MapScreen map) {
    Bitmap shown = render(map);
    BinaryDeparture route = map.getRouteOverlay().getRoute();
    int section = map.getRouteOverlay().getRouteIndex();
    // The footpath's section holds exactly three coordinates.
    assertEquals(3, route.getSectionLength(section));
    for (int i = 0; i < route.getSectionLength(section); i++) {
      int[] xy = route.getCoordinates(section, i);
      // Each coordinate pair comes x first, so xy[1] goes in as latitude and xy[0] as longitude.
      Point p = map.mapView.getProjection().toPixels(new GeoPoint(xy[1], xy[0]), null);
      assertTrue(p + " outside", p.x >= 0 && p.y >= 0 && p.x < shown.getWidth() && p.y < shown.getHeight());
      // The pixel at (0,0) stands for the background. Each projected route point must have a
      // different colour.
      assertTrue(p + " not drawn", shown.getPixel(p.x, p.y) != shown.getPixel(0, 0));
    }
  }

  @Test
  public void sitePlanAndStationsNearbyOnTheMap() throws Exception {
    app = AppDriver.start();
    app.searchOnline("Talbach Hbf", "Lindenau");
    String departure = firstTime();
    app.click(departure);
    app.waitFor(ConnectionScreen.class);
    app.click(departure);
    app.waitFor(TripMenuScreen.class);
    app.click(translate("LINFO_PLAN"));
    app.waitFor(MapPlanPanel.class);
    // The site plan's content must contain this exact img tag for the station's plan tile.
    app.waitForText("<img src=\"http://127.0.0.1:18080/lageplan/tiles/8101_3.png\"", 5000);
    app.back();
    app.waitFor(TripMenuScreen.class);
    app.click(translate("GPS_NEAR"));
    app.waitFor(PoiSelectionScreen.class);
    // Ticks three place categories before the search goes on.
    for (String poi : new String[] {"POI_SHOP", "POI_FOOD", "POI_SIGHT"}) {
      app.tick(translate(poi));
    }
    app.click(translate("CMD_CONTINUE"));
    app.waitFor(LocationSearchList.class);
    app.waitForText("Mühlental", 5000);
    app.click(translate("DET_SHOW_MAP"));
    MapScreen map = app.waitFor(MapScreen.class);
    assertEquals(5, map.getRouteOverlay().getPlaceList().getResults().size());
    // the station in the centre box is ringed in red
    Bitmap shown = render(map);
    boolean ring = false;
    // Samples the pixels 17 to 22 to the right of the centre on the middle row. A single pixel
    // with red above 200 and green below 150 counts as the ring.
    for (int d = 17; d < 23; d++) {
      int color = shown.getPixel(shown.getWidth() / 2 + d, shown.getHeight() / 2);
      ring |= Color.red(color) > 200 && Color.green(color) < 150;
    }
    assertTrue(ring);
    app.back();
    app.waitFor(LocationSearchList.class);

    // asked for with its map, as the nearby search of a target is, the list opens the map itself
    app.back();
    // requestShowMap is called on the selection screen before continuing, so this time the list
    // opens MapScreen by itself, without a DET_SHOW_MAP click.
    app.waitFor(PoiSelectionScreen.class).requestShowMap();
    app.click(translate("CMD_CONTINUE"));
    assertEquals(5, app.waitFor(MapScreen.class).getRouteOverlay().getPlaceList().getResults().size());
  }
}
