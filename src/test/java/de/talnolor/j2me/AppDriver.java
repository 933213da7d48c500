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
  private static TimetableServer server;
  public ActivityController<Talnolor> controller;

  /** Starts the stand-in server (once per JVM) and the activity, and waits for the first screen. */
  public static AppDriver start() throws Exception {
    if (server == null) {
      server = TimetableServer.start(18080, new File("stubs/timetable.txt"));
    }
    Robolectric.setupContentProvider(stub.calendar.CalendarProvider.class, "com.android.calendar");
    AppDriver driver = new AppDriver();
    driver.controller = Robolectric.buildActivity(Talnolor.class).setup();
    driver.waitFor(ConnectionRequestScreen.class);
    return driver;
  }

  /** Ends the activity and the process state, as when the phone kills the app; the records stay. */
  public void stop() throws Exception {
    controller.pause().stop().destroy();
    idle(300);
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
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Runs the UI thread until a screen of the given type is current, for at most 20 s. */
  @SuppressWarnings("unchecked")
  public <T> T waitFor(Class<T> type) {
    long end = System.currentTimeMillis() + 20000;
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
    Screen screen = current();
    StringBuilder out = new StringBuilder();
    View root = screen == null ? null
        : screen.getDialog() != null ? screen.getDialog().getWindow().getDecorView() : screen.getView();
    collect(root, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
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
    RoboMenu menu = new RoboMenu(controller.get());
    controller.get().onPrepareOptionsMenu(menu);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) {
      out.append(menu.getItem(i).getTitle()).append('\n');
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
    edit.requestFocus();
    edit.setText(text);
    idle(100);
  }

  /** Presses the Back key. */
  public void back() {
    controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
        new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    idle(100);
  }

  private static View findRow(View view, String text) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findRow(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
      if (view.hasOnClickListeners() || findEdit(view) != null) {
        if (contains(view, text)) {
          return view;
        }
      }
    }
    return null;
  }

  private static boolean contains(View view, String text) {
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
  // -- online --

  // -- stations --

  // -- departures --

  // -- offline --

  // -- stored --

  // -- map --

  /** Searches a connection online (answering the offline question) and waits for the list. */
  public void searchOnline(String from, String to) {
    type(LocaleTimeUtil.translate("CR_START"), from);
    type(LocaleTimeUtil.translate("CR_ZIEL"), to);
    click(LocaleTimeUtil.translate("CR_SEARCH"));
    waitFor(ConfirmDialog.class);
    answer(LocaleTimeUtil.translate("CMD_YES"));
    waitFor(ConnectionOverviewScreen.class);
  }

  /** Waits until the current screen shows the text (in a web view too); returns all it shows. */
  public String waitForText(String text, long millis) {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle(50)) {
      if (describe().contains(text) || webText().contains(text)) {
        return describe() + webText();
      }
    }
    throw new AssertionError("no " + text + " in\n" + describe() + webText());
  }

  /** Presses the button with the given label in the current screen's dialog. */
  public void answer(String label) {
    press(current().getDialog() == null ? null : current().getDialog().getWindow().getDecorView(),
        android.widget.Button.class, label);
  }

  /** Clicks the check box with the given label on the current screen. */
  public void toggle(String label) {
    press(current().getView(), android.widget.CompoundButton.class, label);
  }

  /** Picks the entry with the given label in the list dialog of the current screen. */
  public void pick(String label) {
    pick(current().getDialog(), label);
  }

  /** Long-clicks the row that shows the given text and picks the entry with the given label from its list. */
  public void pickAction(String rowText, String label) {
    View row = findRow(current().getView(), rowText);
    if (row == null) {
      throw new AssertionError("no row " + rowText + " in\n" + describe());
    }
    row.performLongClick();
    idle(100);
    pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), label);
  }

  private void pick(android.app.Dialog dialog, String label) {
    android.widget.ListView list = dialog == null ? null
        : find(dialog.getWindow().getDecorView(), android.widget.ListView.class, null);
    for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
      if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle(100);
        return;
      }
    }
    throw new AssertionError("no entry " + label + " in\n" + describe());
  }

  private void press(View root, Class<? extends TextView> type, String label) {
    View view = find(root, type, label);
    if (view == null) {
      throw new AssertionError("no " + type.getSimpleName() + " " + label + " in\n" + describe());
    }
    view.performClick();
    idle(100);
  }

  /** The first view of the type under the given one, with the given text if there is one. */
  private static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(String.valueOf(((TextView) view).getText())))) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The page shown in the web view (HTML message, site plan) of the current screen or dialog. */
  public static String webText() {
    Screen screen = current();
    android.webkit.WebView web = find(screen.getDialog() != null ? screen.getDialog().getWindow().getDecorView()
        : screen.getView(), android.webkit.WebView.class, null);
    org.robolectric.shadows.ShadowWebView page = web == null ? null : shadowOf(web);
    return page == null ? "" : page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data
        : page.getLastLoadData() != null ? page.getLastLoadData().data : "";
  }

  /** Lets the app use the location and reports a GPS fix at the given place, as the phone does. */
  public void gpsAt(double latitude, double longitude) {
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
}
