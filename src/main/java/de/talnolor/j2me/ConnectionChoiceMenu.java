/*
 * Lists the choices stored for one connection and opens a ViewLoader for the picked one, or a hint
 * dialog when the loader does not support that choice. Labels come from the options table under
 * keys built from the connection name, a running number and a translated language key.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

import java.util.Hashtable;
import java.util.Vector;

public class ConnectionChoiceMenu extends FormScreen implements ActionListener {

    private Screen parentScreen;
    private StopLocation connection;

    public ConnectionChoiceMenu(StopLocation connection, Hashtable options, Screen parentScreen) {

        this.parentScreen = parentScreen;

        addItem(okCommand);
        addItem(backCommand);
        setActionListener(this);
        this.connection = connection;

        RouteItemView r;
        r = new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("CMD_CHOOSE"));
        r.setSingleLine(true);
        r.setAlignments(new String[]{"BR"});
        setSingleItem(r);

        int n = 0;
        Vector menuRows = new Vector();

        // Reads labels for n = 0, 1, 2 and so on, and stops at the first missing key, so the
        // numbering must have no gaps: with name "A" and suffix "x", "A_0_x" and "A_1_x" give two
        // rows, and a missing "A_1_x" hides every later one.
        while (true) {
            String label = (String) options.get(connection.getName() + "_" + n + "_" + LocaleTimeUtil.translate("CNF_LANG_KEY2"));
            if (label == null) {
                break;
            }

            r = new RouteItemView(label);
            // The row's number is kept as its select mode text and is parsed back into an int when
            // OK is pressed.
            r.setSelectMode("" + n);
            menuRows.addElement(r);
            n++;
        }

        RouteItemView rwi[] = new RouteItemView[menuRows.size()];
        menuRows.copyInto(rwi);
        setItemsKeepSelection(rwi);
    }

    @Override
    public void onAction(Command c, Screen source) {
        if (c == backCommand) {
            ScreenController.getInstance(Talnolor.instance).switchTo(parentScreen);
        } else if (c == okCommand) {
            RouteItemView item = getSelectedItem();
            ViewLoader loader = new ViewLoader(connection, this);
            if (loader.isSupported(Integer.parseInt(item.getSelectMode()))) {
                ScreenController.getInstance(Talnolor.instance).switchTo(loader);
            } else {
                ScreenController.getInstance(Talnolor.instance).switchTo(new MessageDialog(LocaleTimeUtil.translate("CAP_HINT"), LocaleTimeUtil.translate("LAGEPLAN_NOT_AVAIL"), this));
            }
        }
    }
}
