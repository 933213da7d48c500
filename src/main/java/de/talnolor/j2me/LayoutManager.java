/*
 * Looks up a style name as a field name in generated resource classes by reflection and applies
 * the ids it finds to a RouteItemView. applyLayout searches the drawable, color, divider and
 * vdivider classes in turn for a static field with exactly that name and reads its int value. A
 * class without a match, or a reflection error (which is logged), leaves the default: 0, or TA_DEF
 * for the text colour. The four results become the item's background, text colour, icon and state.
 */
package de.talnolor.j2me;

import android.util.Log;

import de.talnolor.android.dbcairo.R;

import java.lang.reflect.Field;

public class LayoutManager
{
	
	private static LayoutManager instance = null;
	
	private LayoutManager() {
	}
	
	public static LayoutManager getInstance()
	{ 
		// The single instance is created on the first call.
		if(instance == null) {
			instance = new LayoutManager();
		}
		return instance;
	}
	
	public static void prepare() { }
	
	//  Changes the layout of the RouteItemView dynamically.
  
	public void applyLayout(RouteItemView item, String itemName, boolean superView) {
		
		// Zero means no background; DateTimeRow checks for this value before applying one.
		int layoutId = 0;
		
		try {
			// Hintergrund setzen
			Field[] fields = de.talnolor.android.R.drawable.class.getFields();
			for(int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				if(name.equals(itemName)) {
					// getInt with null reads a static field; the first field whose name matches
					// wins.
					layoutId = fields[i].getInt(null);
					break;
				}
			}
		} catch(Exception e) {
			Log.e("LayoutManager.setLayout", "kann Hintergrund nicht setzen <" + itemName + "> verwende Standard", e);
		}
    
		// The default text colour when no color field matches.
		int textStyle = R.color.TA_DEF;

		try {
			// Textstyle definieren
			Field[] fields = de.talnolor.android.R.color.class.getFields();
			for(int i = 0; i < fields.length; i++) {
				Field aField = fields[i];
				String name = aField.getName();
				if(name.equals(itemName)) {
					textStyle = aField.getInt(null);
					break;
				}
			}
		} catch(Exception e) {
			Log.e("LayoutManager.setLayout", "kann Textfarbe nicht setzen <" + itemName + "> verwende Standard", e);
		}
    
		int iconId = 0;
    
		try {
			// Trennelement definieren
			Field[] fields = de.talnolor.android.R.divider.class.getFields();
			for(int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				if(name.equals(itemName)) {
					iconId = fields[i].getInt(null);
					break;
				}   
			}
		} catch(Exception e) {
			Log.e("LayoutManager.setLayout", "kann Trennlinie nicht setzen <" + itemName + "> ", e);
		}
		
		int vdividerId = 0;
		
		try {
			// vertikales Trennelement definieren
			Field[] fields = de.talnolor.android.R.vdivider.class.getFields();
			for(int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				if(name.equals(itemName)) {
					vdividerId = fields[i].getInt(null);
					break;
				}   
			}
		} catch (Exception e) {
			Log.e("LayoutManager.setLayout", "kann Trennlinie nicht setzen <" + itemName + "> ", e);
		}
    
		// All four ids are applied even when zero, so an earlier style's resources are replaced.
		item.setBackgroundRes(layoutId);
		item.setTextColorRes(textStyle);
		item.setIconRes(iconId);
		// The vertical divider id is stored as the item's state, which DateTimeRow reads to draw
		// the divider between time and date.
		item.setState(vdividerId);
	}
}
