/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * A plain Activity: the add-on's map service is not rebuilt.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
  protected abstract boolean isRouteDisplayed();
}
