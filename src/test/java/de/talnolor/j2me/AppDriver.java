/*
 * Runs the Talnolor activity under Robolectric against a local timetable server and acts on its UI
 * as a user would. Nearly every action ends with idle, which keeps draining the main looper while
 * real time passes, because the app's worker threads post their results back to the UI thread.
 * Views are found by walking the tree from root, which is the current screen's dialog when it has
 * one and its view otherwise; rows are matched by their exact trimmed text. Failures throw an
 * AssertionError that carries describe's dump of all visible texts, so a failing test shows what
 * the screen held.
 */
package de.talnolor.j2me;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import stub.server.TimetableServer;

/**
 * Drives the app as a user does: starts the Talnolor activity, runs the UI thread while the app's
 * worker threads post to it, and reads and touches what the current screen shows.
 */
public class AppDriver {
  /**
   * Static so one server serves every driver in the JVM; stopServer clears it so that the next
   * start makes a new one.
   */
  private static TimetableServer server;
  public ActivityController<Talnolor> controller;

  /** Starts the stand-in server (once per JVM) and the activity, and waits for the first screen. */
  public static AppDriver start() throws Exception {
    if (server == null) {
      // Answers come from stubs/timetable.txt, a path relative to the working directory of the
      // test run.
      server = TimetableServer.start(18080, new File("stubs/timetable.txt"));
    }
    // Registers the calendar provider under the authority com.android.calendar before the activity
    // starts, so it is already there during the activity's setup.
    Robolectric.setupContentProvider(stub.calendar.CalendarProvider.class, "com.android.calendar");
    AppDriver driver = new AppDriver();
    // setup takes the activity through its creation, start and resume callbacks and makes it
    // visible.
    driver.controller = Robolectric.buildActivity(Talnolor.class).setup();
    driver.waitFor(ConnectionRequestScreen.class);
    return driver;
  }

  /** Ends the activity and the process state, as when the phone kills the app; the records stay. */
  public void stop() throws Exception {
    // Pauses, stops and destroys in lifecycle order, then idles so work already posted still runs.
    controller.pause().stop().destroy();
    idle(300);
    // Clears static singletons by reflection so the next start builds them anew; every class is
    // tried with every name and a name it lacks is skipped, so only existing fields are set to
    // null.
    for (Class<?> type : new Class<?>[] {ScreenController.class, RecordCache.class, RelationList.class, RequestHelper.class}) {
      for (String name : new String[] {"instance", "caches", "relationIndex"}) {
        try {
          Field field = type.getDeclaredField(name);
          field.setAccessible(true);
          field.set(null, null);
        } catch (NoSuchFieldException e) {
        }
      }
    }
  }

  public static Screen current() {
    return ScreenController.getInstance(null).getCurrentScreen();
  }

