/*
 * Adds the text-input widgets at index 0 of a TextInputScreen's rootLayout and stores them on the
 * page. Editable pages get a horizontal row with an input field, an OK button and a " + " button;
 * the " + " button is attached only when a location server exists. Non-editable pages with the
 * changed flag set get a full-width EditText that uses the page as its key listener. Any exception
 * is swallowed, which can leave the layout partly built.
 */
package de.talnolor.j2me;

import android.widget.LinearLayout;

import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;

class InputLayoutUpdater implements Runnable{
     final TextInputScreen page;
 InputLayoutUpdater(TextInputScreen page) {
     this.page = page;
 }

 @Override
 public void run(){
     try {
         if (this.page.editable) {
             LinearLayout searchArea = new LinearLayout(BaseMapActivity.currentActivity);
             searchArea.setOrientation(LinearLayout.HORIZONTAL);

             this.page.editField = UiFactory.createInputField(this.page.storedText, "< "+ LocaleTimeUtil.translate("SL_INPUT_INIT_HELP"));
             // With weight 1 the field takes the width left over after the buttons, which keep
             // their wrap-content size at weight 0. The -2 values are WRAP_CONTENT.
             searchArea.addView(this.page.editField, new LinearLayout.LayoutParams(-2, -2, 1.0f));

             this.page.okButton = UiFactory.createButton(LocaleTimeUtil.translate("CMD_OK"));
             searchArea.addView(this.page.okButton, new LinearLayout.LayoutParams(-2, -2, 0.0f));

             // The button is stored on the page even when it is not added to the row.
             this.page.cancelButton = UiFactory.createButton(" + ");
             if(Talnolor.hasLocationServer())
                 searchArea.addView(this.page.cancelButton, new LinearLayout.LayoutParams(-2, -2, 0.0f));

             this.page.rootLayout.addView(searchArea, 0, new LinearLayout.LayoutParams(-1, -2));
         }
         else if(this.page.changed) {
             this.page.editField = UiFactory.createEditText(this.page.storedText, "< "+LocaleTimeUtil.translate("SL_INPUT_INIT_HELP"));
             this.page.editField.setOnKeyListener(this.page);
             this.page.rootLayout.addView(this.page.editField, 0, new LinearLayout.LayoutParams(-1, -2));
         }
     } catch (Exception localException) { }
 }
}
