/*
 * Settings form that lists option rows, opens a sub-screen for the selected row and writes the
 * chosen values to named RecordCache stores. The list screens and dialogs it opens get this screen
 * as their listener, so their answers come back through onAction, which tells them apart by
 * comparing the source with the stored instances. ConfirmDialog answers return through
 * onValueChanged, keyed by the numeric action passed when the dialog was created. Language
 * switching and the update check run on a separate thread through run(), with pendingAction
 * choosing the branch. The static helpers read and write the home location and the download
 * statistics, and refreshSettingsLabels uses them to build the row titles.
 */
package de.talnolor.j2me;

import android.app.Activity;
import android.content.Intent;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.errors.ErrorException;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.DefaultHolder;
import de.talnolor.android.ui.screen.ListScreen;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Enumeration;
import java.util.Vector;

public final class SettingsScreen extends FormScreen
  implements ActionListener, ValueChangeListener, SelectionListener, Runnable
{
  /**
   * Language codes taken from the comma-separated config entry LANGS; their order sets the order
   * of the language list, and onAction maps a chosen name back to its code by scanning this
   * vector.
   */
  private Vector languages = new Vector();
  private final RouteItemView languageItem = new RouteItemView(LocaleTimeUtil.translate("CNF_LANG"));
  private final RouteItemView timezoneItem = new RouteItemView(LocaleTimeUtil.translate("CNF_TIMEZONE"));
  private final RouteItemView mapItem = new RouteItemView(LocaleTimeUtil.translate("CNF_MAP"));
  private final RouteItemView awItem = new RouteItemView(LocaleTimeUtil.translate("CNF_AW_ONOFF"));
  private final RouteItemView updateItem = new RouteItemView(LocaleTimeUtil.translate("CNF_UPDATE"));
  private final RouteItemView tileStoreItem = new RouteItemView(LocaleTimeUtil.translate("CNF_TILESTORE"));
  private final RouteItemView resetItem = new RouteItemView(LocaleTimeUtil.translate("CNF_RESET"));
  private final RouteItemView gpsItem = new RouteItemView(LocaleTimeUtil.translate("CNF_GPS"));
  private final RouteItemView homeItem = new RouteItemView(LocaleTimeUtil.translate("CNF_HOMELOC"));
  private final RouteItemView downloadItem = new RouteItemView(LocaleTimeUtil.translate("CNF_DOWNLOAD"));
  private final RouteItemView fingerItem = new RouteItemView(LocaleTimeUtil.translate("CNF_FINGER"));
  private final RouteItemView fontItem = new RouteItemView(LocaleTimeUtil.translate("CNF_FONT"));
  private final RouteItemView relItem = new RouteItemView(LocaleTimeUtil.translate("RL_REL"), LocaleTimeUtil.translate("RL_REL_HELP"));
  private final RouteItemView relCacheItem = new RouteItemView(LocaleTimeUtil.translate("CNF_RELCACHE"));
  private final RouteItemView relDeleteItem = new RouteItemView(LocaleTimeUtil.translate("CNF_RELDELETE"), LocaleTimeUtil.translate("CNF_RELDELETE_HELP"));
  private final RouteItemView syncItem = new RouteItemView(LocaleTimeUtil.translate("REQ_SYNC"), LocaleTimeUtil.translate("REQ_SYNC_HELP"));
  private final RouteItemView pimItem = new RouteItemView(LocaleTimeUtil.translate("CNF_PIMOFF"));
  /**
   * Code chosen in the language list; run() reads it when pendingAction is 3.
   */
  private String targetLanguage;
  /**
   * PIM offset dialog while it is open; onAction recognises its answer by identity with this field
   * and clears the field afterwards.
   */
  private DialogPanel pendingDialog = null;
  /**
   * These lists are rebuilt each time their row is opened, and onAction matches the answering list
   * by identity, so each field must hold the instance that was actually pushed.
   */
  private ListScreen langList = new ListScreen("", 3);
  private ListScreen mapList = new ListScreen("", 3);
  private ListScreen fontList = new ListScreen("", 3);
  private ListScreen cacheList = new ListScreen("", 3);
  private ListScreen spareList = new ListScreen("", 3);
  /**
   * Chooses the branch in run(): 3 switches the language, and any other value, 2 when set by the
   * update row, runs the update check.
   */
  private int pendingAction = 0;
  private final int restartAction = 1;
  private final int updateAction = 2;
  private final int resetAction = 3;
  private final int tileAction = 4;
  private final int downloadAction = 5;
  private final int langAction = 6;
  /**
   * The update branch of run() reads this without a null check, so onAction assigns it together
   * with pendingAction 2.
   */
  private ProgressScreen updateTask;
  /**
   * Screen that the back command leads to when it is pressed on this form itself.
   */
  private Screen returnScreen;
  /**
   * Stays null until the tile store row is opened; until then no list answer can match it.
   */
  private ListScreen tileStoreList = null;

  /**
   * Builds the rows: font, then home and sync only when Talnolor.hasAnyServer() is true, then
   * relation delete and reset. It sets the help titles and finally fills in the current values
   * through refreshSettingsLabels.
   */
  public SettingsScreen(Screen screen)
  {
    this.returnScreen = screen;
    String[] languageCodes = TextUtils.split((String)Talnolor.config.get("LANGS"), ",");
    for (int i = 0; i < languageCodes.length; i++)
      this.languages.addElement(languageCodes[i]);
    addItem(okCommand);
    addItem(backCommand);
    setActionListener(this);
    Vector items = new Vector();
    items.addElement(this.fontItem);
    if (Talnolor.hasAnyServer())
      items.addElement(this.homeItem);
    this.gpsItem.setTitle(LocaleTimeUtil.translate("CNF_GPS_HELP"));
    this.timezoneItem.setTitle(LocaleTimeUtil.translate("CNF_TIMEZONE_HELP"));
    this.pimItem.setTitle(LocaleTimeUtil.translate("CNF_PIMOFF_HELP"));
    this.tileStoreItem.setTitle(LocaleTimeUtil.translate("CNF_TILESTORE_HELP"));
    this.awItem.setTitle(LocaleTimeUtil.translate("CNF_AW_ON"));
    if (Talnolor.hasAnyServer())
      items.addElement(this.syncItem);
    items.addElement(this.relDeleteItem);
    this.resetItem.setTitle(LocaleTimeUtil.translate("CNF_RESET_HELP"));
    items.addElement(this.resetItem);
    RouteItemView[] itemArray = new RouteItemView[items.size()];
    items.copyInto(itemArray);
    setItemsKeepSelection(itemArray);
    setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("CNF_CAP")));
    refreshSettingsLabels();
  }

  /**
   * Stores the date and the time joined by a space as a single string under "date";
   * getDownloadDate returns it unchanged.
   */
  public static void saveDownloadDate(TalnolorTime time)
  {
    RecordCache.open("DownloadInfo").putString("date", LocaleTimeUtil.formatDate(time) + " " + LocaleTimeUtil.formatTime(time));
  }

  /**
   * Looks the stored home name up among the saved stations. An unknown name is overwritten with
   * "-", so the store no longer holds it, and any exception from the lookup is swallowed, giving
   * null.
   */
  public static StopLocation getHomeLocation()
  {
    StopLocation location = null;
    RecordCache cache = RecordCache.open("HomeInfo");
    String home = cache.getString("home");
    if (home != null)
    {
      try
      {
        location = StationListScreen.findStation(home);
        if (location == null)
          cache.putString("home", "-");
      }
      catch (Exception e)
      {
      }
    }
    return location;
  }

  /**
   * Parses the stored "size" counter and gives 0 when it is missing; text that is not numeric
   * makes parseInt throw NumberFormatException.
   */
  public static int getDownloadSize()
  {
    RecordCache cache = RecordCache.open("DownloadInfo");
    String size = cache.getString("size");
    if (size != null)
      return Integer.parseInt(size);
    return 0;
  }

  /**
   * Same as getDownloadSize, but for the "upsize" counter.
   */
  public static int getDownloadUpsize()
  {
    RecordCache cache = RecordCache.open("DownloadInfo");
    String size = cache.getString("upsize");
    if (size != null)
      return Integer.parseInt(size);
    return 0;
  }

  public static String getDownloadDate()
  {
    RecordCache cache = RecordCache.open("DownloadInfo");
    String date = cache.getString("date");
    if (date == null)
      date = "";
    return date;
  }

  /**
   * Clears the runtime state, closes the relation list, deletes every record store, reinitialises
   * layout and item state, and then starts again at the splash screen; onValueChanged runs it
   * after a confirmed reset (action 1).
   */
  private void resetAppData()
  {
    Talnolor.resetState();
    RelationList.close();
    RecordCache.deleteAll();
    LayoutManager.prepare();
    RouteItemView.reset();
    Talnolor.pushScreen(new SplashScreen());
  }

  /**
   * Refreshes the row titles on each show, so values changed in the sub-screens appear when the
   * user returns here.
   */
  public void onShow()
  {
    super.onShow();
    refreshSettingsLabels();
  }

  public void onAction(Command command, Screen source)
  {
    // On okCommand the dialog's time value is stored as the PIM offset in milliseconds; any other
    // command discards it. Both cases return to this form.
    if (source == this.pendingDialog)
    {
      if (command == okCommand)
        TalnolorTime.setPimOffset(this.pendingDialog.getSettings().getMillis());
      this.pendingDialog = null;
      Talnolor.pushScreen(this);
      return;
    }
    if ((command == ListScreen.EMPTY_ITEM) && (source == this.langList))
    {
      // Maps the shown name back to a code by comparing it with each config entry
      // LANG_NAME_<code>. If no code matches, the method returns and nothing changes.
      String languageName = this.langList.getEntry(this.langList.getSelectedIndex());
      Enumeration codes = this.languages.elements();
      String code;
      do
      {
        if (!codes.hasMoreElements())
          return;
        code = (String)codes.nextElement();
      }
      while (!languageName.equals(Talnolor.config.get("LANG_NAME_" + code)));
      // The switch runs on a new thread through run(), where pendingAction 3 selects the language
      // branch.
      this.pendingAction = 3;
      this.targetLanguage = code;
      new Thread(this).start();
    }
    else if ((command == ListScreen.EMPTY_ITEM) && (source == this.mapList))
    {
      // List index 0, 1 or 2 (small, medium, large) goes to ViewLoader.setPriority;
      // refreshSettingsLabels reads the value back through ViewLoader.getVersion for the map row
      // title.
      ViewLoader.setPriority(this.mapList.getSelectedIndex());
      refreshSettingsLabels();
      Talnolor.pushScreen(this);
    }
    else if ((command == ListScreen.EMPTY_ITEM) && (source == this.fontList))
    {
      // A font change resets the state and continues at the start screen instead of returning to
      // this form.
      RouteItemView.saveFontSize(this.fontList.getSelectedIndex());
      Talnolor.resetState();
      Talnolor.pushScreen(Talnolor.createStartScreen());
    }
    else if ((command == ListScreen.EMPTY_ITEM) && (source == this.cacheList))
    {
      // Entry 0 is "on"; choosing "off" also removes all stored relations.
      if (this.cacheList.getSelectedIndex() == 0)
      {
        setCacheActive(true);
      }
      else
      {
        setCacheActive(false);
        RelationList.removeAll();
      }
      refreshSettingsLabels();
      ScreenController.getInstance(Talnolor.instance).switchTo(this);
    }
    else if ((command == ListScreen.EMPTY_ITEM) && (source == this.tileStoreList))
    {
      try
      {
        // The chosen index is stored as a single byte under "tilecachesize", which is where the
        // tileStoreItem branch reads its preselection. A failure here is ignored and the form
        // still returns.
        byte selected = (byte)this.tileStoreList.getSelectedIndex();
        RecordCache cache = RecordCache.open("tilecachesize");
        cache.put("tilecachesize", new byte[] { selected });
        ViewLoader.init();
      }
      catch (Exception e)
      {
      }
      Talnolor.pushScreen(this);
    }
    else if (command == backCommand)
    {
      // Sub-lists share backCommand, so the source decides: back on this form leaves to
      // returnScreen, while back on a sub-list returns here.
      if (source == this)
        Talnolor.pushScreen(this.returnScreen);
      else
        Talnolor.pushScreen(this);
    }
    else if (command == okCommand)
    {
      // Each row opens its own sub-screen; the list screens are created anew with the current
      // value preselected.
      RouteItemView selectedItem = getSelectedItem();
      if (selectedItem == this.languageItem)
      {
        this.langList = new ListScreen(LocaleTimeUtil.translate("CNF_LANG"), 3);
        this.langList.addItem(backCommand);
        Enumeration codes = this.languages.elements();
        while (codes.hasMoreElements())
        {
          String code = (String)codes.nextElement();
          this.langList.addEntry((String)Talnolor.config.get("LANG_NAME_" + code), null);
        }
        this.langList.setActionListener(this);
        Talnolor.pushScreen(this.langList);
      }
      else if (selectedItem == this.timezoneItem)
      {
        Talnolor.pushScreen(new DateTimeInputScreen(this));
      }
      else if (selectedItem == this.pimItem)
      {
        // The dialog is seeded with the current PIM offset as the millis of a TalnolorTime; its
        // answer is handled at the top of onAction.
        this.pendingDialog = new DialogPanel(4, LocaleTimeUtil.translate("CNF_PIMOFF"), this, okCommand, backCommand);
        TalnolorTime offsetTime = new TalnolorTime();
        offsetTime.setMillis(TalnolorTime.getPimOffset());
        this.pendingDialog.setSettings(offsetTime);
        this.pendingDialog.addItem(okCommand);
        this.pendingDialog.addItem(backCommand);
        this.pendingDialog.setActionListener(this);
        Talnolor.pushScreen(this.pendingDialog);
      }
      else if (selectedItem == this.mapItem)
      {
        this.mapList = new ListScreen(LocaleTimeUtil.translate("CNF_MAP"), 3);
        this.mapList.addItem(backCommand);
        this.mapList.addEntry(LocaleTimeUtil.translate("CNF_SMALL"), null);
        this.mapList.addEntry(LocaleTimeUtil.translate("CNF_MEDIUM"), null);
        this.mapList.addEntry(LocaleTimeUtil.translate("CNF_LARGE"), null);
        this.mapList.setActionListener(this);
        this.mapList.setSelection(ViewLoader.getVersion(), true);
        Talnolor.pushScreen(this.mapList);
      }
      else if (selectedItem == this.homeItem)
      {
        Talnolor.pushScreen(new StationListScreen(this, this, 2, getHomeLocation()));
      }
      else if (selectedItem == this.relItem)
      {
        Talnolor.pushScreen(new RelationList(this));
      }
      else if (selectedItem == this.syncItem)
      {
        Talnolor.pushScreen(new SyncCommandHandler(this));
      }
      else if (selectedItem == this.relDeleteItem)
      {
        Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("CNF_RELDELETE"), 5));
      }
      else if (selectedItem == this.relCacheItem)
      {
        this.cacheList = new ListScreen(LocaleTimeUtil.translate("CNF_RELCACHE"), 3);
        this.cacheList.addItem(backCommand);
        this.cacheList.addEntry(LocaleTimeUtil.translate("CNF_CACHE_ON"), null);
        this.cacheList.addEntry(LocaleTimeUtil.translate("CNF_CACHE_OFF"), null);
        this.cacheList.setActionListener(this);
        // The preselection follows the index meaning used in the cacheList branch: 0 means on, 1
        // means off.
        if (isCacheEnabled())
          this.cacheList.setSelection(0, true);
        else
          this.cacheList.setSelection(1, true);
        ScreenController.getInstance(Talnolor.instance).switchTo(this.cacheList);
      }
      else if (selectedItem == this.fontItem)
      {
        this.fontList = new ListScreen(LocaleTimeUtil.translate("CNF_FONT"), 3);
        this.fontList.addItem(backCommand);
        this.fontList.addEntry(LocaleTimeUtil.translate("FONT0"), null);
        this.fontList.addEntry(LocaleTimeUtil.translate("FONT1"), null);
        this.fontList.addEntry(LocaleTimeUtil.translate("FONT2"), null);
        this.fontList.setActionListener(this);
        this.fontList.setSelection(RouteItemView.getFontSize(), true);
        Talnolor.pushScreen(this.fontList);
      }
      else if (selectedItem == this.resetItem)
      {
        Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("CNF_ASK_RESET"), 1));
      }
      else if (selectedItem == this.updateItem)
      {
        // pendingAction 2 sends run() to the update check instead of the language switch.
        this.pendingAction = 2;
        this.updateTask = new ProgressScreen(LocaleTimeUtil.translate("CNF_ASK_INET_UPD"), this, this);
        Talnolor.pushScreen(this.updateTask);
      }
      else
      {
        int i;
        if (selectedItem == this.awItem)
        {
          // Toggles the ask preference: a stored true becomes 0, giving false, and a stored false
          // becomes 1, giving true.
          i = !ProgressScreen.isAskPreference() ? 1 : 0;
          ProgressScreen.setAskPreference(i != 0);
          refreshSettingsLabels();
        }
        else if (selectedItem == this.gpsItem)
        {
          Talnolor.pushScreen(new PlaceholderView(this, null, 0, false));
        }
        else if (selectedItem == this.downloadItem)
        {
          // Total of the download and upload counters. The dialog lists the date and all three
          // sizes, and confirming it (action 4) resets the counters.
          i = getDownloadSize() + getDownloadUpsize();
          Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("CAP_STATISTIK"), LocaleTimeUtil.translate("CNF_DOWNLOAD_TEXT1") + " " + getDownloadDate() + " " + LocaleTimeUtil.translate("CNF_DOWNLOAD_TEXT2") + " " + formatSize(getDownloadSize()) + " " + LocaleTimeUtil.translate("CNF_DOWNLOAD_TEXT3") + " " + formatSize(getDownloadUpsize()) + " " + LocaleTimeUtil.translate("CNF_DOWNLOAD_TEXT4") + " " + formatSize(i) + " " + LocaleTimeUtil.translate("CNF_DOWNLOAD_TEXT5"), 4));
        }
        else if (selectedItem == this.tileStoreItem)
        {
          // The preselection stays 0 when nothing is stored or reading the store fails.
          byte selection = 0;
          try
          {
            RecordCache cache = RecordCache.open("tilecachesize");
            byte[] stored = cache.getBytes("tilecachesize");
            if (stored.length > 0)
              selection = stored[0];
          }
          catch (Exception e)
          {
          }
          this.tileStoreList = new ListScreen(LocaleTimeUtil.translate("CNF_TILESTORE"), 3, new String[] { LocaleTimeUtil.translate("CNF_SMALL"), LocaleTimeUtil.translate("CNF_MEDIUM"), LocaleTimeUtil.translate("CNF_LARGE") }, null);
          this.tileStoreList.addItem(backCommand);
          this.tileStoreList.setActionListener(this);
          this.tileStoreList.setSelection(selection, true);
          Talnolor.pushScreen(this.tileStoreList);
        }
      }
    }
  }

  /**
   * Receives the home station choice. A location not found among the saved stations is stored as
   * home only in mode 3. The current position (type 98) is first resolved, and any other unknown
   * location clears the home entry to "-".
   */
  public void onSelected(StopLocation location, int selectionMode)
  {
    RecordCache cache = RecordCache.open("HomeInfo");
    if (StationListScreen.findStation(location.getName()) == null)
    {
      if (selectionMode == 3)
      {
        StationListScreen.saveStation(location);
        cache.putString("home", location.getName());
        Talnolor.pushScreen(this);
        return;
      }
      // type 98 is the current position, which first has to be resolved
      if (location.getTypeIndex() == 98)
      {
        // The position form gets mode 3, which is the mode handled by the first branch above.
        Talnolor.pushScreen(new GpsPositionForm(this, this, 3, PlaceholderView.reset(), true));
        return;
      }
      cache.putString("home", "-");
    }
    else
    {
      cache.putString("home", location.getName());
    }
    // The method returns to this form here only for mode 2; a known station chosen in another mode
    // is saved without a screen change.
    if (selectionMode == 2)
      Talnolor.pushScreen(this);
  }

  /**
   * Writes "1" or "0" under "active"; isCacheEnabled treats a missing entry as on.
   */
  void setCacheActive(boolean active)
  {
    RecordCache cache = RecordCache.open("CacheP2W");
    if (active)
      cache.putString("active", "1");
    else
      cache.putString("active", "0");
  }

  /**
   * Dispatches ConfirmDialog answers by action: 1 reset, 5 delete relations, 2 update, 4 reset
   * statistics, 6 restart after a language change. Any other action, or a declined answer except
   * for 6, returns to this form.
   */
  public void onValueChanged(boolean confirmed, int action)
  {
    if ((confirmed) && (action == 1))
    {
      resetAppData();
    }
    else if ((confirmed) && (action == 5))
    {
      RelationList.removeAll();
      ScreenController.getInstance(Talnolor.instance).switchTo(this);
    }
    else if ((confirmed) && (action == 2))
    {
      try
      {
        String url = LocaleTimeUtil.replaceLangPlaceholders((String)Talnolor.config.get("UPDATE_URL"));
        Talnolor.instance.openUrl(url);
      }
      catch (ErrorException e)
      {
      }
      // The restart follows even when opening the URL failed with an ErrorException.
      Talnolor.resetState();
      Talnolor.instance.restartApp();
    }
    else if ((confirmed) && (action == 4))
    {
      RecordCache cache = RecordCache.open("DownloadInfo");
      cache.putString("size", "0");
      cache.putString("upsize", "0");
      // The counters go back to "0" and the date is set to now, so the statistics count from this
      // moment.
      saveDownloadDate(new TalnolorTime());
      Talnolor.pushScreen(this);
    }
    else if (action == 6)
    {
      if (confirmed)
      {
        Activity activity = BaseMapActivity.currentActivity;
        // Relaunches the app's own launch intent with FLAG_ACTIVITY_CLEAR_TASK and then kills the
        // current process, so the app starts again in a new process.
        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        android.os.Process.killProcess(android.os.Process.myPid());
      }
      else
      {
        // Declining the restart continues at the splash screen instead of this form.
        ScreenController.getInstance(Talnolor.instance).switchTo(new SplashScreen());
      }
    }
    else
    {
      Talnolor.pushScreen(this);
    }
  }

  /**
   * Integer arithmetic with one decimal digit: 1572864 gives 1 and (524288 * 10) / 1048576 = 5, so
   * "1.5 MByte". The tests are strict, so exactly 1048576 gives "1024.0 KByte" and 1024 gives
   * "1024 Byte".
   */
  public String formatSize(int bytes)
  {
    if (bytes > 1048576)
      return bytes / 1048576 + "." + bytes % 1048576 * 10 / 1048576 + " MByte";
    if (bytes > 1024)
      return bytes / 1024 + "." + bytes % 1024 * 10 / 1024 + " KByte";
    return bytes + " Byte";
  }

  void refreshSettingsLabels()
  {
    // Rebuilds the titles that show current values: ask preference, map size, relation cache,
    // font, home station and download total. It then invalidates the view so the new titles are
    // drawn.
    this.awItem.setTitle(LocaleTimeUtil.translate(ProgressScreen.isAskPreference() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    // Version 1 shows medium and 2 shows large; any other value shows small.
    int i = ViewLoader.getVersion();
    String title = LocaleTimeUtil.translate("CNF_SMALL");
    if (i == 1)
      title = LocaleTimeUtil.translate("CNF_MEDIUM");
    else if (i == 2)
      title = LocaleTimeUtil.translate("CNF_LARGE");
    this.mapItem.setTitle(title);
    title = isCacheEnabled() ? LocaleTimeUtil.translate("CNF_CACHE_ON") : LocaleTimeUtil.translate("CNF_CACHE_OFF");
    this.relCacheItem.setTitle(title);
    // The font size index picks the key FONT0, FONT1 or FONT2, the same keys used as entries in
    // the font list.
    this.fontItem.setTitle(LocaleTimeUtil.translate("FONT" + RouteItemView.getFontSize()));
    // getHomeLocation() reads the record again on each call, and it also rewrites an unknown home
    // entry to "-"
    if (getHomeLocation() == null)
      this.homeItem.setTitle("-");
    else
      this.homeItem.setTitle(getHomeLocation().getName());
    // The download row shows the sum of both counters, formatted by formatSize.
    i = getDownloadSize() + getDownloadUpsize();
    this.downloadItem.setTitle(formatSize(i));
    invalidateView();
  }

  /**
   * Only the stored text "0" disables the cache; a missing entry or any other value counts as
   * enabled.
   */
  boolean isCacheEnabled()
  {
    RecordCache cache = RecordCache.open("CacheP2W");
    String active = cache.getString("active");
    return (active == null) || (!active.equals("0"));
  }

  public void run()
  {
    // pending action 3 switches the language, otherwise the update check runs
    if (this.pendingAction == 3)
    {
      String url = (String)Talnolor.config.get("LANG_URL_" + this.targetLanguage);
      // The language texts come from the raw resource texte_<code>. The state is reset before
      // saveLocale, and a RuntimeException from it shows an error dialog and then the splash
      // screen.
      byte[] texts = LocaleTimeUtil.readRawResource("texte_" + this.targetLanguage);
      Talnolor.resetState();
      try
      {
        LocaleTimeUtil.saveLocale(texts);
      }
      catch (RuntimeException e)
      {
        Talnolor.presentScreen(new NativeDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("LV_ERR_OUTPUTEMPTY"), null, DefaultHolder.INSTANCE), new SplashScreen());
        return;
      }
      // With offline data present, the user is asked about a restart (action 6, yes or no);
      // otherwise the app continues directly at the splash screen.
      if (Talnolor.hasOfflineData())
        Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("CNF_LANG_RESTART"), LocaleTimeUtil.translate("CNF_LANG"), 6, LocaleTimeUtil.translate("CMD_YES"), LocaleTimeUtil.translate("CMD_NO")));
      else
        Talnolor.pushScreen(new SplashScreen());
    }
    else
    {
      // The update branch reads the status text through updateTask, which receives progress values
      // before and after the fetch.
      this.updateTask.setLevel(3);
      this.updateTask.setTotal(1);
      String version;
      try
      {
        version = Talnolor.getStatusText(this.updateTask);
      }
      catch (NetworkException e)
      {
        // On a NetworkException, the error screen is pushed only when updateTask.isActive() is
        // false; either way the method stops.
        if (!this.updateTask.isActive())
          Talnolor.pushScreen(e.buildErrorScreen(this));
        return;
      }
      this.updateTask.setTotal(2);
      // A result is shown only when isActive() is false. An empty or null version gives an error,
      // a version equal to the current one gives an info dialog, and anything else asks for the
      // update (action 2), showing the current and the new version.
      if (!this.updateTask.isActive())
      {
        this.updateTask.reset();
        if ((version == null) || (version.equals("")))
        {
          NativeDialog dialog = new NativeDialog(LocaleTimeUtil.translate("CAP_ERROR"), LocaleTimeUtil.translate("UPD_NOVERSION"), null, null);
          dialog.setTimeout(-1L);
          Talnolor.presentScreen(dialog, this);
        }
        else if (version.equals(Talnolor.getVersion()))
        {
          NativeDialog dialog = new NativeDialog(LocaleTimeUtil.translate("CAP_INFO"), LocaleTimeUtil.translate("UPD_OKVERSION") + " (" + version + ")", null, null);
          dialog.setTimeout(-1L);
          Talnolor.presentScreen(dialog, this);
        }
        else
        {
          Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("UPD_ASK_UPDATE") + " (" + Talnolor.getVersion() + "->" + Talnolor.getUpdateVersion() + ")", 2));
        }
      }
    }
  }
}
