package de.talnolor.j2me;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;

public abstract class TextInputScreen extends FormScreen implements View.OnKeyListener {

    /**
     * Both commands go to the action listener after a key edit. They share label, type and
     * priority, so a listener can tell them apart only by reference.
     */
    protected static final Command clearCommand = new Command("", Command.TYPE_DEFAULT, 2); // used for catching events from EditText
    protected static final Command submitCommand = new Command("", Command.TYPE_DEFAULT, 2); // used for catching events from EditText
    /**
     * The edit field for input (if supported)
     */
    protected EditText editField = null;
    /**
     * the static text to display
     */
    protected String storedText = "";
    /**
     * Initial selected index
     */
    protected int initialSelectedIndex = -1;
    // True if editable field is changed
    protected boolean changed = false;
    protected boolean editable = false; // true if the text is editable
    protected Button okButton = null;
    protected Button cancelButton = null;

    /**
     * Used to reset the input
     */
    @Override
    protected void onShow() {
        // Puts the stored text back into the field, discarding edits that were never stored.
        if (editField != null) {
            editField.setText(storedText);
        }
        if (configuration != null) {
            setConfiguration(configuration);
        }
    }

    @Override
    protected void setCommands(RouteItemView[] commands) {
        // update the input layout on the UI thread first
        BaseMapActivity.runOnUiThreadAndWait(new InputLayoutUpdater(this));
        // runOnUiThreadAndWait blocks, so the input layout is updated before the superclass
        // handles the commands.
        super.setCommands(commands);
    }

    public void onSelect(int index) {
    }

    @Override
    protected void onResumeDone(int index) {
    }

    @Override
    protected void onEnterDone(int index) {
    }

    @Override
    protected void onPauseDone(int index) {
    }

    public void setText(String text) {
        this.storedText = text;
        // storedText is set at once on the calling thread, while the label changes later on the UI
        // thread.
        BaseMapActivity.currentActivity.runOnUiThread(new LabelUpdater(this, text));
    }

    protected String reset() {
        // Gives the live field content only when the text is editable, otherwise the stored text.
        return (editable && editField != null) ? editField.getText().toString() : storedText;
    }

    protected TextView getTextView() {
        return editField;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // send command if editField is not handled by the onKeyDown/onKeyUp method
        ActionListener listener = getActionListener();
        // Only key releases are handled, and DPAD center is excluded.
        if (editField != null && listener != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            boolean handled = view == editField; // already handled?
            if (!handled) { // send DPAD events to EditText, too
                // Only the ACTION_UP event gets here, so the same event is replayed as down and up
                // to give the field a full key press.
                handled |= editField.onKeyDown(keyCode, keyEvent);
                handled |= editField.onKeyUp(keyCode, keyEvent);
                if (!handled) {
                    return false;
                }
            }
            // The stored text is updated before the listener runs, so it sees the new value.
            storedText = editField.getText().toString();
            // send CLEAR and SUBMIT commands to catch real changes
            listener.onAction(clearCommand, this);
            listener.onAction(submitCommand, this);
            // Returns false even after dispatching, so the event stays open to other handlers.
            return false;
        }
        return false;
    }
}
