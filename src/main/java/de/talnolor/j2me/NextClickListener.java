package de.talnolor.j2me;

import android.view.View;

class NextClickListener implements View.OnClickListener {
   final ShowDialogTask owner;
   
 NextClickListener(ShowDialogTask owner) {
  this.owner = owner;
 }

 @Override
 public void onClick(View v) {
  // -2 lets the target's onAction tell this button apart from the previous button (-1).
  owner.target.pressedButton = -2;
  owner.target.onAction(owner.target.buttonCommand, owner.target);
 }
 
}
