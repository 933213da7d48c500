/*
 * Shows GPS status and a growing row of dots while waiting for a position, then lets the user
 * accept it. onShow schedules a UiTimerTask, built with this form and event 1, every second.
 * onSelect treats event 1 as a tick that updates the dot count and calls refreshStatus.
 * refreshStatus enables the accept row, the optional name field and the accept command once a
 * coordinate is non-zero. Accepting builds a titled StopLocation for the SelectionListener, or
 * hands the tracker to a MatchMeScreen; with no listener it only shows an info dialog.
 */
package de.talnolor.j2me;

import java.util.Timer;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.NativeDialog;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

public class GpsPositionForm extends TextInputScreen implements
        ActionListener, ItemSelectListener {
    private SelectionListener target = null;
    private GpsTracker gps = null;
    private final String okValue = "ok";
    private final String nameKey = "name";
    private final int maxNameLength = 20;
    private Timer timer;
    private int dotCount = 0;
    private boolean withName = false;
    private Command acceptCmd = new Command(LocaleTimeUtil.translate("ACCEPT"), Command.TYPE_ACCEPT, 1);
    private Screen handler;
    private int requestCode;
    private int fieldId;
    private RouteItemView nameInput;
    private RouteItemView statusItem;
    private RouteItemView dotsItem;
    private RouteItemView acceptItem;

    public GpsPositionForm(Screen previous,
                           SelectionListener itemCallback, int action, int tag, boolean isName) {
        this.gps = GpsTracker.getInstance(tag, this);
        this.handler = previous;
        this.target = itemCallback;
        this.requestCode = action;
        this.fieldId = tag;
        this.withName = isName;

        clearItems();

        addItem(this.backCommand);
        // The field stays disabled until a fix exists.
        this.nameInput = new InputField(LocaleTimeUtil.translate("GPS_NAME"),
                this.nameKey, "", 0, this.maxNameLength, this);
        this.nameInput.setEnabled(false);

        setActionListener(this);
        setSingleItem(new RouteItemView(new IconSprite(Talnolor.logoImage),
                LocaleTimeUtil.translate("CMD_GPS")));

        this.statusItem = new RouteItemView(this.gps.getStatusText());
        this.statusItem.setSingleLine(true);
        this.statusItem.setSelectMode("no select");

        this.dotsItem = new RouteItemView(" ");
        this.dotsItem.setSingleLine(true);
        this.dotsItem.setSelectMode("no select");

        this.acceptItem = new RouteItemView(LocaleTimeUtil.translate("ACCEPT"));
        this.acceptItem.setStyleQuiet("TA_NEXT");
        this.acceptItem.setSelectMode("ok");
        this.acceptItem.setEnabled(false);

        setItemsKeepSelection(new RouteItemView[]{this.statusItem, this.dotsItem,
                this.nameInput, this.acceptItem});
    }

    private synchronized void refreshStatus() {
        this.statusItem.setLine(this.gps.getStatusText());
        String dots = " ";
        // Trimming before each append drops the placeholder space: dotCount 3 gives "...", and
        // dotCount 0 leaves " ".
        for (int i = 1; i <= this.dotCount; i++) {
            dots = dots.trim() + ".";
        }
        this.dotsItem.setLine(dots);

        // a position is available once either coordinate is non-zero
        if ((this.gps.getLatitude() != 0) || (this.gps.getLongitude() != 0)) {
            // The name field is enabled only when a listener exists and the form was opened with
            // isName, because only that path reads the name.
            if ((this.target != null) && (this.withName)) {
                this.nameInput.setEnabled(true);
            }
            this.acceptItem.setEnabled(true);
            this.dotsItem.setEnabled(false);
            addItem(this.acceptCmd);
            addItem(this.okCommand);
        } else {
            // Losing the fix removes only the accept command. The enabled row states set earlier
            // stay as they are.
            removeItem(this.acceptCmd);
        }
        invalidateView();
    }

    @Override
    public void onShow() {
        super.onShow();
        UiTimerTask statusUpdater = new UiTimerTask(this, 1);
        this.timer = new Timer();
        this.timer.schedule(statusUpdater, 0L, 1000L);
    }

    @Override
    public void onSelect(int event) {
        if (event == 1) {
            // While there is no fix, the count rises by one per tick up to 20, and the next tick
            // resets it to 0. With a fix it stays at 0.
            if ((this.gps.getLatitude() == 0) && (this.gps.getLongitude() == 0)
                    && (this.dotCount != 20))
                this.dotCount += 1;
            else {
                this.dotCount = 0;
            }
            // In tracker mode 0, every tick pushes a MessageDialog with the status text instead of
            // refreshing the form.
            if ((this.gps.getMode()) == 0) {
                Talnolor.pushScreen(new MessageDialog(
                        LocaleTimeUtil.translate("CMD_GPS"), this.gps
                        .getStatusText(), this.handler));
            } else
                refreshStatus();
        } else {
            super.onSelect(event);
        }
    }

    @Override
    public void onAction(Command command, Screen screen) {
        RouteItemView selectedItem = getSelectedItem();
        if (command == this.backCommand) {
            // Leaving resets the tracker status to GPS_ST_NODEV with zero values, unless the
            // tracker is in mode 2.
            if ((this.gps != null) && ((this.gps.getMode()) != 2)) {
                this.gps.setStatus(LocaleTimeUtil
                                .translate("GPS_ST_NODEV"),
                        0, 0, 0);
            }
            Talnolor.pushScreen(this.handler);
        } else if ((command == this.acceptCmd)
                || ((command == this.okCommand) && (selectedItem.getSelectMode()
                .equals("ok")))) {
            this.gps.updateStatus();
            // Cancelling the timer stops further ticks, which would otherwise keep changing the
            // form after acceptance.
            this.timer.cancel();

            if (this.target != null) {
                TalnolorTime now = new TalnolorTime();
                String title = LocaleTimeUtil.translate("ORTUNG") + " "
                        + LocaleTimeUtil.formatDate(now) + " "
                        + LocaleTimeUtil.formatTime(now);

                if (this.withName) {
                    String name = (String) this.nameInput.getTag();
                    // Newlines become spaces. A blank name leaves the title as is; a name "Home"
                    // gives "Home-" followed by the default title.
                    name = name.replace('\n', ' ').trim();
                    if (name.equals("") == false) {
                        title = name + "-" + title;
                    }

                }

                if (this.gps != null) {
                    StopLocation location = new StopLocation(
                            title,
                            new StringBuilder().append("A=16@O=").append(title)

                                    .append("@X=").append(this.gps.getLongitude())
                                    .append("@Y=").append(this.gps.getLatitude())
                                    .toString());

                    location.setX(this.gps.getLongitude());
                    location.setY(this.gps.getLatitude());
                    location.setTypeIndex(3);
                    if ((this.target instanceof MatchMeScreen)) {
                        ((MatchMeScreen) this.target).startMatch(this.gps);
                    } else {
                        this.target.onSelected(location, this.requestCode);
                    }
                }
            } else {
                NativeDialog msg = new NativeDialog(
                        LocaleTimeUtil.translate("CAP_INFO"),
                        LocaleTimeUtil.translate("GPS_TYPE_SAVE"), null,
                        null);

                msg.setTimeout(-1L);
                ScreenController.getInstance(Talnolor.instance).navigate(msg,
                        this.handler);
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        if (this.timer != null) {
            // A cancelled Timer cannot schedule again, so the reference is cleared and onShow
            // creates a new one each time.
            this.timer.cancel();
        }
        this.timer = null;
    }
}
