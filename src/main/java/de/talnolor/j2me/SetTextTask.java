/*
 * Both values are fixed at construction; run only calls setText on the owner's editText, which
 * Android allows only on the UI thread.
 */
package de.talnolor.j2me;

/**
 * Deferred write of the text into the owner's edit field, applied wherever it is run.
 */
class SetTextTask implements Runnable {
  final InputField owner;
  final String text;

  SetTextTask(InputField owner, String text) {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public void run() {
    owner.editText.setText(this.text);
  }
}
