/*
 * Builds a vertical layout with the item views on top and a button row below. The row holds at
 * most a left button for a secondary command and a right button for a primary one. addItem and
 * removeItem attach or detach these buttons, then hand the command to Screen for menu and default
 * handling. onClick passes the matching command to the action listener. Items are kept in
 * insertion order, so the index appendItem returns is the one getItem expects.
 */
package de.talnolor.android.ui.screen;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.UiFactory;
import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.android.dbcairo.R;

import java.util.Vector;

public class ButtonBarScreen extends Screen implements View.OnClickListener {
  /**
   * Holds the ViewItems in insertion order. The title label is not stored here, so indexes count
   * items only.
   */
  private Vector items = new Vector();

  private LinearLayout itemsLayout = null;

  private LinearLayout rootLayout = null;
  private LinearLayout buttonRow = null;
  private Button leftButton = null;
  private Button rightButton = null;
  private Command leftItem = null;
  private Command rightItem = null;

  /**
   * Standard-Konstruktor ohne Items
   *
   * @param title
   *            Titel des Views
   */
  public ButtonBarScreen(String title) {
    this(title, null);
  }

  /**
   * Standard-Konstruktor
   *
   * @param title
   *            Titel des Views
   * @param theItems
   *            die Listen-Eintraege
   */
  public ButtonBarScreen(String title, ViewItem[] theItems) {
    buttonRow =
        new LinearLayout(BaseMapActivity.currentActivity);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);

    rootLayout =
        new LinearLayout(BaseMapActivity.currentActivity);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    itemsLayout =
        new LinearLayout(BaseMapActivity.currentActivity);
    itemsLayout.setOrientation(LinearLayout.VERTICAL);

    // A title label is added only when the title is non-null and non-empty. It goes into
    // itemsLayout before any item.
    if (title != null && title.length() > 0) {
      TextView label = UiFactory.createLabel(title, "B", true);
      label.setBackgroundResource(R.drawable.TITLE);
      itemsLayout.addView(label);
    }

    if (theItems != null) {
      for (int i = 0; i < theItems.length; i++) {
        items.add(theItems[i]);
        itemsLayout.addView(theItems[i].createView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    // A height of 0 with weight 1 gives itemsLayout all the space left over. The button row keeps
    // its wrapped height at the bottom.
    rootLayout.addView(itemsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
    rootLayout.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Both buttons are created here but stay detached until addItem attaches them, so the row
    // starts empty.
    leftButton = new Button(BaseMapActivity.currentActivity);
    rightButton = new Button(BaseMapActivity.currentActivity);

  }

  /**
   * Setzt einen Eintrag in die Liste
   *
   * @param theItem
   *            Element
   */
  public int appendItem(ViewItem theItem) {
    items.add(theItem);
    itemsLayout.addView(theItem.createView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // This is the index of the item just added. For example, the first append on a screen built
    // without items returns 0.
    return items.size() - 1;
  }

  /**
   * Setzt einen Text in die Liste
   *
   * @param theText
   *            der Text
   */
  public int appendText(String theText) {
    // Removing the edit field from a TextFieldItem leaves only its label, which gives a plain text
    // row.
    TextFieldItem item = new TextFieldItem(theText, null, 0, 0);
    item.removeTextView();
    return appendItem(item);
  }


  /**
   * Liefert das zugehoerige Item
   *
   * @param theIndex
   *            Index des Listeneintrags
   * @return das zugehoerige Item
   */
  public ViewItem getItem(int theIndex) {
    return (ViewItem) items.get(theIndex);
  }

  /**
   * Method for adding another menu item.
   *
   * @param item a new menu item
   */
  public void addItem(Command item)
  {
    // A secondary command takes the left button, and a later one replaces its label and target.
    // The getParent() check keeps the button from being added twice, and index 0 places it left of
    // an attached right button.
    if (item.getType() == Command.TYPE_SECONDARY)
    {
      leftItem = item;
      leftButton.setText(item.getLabel());
      leftButton.setOnClickListener(this);
      if (leftButton.getParent()==null) {
        buttonRow.addView(leftButton,0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      }
    }
    else if (item.getType() == Command.TYPE_PRIMARY || item.getType() == Command.TYPE_PRIMARY_ALT)
    {
      // Primary and alternative primary commands share the right button, which is appended at the
      // end of the row. Width 0 with weight 1 on both buttons splits the row equally.
      rightItem = item;
      rightButton.setText(item.getLabel());
      rightButton.setOnClickListener(this);
      if (rightButton.getParent()==null) {
        buttonRow.addView(rightButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      }
    }
    // Screen.addItem still runs. Primary types become the default item there, and secondary ones
    // stay out of the menu.
    super.addItem(item);
  }

  public void removeItem(Command item)
  {
    // Only the command's type decides which button is removed. The command is not compared with
    // leftItem or rightItem.
    if (item.getType() == Command.TYPE_SECONDARY)
    {
      leftItem = null;
      buttonRow.removeView(leftButton);
    }
    else if (item.getType() == Command.TYPE_PRIMARY || item.getType() == Command.TYPE_PRIMARY_ALT)
    {
      rightItem = null;
      buttonRow.removeView(rightButton);
    }
    super.removeItem(item);
  }

  /**
   * Returns the Base-View.
   *
   * @return the Base-View
   */
  public View getView()
  {
    return rootLayout;
  }

  public void onClick(View v) {
    // A click does nothing if there is no listener or if that button's command was cleared by
    // removeItem.
    if (getActionListener() != null && leftItem != null && v == leftButton) {
      getActionListener().onAction(leftItem, this);
    }
    else if (getActionListener() != null && rightItem != null && v == rightButton) {
      getActionListener().onAction(rightItem, this);
    }
  }
}
