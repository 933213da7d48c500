/*
 * Builds the follow assistant's settings form: an accept row, a GPS checkbox and a row for the
 * realtime refresh interval. It also handles the commands of its own pop-up interval list. The
 * chosen minutes are kept in intervalMinutes, which either the list or setInterval sets. Accepting
 * reads the checkbox and passes profile, settings, parent screen, GPS flag and interval to
 * FollowAssistant.create.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.ListScreen;
import de.talnolor.android.ui.screen.Screen;

public class AssistantConfigMenu extends FormScreen implements ActionListener {

    private Screen parentScreen=null;
    private Departure profile=null;
    private TimeNavigator settings=null;

    private RouteItemView nextButton=null;
    private CheckBoxItem gpsItem=null;
    private RouteItemView intervalButton=null;

    private int intervalMinutes=0;
    private ListScreen intervalList=null;
    /**
     * Choices for the interval list, whose entries are added in this same order, so a list index
     * maps straight back into this array; 0 is shown as "-".
     */
    private int intervalOptions[] = new int[]{0,5,10,30,60};

    public AssistantConfigMenu(Departure profile, TimeNavigator settings, Screen parentScreen) {

        this.parentScreen=parentScreen;
        this.profile=profile;
        this.settings=settings;

	addItem(okCommand);
        addItem(backCommand);
        setActionListener(this);

        RouteItemView titleRow[] = new RouteItemView[1];
        titleRow[0] = new RouteItemView(new IconSprite(Talnolor.logoImage), LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CONFIG"));
        titleRow[0].setSingleLine(true);
        titleRow[0].setAlignments(new String[]{"B"});
        this.setCommands(titleRow);

        nextButton = new RouteItemView(new IconSprite("buttons", "WEITER"), LocaleTimeUtil.translate("ACCEPT"));
        nextButton.setStyleQuiet("TA_NEXT");

        gpsItem = new CheckBoxItem(LocaleTimeUtil.translate("CMD_GPS"), "", "0");

        // intervalMinutes is still 0 here, so the row shows "-" until setInterval or the list
        // changes it.
        intervalButton = new RouteItemView(new IconSprite("buttons", "LISTE"), LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CFG_RT_INTERVAL"), (intervalMinutes==0 ? "-" : intervalMinutes+" "+LocaleTimeUtil.translate("DET_MIN")));
        intervalButton.setStyleQuiet("TA_BUTTON_TYPE2");

        RouteItemView menu[]=new RouteItemView[]{nextButton, gpsItem, intervalButton};
        setItemsKeepSelection(menu);
    }

    @Override
    public void onAction(Command c, Screen source) {

        RouteItemView item=getSelectedItem();

        if (c==backCommand) {
            // Back on this form returns to the parent screen; back from the interval list, whose
            // listener is also this object, returns to this form.
            if (source==this) Talnolor.pushScreen(parentScreen);
            else Talnolor.pushScreen(this);
        } else
        if (c==okCommand) {
            if (item==nextButton) {
                    // The checkbox state is read from the second element of its tag, where "1"
                    // means checked.
                    boolean useGps=((String[])gpsItem.getTag())[1].equals("1")?true:false;
                Talnolor.pushScreen(FollowAssistant.create(profile, settings, parentScreen, useGps, intervalMinutes, true));
            }
            else
            if (item==intervalButton) {
                // The list is built anew on each press, and intervalList holds the latest one so
                // that its selection can be matched to its source below.
                intervalList = new ListScreen(LocaleTimeUtil.translate("FOLLOW_ASSISTANT_CFG_RT_INTERVAL"), 3);
                intervalList.addItem(backCommand);
                for (int i=0; i<intervalOptions.length; i++) {
                    intervalList.addEntry(intervalOptions[i]==0 ? "-" : intervalOptions[i]+" "+LocaleTimeUtil.translate("DET_MIN"), null);
                }
                intervalList.setActionListener(this);
                Talnolor.pushScreen(intervalList);
            }
        } else
        if (c==ListScreen.EMPTY_ITEM) {
            if (source==intervalList) {
                // Example: picking the fourth entry gives index 3, so intervalMinutes becomes 30
                // and the row reads 30 followed by the translated minute unit.
                intervalMinutes=intervalOptions[intervalList.getSelectedIndex()];
                intervalButton.setTitle(intervalMinutes==0 ? "-" : intervalMinutes+" "+LocaleTimeUtil.translate("DET_MIN"));
                Talnolor.pushScreen(this);
            }
        }
    }

    public void setInterval(boolean gps, int min) {
        if (gps) gpsItem.setCompact(gps);
        intervalMinutes=min;
        intervalButton.setTitle(intervalMinutes==0 ? "-" : intervalMinutes+" "+LocaleTimeUtil.translate("DET_MIN"));
    }
}
