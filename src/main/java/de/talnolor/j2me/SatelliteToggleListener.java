/*
 * Click handler that flips the owner's map between satellite and plain view and swaps the toggle
 * button's image to the matching on or off bitmap.
 */
package de.talnolor.j2me;

import android.view.View;

class SatelliteToggleListener implements View.OnClickListener
{
	final MapScreen owner;
	
	SatelliteToggleListener(MapScreen owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(owner.mapView.isSatellite())
		{
			owner.mapView.setSatellite(false);
			owner.satelliteButtonView.setImageBitmap(owner.satelliteOffImage.getBitmap());
		}
		else
		{
			owner.mapView.setSatellite(true);
			owner.satelliteButtonView.setImageBitmap(owner.satelliteOnImage.getBitmap());
		}
	}
}
