package de.talnolor.j2me;

import static de.talnolor.j2me.StoredOrderTest.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.android.recordstore.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Relations match by stations and days and run on their days; favourites beyond MAX_FAV; due times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredRulesTest {
  /**
   * Sends the body as UTF-8 and returns the raw response bytes. For a status of 400 or more it
   * reads the error stream, because HttpURLConnection.getInputStream throws on such codes, so the
   * error body comes back instead.
   */
  private static byte[] post(String url, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      return bytes.toByteArray();
    }
  }

  /** A relation's plan as the stand-in server delivers it: order, poll, data. */
  static byte[] plan(String from, String to) throws Exception {
    return plan(from, to, "");
  }

  static byte[] plan(String from, String to, String products) throws Exception {
    // The order reply and the poll reply are parsed as properties, and each one's url key is the
    // address of the next POST. The third reply is the plan itself. If a reply has no url key, the
    // next post fails.
    Hashtable order = TextUtils.parseProperties(post("http://127.0.0.1:18080/order", "S=" + from + "&Z=" + to + "&P=" + products + "&"));
    Hashtable poll = TextUtils.parseProperties(post((String) order.get("url"), ""));
    return post((String) poll.get("url"), "");
  }

  /**
   * Asks whether a stored relation covers a timeless request between the two stops at 12:00 on the
   * given day number; createDateTime takes the time as hhmm.
   */
  static boolean matches(StopLocation from, StopLocation to, int day) {
    return RelationList.matchesRelation(new TripRequest(from, to, null), LocaleTimeUtil.createDateTime(day, 1200));
  }

  /**
   * Writes the low 16 bits of v, low byte first. For example, v = 300 stores 44 at b[at] and 1 at
   * b[at + 1].
   */
  static void putShort(byte[] b, int at, int v) {
    b[at] = (byte) v;
    b[at + 1] = (byte) (v >> 8);
  }

  /**
   * Moves the loader to 00:00 of the day and counts its active root entries. Slot 0 counts entries
   * whose first key starts with IC; slot 1 counts every other entry, not only RE ones.
   */
  static int[] activeIcAndRe(DataLoader loader, int day) {
    loader.updateForDate(LocaleTimeUtil.createDateTime(day, 0));
    int[] counts = new int[2];
    for (int i = 0; i < loader.getRoot().getActiveCount(); i++) {
      counts[loader.getRoot().getEntry(i).getKey(0).startsWith("IC") ? 0 : 1]++;
    }
    return counts;
  }

  @Test
  public void relationMatchesByStationsAndDatesAndRunsOnItsDays() throws Exception {
    AppDriver app = AppDriver.start();
    StopLocation hbf = new StopLocation("Talbach Hbf");
    StopLocation lindenau = new StopLocation("Lindenau");
    byte[] data = plan("8101", "8107");
    int first = new BinaryDataReader(data).getStartDate();
    int last = new BinaryDataReader(data).getEndDate();
    RelationList.storeRelation(hbf, lindenau, data);
    assertTrue(matches(hbf, lindenau, first) && matches(hbf, lindenau, last));
    assertFalse(matches(hbf, lindenau, last + 1) || matches(hbf, lindenau, first - 1));
    assertFalse(matches(lindenau, hbf, first));
    // a complete request must also agree in products and via
    TripRequest complete = new TripRequest(hbf, lindenau, null);
    // With no date passed, only stations and the request's products and via are compared.
    assertTrue(RelationList.matchesRelation(complete, null));
    complete.setProducts("01000000000000");
    assertFalse(RelationList.matchesRelation(complete, null));

    // IC 7 runs Monday to Saturday, RE 5 every day
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(LocaleTimeUtil.createDateTime(first + 1, 1200).toDate());
    // Finds the first Sunday on or after first + 1, so that sunday - 1 still lies inside the plan.
    // If first + 1 is a Wednesday (DAY_OF_WEEK 4), (1 - 4 + 7) % 7 = 4 and sunday = first + 5. If
    // first + 1 is already a Sunday, the offset is 0.
    int sunday = first + 1 + (Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
    DataLoader loader = new DataLoader(new TripRequest(hbf, lindenau, null));
    int[] onSunday = activeIcAndRe(loader, sunday);
    int[] onMonday = activeIcAndRe(loader, sunday + 1);
    assertEquals(0, onSunday[0]);
    assertTrue(onMonday[0] > 0);
    assertEquals(onMonday[0], activeIcAndRe(loader, sunday - 1)[0]);
    assertTrue(onSunday[1] > 0);
    assertEquals(onSunday[1], onMonday[1]);
    app.stop();
  }

  @Test
  public void laterInAStoredPlanStepsToATrainOfThatDay() throws Exception {
    AppDriver app = AppDriver.start();
    StopLocation hbf = new StopLocation("Talbach Hbf");
    StopLocation lindenau = new StopLocation("Lindenau");
    byte[] data = plan("8101", "8107");
    RelationList.storeRelation(hbf, lindenau, data);
    int first = new BinaryDataReader(data).getStartDate();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(LocaleTimeUtil.createDateTime(first, 1200).toDate());
    // The first Saturday on or after the plan's start day, computed the same way as the Sunday
    // above.
    int saturday = first + (Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
    // at 06:00 on a Saturday the next train is IC 7 at 06:39 (it doesn't run on Sunday)
    TimeNavigator list = new TimeNavigator(null, null, new DataLoader(new TripRequest(hbf, lindenau, null)), null);
    list.setCurrentTime(LocaleTimeUtil.createDateTime(saturday, 600));
    assertTrue(list.selectNext());
    // Compared in the hhmm form that toTimeValue returns, the same form createDateTime was given.
    assertEquals(640, LocaleTimeUtil.toTimeValue(list.getCurrentTime()));
    app.stop();
  }

  @Test
  public void aNewPlanThatFailsToLoadKeepsTheOldOne() throws Exception {
    AppDriver app = AppDriver.start();
    StopLocation hbf = new StopLocation("Talbach Hbf");
    StopLocation lindenau = new StopLocation("Lindenau");
    byte[] data = plan("8101", "8107");
    RelationList.storeRelation(hbf, lindenau, data);
    int first = new BinaryDataReader(data).getStartDate();
    int last = new BinaryDataReader(data).getEndDate();
    // The loader is made while only the original plan is stored, before the replacement is saved.
    DataLoader loader = new DataLoader(new TripRequest(hbf, lindenau, null));
    // the plan is replaced by one for the following days, whose store has gone missing
    byte[] next = data.clone();
    putShort(next, 40, last + 1);
    putShort(next, 42, last + 10);
    RelationList.storeRelation(hbf, lindenau, next);
    // Removes the record store named after the last stored relation index, so the replacement
    // plan's data can no longer be read.
    RecordStore.deleteStore("R" + RelationList.getLastIndex());
    // For days inside the replacement's range, updateForDate still reports true even though its
    // store is missing.
    assertTrue(loader.updateForDate(LocaleTimeUtil.createDateTime(last + 2, 1200)));
    assertTrue(loader.updateForDate(LocaleTimeUtil.createDateTime(last + 3, 1200)));
    // Going back to a day of the old plan still yields active entries, which shows the old plan
    // was kept.
    loader.updateForDate(LocaleTimeUtil.createDateTime(first + 1, 1200));
    assertTrue(loader.getRoot().getActiveCount() > 0);
    app.stop();
  }

  @Test
  public void favouritesBeyondMaxDropTheOldestUnpinned() throws Exception {
    AppDriver app = AppDriver.start();
    int max = Integer.parseInt((String) Talnolor.config.get("MAX_FAV"));
    for (int i = 0; i < max; i++) {
      FavoriteListScreen.addFavorite(new TripRequest(new StopLocation("From" + i), new StopLocation("To" + i), null));
      // The pauses keep successive adds in distinct milliseconds, so their age order is the loop
      // order.
      Thread.sleep(3);
    }
    // the oldest is pinned; pinned ones don't count against MAX_FAV
    app.click(t("FAVORITEN"));
    app.waitFor(FavoriteListScreen.class);
    AppDriver.idle(500);
    app.longClick("-> To0", t("CMD_MARKFAV"));
    app.back();
    // With To0 pinned, max - 1 unpinned favourites remain. Adding From max brings that to max, and
    // adding From max + 1 pushes it past MAX_FAV, which drops the oldest unpinned one, From1. That
    // leaves max unpinned plus the pinned one, max + 1 in all.
    for (int i = max; i < max + 2; i++) {
      Thread.sleep(3);
      FavoriteListScreen.addFavorite(new TripRequest(new StopLocation("From" + i), new StopLocation("To" + i), null));
    }
    RecordCache favourites = RecordCache.open("favoritenlist1");
    assertEquals(max + 1, favourites.size());
    assertTrue(favourites.containsKey(TextUtils.join(new String[] {"From0", "To0"})));
    assertFalse(favourites.containsKey(TextUtils.join(new String[] {"From1", "To1"})));
    assertTrue(favourites.containsKey(TextUtils.join(new String[] {"From2", "To2"})));
    assertTrue(favourites.containsKey(TextUtils.join(new String[] {"From" + (max + 1), "To" + (max + 1)})));
    // deleting the pinned one brings the limit back to MAX_FAV
    StoredFavoritesTest.openFavorites(app);
    app.longClick("-> To0", t("CMD_DELETE"));
    StoredOrderTest.yes(app, FavoriteListScreen.class);
    // After To0 is deleted, From2 through From max + 1 make exactly max entries. The add goes one
    // over the limit, so one old entry is dropped and the size stays at max.
    FavoriteListScreen.addFavorite(new TripRequest(new StopLocation("From"), new StopLocation("To"), null));
    assertEquals(max, favourites.size());
    app.stop();
  }

  /** A server's offset of 25 days or more lies ahead too. */
  @Test
  public void longTimeOffsetLiesAhead() {
    long now = new TalnolorTime().getMillis();
    // 30 days is 2,592,000,000 ms, more than the largest int (2,147,483,647, about 24.8 days). The
    // expected 43,200 minutes therefore checks an offset whose milliseconds do not fit in an int.
    // Integer division absorbs the milliseconds that pass between reading now and parsing.
    assertEquals(30 * 1440, (TalnolorRequestTask.parseTimeOffset("30d").getMillis() - now) / 60000);
  }
}
