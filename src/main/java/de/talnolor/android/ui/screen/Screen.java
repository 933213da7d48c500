package de.talnolor.android.ui.screen;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.j2me.LocaleTimeUtil;

import java.util.Vector;

/**
 * Base of all screens. Holds the menu commands, the default command and the listener that receives
 * both.
 */
public abstract class Screen {
  // Empfaenger der ausgeloesten Kommandos
  private ActionListener actionListener = null;

  // Liste mit Kommando-Targets
  private Vector menuItems = new Vector();

  private Command defaultItem = null;

  protected Configuration configuration;

  public Screen()
  {
    // Every screen calls BaseMapActivity.onInit on construction.
    BaseMapActivity.onInit();
  }

  /**
   * Phase 0 is enter, 1 is pause and 2 is resume; other values are ignored. Each hook gets the key
   * code and is followed by its Done hook.
   */
  public final void dispatchPhase(int keyCode, int phase) {
    if (phase == 0) {
      onEnter(keyCode);
      onEnterDone(keyCode);
    } else if (phase == 1) {
      onPause(keyCode);
      onPauseDone(keyCode);
    } else if (phase == 2) {
      onResume(keyCode);
      onResumeDone(keyCode);
    }
  }

  public void setConfiguration(Configuration newConfig) {
    configuration = newConfig;
  }

  protected void onEnter(int keyCode) {}

  protected void onEnterDone(int keyCode) {}

  protected void onPause(int keyCode) {}

  protected void onPauseDone(int keyCode) {}

  protected void onResume(int keyCode) {}

  protected void onResumeDone(int keyCode) {}

  protected void onMotion(MotionEvent event) {}

  public final void dispatchMotion(MotionEvent event)
  {
    onMotion(event);
  }

  /**
   * Returns the Base-View.
   *
   * @return the Base-View
   */
  public abstract View getView();

  /**
   * Liefert den zum Screen zugeordneten Dialog
   *
   * @return der Dialog
   */
  public Dialog getDialog()
  {
    return null;
  }

  /**
   * Method for adding another menu item.
   *
   * @param item a new menu item
   */
  public void addItem(Command item)
  {
    // A primary command always replaces the default and is not added to the menu list.
    if (item.getType() == Command.TYPE_PRIMARY || item.getType() == Command.TYPE_PRIMARY_ALT) {
      defaultItem = item;
    }
    else {
      // A fallback command becomes the default only if there is none yet, and it still goes into
      // the menu.
      if (item.getType() == Command.TYPE_FALLBACK && defaultItem == null) {
        defaultItem = item;
      }
      // Secondary commands go neither into the menu nor into the default. Adding the same command
      // twice keeps one entry.
      if (item.getType() != Command.TYPE_SECONDARY) {
        if (!menuItems.contains(item)) {
          menuItems.addElement(item);
        }
      }
    }
  }

  public void removeItem(Command item)
  {
    // After the default is removed there is no default, even if a fallback is still in the list.
    if (defaultItem==item) defaultItem=null;
    menuItems.removeElement(item);
  }

  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * Method that populates the menu button of the application.
   *
   * @param menu the menu of the activity.
   * @return true if the menu must be displayed, false if not.
   */
  public boolean populateMenu(Menu menu) {
    // The menu is rebuilt from scratch on every call.
    menu.clear();

    SubMenu moreMenu = null;
    int n =0;
    for (int i = 0; i < menuItems.size(); i++) {
      Command cmd = (Command) menuItems.elementAt(i);
      if (cmd.getType() != Command.TYPE_MENU) {
        // The first five commands with priority below 30 go into the menu itself. The rest go into
        // a "More" submenu with order 30, created on first need. TYPE_MENU commands are left out
        // here and come from getActionItems.
        if (n<5 && cmd.getPriority()<30)
        {
          // The item id is the command's hashCode, which handleMenuItem matches against.
          menu.add(Menu.NONE, cmd.hashCode(), cmd.getPriority(), cmd.getLabel());
          n++;
        }
        else
        {
          if (moreMenu==null)
          {
            moreMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, 30, LocaleTimeUtil.translate("CR_MORE"));
            moreMenu.setIcon(android.R.drawable.ic_menu_more);
          }
          moreMenu.add(Menu.NONE, cmd.hashCode(), cmd.getPriority(), cmd.getLabel());
        }
      }
    }
    return true;
  }

  public boolean handleMenuItem(MenuItem item)
  {
    for (int i = 0; i < menuItems.size(); i++) {
      Command cmd = (Command) menuItems.elementAt(i);
      if (cmd.getType() != Command.TYPE_MENU && cmd.hashCode() == item.getItemId()) {
        // With no listener set, a matching item still returns false.
        if (actionListener != null) {
          actionListener.onAction(cmd, this);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Aktiviert das aktuell selektierte Element (default)
   *
   * @return true falls ein Element zum Aktivieren vorhanden ist
   */
  public boolean activateSelected()
  {
    if (defaultItem != null && actionListener != null)
      {
      actionListener.onAction(defaultItem, this);
      return true;
      }
    return false;
  }

  /**
   * Loescht alle Items
   */
  public void clearItems()
  {
    menuItems.removeAllElements();
    defaultItem = null;
  }

  /**
   * Returns the actionlistener.
   *
   * @return the current action listener.
   */
  public ActionListener getActionListener()
  {
    return actionListener;
  }

  /**
   * Returns the screen width.
   *
   * @return the screen width.
   */
  public int getWidth()
  {
    // Returns 0 when there is no view, as in ListScreen.
    return getView() != null ? getView().getWidth() : 0;
  }

  /**
   * Returns the screen height.
   *
   * @return the screen height.
   */
  public int getHeight()
  {
    return getView() != null ? getView().getHeight() : 0;
  }

  /**
   * Returns the menu items of this screen whose type is TYPE_MENU.
   *
   * @return list of the menu items of type TYPE_MENU.
   */
  public Vector getActionItems()
  {
    Vector result = new Vector();
    for (int i = 0; i < menuItems.size(); i++) {
      Command item = (Command) menuItems.elementAt(i);
      if (item.getType() == Command.TYPE_MENU) {
        result.add(item);
      }
    }
    return result;
  }
}
