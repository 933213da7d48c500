/*
 * Passes a tap on entry i of an Android dialog list to the screen's action listener as the Command
 * at index i of the given Vector. If no listener is set, the tap is ignored.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

import java.util.Vector;

import de.talnolor.android.ui.screen.Command;

class SelectionClickListener implements DialogInterface.OnClickListener {

    final FormScreen screen;
    final Vector items;

    SelectionClickListener(FormScreen screen, Vector items) {
        this.screen = screen;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (screen.getActionListener() != null) {
            screen.getActionListener().onAction((Command) items.elementAt(i), screen);
        }
    }
}
