package de.talnolor.j2me;

import android.view.View;

class ZoomInClickListener2 implements View.OnClickListener {
    final MapScreen owner;
    
  ZoomInClickListener2(MapScreen owner) {
   this.owner = owner;
  }

  @Override
  public void onClick(View v) {
   // Delegates straight to the owner's map controller. No zoom limit is checked here.
   owner.mapController.zoomIn();
  }
  
 }
