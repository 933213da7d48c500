/* Stand-in for the Google Maps add-on: a linear projection of E6 coordinates around the map center. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
  private final MapView mapView;

  Projection(MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * The add-on's Projection also offers fromPixels, which this stub has no counterpart for.
   */
  public Point toPixels(GeoPoint in, Point out) {
    if (out == null) {
      out = new Point();
    }
    double scale = MapView.microDegreesPerPixel(mapView.zoom);
    out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mapView.center.getLongitudeE6()) / scale);
    out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mapView.center.getLatitudeE6()) / scale);
    return out;
  }
}
