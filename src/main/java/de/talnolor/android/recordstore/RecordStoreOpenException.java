/*
 * Raised when deleteStore cannot open the shared database or its delete fails.
 */
package de.talnolor.android.recordstore;

public class RecordStoreOpenException extends RecordStoreException {

    public RecordStoreOpenException() {
    }

    public RecordStoreOpenException(String s) {
        super(s);
    }
}
