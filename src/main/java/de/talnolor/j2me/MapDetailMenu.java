/*
 * Builds a detail screen for one part of a journey. It has a header whose text depends on the
 * part's kind and weight, one row per stop of that part, and a final show-map row. onAction
 * handles the screen's commands. It opens the map or route request for the same journey and part,
 * returns to the calling screen, or shows the selected stop's texts in a dialog that comes back
 * here.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DrawableImage;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;
import java.util.Hashtable;
import java.util.Vector;

public class MapDetailMenu extends FormScreen implements ActionListener
{
	private Command mapAction 		= new Command (
											LocaleTimeUtil.translate ("MAP_MAP"), 
												Command.TYPE_ITEM, 
													1
							);
	
	private Command routeAction =     
							new Command (
									LocaleTimeUtil.translate ("MAP_MAP"), 
										Command.TYPE_ITEM, 
											2
									);
										
	private RouteItemView showMapItem =     
						new RouteItemView (
								new IconSprite ("buttons", "MAP"), 
									LocaleTimeUtil.translate ("DET_SHOW_MAP")
								);
							
	private BinaryDeparture journey;
	private StopLocation options;
	private int tripIndex;
	private Screen listener;
	
	public
	MapDetailMenu (
		BinaryDeparture journey, 
		int tripIndex, 
		StopLocation options, 
		Screen listener	
	)
	{
		this.journey = journey;
		this.options = options;
		this.tripIndex = tripIndex;
		this.listener = listener;
		
		if (options != null)
		{
			addItem (mapAction);
		}
				
		addItem (backCommand);
		
		setActionListener (this);
		
		StringBuffer tw = new StringBuffer ();
		
		// Kind 1 picks one header text and any other kind picks the second. A weight of 0 or more
		// is appended with a unit text that is singular only for exactly 1. So weight 5 gives " 5
		// " plus the DET_MIN text, and a negative weight adds nothing.
		if (journey.getKind (tripIndex) == 1)
		{
			tw.append (LocaleTimeUtil.translate ("DET_FUSSWEG"));
		}
		else
		{
			tw.append (LocaleTimeUtil.translate ("DET_UEBERG"));	
		}
		
		int w = journey.getWeight (tripIndex);
					
		if (w >= 0)
		{
			tw.append (" ").append (w).append (" ");
			
			if (w == 1)
			{
				tw.append (LocaleTimeUtil.translate ("DET_1MIN"));
			}
			else
			{
				tw.append (LocaleTimeUtil.translate ("DET_MIN"));
			}
		}			
		
		setSingleItem (
			new RouteItemView (
				new IconSprite 
					(Talnolor.logoImage), 
						tw.toString ()
				)
			);
		
		//
		//Load map icons
		//
		
		DrawableImage mapIcons = null;
		
		try 
		{
			// If the image cannot be loaded, mapIcons stays null and every stop row is built
			// without an icon.
			mapIcons = DrawableImage.load ("/map.png");
		}
		catch (Exception e) {/*icons are optional*/}
				
		Hashtable iconNames = LocaleTimeUtil.loadProperties ("map");
		
		Vector tmp = new Vector ();
		
		int routeLength = journey.getRouteLength (tripIndex);
		
		for (int i = 0; i < routeLength; i++)
		{
			journey.getStopText (tripIndex, i);
			
			// The stop text is looked up in the map properties. The value found must parse as an
			// index into map.png; otherwise the row gets no icon.
			String p = (String) iconNames.get (journey.getStopText (tripIndex, i));
			
			IconSprite icon = null;
			
			if (p != null && mapIcons != null)
			{
				try 
				{
					int iconIndex = Integer.parseInt (p);
					
					icon = new IconSprite (mapIcons, iconIndex);
				}
				catch (NumberFormatException nfe)
				{
					icon = null;
				}
			}
			
			String stopText = journey.getTextAt (this.tripIndex, i);
			String time = journey.getNameAt  (this.tripIndex, i);
			
			// A null, empty or "---" name becomes a blank second text on the row.
			if (time == null || time.length () == 0 || time.equals ("---"))
			{
				time = "";
			}
			
			RouteItemView rv = new RouteItemView (icon, stopText, time);
			
			// The first row gets the top style, the last row the closing style and all others the
			// member style. A single stop takes only the top style, because the first test wins.
			if (i == 0)
			{
				rv.setStyleQuiet ("TA_GROUP_TOP");
			}
			else
			if (i == routeLength - 1)
			{
				rv.setStyleQuiet ("TA_GROUP_LAST");
			}
			else
			{
				rv.setStyleQuiet ("TA_GROUP_MEMBER");
			}
			tmp.addElement (rv);
		}
		
		showMapItem.setStyleQuiet ("TA_NEXT");
		
		tmp.addElement (showMapItem);
		
		RouteItemView[] allItems = new RouteItemView [tmp.size ()];
		tmp.copyInto (allItems);
		
		setItemsKeepSelection (allItems);
	}
	
	@Override
	public void
	onAction (
		Command cmd, 
		Screen src
	)
	{
		// OK on the show-map row is caught here, before the general OK case below. The map and
		// route requests differ only in the last flag, and a failing request shows an error dialog
		// that returns to listener.
		if (cmd.equals (mapAction) || (cmd.equals (okCommand) && getSelectedItem () == showMapItem))
		{
			try 
			{
				ScreenController.getInstance (Talnolor.instance)
					.switchTo (
						RequestHelper.request (
							listener, options, journey, tripIndex, true
						)
					);
			}
			catch (AppException ae)
			{
				ScreenController.getInstance (Talnolor.instance)
					.switchTo (
						new MessageDialog (LocaleTimeUtil.translate ("CAP_ERROR"), LocaleTimeUtil.translate ("MAP_ERR_SHOW"), listener)
					);
			}
		}
		else
		if (cmd.equals (routeAction))
		{
			try 
			{
				ScreenController.getInstance (Talnolor.instance)
					.switchTo (
						RequestHelper.request (
							listener, options, journey, tripIndex, false
						)
					);
			}
			catch (AppException ae)
			{
				ScreenController.getInstance (Talnolor.instance)
					.switchTo (
						new MessageDialog (LocaleTimeUtil.translate ("CAP_ERROR"), LocaleTimeUtil.translate ("MAP_ERR_SHOW"), listener)
					);
			}
		}
		else
		if (cmd.equals (backCommand))
		{
			ScreenController.getInstance (Talnolor.instance)
				.switchTo (listener);
		}
		else
		if (cmd.equals (okCommand))
		{
			// Stops come first in the item list, so the selected index is also the stop index. The
			// name is appended after a blank line unless it equals "---".
			String md = journey.getTextAt (tripIndex, getSelectedIndex ());
			String tm = journey.getNameAt (tripIndex, getSelectedIndex ());
			
			String message = md;
			
			if (!tm.equals ("---"))
			{
				message = message + "\n\n" + tm;
			}
			
			ScreenController.getInstance (Talnolor.instance)
				.switchTo (
					new MessageDialog (LocaleTimeUtil.translate ("CAP_INFO"), message, this)
				);
		}
	}
}
