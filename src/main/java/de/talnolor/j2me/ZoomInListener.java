/*
 * Click handler for the map's plus button; it keeps its MapScreen and reads its controller at each
 * click.
 */
package de.talnolor.j2me;

import android.view.View;

class ZoomInListener implements View.OnClickListener {
    final MapScreen owner;
    
  ZoomInListener(MapScreen owner) {
   this.owner = owner;
  }

  @Override
  public void onClick(View v) {
   // Delegates straight to the owner's map controller. No zoom limit is checked here.
   owner.mapController.zoomIn();
  }
  
 }
