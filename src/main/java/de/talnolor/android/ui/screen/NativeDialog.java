/*
 * Wraps a MessageDialog built from the title, message and image. setScreen passes the target
 * screen to it as callback, and navigate then switches to the wrapped dialog.
 */
package de.talnolor.android.ui.screen;

import de.talnolor.j2me.MessageDialog;

/**
 * Modaler nativer Dialog
 */
public class NativeDialog
{
  private MessageDialog dialog = null;
  private Screen screen = null;

  public NativeDialog(String title, String message, DrawableImage image, Object type)
  {
    dialog = new MessageDialog(title, message, null, image);
  }

  public Screen getDialog()
  {
    return dialog;
  }

  public void setTimeout(long delay)
  {
  }

  public void setScreen(Screen screen)
  {
    dialog.setCallback(screen);
    this.screen = screen;
  }

}
