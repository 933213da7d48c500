/*
 * Checks the pieces the offline search relies on, below the screens. These are packed kernel times
 * and dates read as TalnolorTime, request times turned into kernel dates, RequestRefiner resolving
 * typed names, and OfflineKernel deciding when to recalculate. Also covered are
 * DelayedAutoCompleteView filtering text typed during a running filter, and RequestSession with
 * TimeNavigator paging the results. Tests that need the kernel or stations start an AppDriver and
 * stop it in finally. firstDayRequest builds the shared Talstadt Hbf to Seedorf request they page.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.android.DelayedAutoCompleteView;
import de.talnolor.android.OfflineKernel;
import de.talnolor.android.RequestRefiner;
import de.talnolor.android.RequestSession;
import de.talnolor.android.StationConverter;
import de.talnolor.nativeref.DateTime;
import de.talnolor.nativeref.TripDate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the offline jobs rest on: the kernel's dates and times, refining a request, reusing results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineRulesTest {

  /** A kernel time (packed day, hour, minute) on a connection's date, as the screens show it. */
  private static String shown(long date, int time) {
    // Wraps the ddMMyyyy number in a TripDate and the packed time in a DateTime, then encodes both
    // for createDateTime. Calendar.MONTH counts from zero, hence the plus one.
    TalnolorTime t = LocaleTimeUtil.createDateTime(StationConverter.encodeDate(new TripDate(date)),
        StationConverter.encodeDateTime(new DateTime(time)));
    return String.format("%02d.%02d.%04d %02d:%02d", t.getField(Calendar.DAY_OF_MONTH), t.getField(Calendar.MONTH) + 1,
        t.getField(Calendar.YEAR), t.getField(Calendar.HOUR_OF_DAY), t.getField(Calendar.MINUTE));
  }

  @Test
  public void kernelTimesShowOnTheirDay() {
    // a train at 08:00 on day D shows as D 08:00; day 1 is the day after, across month, year and leap day
    assertEquals("16.12.2026 08:00", shown(16122026L, 80000));
    // 1003300 is day 1 at 00:33, so on 16 December it shows as 17 December 00:33.
    assertEquals("17.12.2026 00:33", shown(16122026L, 1003300));
    // One day on from 31 December rolls the year over to 1 January 2027.
    assertEquals("01.01.2027 00:05", shown(31122026L, 1000500));
    // 1235900 is day 1 at 23:59, so 28 February 2028 moves to the leap day, 29 February.
    assertEquals("29.02.2028 23:59", shown(28022028L, 1235900));
    // 1070000 on 29 February is day 1 at 07:00, which gives 1 March.
    assertEquals("01.03.2028 07:00", shown(29022028L, 1070000));
    // A null time encodes as -1.
    assertEquals(-1, StationConverter.encodeDateTime(null));
    // durations in minutes, days included
    assertEquals(47, StationConverter.toDuration(new DateTime(4700)));
    // 1013000 is 1 day, 01:30, which is 1440 + 90 = 1530 minutes, that is 25 * 60 + 30.
    assertEquals(25 * 60 + 30, StationConverter.toDuration(new DateTime(1013000)));
  }

  @Test
  public void requestTimeReachesTheKernelUnchanged() {
    // Day number 0 with time 1435 gives 14:35. The date fields are then set to 16 December 2026,
    // where month 11 is December.
    TalnolorTime request = LocaleTimeUtil.createDateTime(0, 1435);
    request.setField(Calendar.DAY_OF_MONTH, 16);
    request.setField(Calendar.MONTH, 11);
    request.setField(Calendar.YEAR, 2026);
    TripDate date = StationConverter.decodeDate(request);
    assertEquals("16.12.2026", date.getDay() + "." + date.getMonth() + "." + date.getYear());
    // Decoding to a TripDate and encoding it back must give the same day number as toDayNumber.
    assertEquals(LocaleTimeUtil.toDayNumber(request), StationConverter.encodeDate(StationConverter.decodeDate(request)));
    DateTime time = StationConverter.decodeTime(request);
    // The decoded kernel time carries day offset 0, then the hour and minute.
    assertEquals("0 14:35", time.getDay() + " " + time.getHour() + ":" + time.getMinute());
  }

  @Test
  public void refinerTakesSingleMatchesAndKernelReusesOnlyTheSameRequest() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      ConnectionRequestScreen form = (ConnectionRequestScreen) AppDriver.current();
      StopLocation target = new StopLocation("Seedo");
      target.setCurrent(true);
      StopLocation via = new StopLocation("bergh");
      via.setCurrent(true);
      TripRequest request = new TripRequest(StationListScreen.findStation("Talstadt Hbf"), target, null);
      request.setVia(via);
      RequestRefiner refiner = new RequestRefiner(request, form);
      // Target and via are both typed fragments, so the refiner reports something ambiguous before
      // refining.
      assertTrue(refiner.hasAmbiguous());
      // each typed name has one offline match: it replaces the text, nothing is left to pick
      assertFalse(refiner.refine());
      assertEquals(8010020, request.getTarget().getLocationId());
      assertEquals("Bergheim", request.getVia().getName());
      assertEquals(8010010, request.getVia().getLocationId());
      assertFalse(refiner.hasAmbiguous());

      request.setRequestTime(new TalnolorTime());
      // The first load of the request returns true. Loading the unchanged request again returns
      // false, while a change to products or via makes it return true again.
      assertTrue(OfflineKernel.loadRequest(request));
      assertFalse(OfflineKernel.loadRequest(request));
      request.setProducts("00000100000000");
      assertTrue(OfflineKernel.loadRequest(request));
      // With this product setting, the request has no offline results.
      assertFalse(OfflineKernel.hasOfflineResults(request));
      request.setVia(null);
      assertTrue(OfflineKernel.loadRequest(request));
      request.setProducts(null);
      // With neither via nor products, the plain Talstadt Hbf to Seedorf request has results.
      assertTrue(OfflineKernel.hasOfflineResults(request));
    } finally {
      app.stop();
    }
  }

  @Test
  public void textTypedWhileTheDelayedFilterRunsIsFilteredToo() throws Exception {
    // A thread-safe list, because performFiltering adds to it on the field's timer thread while
    // the test thread reads it.
    List<String> filtered = new CopyOnWriteArrayList<String>();
    // running signals that filtering of the first text has begun. typed holds that filter until
    // the second text has been set.
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch typed = new CountDownLatch(1);
    DelayedAutoCompleteView field = new DelayedAutoCompleteView(RuntimeEnvironment.getApplication()) {
      @Override
      protected void performFiltering(CharSequence text, int keyCode) {
        filtered.add(text.toString());
        running.countDown();
        try {
          // Blocks the filter thread so that setText("talb") happens while it runs. An interrupt
          // simply ends the wait.
          typed.await();
        } catch (InterruptedException e) {
        }
      }
    };
    field.setText("tal");
    assertTrue(running.await(5, TimeUnit.SECONDS));
    // typed on while the filter of "tal" still runs on its timer's thread
    field.setText("talb");
    typed.countDown();
    // Waits 1.5 s so that the delayed filter for talb can run after the first one returns. The
    // list must then hold both texts in order.
    Thread.sleep(1500);
    assertEquals(Arrays.asList("tal", "talb"), filtered);
  }

  /** Talstadt Hbf - Seedorf on the plan's first day at 06:00: the first IC leaves at 06:05, nothing runs before. */
  private static TripRequest firstDayRequest() {
    // Day 0 with time 600 gives 06:00, and the date is then set to 1 January 2024, with month 0 as
    // January.
    TalnolorTime time = LocaleTimeUtil.createDateTime(0, 600);
    time.setField(Calendar.DAY_OF_MONTH, 1);
    time.setField(Calendar.MONTH, 0);
    time.setField(Calendar.YEAR, 2024);
    return new TripRequest(StationListScreen.findStation("Talstadt Hbf"), StationListScreen.findStation("Seedorf"), time);
  }

  @Test
  public void earlierWithNothingEarlierKeepsThePage() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      TripRequest request = firstDayRequest();
      RequestSession session = new RequestSession(request);
      session.updateConfig(request.getRequestTime());
      // Once updateConfig has run the search from the request time, there is nothing earlier, and
      // the first entry departs at 605, that is 06:05.
      assertFalse(session.hasEarlierConnections());
      assertEquals(605, session.getResult().getEntry(0).getSpan(0));
    } finally {
      app.stop();
    }
  }

  @Test
  public void afterPagingTheSameRequestIsCalculatedAgain() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      TripRequest request = firstDayRequest();
      RequestSession session = new RequestSession(request);
      // the kernel pages to nothing earlier, then to the later page; the same request is counted
      // and shown from its own time again
      session.hasEarlierConnections();
      assertTrue(OfflineKernel.hasOfflineResults(request));
      assertTrue(session.hasLaterConnections());
      // A new session for the same request must start from 06:05 again, not from the page the
      // kernel last paged to.
      session = new RequestSession(request);
      session.updateConfig(request.getRequestTime());
      assertEquals(605, session.getResult().getEntry(0).getSpan(0));
    } finally {
      app.stop();
    }
  }

  @Test
  public void aStoredPlanBesideTheOfflineResultsIsNotCountedToo() throws Exception {
    AppDriver app = AppDriver.start();
    try {
      StopLocation hbf = new StopLocation("Talbach Hbf");
      StopLocation lindenau = new StopLocation("Lindenau");
      // Stores a Talbach Hbf to Lindenau plan and loads it for its start date at 12:00, so both
      // stored and offline results exist.
      byte[] data = StoredRulesTest.plan("8101", "8107");
      RelationList.storeRelation(hbf, lindenau, data);
      DataLoader stored = new DataLoader(new TripRequest(hbf, lindenau, null));
      stored.updateForDate(LocaleTimeUtil.createDateTime(new BinaryDataReader(data).getStartDate(), 1200));
      TripRequest request = firstDayRequest();
      RequestSession session = new RequestSession(request);
      session.updateConfig(request.getRequestTime());
      // the offline results take the stored plan's place, as itemAt reads them
      TimeNavigator list = new TimeNavigator(request, null, stored, session);
      // The navigator's count must equal the offline session's active count alone, not that count
      // plus the stored plan's entries.
      assertEquals(session.getResult().getActiveCount(), list.getCount());
    } finally {
      app.stop();
    }
  }
}
