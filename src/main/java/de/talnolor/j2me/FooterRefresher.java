/*
 * Rebuilds a FormScreen's footer as a Runnable: it makes the footer layout visible, empties it,
 * and then adds one full-width row for each non-null entry in secondaryCommands, styled FOOTER and
 * built with that entry's array index.
 */
package de.talnolor.j2me;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

class FooterRefresher
  implements Runnable
{
  final FormScreen screen;

  FooterRefresher(FormScreen formScreen)
  {
    this.screen = formScreen;
  }

  public void run()
  {
    this.screen.footerLayout.setVisibility(View.VISIBLE);
    this.screen.footerLayout.removeAllViews();
    // Null slots are skipped, but later entries still pass their original index to createView, so
    // the numbering can have gaps.
    for (int i = 0; i < this.screen.secondaryCommands.length; i++)
      if (this.screen.secondaryCommands[i] != null)
      {
        this.screen.secondaryCommands[i].setStyleQuiet("FOOTER");
        LinearLayout layout = this.screen.secondaryCommands[i].createView(i);
        this.screen.footerLayout.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      }
  }
}