  /** Runs the main looper for the given time while the app's threads work. */
  public static void idle(long millis) {
    // Runs at least once even for 0 ms; each pass drains the looper and then sleeps 10 ms so other
    // threads get time, so idle(100) drains about ten times.
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Runs the UI thread until a screen of the given type is current, for at most 90 s. */
  @SuppressWarnings("unchecked")
  public <T> T waitFor(Class<T> type) {
    // Polls about every 20 ms for up to 90 s; the screen must be of the type and also current
    // according to ScreenController, and then gets 50 ms more so its views settle.
    long end = System.currentTimeMillis() + 90000;
    while (System.currentTimeMillis() < end) {
      idle(20);
      Screen screen = current();
      if (type.isInstance(screen) && ScreenController.getInstance(null).isCurrent()) {
        idle(50);
        return (T) screen;
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown; current: " + current()
        + "\n" + describe());
  }

  /** All texts of the current screen's view (or dialog), one per line. */
  public static String describe() {
    StringBuilder out = new StringBuilder();
    collect(root(), out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    // Views that are invisible or gone are skipped with their whole subtree, so describe lists
    // only what a user could see.
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
      // Edit fields print as [text|hint], so an empty field still shows its hint: an empty field
      // with hint From gives [|From]. Other TextViews, buttons included, appear only if their text
      // is not empty.
      out.append('[').append(edit.getText()).append('|').append(edit.getHint()).append("]\n");
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }

  /** The labels of the options menu of the current screen. */
  public String menu() {
    // A new RoboMenu is filled by the activity's onPrepareOptionsMenu on each call, so the list
    // matches the current screen's state.
    RoboMenu menu = new RoboMenu(controller.get());
    controller.get().onPrepareOptionsMenu(menu);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) {
      out.append(menu.getItem(i).getTitle()).append('\n');
      // Only one level of submenu is listed, each entry indented by two spaces.
      if (menu.getItem(i).hasSubMenu()) {
        for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
          out.append("  ").append(menu.getItem(i).getSubMenu().getItem(j).getTitle()).append('\n');
        }
      }
    }
    return out.toString();
  }

  /** Picks the options menu entry with the given label. */
  public void pickMenu(String label) {
    RoboMenu menu = new RoboMenu(controller.get());
    controller.get().onPrepareOptionsMenu(menu);
    MenuItem item = find(menu, label);
    if (item == null) {
      throw new AssertionError("no menu entry " + label + " in\n" + menu());
    }
    controller.get().onOptionsItemSelected(item);
    idle(100);
  }

  /**
   * Searches depth first by title; a hit inside a submenu is searched twice, and the second call
   * returns the item.
   */
  private static MenuItem find(android.view.Menu menu, String label) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (label.equals(String.valueOf(item.getTitle()))) {
        return item;
      }
      if (item.hasSubMenu() && find(item.getSubMenu(), label) != null) {
        return find(item.getSubMenu(), label);
      }
    }
    return null;
  }

  /** Clicks the row of the current form that shows the given text. */
  public void click(String text) {
    // findRow returns the innermost clickable or edit-holding group that shows the text.
    View row = findRow(current().getView(), text);
    if (row == null) {
      throw new AssertionError("no row " + text + " in\n" + describe());
    }
    row.performClick();
    idle(100);
  }

  /** Types into the edit field of the row that shows the given label. */
  public void type(String label, String text) {
    View row = findRow(current().getView(), label);
    EditText edit = row == null ? null : findEdit(row);
    if (edit == null) {
      throw new AssertionError("no field " + label + " in\n" + describe());
    }
    // Focuses the field before setting the text, as a touch would; setText raises text change
    // callbacks but no key events.
    edit.requestFocus();
    edit.setText(text);
    idle(100);
  }

  /** Presses the Back key. */
  public void back() {
    // Only the key-down event is sent, no key-up.
    controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
        new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    idle(100);
  }

  /**
   * Children are searched before the group itself, so an inner row wins over an outer layout that
   * also contains the text; a lone TextView is never a row, only a ViewGroup.
   */
  private static View findRow(View view, String text) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findRow(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
      // A group counts as a row if it has a click listener or holds an EditText somewhere below
      // it.
      if (view.hasOnClickListeners() || findEdit(view) != null) {
        if (contains(view, text)) {
          return view;
        }
      }
    }
    return null;
  }

  private static boolean contains(View view, String text) {
    // Only labels are matched, never EditText content, and only by the exact trimmed text: "From "
    // matches From, while Fro does not.
    if (view instanceof TextView && !(view instanceof EditText)) {
      return text.equals(String.valueOf(((TextView) view).getText()).trim());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (contains(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  private static EditText findEdit(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
        if (edit != null) {
          return edit;
        }
      }
    }
    return null;
  }

  /** The HTML that the web views of the current screen or its dialog show (message texts, site plans). */
  public static String page() {
    StringBuilder out = new StringBuilder();
    collectPages(root(), out);
    return out.toString();
  }

  private static void collectPages(View view, StringBuilder out) {
    if (view instanceof android.webkit.WebView) {
      org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) view);
      // Prefers the content given to loadDataWithBaseURL over that given to loadData and takes at
      // most one of them per web view; pages opened with loadUrl are not collected.
      if (web.getLastLoadDataWithBaseURL() != null) {
        out.append(web.getLastLoadDataWithBaseURL().data).append('\n');
      } else if (web.getLastLoadData() != null) {
        out.append(web.getLastLoadData().data).append('\n');
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectPages(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /**
   * Presses the button with the given label on the current screen's dialog (on its view if it has
   * none), waiting up to 5 s for it to show.
   */
  public void answer(String label) {
    java.util.function.Predicate<View> button =
        v -> v instanceof android.widget.Button && label.equals(String.valueOf(((TextView) v).getText()));
    // Polls every 20 ms, for up to 5 s, for a Button whose text equals the label; if none shows,
    // clickFirst still runs and fails with the screen dump.
    for (long end = System.currentTimeMillis() + 5000; find(root(), button) == null && System.currentTimeMillis() < end;) {
      idle(20);
    }
    clickFirst(root(), button, "button " + label);
  }

  /** Picks the entry with the given label in the list dialog of the current screen, waiting up to 5 s for it. */
  public void pick(String label) {
    pick(dialog(), label);
  }

  /** Long-presses the row that shows the given text and picks the entry with the given label from its list. */
  public void longClick(String rowText, String label) {
    View row = findRow(current().getView(), rowText);
    // performLongClick returns false when no listener took the long press, which counts as a
    // failure here.
    if (row == null || !row.performLongClick()) {
      throw new AssertionError("no long-click row " + rowText + " in\n" + describe());
    }
    idle(100);
    // The list is taken from the latest dialog Robolectric has seen, which need not be the current
    // screen's own dialog.
    pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), label);
  }

  /** Clicks the check box or radio button with the given label on the current form. */
  public void tick(String label) {
    clickFirst(current().getView(), v -> v instanceof android.widget.CompoundButton
        && label.equals(String.valueOf(((TextView) v).getText())), label);
  }

  /** Opens the request form's product filter, unticks the given product and accepts. */
  public void untickProduct(String product) {
    click(LocaleTimeUtil.translate("CR_MORE"));
    click(LocaleTimeUtil.translate("CR_PROD"));
    waitFor(ProductFilterScreen.class);
    tick(product);
    click(LocaleTimeUtil.translate("ACCEPT"));
    waitFor(ConnectionRequestScreen.class);
  }

  /** The current screen's dialog or, without one, its view. */
  private static View root() {
    Screen screen = current();
    return screen == null ? null
        : screen.getDialog() != null ? screen.getDialog().getWindow().getDecorView() : screen.getView();
  }

  /** The current screen's dialog, once it shows (at most 5 s); null without one. */
  private static android.app.Dialog dialog() {
    // Waits up to 5 s; returns null if the screen never shows a dialog.
    for (long end = System.currentTimeMillis() + 5000; current().getDialog() == null && System.currentTimeMillis() < end;) {
      idle(20);
    }
    return current().getDialog();
  }

  private static void pick(android.app.Dialog dialog, String label) {
    // The first ListView in the dialog is used; entries are matched by the String.valueOf of their
    // adapter item, so items must print as their label.
    android.widget.ListView list = dialog == null ? null
        : (android.widget.ListView) find(dialog.getWindow().getDecorView(), android.widget.ListView.class::isInstance);
    for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
        // getView builds a new row view to pass as the clicked row, with the adapter's id for that
        // position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle(100);
        return;
      }
    }
    throw new AssertionError("no entry " + label + " in\n" + describe());
  }

  /** The first view under the given one (itself included, parents before children) that matches, or null. */
  static View find(View view, java.util.function.Predicate<View> match) {
    // Pre-order: a view is tested before its children; a null view gives null.
    if (view == null || match.test(view)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Any ImageView with a click listener counts as an icon button, such as a dropdown arrow.
   */
  private static boolean isIcon(View view) {
    return view instanceof android.widget.ImageView && view.hasOnClickListeners();
  }

  private static void clickFirst(View root, java.util.function.Predicate<View> match, String what) {
    View view = find(root, match);
    if (view == null) {
      throw new AssertionError("nothing to click: " + what + " in\n" + describe());
    }
    view.performClick();
    idle(100);
  }

  // -- online --
  /** Stops the stand-in server, as when the host can't be reached; the next start() starts it again. */
  public static void stopServer() {
    // Must follow start(); with no server running the field is null.
    server.stop();
    server = null;
  }

  /** Clicks the button without text (e.g. a dropdown arrow) of the row that shows the given text. */
  public void clickIcon(String text) {
    // A row is a group that shows the text and holds a clickable ImageView; outer groups around
    // such a row qualify as well, hence the innermost check below.
    java.util.function.Predicate<View> row =
        v -> v instanceof ViewGroup && contains(v, text) && find(v, AppDriver::isIcon) != null;
    // the innermost such row: none inside it is one too
    clickFirst(find(current().getView(), v -> row.test(v) && find(v, w -> w != v && row.test(w)) == null),
        AppDriver::isIcon, text);
  }

  /** Sets hour and minute, or year, month (1-12) and day, on the current picker dialog and presses OK. */
  public void pick(int first, int second, int third) {
    // The time picker wins if both kinds are present; the month comes as 1-12 and DatePicker takes
    // 0-11, so a second value of 3 becomes month index 2.
    View dialog = dialog().getWindow().getDecorView();
    View time = find(dialog, v -> v instanceof android.widget.TimePicker);
    if (time != null) {
      ((android.widget.TimePicker) time).setHour(first);
      ((android.widget.TimePicker) time).setMinute(second);
    } else {
      ((android.widget.DatePicker) find(dialog, v -> v instanceof android.widget.DatePicker)).updateDate(first, second - 1, third);
    }
    answer(LocaleTimeUtil.translate("CMD_OK"));
  }

  // -- stations --

  /** Runs the UI thread until the current screen shows the text, for at most 20 s. */
  public void untilShown(String text) {
    // The text is checked before each idle, so text already on screen returns at once without
    // idling.
    long end = System.currentTimeMillis() + 20000;
    while (!describe().contains(text)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no " + text + " in\n" + describe());
      }
      idle(50);
    }
  }

  /** Clicks the dropdown button beside the station field with the given label: the station list opens. */
  public void dropdown(String label) {
    View row = findRow(current().getView(), label);
    View button = row == null ? null : find(row, AppDriver::isIcon);
    if (button == null) {
      throw new AssertionError("no dropdown at " + label + " in\n" + describe());
    }
    button.performClick();
    waitFor(StationListScreen.class);
  }

  /** Presses the keys of the text, as on a hardware keyboard, in the first edit field of the screen. */
  public void pressKeys(String text) {
    EditText edit = findEdit(current().getView());
    edit.requestFocus();
    // KeyCharacterMap turns each character into key-down and key-up events, with shift where
    // needed, and they go straight to the field.
    for (android.view.KeyEvent event : android.view.KeyCharacterMap.load(
        android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
      edit.dispatchKeyEvent(event);
    }
    idle(200);
  }

  /** Picks the suggestion from the dropdown of the field with the label (null: the screen's first field). */
  public void suggestion(String label, String text) {
    View root = current().getView();
    // With a null label the screen's first edit field is used; it must be an AutoCompleteTextView,
    // or the cast throws ClassCastException.
    android.widget.AutoCompleteTextView field =
        (android.widget.AutoCompleteTextView) findEdit(label == null ? root : findRow(root, label));
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      idle(100);
      // Items are compared to the text by String.valueOf; the match is committed through
      // onCommitCompletion with its index, as an input method commits a chosen completion. Polls
      // every 100 ms for up to 10 s.
      for (int i = 0; field.getAdapter() != null && i < field.getAdapter().getCount(); i++) {
        if (text.equals(String.valueOf(field.getAdapter().getItem(i)))) {
          field.showDropDown();
          idle(200);
          field.onCommitCompletion(new android.view.inputmethod.CompletionInfo(i, i, text));
          idle(200);
          return;
        }
      }
    }
    throw new AssertionError("no suggestion " + text);
  }

  /** A fresh process on a device with a compass: position and orientation services are looked up anew. */
  public void newSensors() throws Exception {
    // Sets the static instance fields to null so the next use makes new ones, then adds an
    // orientation sensor to the shadow sensor manager.
    for (Class<?> type : new Class<?>[] {GpsTracker.class, de.talnolor.android.OrientationSensor.class}) {
      Field field = type.getDeclaredField("instance");
      field.setAccessible(true);
      field.set(null, null);
    }
    shadowOf(sensors()).addSensor(
        org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION));
  }

  /** The compass reports the heading in degrees. */
  public void heading(float degrees) {
    android.hardware.SensorManager manager = sensors();
    // The reading goes to every registered listener with values {degrees, 0, 0}: azimuth first,
    // pitch and roll zero; then 2 s of idle let the app react.
    shadowOf(manager).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(
        manager.getDefaultSensor(android.hardware.Sensor.TYPE_ORIENTATION), new float[] {degrees, 0, 0}).build());
    idle(2000);
  }

  /** The location service reports a position (degrees) of the provider. */
  public void locate(String provider, double latitude, double longitude, float accuracy) {
    android.location.Location location = new android.location.Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    // simulateLocation hands the fix to the registered listeners; 1.2 s of idle follow so the app
    // can react.
    shadowOf((android.location.LocationManager) controller.get().getSystemService(
        android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
    idle(1200);
  }

  private android.hardware.SensorManager sensors() {
    return (android.hardware.SensorManager) controller.get().getSystemService(android.content.Context.SENSOR_SERVICE);
  }

  // -- departures --
  /**
   * Sets the app's own clock correction (the one its time-zone setting keeps in its records) so
   * that its time is today at about hour:minute; the correction goes in steps of 30 minutes.
   */
  public static void setClock(int hour, int minute) {
    // A new TalnolorTime gets only its hour and minute replaced and is handed to syncOffset.
    TalnolorTime time = new TalnolorTime();
    time.setField(java.util.Calendar.HOUR_OF_DAY, hour);
    time.setField(java.util.Calendar.MINUTE, minute);
    TalnolorTime.syncOffset(time);
  }

  /** The text colour of the first text on the current screen that reads exactly so, or 0. */
  public static int textColor(String text) {
    TextView view = (TextView) find(current().getView(), v -> v instanceof TextView
        && text.equals(String.valueOf(((TextView) v).getText())));
    // 0 is returned both when no text matches and for a fully transparent black colour.
    return view == null ? 0 : view.getCurrentTextColor();
  }

  // -- offline --

  /**
   * Types into the station field with the given label and returns the names its dropdown offers.
   * The field has no height under Robolectric, so it cannot take focus; the dropdown is opened
   * as the widget opens it for a focused field once its filter has results.
   */
  public java.util.List<String> suggest(String label, String text) {
    View row = findRow(current().getView(), label);
    android.widget.AutoCompleteTextView edit = row == null ? null : (android.widget.AutoCompleteTextView) findEdit(row);
    if (edit == null) {
      throw new AssertionError("no field " + label + " in\n" + describe());
    }
    // setText alone starts the filtering; polls every 50 ms, for up to 5 s, until the adapter has
    // items, and opens the dropdown either way.
    edit.setText(text);
    long end = System.currentTimeMillis() + 5000;
    do {
      idle(50);
    } while (edit.getAdapter().getCount() == 0 && System.currentTimeMillis() < end);
    edit.showDropDown();
    idle(100);
    // The dropdown is read from the latest popup Robolectric tracked; only the row views it has
    // created are listed, which can be fewer than the adapter's items.
    android.widget.ListView list = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    java.util.List<String> names = new java.util.ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++) {
      names.add(String.valueOf(((TextView) list.getChildAt(i)).getText()));
    }
    return names;
  }

  /** Taps the entry with the given name in the open dropdown. */
  public void pickSuggestion(String name) {
    android.widget.ListView list = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    for (int i = 0; i < list.getChildCount(); i++) {
      if (name.equals(String.valueOf(((TextView) list.getChildAt(i)).getText()))) {
        // Clicks by child index, so the name must be among the rows that suggest read.
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        idle(100);
        return;
      }
    }
    throw new AssertionError("no suggestion " + name);
  }

  // -- stored --

  /** Selects the row that shows the given text with a long press. */
  public void select(String rowText) {
    View row = findRow(current().getView(), rowText);
    if (row == null) {
      throw new AssertionError("no row " + rowText + " in\n" + describe());
    }
    // Unlike longClick, no list is expected afterwards and the result of the long press is not
    // checked.
    row.performLongClick();
    idle(100);
  }

  /** Types into the filter field of the current list, as key strokes do. */
  public void filter(String text) {
    EditText edit = findEdit(current().getView());
    if (edit == null) {
      throw new AssertionError("no filter field in\n" + describe());
    }
    edit.setText(text);
    // setText raises no key event, so one KEYCODE_A key-up follows to run handlers that react on
    // key release.
    edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));
    idle(100);
  }

  // -- map --

  /** Searches a connection online (answering the offline question) and waits for the list. */
  public void searchOnline(String from, String to) {
    type(LocaleTimeUtil.translate("CR_START"), from);
    type(LocaleTimeUtil.translate("CR_ZIEL"), to);
    click(LocaleTimeUtil.translate("CR_SEARCH"));
    // Each wait allows up to 90 s.
    waitFor(ConfirmDialog.class);
    answer(LocaleTimeUtil.translate("CMD_YES"));
    waitFor(ConnectionOverviewScreen.class);
  }

  /** Waits until the current screen shows the text (in a web view too); returns all it shows. */
  public String waitForText(String text, long millis) {
    // Checks the visible texts first, then the web view HTML, every 50 ms until the time runs out.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle(50)) {
      if (describe().contains(text) || page().contains(text)) {
        return describe() + page();
      }
    }
    throw new AssertionError("no " + text + " in\n" + describe() + page());
  }

  /** Lets the app use the location and reports a GPS fix at the given place, as the phone does. */
  public void gpsAt(double latitude, double longitude) {
    // Grants fine location before the fix is sent; the fix has 20 m accuracy and the current time.
    shadowOf(controller.get().getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(20);
    fix.setTime(System.currentTimeMillis());
    shadowOf((android.location.LocationManager) controller.get().getSystemService(android.content.Context.LOCATION_SERVICE))
        .simulateLocation(fix);
    idle(100);
  }

  // -- settings --

  /** The first view of the given type (a DatePicker, a WebView...) in the current screen's dialog. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T dialogView(Class<T> type) {
    idle(100);
    // The current screen must show a dialog; otherwise getDialog() is null and the call throws.
    T view = (T) find(current().getDialog().getWindow().getDecorView(), type::isInstance);
    if (view == null) {
      throw new AssertionError("no " + type.getSimpleName() + " in\n" + describe());
    }
    return view;
  }

  /** Clicks the part of the current form with the given view id that takes clicks. */
  public void clickId(int id) {
    // Only views that have the id and also a click listener qualify; the first in pre-order is
    // clicked.
    clickFirst(current().getView(), v -> v.getId() == id && v.hasOnClickListeners(), "id " + id);
  }
}
