/*
 * Holds one stop of a journey, parsed from a '|'-separated record, together with its screen,
 * provider, list index and display label.
 */
package de.talnolor.j2me;

class JourneyEntry
{
  final FollowAssistant screen;
  RouteItemView provider;
  int index;
  String name;
  int coordX;
  int coordY;
  
  String label, infoA, infoB, infoC, infoD;
  private String infoE;
  private int id;
  
  
  public JourneyEntry(FollowAssistant follow_assi, String info, RouteItemView spfc_prov, int spfc_index)
  {
	this.screen = follow_assi;
	this.provider = spfc_prov;
	this.index = spfc_index;
	
    // The record needs at least nine fields: id, name, x and y coordinates, then infoA to infoE.
    // The id and both coordinates must be integers, or parseInt throws.
    String[] s = TextUtils.split(info,new String(new char[]{'|'}));
    id     = Integer.parseInt(s[0]);
    name   = s[1];
    coordX = Integer.parseInt(s[2]);
    coordY = Integer.parseInt(s[3]);
    infoA  = s[4];
    infoB  = s[5];
    infoC  = s[6];
    infoD  = s[7];
    infoE  = s[8];
	  
    this.label = follow_assi.trip.getCollapsedKey(spfc_index);
    String to = follow_assi.trip.getExtra(spfc_index);
    // An extra of "---" means there is no destination. Otherwise it is appended, e.g. key S1 and
    // extra Central give "S1 (TO Central)" while TO is untranslated.
    if (!to.equals("---")) this.label += " (" + LocaleTimeUtil.translate("TO") + " " + to + ")";

  }
  
}
