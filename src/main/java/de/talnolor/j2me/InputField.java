/*
 * A form row for text entry that shows an Android EditText beside an icon, with inputType 3
 * marking a station field that adds an autocomplete view and a dropdown button. The text is kept
 * both in the text field and in the EditText; getTextOrHint copies it from the view and falls back
 * to the hint when empty. View changes from other threads are posted as runOnUiThread tasks. Edits
 * and key releases signal ownerScreen through its action listener with
 * TextInputScreen.clearCommand, and setCompact opens a StationListScreen that hands a chosen
 * StopLocation back via onSelected.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.DelayedAutoCompleteView;
import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.ui.screen.ActionListener;
import de.talnolor.android.ui.screen.Command;
import de.talnolor.android.ui.screen.Screen;
import de.talnolor.android.dbcairo.R;

public class InputField extends RouteItemView implements
        TextWatcher,
        View.OnKeyListener,
        ActionListener,
        SelectionListener {
    private final String initialText = "";
    protected Command backCommand = new Command(LocaleTimeUtil.translate("CMD_BACK"), Command.BACK, 1);
    protected Command okCommand = new Command(LocaleTimeUtil.translate("CMD_OK"), Command.OK, 0);
    String hint = "";
    Screen ownerScreen;
    /**
     * Passed unchanged to the StationListScreen opened by setCompact.
     */
    int[] choices = null;
    EditText editText = null;
    private LinearLayout layout = null;
    String text = "";
    /**
     * 3 is a station field, 4 and 5 only change the icon to calendar and time; 65536 is passed to
     * the EditText factory, every other type as 0.
     */
    private int inputType = 0x0;
    /**
     * Taken from the constructor's flagWrite and handed to the EditText factory.
     */
    private int maxLength = -1;

    /**
     * @param label    Feldbeschreibung
     * @param text     Initialtext
     * @param inputType Eingabemodus
     */
    public InputField(String label, String number, String text, int inputType, int flagWrite, Screen listener) {
        super(label);
        setSelectMode(number);
        this.inputType = inputType;
        setText(text);
        maxLength = flagWrite;
        this.ownerScreen = listener;
        setShowMarker(true);
        setStyleQuiet("TA_INPUT");
        String icon = "";
        if (inputType == 3) {
            icon = "TEXT";
        } else if (inputType == 4) {
            icon = "CALENDAR";
        } else if (inputType == 5) {
            icon = "TIME";
        } else {
            icon = "TEXT";
        }
        IconSprite iconSprite = null;
        // An icon that fails to load leaves the row without a left icon, since null is passed on.
        try {
            iconSprite = new IconSprite("buttons", icon);
        } catch (Exception ex) {
        }
        setLeftIcon(iconSprite);
    }

    /**
     * Clears the stored hint and, once the EditText exists, updates it on the UI thread.
     */
    public void resetHint() {
        hint = "";
        if (editText != null) {
            BaseMapActivity.currentActivity.runOnUiThread(new HintUpdater(this));
        }
    }

    /**
     * Liefert den eingegebenen Text oder, falls leer, den Hinweistext.
     */
    @Override
    public Object getTag() {
        return getTextOrHint();
    }

    /**
     * Forwarded only when the EditText is a DelayedAutoCompleteView; other views ignore the range.
     */
    public void setSelectionRange(int selStart, int selEnd) {
        if (editText instanceof DelayedAutoCompleteView) {
            ((DelayedAutoCompleteView) editText).updateDropdown(selStart, selEnd);
        }
    }

    @Override
    public void onSelected(StopLocation loc, int level) {
        // A listener that can take selections gets the location. Otherwise the location is stored
        // as tag and ownerScreen is shown again.
        if (ownerScreen instanceof SelectionListener) {
            ((SelectionListener) ownerScreen).onSelected(loc, level);
        } else {
            setTag(loc);
            Talnolor.pushScreen(ownerScreen);
        }
    }

    @Override
    public void onAction(Command cmd, Screen screen) {
    }

    @Override
    public void setTag(Object tag) {
        // For a station field a null tag clears both text and hint.
        if (inputType == 3 && tag == null) {
            setText("");
            resetHint();
        } else if (inputType == 3 && tag instanceof StopLocation) {
            // A current-position location is shown as typed text; any other location becomes only
            // the hint, with the text emptied and the name stored as tag, so getTextOrHint returns
            // the name until the user types.
            if (((StopLocation) tag).isCurrent()) {
                setText(((StopLocation) tag).getName());
            } else {
                hint = ((StopLocation) tag).getName();
                if (editText != null) {
                    BaseMapActivity.currentActivity.runOnUiThread(new HintUpdateTask(this, hint));
                }
                setText("");
                super.setTag(hint);
            }
        } else {
            // Other fields store a StopLocation by its name and any other tag unchanged.
            super.setTag((tag instanceof StopLocation ? ((StopLocation) tag).getName() : tag));
        }
    }

    /**
     * @see de.talnolor.j2me.BaseForm#setCompact(boolean)
     */
    @Override
    public void setCompact(boolean isCommand) {
        // Only station fields open the list; other types do nothing here.
        if (inputType == 3) {
            int choice = 0;
            try {
                // A non-numeric primary text leaves the choice at 0.
                choice = Integer.parseInt(getPrimaryText());
            } catch (Exception ex) {
            }
            StopLocation current = null;
            // The typed text or hint is looked up as a station and passed to the list as its
            // current one.
            current = StationListScreen.findStation((String) getTag());
            StationListScreen list = new StationListScreen(this.getLines()[0], ownerScreen, this, choice, current, choices);
            ActionListener actionListener = list.getActionListener();
            if (actionListener != null) {
                // The new list gets the same refresh signal that edits send to ownerScreen before
                // it is shown.
                actionListener.onAction(TextInputScreen.clearCommand, list);
            }
            Talnolor.pushScreen(list);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit asks ownerScreen to refresh, if it has an action listener.
        if (ownerScreen != null) {
            if (ownerScreen.getActionListener() != null) {
                ownerScreen.getActionListener().onAction(TextInputScreen.clearCommand, ownerScreen);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Übernimmt den Text aus dem Eingabefeld und liefert ihn,
     * bei leerem Text den Hinweistext.
     */
    public String getTextOrHint() {
        // The hint is refreshed from the view only when nothing is typed.
        if (editText != null) {
            text = editText.getText().toString();
            if (text.equals("")) {
                hint = editText.getHint().toString();
            }
        }
        return text.equals("") ? hint : text;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public void setChoices(int[] choices) {
        this.choices = choices;
    }

    public void setText(String text) {
        // Station fields update the EditText on the UI thread once it exists; other fields show
        // the text as the row title.
        if (inputType == 3) {
            this.text = text;
            if (editText != null) {
                BaseMapActivity.currentActivity.runOnUiThread(new SetTextTask(this, text));
            }
        } else {
            this.text = text;
            setTitle(this.text);
        }
    }

    @Override
    protected void createInfoView() {
        layout = new LinearLayout(BaseMapActivity.currentActivity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Typ 3: Haltestelleneingabe mit Autovervollständigung und Dropdown-Knopf
        if (inputType == 3) {
            // runOnUiThreadAndWait blocks until the task ends, so the lines below, which use
            // editText, run after it.
            BaseMapActivity.runOnUiThreadAndWait(new DropdownTask(this));
        } else {
            editText = UiFactory.createEditText(this.text, this.hint, inputType == 65536 ? 65536 : 0, maxLength);
        }
        // Both listeners are registered whichever branch built the EditText.
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);
        layout.addView(editText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.0f));
        if (inputType == 3) {
            ImageView imageView = new ImageView(BaseMapActivity.currentActivity);
            imageView.setId( rowId );
            imageView.setBackgroundResource(R.drawable.button_dropdown);
            // The button only reacts to clicks or focus if ownerScreen implements the matching
            // interface.
            if (ownerScreen instanceof View.OnClickListener) {
                imageView.setClickable( true );
                imageView.setOnClickListener((View.OnClickListener) ownerScreen);
            }
            if (ownerScreen instanceof View.OnFocusChangeListener) {
                imageView.setFocusable( true );
                imageView.setOnFocusChangeListener((View.OnFocusChangeListener) ownerScreen);
            }
            layout.addView(imageView);
        }
        setInfoView(layout);
    }

    @Override
    public boolean onKey(View editView, int keyCode, KeyEvent event) {
        // Only key releases are handled.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            String newText = editText.getText().toString();
            // True only when the text switches between empty and non-empty, e.g. "" to "a" or "a"
            // to "", but not "ab" to "abc"; other edits leave text alone until getTextOrHint reads
            // the view.
            boolean changed = !newText.equals(text) && (newText.length() == 0 || text.length() == 0);
            if (changed) {
                if (ownerScreen != null) {
                    if (ownerScreen.getActionListener() != null) {
                        // text is updated only when an action listener exists, so without one the
                        // next release compares against the old value.
                        text = newText;
                        ownerScreen.getActionListener().onAction(TextInputScreen.clearCommand, ownerScreen);
                    }
                }
            }
            // Enter in a station field moves focus to the next EditText below, skipping other
            // focusable views.
            if (inputType == 3 && editView == editText && keyCode == KeyEvent.KEYCODE_ENTER) {
                View next = editText.focusSearch(View.FOCUS_DOWN);
                while (next != null) {
                    if (next instanceof EditText) {
                        break;
                    }
                    next = next.focusSearch(View.FOCUS_DOWN);
                }
                // With no EditText left below, the keyboard is hidden and the suggestion dropdown
                // closed.
                if (next == null) {
                    InputMethodManager imm = (InputMethodManager) BaseMapActivity.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if (editView instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) editView).dismissDropDown();
                    }
                } else {
                    next.requestFocus();
                }
                // Returning true marks Enter as handled, so the EditText does not process it
                // further.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
