/*
 * Checks that what the user sets on the request forms shows on the form and reaches the request
 * that is sent. The picker helpers set the Android date or time widget in the open dialog and
 * confirm with OK, so each must follow the click that opens that dialog. day(n) counts days from
 * today through the app's day numbers. The sent request is read back from Talnolor.currentRequest
 * once the overview shows.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The product filter and the date and time pickers of the request forms: what the user picks is
 * kept and goes out with the next request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRequestTest {
  private static String t(String key) {
    return LocaleTimeUtil.translate(key);
  }

  private static void pickDate(AppDriver app, TalnolorTime date) {
    DatePicker picker = AppDriver.dialogView(DatePicker.class);
    // The month from getField is passed unchanged, so both sides use Calendar's zero-based month.
    picker.updateDate(date.getField(Calendar.YEAR), date.getField(Calendar.MONTH), date.getField(Calendar.DATE));
    app.answer(t("CMD_OK"));
  }

  private static void pickTime(AppDriver app, int hour, int minute) {
    TimePicker picker = AppDriver.dialogView(TimePicker.class);
    picker.setHour(hour);
    picker.setMinute(minute);
    app.answer(t("CMD_OK"));
  }

  /** Today plus n days. */
  private static TalnolorTime day(int n) {
    // Working on day numbers makes n a count of calendar days, so month and year ends roll over.
    return LocaleTimeUtil.fromDayNumber(LocaleTimeUtil.toDayNumber(new TalnolorTime()) + n);
  }

  @Test
  public void connectionProductsAndPickedTimeReachTheServer() throws Exception {
    AppDriver app = AppDriver.start();
    app.type(t("CR_START"), "Talbach Hbf");
    app.type(t("CR_ZIEL"), "Kreuzfeld");
    app.untickProduct(t("PROD_LONG"));
    // Unticking adds a "none of" line naming long-distance to the form.
    assertTrue(AppDriver.describe().contains(t("AB_AN_KEIN") + " " + t("PROD_LONG")));

    // a Wednesday, when the IC runs too
    int n = 1;
    // Steps forward from tomorrow until the formatted date starts with the weekday's text, so the
    // day found lies within the next seven days.
    while (!LocaleTimeUtil.formatDate(day(n)).startsWith(t("INT_WE2"))) {
      n++;
    }
    TalnolorTime wednesday = day(n);
    // The click on view 62 is followed by the date picker, and the click on view 61 by the time
    // picker.
    app.clickId(62);
    pickDate(app, wednesday);
    app.clickId(61);
    pickTime(app, 8, 5);
    app.waitFor(ConnectionRequestScreen.class);
    String form = AppDriver.describe();
    assertTrue(form, form.contains("08:05") && form.contains(LocaleTimeUtil.formatDate(wednesday)));

    app.click(t("CR_SEARCH"));
    app.waitFor(ConfirmDialog.class);
    app.answer(t("CMD_YES"));
    app.waitFor(ConnectionOverviewScreen.class);
    TripRequest sent = Talnolor.currentRequest.getOwner();
    assertEquals("00111111111111", sent.getProducts());
    // The time goes out as an hhmm value, so 08:05 gives 805, and it lies on the Wednesday's day
    // number.
    assertEquals(805, LocaleTimeUtil.toTimeValue(sent.getRequestTime()));
    assertEquals(LocaleTimeUtil.toDayNumber(wednesday), LocaleTimeUtil.toDayNumber(sent.getRequestTime()));
    // without long-distance trains the 08:39 IC is left out and the RE at 08:53 comes first
    String result = AppDriver.describe();
    assertTrue(result, result.contains("08:53\n") && result.contains("\nRE\n"));
    assertFalse(result, result.contains("08:39") || result.contains("\nIC\n"));
    app.stop();
  }

  /** A search that a stored plan answers: with the options collapsed the default products go out. */
  @Test
  public void storedPlanSearchWithCollapsedOptionsTakesDefaultProducts() throws Exception {
    AppDriver app = AppDriver.start();
    StopLocation hbf = new StopLocation("Talbach Hbf");
    StopLocation lindenau = new StopLocation("Lindenau");
    // Storing a relation with the default products and saving both stations lets the offline plan
    // answer, so no question dialog comes before the overview.
    RelationList.storeRelation(hbf, lindenau, StoredRulesTest.plan("8101", "8107", (String) Talnolor.config.get("VERB_DEF")));
    StationListScreen.saveStation(hbf);
    StationListScreen.saveStation(lindenau);
    app.type(t("CR_START"), "Talbach Hbf");
    app.type(t("CR_ZIEL"), "Lindenau");
    app.untickProduct(t("PROD_REGIO"));
    // Regional is unticked, but the options are collapsed afterwards, and the sent products must
    // still equal VERB_DEF.
    app.click(t("CR_LESS"));
    app.click(t("CR_SEARCH"));
    app.waitFor(ConnectionOverviewScreen.class);
    assertEquals(Talnolor.config.get("VERB_DEF"), Talnolor.currentRequest.getOwner().getProducts());
    app.stop();
  }

  @Test
  public void timeDialogSetsTheFormAndDepartureProductsAreKept() throws Exception {
    AppDriver app = AppDriver.start();
    // the row's drop-down button (view id = row index 2) opens the time selection
    app.clickId(2);
    app.waitFor(TimeSelectionDialog.class);
    // Tomorrow takes the next day and then opens the time picker, so the form ends at 06:00 on
    // day(1).
    app.click(t("CAL_MORGEN"));
    pickTime(app, 6, 0);
    app.waitFor(ConnectionRequestScreen.class);
    String form = AppDriver.describe();
    assertTrue(form, form.contains("06:00") && form.contains(LocaleTimeUtil.formatDate(day(1))));

    app.clickId(2);
    app.waitFor(TimeSelectionDialog.class);
    app.click(t("TIM_SETTIME"));
    app.waitFor(SetTimeScreen.class);
    app.click(t("CAL_DATE"));
    // Nine days ahead is set through the set-time screen's date and then its time, and Continue
    // returns to the form.
    pickDate(app, day(9));
    app.waitFor(SetTimeScreen.class);
    app.click(t("CAL_TIME"));
    pickTime(app, 21, 40);
    app.waitFor(SetTimeScreen.class);
    app.click(t("CMD_CONTINUE"));
    app.waitFor(ConnectionRequestScreen.class);
    form = AppDriver.describe();
    assertTrue(form, form.contains("21:40") && form.contains(LocaleTimeUtil.formatDate(day(9))));

    // The departure form is reached through the main menu, and its own product filter is edited
    // there.
    app.pickMenu(t("REQ_TITLE"));
    app.waitFor(MainMenu.class);
    app.click(t("ANAB_TITLE"));
    app.waitFor(DepartureRequestForm.class);
    app.click(t("CR_MORE"));
    app.click(t("CR_PROD"));
    app.waitFor(ProductFilterScreen.class);
    app.tick(t("PROD_REGIO"));
    app.click(t("ACCEPT"));
    app.waitFor(DepartureRequestForm.class);
    assertTrue(AppDriver.describe().contains(t("AB_AN_KEIN") + " " + t("PROD_REGIO")));
    // The "none of" line reopens the product editor when clicked.
    app.click(t("AB_AN_KEIN") + " " + t("PROD_REGIO"));
    // the editor opens again with regional trains (box 1) left out
    assertEquals("0002030405", app.waitFor(ProductFilterScreen.class).encodeSelection());
    app.stop();
  }
}
