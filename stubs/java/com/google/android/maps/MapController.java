/* Stand-in for the Google Maps add-on: moves and zooms the stand-in MapView. */
package com.google.android.maps;

public class MapController {
  private static final int MIN_ZOOM = 1;
  private static final int MAX_ZOOM = 21;
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public boolean zoomIn() {
    int old = mapView.zoom;
    return setZoom(old + 1) != old;
  }

  public boolean zoomOut() {
    int old = mapView.zoom;
    return setZoom(old - 1) != old;
  }

  public int setZoom(int level) {
    mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    mapView.invalidate();
    return mapView.zoom;
  }

  /**
   * Moves the center at once; the add-on's controller also has animateTo for a gradual pan, which
   * this stub lacks.
   */
  public void setCenter(GeoPoint point) {
    mapView.center = point;
    mapView.invalidate();
  }

  /** Picks the closest zoom at which both spans fit into the view. */
  public void zoomToSpan(int latSpanE6, int lonSpanE6) {
    int w = mapView.getWidth();
    int h = mapView.getHeight();
    if (w <= 0 || h <= 0) {
      mapView.pendingLatSpan = latSpanE6;
      mapView.pendingLonSpan = lonSpanE6;
      return;
    }
    mapView.pendingLatSpan = -1;
    int level = MAX_ZOOM;
    while (level > MIN_ZOOM
        && (w * MapView.microDegreesPerPixel(level) < lonSpanE6 || h * MapView.microDegreesPerPixel(level) < latSpanE6)) {
      level--;
    }
    setZoom(level);
  }
}
