package de.talnolor.android.ui.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;

/**
 * A label above an edit field in a vertical layout. Child 0 is the label and child 1 is the field.
 */
public class TextFieldItem extends ViewItem
{
  private EditText editField = null;
  private LinearLayout layout = null;
  private TextView label = null;

  /**
   * Standard-Konstruktor
   *
   * @param text
   *            Text
   * @param input
   *            Vorbelegung des Eingabefelds
   * @param inputType
   *            Eingabetyp
   * @param maxLength
   *            Maximale Laenge des Textes
   */
  public TextFieldItem(String text, String input , int inputType, int maxLength)
  {
    layout = new LinearLayout(BaseMapActivity.currentActivity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // inputType is not used.
    label = UiFactory.createLabel(text, "B", true);
    layout.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    editField = UiFactory.createEditText(null, input, 0, maxLength);
    layout.addView(editField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Setzt die Text-Breite
   *
   * @param maxLength
   *            Breite in Ems
   */
  public int setMaxLength(int maxLength)
  {
    // setMaxEms sets the field width in ems, not a character limit. The return value is always 50.
    editField.setMaxEms(maxLength);
    return 50;
  }

  /**
   * Liefert eine UI-Komponente
   *
   * @return UI-Komponente
   */
  protected View createView()
  {
    return layout;
  }

  /**
   * liefert den aktuellen Inhalt des Feldes
   *
   * @return Einegebener Text
   */
  public String getText()
  {
    return editField.getText().toString();
  }

  /**
   * Liefert die voreingestellte max Laenge
   *
   * @return Max Laenge
   */
  public int getDefaultMaxEms() {
    return 50;
  }

  // entfernt das Eingabefeld, nur das Label bleibt
  protected void removeTextView() {
    // Relies on the edit field being the second child, as added in the constructor. Only the label
    // stays.
    layout.removeViewAt(1);
  }
}
