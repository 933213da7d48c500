/*
 * Shows a countdown's remaining time on the owner's secondary button as the negative label
 * followed by whole seconds.
 */
package de.talnolor.android;

class CountdownUpdater implements Runnable {
   final CountdownTask owner;
   final long millis;

   CountdownUpdater(CountdownTask outer, long millis) {
      this.owner = outer;
      this.millis = millis;
   }

   @Override
   public void run() {
      // Negative millis count as zero and partial seconds round up: 1500 gives 2.
      int sec = (int) Math.ceil(Math
            .max(millis, 0L) / 1000d);
      owner.owner.secondaryButton.setText(owner.owner.negativeLabel
            + " (" + sec + ")");
   }
}
