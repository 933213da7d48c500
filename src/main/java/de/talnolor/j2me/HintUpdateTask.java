/*
 * Runnable that copies a stored hint onto the owner's editText when run, so the update can be
 * queued.
 */
package de.talnolor.j2me;

class HintUpdateTask
        implements Runnable {
    
    final InputField owner;
    final String hint;
    
    HintUpdateTask(InputField owner, String hint) {
        this.owner = owner;
        this.hint = hint;
    }
    
    @Override
    public void run() {
        owner.editText.setHint(hint);
    }
    
}
