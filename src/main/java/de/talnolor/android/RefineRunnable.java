/*
 * Continues request refinement. Without ambiguous stops it opens a time dialog when no time is set
 * and otherwise shows the result; with ambiguous stops it starts a RefineTask.
 */
package de.talnolor.android;

import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.TimeSelectionDialog;

class RefineRunnable implements Runnable {
   final RequestRefiner refiner;

   RefineRunnable(RequestRefiner outer) {
      this.refiner = outer;
   }

   @Override
   public void run() {
      if ( !refiner.hasAmbiguous()) {
         if (refiner.state.getRequestTime() == null) {
            Talnolor.pushScreen(
                  new TimeSelectionDialog(refiner, refiner.view));
         } else {
            refiner.showResult();
         }

         return;
      }
      new RefineTask(refiner).execute(new Void[0]);
   }
}
