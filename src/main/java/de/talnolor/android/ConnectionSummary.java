/*
 * Builds a summary of a native connection: departure and arrival records, a converted duration, an
 * optional title and a list of "start - end" section labels. The constructor converts the
 * endpoints and duration first, then walks the sections category by category and passes each
 * section's names to addLine, which decides between title and label. Subclasses only supply
 * getMode.
 */
package de.talnolor.android;

import de.talnolor.kernel.nativeref.NativeConnection;
import de.talnolor.nativeref.NativeRef;
import de.talnolor.kernel.nativeref.NativeSection;

import java.util.ArrayList;

public abstract class ConnectionSummary {

   private int duration;
   private String title;
   private LocationRecord departure;
   private LocationRecord arrival;
   private ArrayList lines;

   public ConnectionSummary(NativeConnection con) {
      departure = new LocationRecord(con.getDeparture());
      arrival = new LocationRecord(con.getArrival());
      duration = StationConverter.toDuration(con.getDuration());

      lines = new ArrayList();

      loadSections(con);
   }

   private void loadSections(NativeConnection con) {

      // Categories are walked in this fixed order, so lines holds every category 0 label first,
      // then category 1, and so on.
      int[] categories = new int[] { 0, 1, 2, 3, 4, 5 };

      for (int i = 0; i < categories.length; i++) {
         int cat = categories[i];
         for (int index = 0; index < con.getSectionCount(cat); index++) {
            NativeRef sectHandle = con.getSection(cat, index);
            NativeSection sect = sectHandle.get();

            String endName = StationConverter.readName(sect.getEnd());
            String startName = StationConverter.readName(sect.getStart());

            addLine(cat, index, startName, endName);

            // The section is closed only after both names have been read from it.
            sect.close();
         }
      }
   }

   public abstract int getMode();

   public String getLine(int index) {
      return (String) lines.get(index);
   }

   /**
    * Sections with either name null are dropped, and title stays null when category 3 has no
    * sections. Example: category 3 index 0 ending at X sets title X and adds no label; category 3
    * index 1 from A to B adds "A - B".
    */
   protected void addLine(int cat, int index, String start, String end) {
      // the first section of category 3 supplies the title
      if (index == 0 && cat == 3) {
         title = end;
      } else if (start != null && end != null) {
         lines.add(start + " - " + end);
      }
   }

   public int getLineCount() {
      return lines.size();
   }

   public int getDuration() {
      return duration;
   }

   public String getTitle() {
      return title;
   }

   public int getDepartureTime() {
      return departure.getDepartureTime();
   }

   public int getArrivalTime() {
      return arrival.getArrivalTime();
   }

   public String getDepartureName() {
      // Returns "---" when the record has no location.
      return departure.getLocation() == null ? "---" : departure.getLocation()
            .getName();
   }

   public String getArrivalName() {
      return arrival.getLocation() == null ? "---" : arrival.getLocation()
            .getName();
   }

}
