/*
 * Signals a failed database access or insert in openStore or addRecord.
 */
package de.talnolor.android.recordstore;

public class RecordStoreIOException extends RecordStoreException {

    public RecordStoreIOException() {
    }

    public RecordStoreIOException(String s) {
        super(s);
    }
}
