/*
 * Empty type; enumerateRecords accepts only null in its place.
 */
package de.talnolor.android.recordstore;

public class RecordComparator {

    public RecordComparator() {
    }

}
