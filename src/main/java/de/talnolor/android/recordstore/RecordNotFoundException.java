/*
 * Signals that no row matched the requested record id.
 */
package de.talnolor.android.recordstore;

public class RecordNotFoundException extends RecordStoreException {

    public RecordNotFoundException() {
    }

    public RecordNotFoundException(String s) {
        super(s);
    }
}
