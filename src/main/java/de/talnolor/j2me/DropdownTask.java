/*
 * Runs on behalf of an InputField. It replaces the field's editText with an auto-complete field
 * built from the field's text and hint, then attaches suggestions. When offline data exists it
 * uses an offline adapter chosen by select mode; otherwise it uses station names taken from the
 * owner's choices.
 */
package de.talnolor.j2me;

import android.widget.AutoCompleteTextView;

import de.talnolor.android.OfflineSuggestionAdapter;
import de.talnolor.android.UiFactory;

class DropdownTask implements Runnable {
    final InputField owner;

    DropdownTask(InputField owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.editText = (AutoCompleteTextView) UiFactory.createInputField(
                owner.text, owner.hint);

        ((AutoCompleteTextView) owner.editText).setThreshold(1);

        // construct list
        boolean add = false;

        if (Talnolor.hasOfflineData()) {
            String inputType = owner.getSelectMode();
            int type;

            // The select mode picks the adapter type: "abItem" gives 1, "anItem" gives 2, and any
            // other mode gives 7.
            if (inputType.equals("abItem")) {
                type = 1;
            } else if (inputType.equals("anItem")) {
                type = 2;
            } else {
                type = 7;
            }

            ((AutoCompleteTextView) owner.editText)
                    .setAdapter(new OfflineSuggestionAdapter(type));
            add = true;
        } else {
            String[] names = StationListScreen.stationNames(owner.choices);

            if (names != null) {
                ((AutoCompleteTextView) owner.editText)
                        .setAdapter(new SuggestionAdapter(SuggestionAdapter
                                .toMapList(names)));
                add = true;
            }
        }

        // The click listener is set only when an adapter was attached; with no names, the field
        // gets neither.
        if (add) {
            ((AutoCompleteTextView) owner.editText)
                    .setOnItemClickListener(new ListItemClickListener(this));
        }
    }

}
