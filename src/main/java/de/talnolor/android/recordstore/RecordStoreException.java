/*
 * Checked base exception that the other store errors extend.
 */
package de.talnolor.android.recordstore;

public class RecordStoreException extends Exception {

    public RecordStoreException() {
    }

    public RecordStoreException(String s) {
        super(s);
    }
}
