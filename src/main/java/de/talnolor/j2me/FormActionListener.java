/*
 * Routes the owner form screen's menu commands. Each command that equals one of the owner's
 * command fields pushes a new screen, and any other command goes to the delegate. Commands for a
 * screen the controller no longer holds as current, or arriving while the controller is not
 * current, are dropped before matching and never reach the delegate.
 */
package de.talnolor.j2me;

import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.ui.screen.ScreenController;

/**
 * Handles the menu commands of the owner screen.
 * Any other commands are forwarded to the given delegate listener.
 */
class FormActionListener implements ActionListener {
    final FormScreen owner;
    final ActionListener delegate;

    FormActionListener(FormScreen owner, ActionListener delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    /**
     * Commands are compared with equals in a fixed order, so the first matching owner field wins
     * and only unmatched commands reach the delegate.
     */
    @Override
    public void onAction(Command cmd, Screen scr) {
        // Screen is not the current one anymore. Discard the command...
        if (scr != ScreenController.getInstance(Talnolor.instance).getCurrentScreen()
                || !ScreenController.getInstance(Talnolor.instance).isCurrent()) return;
        else if (cmd.equals(owner.titleCommand)) {
            Talnolor.pushScreen(new MainMenu());
        } else if (cmd.equals(owner.confirmCommand)) {
            Talnolor.pushScreen((Screen) new SettingsScreen(owner));
        } else if (cmd.equals(owner.followCommand)) {
            // restoreAssistant gives null when there is no request to follow, so a message dialog
            // leading back to the owner is pushed instead.
            Screen assistant = FollowAssistant.restoreAssistant(owner);
            if (assistant != null) {
                Talnolor.pushScreen(assistant);
            } else // there is no connection request from which a FollowAssistant can be created
            {
                Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("REQ_INFO"),
                        LocaleTimeUtil.translate("NO_FOLLOWED_CONN"), owner));
            }
        } else if (cmd.equals(owner.crTitleCommand)) {
            Talnolor.pushScreen(new ConnectionRequestScreen());
        } else if (cmd.equals(owner.localRequestCommand)) {
            StopLocation location = new StopLocation();
            location.setTypeIndex(98);
            Talnolor.pushScreen(new TripMenuScreen(location, new ConnectionRequestScreen()));
        } else if (cmd.equals(owner.infoCommand)) {
            // The about text joins the MIDlet-Name property, "R" and the version, two line breaks
            // and the translated about text.
            Talnolor.pushScreen(new MessageDialog(LocaleTimeUtil.translate("REQ_INFO"),
                    Talnolor.instance.getMidletProperty("MIDlet-Name") + " R" + Talnolor.getVersion()
                            + "\n\n" + LocaleTimeUtil.translate("TALNOLOR_INFO_ABOUT"), owner));
        } else {
            delegate.onAction(cmd, scr);
        }
    }

}
