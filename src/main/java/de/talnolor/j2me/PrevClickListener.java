package de.talnolor.j2me;

import android.view.View;

class PrevClickListener implements View.OnClickListener {
   final ShowDialogTask owner;
   
 PrevClickListener(ShowDialogTask owner) {
  this.owner = owner;
 }

 @Override
 public void onClick(View v) {
  // -1 lets the target's onAction tell this button apart from the next button (-2).
  owner.target.pressedButton = -1;
  owner.target.onAction(owner.target.buttonCommand, owner.target);
 }
 
}
