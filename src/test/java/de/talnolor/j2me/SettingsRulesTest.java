/*
 * Exercises the rules behind the settings directly, without going through screens. This covers the
 * product mask that the filter builds from its boxes, its line products and a fixed filter, and
 * LocaleTimeUtil's conversions between times, day numbers and hhmm values. Each test starts the
 * app before building anything. The product test removes its config entries in finally, so later
 * tests keep the plain product list.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.talnolor.android.ui.screen.Command;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The product mask built from the filter's choices, and the pickers' day and time arithmetic. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {
  private static TalnolorTime at(int year, int month, int day, int hour, int minute) {
    // Starts from now and overwrites only the listed fields, so seconds and milliseconds keep
    // their current values. The month is taken 1-based and stored 0-based.
    TalnolorTime time = new TalnolorTime();
    time.setField(Calendar.YEAR, year);
    time.setField(Calendar.MONTH, month - 1);
    time.setField(Calendar.DATE, day);
    time.setField(Calendar.HOUR_OF_DAY, hour);
    time.setField(Calendar.MINUTE, minute);
    return time;
  }

  /** "dd.mm.yyyy hhmm" of a time. */
  private static String text(TalnolorTime t) {
    // The time part is LocaleTimeUtil's hhmm value padded to four digits, so 07:15 becomes 0715.
    return String.format("%02d.%02d.%d %04d", t.getField(Calendar.DATE), t.getField(Calendar.MONTH) + 1,
        t.getField(Calendar.YEAR), LocaleTimeUtil.toTimeValue(t));
  }

  /** Tomorrow at the same time, as the time selection's "tomorrow" entry computes it. */
  private static String tomorrow(TalnolorTime t) {
    // Adds one to the day number and rebuilds the time with the same hhmm, so month ends, year
    // ends and 29 February roll over.
    return text(LocaleTimeUtil.createDateTime(LocaleTimeUtil.toDayNumber(t) + 1, LocaleTimeUtil.toTimeValue(t)));
  }

  @Test
  public void productMaskIsBuiltFromTheChoices() throws Exception {
    AppDriver app = AppDriver.start();
    // two line products (radio items) after the six boxes PROD0..5, and a filter that always applies
    Talnolor.config.put("PROD6", "L:11111111111111:LINE_A");
    Talnolor.config.put("PROD7", "L:11011111111111:LINE_B");
    Talnolor.config.put("PROD_FIL", "00000000000001");
    try {
      // Built directly with no parent screen; it reads the PROD entries put above.
      ProductFilterScreen filter = new ProductFilterScreen(null, 0, false);
      // defaults: every box (PROD_DEF_ITEMS_KEY) and the first line product
      assertEquals("00000102030405", filter.encodeSelection());
      assertEquals("11111111111111", filter.getMask());
      // boxes 1..4 set their bits, line B clears bit 2, PROD_FIL's bit 13 survives
      filter.applySelection(1, "011110");
      // encodeSelection lists the radio choice, then the index of each ticked box, with two digits
      // each. Here that is radio 01, then boxes 01 to 04.
      assertEquals("0101020304", filter.encodeSelection());
      assertEquals("00011101100001", filter.getMask());
      // a flag shorter than the boxes checks the boxes past its end
      filter.applySelection(0, "0");
      // The radio is back at 00, and boxes 01 to 05 are ticked.
      assertEquals("000102030405", filter.encodeSelection());
      assertEquals("00111111111111", filter.getMask());
      // a stored selection: line B and box 0 only
      filter.restoreSelection("0100");
      assertEquals("11000000000001", filter.getMask());
      // toString names the radio line first, then the ticked boxes, after the "only" prefix.
      assertEquals(LocaleTimeUtil.translate("AB_AN_NUR") + " LINE_B, " + LocaleTimeUtil.translate("PROD_LONG"),
          filter.toString());
      filter.restoreSelection("");
      // An empty stored selection falls back to the defaults.
      assertEquals("00000102030405", filter.encodeSelection());

      StringBuffer mask = new StringBuffer("1111");
      // The two given bits land on the first two places, and the places past them end as the fill
      // '0', giving 0100.
      filter.mergeBits(mask, "01", '0');
      assertEquals("0100", mask.toString());
    } finally {
      // Removed in finally, so the extra line products never reach other tests.
      Talnolor.config.remove("PROD6");
      Talnolor.config.remove("PROD7");
      Talnolor.config.remove("PROD_FIL");
      app.stop();
    }
  }

  @Test
  public void midnightIsToday() throws Exception {
    AppDriver app = AppDriver.start();
    AppDriver.setClock(12, 0);
    TalnolorTime midnight = new TalnolorTime();
    // Truncating the millis to whole days gives midnight UTC of the clock's day. format must call
    // that today at 00:00.
    midnight.setMillis(midnight.getMillis() / 86400000 * 86400000);
    assertEquals(LocaleTimeUtil.translate("CAL_HEUTE") + " 00:00", midnight.format());
    app.stop();
  }

  @Test
  public void pickerDayAndTimeArithmetic() throws Exception {
    AppDriver app = AppDriver.start();
    // From 28 February 2028 the next day is the 29th, a leap day, while from 28 February 2027 it
    // goes straight to 1 March.
    assertEquals("29.02.2028 2359", tomorrow(at(2028, 2, 28, 23, 59)));
    assertEquals("01.03.2028 0000", tomorrow(at(2028, 2, 29, 0, 0)));
    assertEquals("01.03.2027 0715", tomorrow(at(2027, 2, 28, 7, 15)));
    assertEquals("01.01.2027 1200", tomorrow(at(2026, 12, 31, 12, 0)));
    int day = LocaleTimeUtil.toDayNumber(at(2027, 2, 3, 0, 0));
    // A time value of 2530 overflows the day: 25:30 rolls over into 01:30 of the next day, 4
    // February.
    assertEquals("04.02.2027 0130", text(LocaleTimeUtil.createDateTime(day, 2530)));
    // Every day number from 1 to 43999 must round-trip through a date.
    for (int n = 1; n < 44000; n++) {
      assertEquals(n, LocaleTimeUtil.toDayNumber(LocaleTimeUtil.fromDayNumber(n)));
    }

    // the date dialog sets day, month and year together; a cancel changes nothing
    final Command[] reported = new Command[1];
    Command ok = new Command("ok", Command.OK, 0);
    Command cancel = new Command("cancel", Command.BACK, 1);
    // The listener records the command, so the test can see which one the dialog reported.
    DialogPanel date = new DialogPanel(1, "date", (command, screen) -> reported[0] = command, ok, cancel);
    date.setSettings(at(2027, 3, 31, 10, 20));
    // The month is 0-based here, so 29, 1, 2028 means 29 February 2028. The time of day, 10:20, is
    // kept.
    date.onSelectionChanged(true, 29, 1, 2028);
    assertEquals("29.02.2028 1020", text(date.getSettings()));
    assertSame(ok, reported[0]);
    // false means cancel: the settings stay as they were, and the cancel command is reported.
    date.onSelectionChanged(false, 1, 0, 2030);
    assertEquals("29.02.2028 1020", text(date.getSettings()));
    assertSame(cancel, reported[0]);

    // time and date fields keep to their bounds
    TimeInputForm times = new TimeInputForm("t", "inputTime", "", "06:00", "22:00", null);
    // The bounds are 06:00 to 22:00. 22:00 is accepted, while 05:59 is out of range and leaves the
    // tag at 22:00.
    times.setTag("22:00");
    times.setTag("05:59");
    assertEquals(2200, LocaleTimeUtil.toTimeValue((TalnolorTime) times.getTag()));
    CalendarDateScreen dates = new CalendarDateScreen("d", "inputDate", "", "2027-01-01", "2027-12-31", null);
    dates.setTag("31.12.2027");
    // 01.01.2028 lies past the 2027-12-31 bound and leaves the tag at 31.12.2027.
    dates.setTag("01.01.2028");
    assertEquals("31.12.2027", text((TalnolorTime) dates.getTag()).substring(0, 10));
    // parseDate accepts a leading weekday and the given separator; the result must match the day
    // number of 3 February 2027.
    assertEquals(day, LocaleTimeUtil.toDayNumber(CalendarDateScreen.parseDate("Wed 03-02-2027", "-")));
    app.stop();
  }
}
