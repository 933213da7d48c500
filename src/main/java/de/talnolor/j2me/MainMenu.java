/*
 * Builds the start menu as a list of rows and carries out the OK command on whichever row is
 * selected, while the exit command opens a confirm dialog. The optional rows for local search,
 * home routing and timetables appear only when the matching servers are reported. Each row opens
 * its own screen, either by switching through the ScreenController or by pushing onto the Talnolor
 * screen stack. onSelected reacts to a location that arrives while the local-search or timetable
 * row is selected. onValueChanged restarts the app on success and otherwise shows this menu again.
 */
package de.talnolor.j2me;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Vector;

import de.talnolor.android.OfflineKernel;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

public class MainMenu extends FormScreen implements ActionListener, ValueChangeListener, SelectionListener {

    private final Command exitCommand = new Command(LocaleTimeUtil.translate("CMD_QUIT"), Command.TYPE_EXIT, 1);
    private final RouteItemView connectionItem;
    private final RouteItemView timetableItem;
    private final RouteItemView favoritesItem;
    private final RouteItemView localItem;
    private final RouteItemView settingsItem;
    private final RouteItemView helpItem;
    private final RouteItemView homeItem;

    /**
     * The label and the help text both come from the same key, the help text with "_HELP"
     * appended. For example, "FAVORITEN" also looks up "FAVORITEN_HELP", and the icon comes from
     * the "menu" set.
     */
    static final RouteItemView createItem(String translationKey, String icon) {
        return new RouteItemView(new IconSprite("menu", icon), LocaleTimeUtil.translate(translationKey), LocaleTimeUtil.translate(translationKey + "_HELP"));
    }

    public MainMenu() {
        // Any inherited items are cleared before the OK and exit commands are added, so the menu
        // carries only these two commands.
        clearItems();
        addItem(okCommand);
        addItem(exitCommand);
        setActionListener(this);

        connectionItem = createItem("CR_TITEL", "VERB");
        timetableItem = createItem("ANAB_TITLE", "ANAB");
        favoritesItem = createItem("FAVORITEN", "FAV");
        localItem = createItem("REQ_LOCAL", "LOC");
        settingsItem = createItem("REQ_CONF", "SET");
        helpItem = createItem("REQ_INFO", "HELP");
        homeItem = createItem("REQ_HOME", "HOME");

        // The order of additions is the order on screen. With no location server and no
        // departure-board or EZ server, but some server present, the list is connection,
        // favorites, home, settings, help.
        Vector items = new Vector();
        items.addElement(connectionItem);
        items.addElement(favoritesItem);
        if (Talnolor.hasLocationServer()) {
            items.addElement(localItem);
        }
        if (Talnolor.hasAnyServer()) {
            items.addElement(homeItem);
        }
        if (Talnolor.hasAbfahrtstafelServer() || Talnolor.hasEzServer()) {
            items.addElement(timetableItem);
        }
        items.addElement(settingsItem);
        items.addElement(helpItem);

        // setItemsKeepSelection takes an array, so the Vector is copied into one sized to the
        // number of rows actually added.
        RouteItemView[] itemArray = new RouteItemView[items.size()];
        items.copyInto(itemArray);
        setItemsKeepSelection(itemArray);

        // set dynamic singleItem
        RouteItemView single = new RouteItemView(new IconSprite(Talnolor.logoImage),
                LocaleTimeUtil.translate("REQ_TITLE"));

        setSingleItem(single);
        single.setLeftIcon(null);
    }

    @Override
    public void onAction(Command cmd, Screen scr) {
        // Quitting is never immediate. It first asks through a dialog that gets this menu.
        if (cmd == exitCommand) {
            // show ConfirmDialog
            Talnolor.pushScreen(new ConfirmDialog(this, LocaleTimeUtil.translate("ASK_QUIT"),
                    0));
        } else if (cmd == okCommand) {
            // The selected row is compared by reference with the fields, so only the instances
            // created in the constructor match. If nothing is selected (null), OK does nothing.
            RouteItemView m = getSelectedItem();
            if (m != null) {
                if (m == connectionItem) {
                    ScreenController ctrl = ScreenController.getInstance(Talnolor.instance);
                    ctrl.switchTo(new ConnectionRequestScreen());
                } else if (m == localItem) {
                    StopLocation loc = new StopLocation();
                    loc.setTypeIndex(98);
                    Talnolor.pushScreen(new TripMenuScreen(loc, this));
                } else if (m == settingsItem) {
                    ScreenController ctrl = ScreenController.getInstance(Talnolor.instance);
                    ctrl.switchTo(new SettingsScreen(this));
                } else if (m == homeItem) {
                    // A fresh request screen is built only to call routeToHome on it.
                    new ConnectionRequestScreen().routeToHome();
                } else if (m == helpItem) {
                    // show info message
                    ScreenController ctrl = ScreenController.getInstance(Talnolor.instance);
                    // The about text joins the MIDlet name and version, the description, the
                    // offline info when offline data is enabled, and the TALNOLOR_INFO_ABOUT
                    // translation, separated by newlines.
                    ctrl.switchTo(new MessageDialog(LocaleTimeUtil.translate("REQ_INFO"),
                            Talnolor.instance.getMidletProperty("MIDlet-Name") + " " + Talnolor.getVersion()
                            + "\n" + Talnolor.getDescription()
                            + (Talnolor.hasOfflineData() ? ("\n" + OfflineKernel.getOfflineInfo() + "\n") : "")
                            + LocaleTimeUtil.translate("TALNOLOR_INFO_ABOUT"),
                            this));
                } else if (m == favoritesItem) {
                    // show favorite list screen
                    Talnolor.pushScreen(new FavoriteListScreen(this));
                } else if (m == timetableItem) {
                    Talnolor.pushScreen(new DepartureRequestForm(this));
                }

            }
        }
    }

    @Override
    public void onSelected(StopLocation loc, int index) {
        // station or address selected
        // open TripMenuScreen
        if (getSelectedItem().equals(localItem)) {
            StationListScreen scr = new StationListScreen(this, this,
                    0, loc);
            // If the location cannot be resolved (null), no screen switch happens and the menu
            // stays as it is.
            StopLocation cloc = TripMenuScreen.resolveLocation(loc, scr, this,
                    0);
            if (cloc != null) {
                TripMenuScreen tms = new TripMenuScreen(cloc, scr);
                ScreenController ctrl = ScreenController.getInstance(Talnolor.instance);
                ctrl.switchTo(tms);
            }
        } else if (getSelectedItem().equals(timetableItem)
                && loc != null) {
            // The timetable path requires a non-null location. It opens the departure-board editor
            // with a station list as the screen to return to.
            StationListScreen scr = new StationListScreen(this, this,
                    0, loc, new int[]{1});
            ScreenController ctrl = ScreenController.getInstance(Talnolor.instance);
            ctrl.switchTo(new TafelEditScreen(loc, scr));
        }
    }

    @Override
    public void onValueChanged(boolean success, int id) {
        // On success the app restarts through Talnolor and then through
        // ActivityManager.restartPackage for its own package. On failure this menu is pushed back
        // onto the screen stack.
        if (success) {
            Talnolor.instance.restartApp();

            // try to restart the package:
            ActivityManager activityManager = (ActivityManager) BaseMapActivity.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.restartPackage(BaseMapActivity.currentActivity.getPackageName());
        } else {
            Talnolor.pushScreen(this);
        }
    }
}
