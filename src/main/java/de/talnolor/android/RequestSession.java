/*
 * Holds one trip request and the DepartureSchedule built from the offline kernel results for it.
 * updateConfig rebuilds the schedule when the time changes. The earlier and later methods switch
 * the kernel index and adopt the new page only when it has active connections.
 */
package de.talnolor.android;

import de.talnolor.j2me.TalnolorTime;
import de.talnolor.j2me.DepartureSchedule;
import de.talnolor.j2me.TripRequest;

public class RequestSession {

   public DepartureSchedule result;
   private TripRequest request;
   private TalnolorTime loadedTime;

   public DepartureSchedule getResult() {
      return result;
   }

   public RequestSession(TripRequest request) {
      this.request = request;

      // No updateActive is called here and loadedTime stays null, so the first updateConfig always
      // reloads.
      result = new DepartureSchedule(OfflineKernel.getKernelFor(request));
   }

   public synchronized void updateConfig(TalnolorTime calendarDate) {
      // Reloads when either time is null or their millis differ, so passing the same time twice
      // leaves the schedule alone.
      if(loadedTime == null || calendarDate == null || loadedTime.getMillis() != calendarDate.getMillis()) {
         request.setRequestTime(calendarDate);
         result = new DepartureSchedule(OfflineKernel.getKernelFor(request));
         result.updateActive(calendarDate);
         loadedTime = request.getRequestTime();
      }
   }

   /**
    * Replaces result with the index 1 results when they hold connections. hasLaterConnections does
    * the same with index 0.
    */
   public boolean hasEarlierConnections() {
      DepartureSchedule page = new DepartureSchedule(OfflineKernel.getAltKernel());
      page.updateActive(request.getRequestTime());
      if (page.getActiveCount() > 0)
         result = page;
      return page.getActiveCount() > 0;
   }

   public boolean hasLaterConnections() {
      DepartureSchedule page = new DepartureSchedule(OfflineKernel.getMainKernel());
      page.updateActive(request.getRequestTime());
      if (page.getActiveCount() > 0)
         result = page;
      return page.getActiveCount() > 0;
   }
}
