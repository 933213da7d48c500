package de.talnolor.android;

import de.talnolor.j2me.TalnolorTime;
import de.talnolor.j2me.DepartureSchedule;
import de.talnolor.j2me.TripRequest;
import de.talnolor.kernel.nativeref.SearchResults;

/**
 * Holds one trip request and the schedule built from the kernel's current results.
 */
public class RequestSession {

   public DepartureSchedule result;
   private TripRequest request;
   private TalnolorTime loadedTime;

   public DepartureSchedule getResult() {
      return result;
   }

   public RequestSession(TripRequest request) {
      this.request = request;

      SearchResults kernel = OfflineKernel.getKernelFor(request);
      result = new DepartureSchedule(kernel);
   }

   public synchronized void updateConfig(TalnolorTime calendarDate) {
      // A null date or a first call always reloads. An unchanged time in millis skips the reload.
      if(loadedTime == null || calendarDate == null || loadedTime.getMillis() != calendarDate.getMillis()) {
         request.setRequestTime(calendarDate);
         SearchResults kernel = OfflineKernel.getKernelFor(request);
         result = new DepartureSchedule(kernel);
         result.updateActive(calendarDate);
         loadedTime = request.getRequestTime();
      }
   }

   /**
    * Replaces result with the index 1 results when they hold connections. hasLaterConnections does
    * the same with index 0.
    */
   public boolean hasEarlierConnections() {
      SearchResults kernel = OfflineKernel.getAltKernel();
      DepartureSchedule page = new DepartureSchedule(kernel);
      page.updateActive(request.getRequestTime());
      if (page.getActiveCount() > 0)
         result = page;
      return page.getActiveCount() > 0;
   }

   public boolean hasLaterConnections() {
      SearchResults kernel = OfflineKernel.getMainKernel();
      DepartureSchedule page = new DepartureSchedule(kernel);
      page.updateActive(request.getRequestTime());
      if (page.getActiveCount() > 0)
         result = page;
      return page.getActiveCount() > 0;
   }
}
