/*
 * Click handler that sets the owner's target result code to -1 before passing the target's dismiss
 * command to its onAction, so the code is already set when the dismissal is handled.
 */
package de.talnolor.j2me;

import android.view.View;

class PrevClickListener implements View.OnClickListener {
   final ShowProgressTask owner;
   
 PrevClickListener(ShowProgressTask owner) {
  this.owner = owner;
 }

 @Override
 public void onClick(View v) {
  owner.target.resultCode = -1;
  owner.target.onAction(owner.target.dismissCommand, owner.target);
 }
 
}
