/*
 * Contract for stepping through record ids one at a time.
 */
package de.talnolor.android.recordstore;

public interface RecordEnumerator {

	void destroy();

	boolean hasNextElement();

	int nextRecordId();

}
