/*
 * Holds a screen command as three values fixed in the constructor. The many named type constants
 * are aliases that resolve to the nine base values 0 to 8, so screens see only the number and
 * never which alias was used.
 */
package de.talnolor.android.ui.screen;

/**
 * A command of a screen: a label, a type that says where it is offered (see Screen.addItem and
 * ButtonBarScreen) and a priority that orders the menu. The numbering follows the J2ME command
 * types the screens were written against.
 */
public class Command {
  public static final int TYPE_NONE = 0;
  public static final int SCREEN = 1;
  public static final int BACK = 2;
  public static final int CANCEL = 3;
  public static final int OK = 4;
  public static final int HELP = 5;
  public static final int STOP = 6;
  public static final int EXIT = 7;
  public static final int ITEM = 8;

  // The default command, fired by the Back key and shown on the right-hand button.
  public static final int TYPE_PRIMARY = BACK;
  /**
   * Shares CANCEL's value, so it can't be told apart from TYPE_NEGATIVE at run time.
   */
  public static final int TYPE_PRIMARY_ALT = CANCEL;
  // Left-hand button, neither default nor menu item.
  public static final int TYPE_SECONDARY = OK;
  // Default only if there is none, and also a menu item.
  public static final int TYPE_FALLBACK = EXIT;
  // Only offered through getActionItems (the long-click list of a row).
  public static final int TYPE_MENU = ITEM;

  /**
   * Every constant from here to the end of the block is an alias of SCREEN, BACK, CANCEL, OK, EXIT
   * or ITEM; for example TYPE_POSITIVE, TYPE_ACCEPT and TYPE_SECONDARY all equal 4.
   */
  public static final int TYPE_SCREEN = SCREEN;
  public static final int TYPE_DEFAULT = SCREEN;
  public static final int DEFAULT_TYPE = SCREEN;
  public static final int TYPE_UPDATE = SCREEN;
  public static final int TYPE = SCREEN;
  public static final int altStyle = SCREEN;
  public static final int NO_STYLE = SCREEN;
  public static final int ITEM_STYLE = SCREEN;
  public static final int secondaryStyle = SCREEN;
  public static final int plainStyle = SCREEN;
  public static final int style = SCREEN;
  public static final int STYLE_ALL = SCREEN;
  public static final int TYPE_BACK = BACK;
  public static final int STYLE_BACK = BACK;
  public static final int TYPE_NEGATIVE = CANCEL;
  public static final int TYPE_OK = OK;
  public static final int TYPE_POSITIVE = OK;
  public static final int TYPE_ACCEPT = OK;
  public static final int TYPE_EXIT = EXIT;
  public static final int TYPE_QUIT = EXIT;
  public static final int TYPE_ITEM = ITEM;
  // The per-row commands (delete, mark favourite, info ...) of the lists.
  public static final int DEFAULT_STYLE = ITEM;

  /**
   * All fields are final, so a Command never changes after construction and screens can compare
   * instances by identity, as MapScreen does with its back command.
   */
  private final String label;
  private final int type;
  private final int priority;

  public Command(String label, int type, int priority) {
    this.label = label;
    this.type = type;
    this.priority = priority;
  }

  public String getLabel() {
    return label;
  }

  public int getType() {
    return type;
  }

  /**
   * Returns the same field as getType, under the J2ME-style name.
   */
  public int getCommandType() {
    return type;
  }

  /**
   * Only stored here; the ordering by this number happens in the screens that build the menu.
   */
  public int getPriority() {
    return priority;
  }
}
