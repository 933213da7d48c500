/*
 * Takes a one-time snapshot of the record ids in an open store's table when built, then hands them
 * out one by one. The constructor copies each row's id and blob into a Hashtable and closes the
 * cursor, so later changes to the store are not seen, and ids come out in whatever order the
 * Hashtable enumerates, not necessarily by id.
 */
package de.talnolor.android.recordstore;

import android.database.Cursor;
import android.database.SQLException;

import java.util.Enumeration;
import java.util.Hashtable;

class CursorRecordEnumeration implements RecordEnumerator {

	final RecordStore recordStore;
	private Hashtable recordIds;
	private Enumeration keys;

	CursorRecordEnumeration(RecordStore recordStore) {
		this.recordStore = recordStore;
		recordIds = new Hashtable();
		// Starts from the empty table so a closed store or failed query yields an empty
		// enumeration.
		keys = recordIds.keys();
		if ((recordStore.database != null)
		        && (recordStore.storeName != null)
		        && (recordStore.storeName.length() > 0)) {
			Cursor c = null;
			try {
				c = recordStore.database.query(
				        recordStore.storeName, new String[] {
				               RecordStore.RECORD_ID, RecordStore.RECORDS },
				        null, null, null, null, null);
				int num = c.getCount();
				if (num > 0) {
					c.moveToFirst();
					for (int i = 0; i < num; i++) {
						recordIds.put(Integer.valueOf(c.getInt(0)), c
						        .getBlob(1));
						c.moveToNext();
					}
					keys = recordIds.keys();
				}
			} catch (SQLException e) {
				// leave the enumeration empty
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	public void destroy() {
	}

	public boolean hasNextElement() {
		return keys.hasMoreElements();
	}

	public int nextRecordId() {
		return ((Integer) keys.nextElement()).intValue();
	}
}
