/*
 * Raised mainly when a store method runs without an open database.
 */
package de.talnolor.android.recordstore;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {
    }

    public RecordStoreNotOpenException(String s) {
        super(s);
    }
}
