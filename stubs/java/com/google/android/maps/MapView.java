/*
 * Stand-in for the Google Maps add-on: a blank map View (no tiles) that draws its overlays through
 * a simple linear projection of E6 coordinates around its center and zoom level.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
  private final List<Overlay> overlays = new ArrayList<Overlay>();
  private final MapController controller = new MapController(this);
  private final Projection projection = new Projection(this);
  private boolean satellite = false;
  GeoPoint center = new GeoPoint(0, 0);
  int zoom = 1;
  // a span asked for before the view had a size; applied once it has one
  int pendingLatSpan = -1;
  int pendingLonSpan = -1;

  /**
   * apiKey is ignored here; the add-on's MapView uses it to load map tiles.
   */
  public MapView(Context context, String apiKey) {
    super(context);
  }

  public MapController getController() {
    return controller;
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  public Projection getProjection() {
    return projection;
  }

  public GeoPoint getMapCenter() {
    return center;
  }

  public int getLatitudeSpan() {
    return (int) (getHeight() * microDegreesPerPixel(zoom));
  }

  public int getLongitudeSpan() {
    return (int) (getWidth() * microDegreesPerPixel(zoom));
  }

  public boolean isSatellite() {
    return satellite;
  }

  public void setSatellite(boolean on) {
    satellite = on;
    invalidate();
  }

  /** As on the real map: the world is 256 * 2^zoom pixels wide for 360 degrees. */
  static double microDegreesPerPixel(int zoom) {
    return 360000000.0 / (256.0 * (1L << zoom));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (pendingLatSpan >= 0 && w > 0 && h > 0) {
      controller.zoomToSpan(pendingLatSpan, pendingLonSpan);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Satellite mode only darkens the blank background here, where the add-on would show satellite
    // imagery.
    canvas.drawColor(satellite ? 0xff33402f : 0xffeeebe3);
    for (Overlay overlay : overlays) {
      overlay.draw(canvas, this, false);
    }
  }
}
