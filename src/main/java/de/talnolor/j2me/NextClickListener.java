/*
 * Click handler that sets the owner's target result code to -2 and then passes the target's
 * dismiss command to its own onAction.
 */
package de.talnolor.j2me;

import android.view.View;

class NextClickListener implements View.OnClickListener {
   final ShowProgressTask owner;
   
 NextClickListener(ShowProgressTask owner) {
  this.owner = owner;
 }

 @Override
 public void onClick(View v) {
  owner.target.resultCode = -2;
  owner.target.onAction(owner.target.dismissCommand, owner.target);
 }
 
}
