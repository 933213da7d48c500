/*
 * Keeps byte-array records in one private SQLite database file, with one table per named store
 * plus a list table of the names. openStore sanitizes and registers the name, creates the store's
 * table and returns an instance holding the open database; the instance methods then read and
 * write rows keyed by SQLite row id, each checking that the database is still open. closeStore
 * ends that state, while deleteStore and listStores open and close the file on their own. The
 * static methods reach the file through BaseMapActivity.currentActivity.
 */
package de.talnolor.android.recordstore;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.talnolor.android.base.BaseMapActivity;

public class RecordStore {

	/**
	 * One row per registered store name; the records live in each store's own table.
	 */
	private static final String RECORD_STORE_LIST = "record_store_list";
	/**
	 * Row id key of both table kinds; SQLite hands out positive ids here, so ids of 0 or less are
	 * rejected.
	 */
	static final String RECORD_ID = "_id";
	private static final String RECORD_STORE_NAME = "name";

	static final String RECORDS = "data";

	/**
	 * Null until openStore succeeds and again after closeStore; instance methods treat null as
	 * closed.
	 */
	SQLiteDatabase database = null;
	/**
	 * Quoted sanitized table name, such as "my_store" including its quotes.
	 */
	String storeName = null;

	private RecordStore() {
	}

	public static RecordStore openStore(String recordStoreName, boolean readWrite)
	        throws RecordStoreException {
		RecordStore rs = new RecordStore();
		if ((recordStoreName == null) || (recordStoreName.length() <= 0))
			throw new RecordStoreException("Invalid parameter");
		// Non-alphanumerics become underscores, so "Map-1" and "Map 1" open the same store.
		String name = sanitizeName(recordStoreName);
		// The table name is quoted, so a name that starts with a digit or is an SQL word works too.
		rs.storeName = "\"" + name + "\"";
		Cursor c = null;
		try {
			rs.database = BaseMapActivity.currentActivity.openOrCreateDatabase(
			        "talnolor_android.db", ContextWrapper.MODE_PRIVATE,
			        null);
			if (rs.database == null)
				throw new RecordStoreOpenException("Open database failed");
			rs.database.execSQL("CREATE TABLE IF NOT EXISTS " + rs.RECORD_STORE_LIST
			        + " (_id INTEGER PRIMARY KEY,name TEXT);");
			// Matches the sanitized form that insert stores, so reopening finds the existing row.
			c = rs.database.query(RECORD_STORE_LIST, new String[] { RECORD_ID,
			        RECORD_STORE_NAME }, RECORD_STORE_NAME + "='" + name
			        + "'", null, null, null, null);
			int num = c.getCount();
			// insert returns the new row id or -1 on failure, so 0 or less aborts the open.
			if (num == 0) {
				ContentValues values = new ContentValues();
				values.put(RECORD_STORE_NAME, name);
				int newid = (int) rs.database.insert(RECORD_STORE_LIST,
				        RECORD_STORE_NAME, values);
				if (newid <= 0)
					throw new RecordStoreException("Insert failed");
			}
			// After an insert num is still 0; two or more rows mean a name listed twice.
			if ((num < 0) || (num > 1))
				throw new RecordStoreException(
				        "Database error");
			rs.database.execSQL("CREATE TABLE IF NOT EXISTS " + rs.storeName
			        + " (_id INTEGER PRIMARY KEY,data BLOB);");
		} catch (RecordStoreException e) {
			// A failed list insert or a name listed twice releases the database before the error.
			if (rs.database != null)
				rs.database.close();
			throw e;
		} catch (SQLException e) {
			// Any other SQLite failure, including in table creation, surfaces as an I/O error.
			throw new RecordStoreIOException("Database access failed");
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		}
		// The caller keeps this open database until closeStore.
		return rs;
	}

	/**
	 * Drops the table, then unlists the name; a never-created store makes both steps no-ops.
	 */
	public static void deleteStore(String recordStoreName)
	        throws RecordStoreException {
		RecordStore rs = new RecordStore();
		if ((recordStoreName == null) || (recordStoreName.length() <= 0))
			throw new RecordStoreException("Invalid parameter");
		String name = sanitizeName(recordStoreName);
		try {
			rs.database = BaseMapActivity.currentActivity.openOrCreateDatabase(
			        "talnolor_android.db", ContextWrapper.MODE_PRIVATE,
			        null);
			if (rs.database == null)
				throw new RecordStoreOpenException("Open database failed");

		} catch (SQLException e) {
			throw new RecordStoreOpenException("Database access failed");
		}
		try {
			rs.database.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
		} catch (SQLException e) {
			rs.database.close();
			throw new RecordStoreException("Database error");
		}
		try {
			// Zero deleted list rows is accepted; more than one means a duplicated name.
			int num = rs.database.delete(RECORD_STORE_LIST, RECORD_STORE_NAME
			        + "='" + name + "'", null);
			if (num < 0)
				throw new RecordStoreOpenException("Delete failed");
			if (num > 1)
				throw new RecordStoreException(
				        "Database error");
		} catch (SQLException e) {
			rs.database.close();
			throw new RecordStoreException("Delete failed");
		} finally {
			rs.database.close();
		}
	}

	/**
	 * Each char failing Character.isLetterOrDigit becomes '_' with length kept, so "a.b c" gives
	 * "a_b_c".
	 */
	private static String sanitizeName(String originalName) {
		StringBuffer sb = new StringBuffer(originalName);
		int len = sb.length();
		int i;
		for (i = 0; i < len; i++) {
			if (!Character.isLetterOrDigit(sb.charAt(i)))
				sb.setCharAt(i, '_');
		}
		return sb.toString();
	}

	/**
	 * Reads every listed name in cursor order, in sanitized form, then closes the file.
	 */
	public static String[] listStores() {
		// Returns null if there are no stores or the query fails.
		RecordStore rs = new RecordStore();
		Cursor c = null;
		try {
			rs.database = BaseMapActivity.currentActivity.openOrCreateDatabase(
			        "talnolor_android.db", ContextWrapper.MODE_PRIVATE,
			        null);
			if (rs.database == null)
				return null;
			c = rs.database.query(RECORD_STORE_LIST, new String[] { RECORD_ID,
			        RECORD_STORE_NAME }, null, null, null, null, null);
			int num = c.getCount();
			if (num > 0) {
				String[] storenames = new String[num];
				c.moveToFirst();
				for (int i = 0; i < num; i++) {
					storenames[i] = c.getString(1);
					c.moveToNext();
				}
				return storenames;
			} else
				return null;
		} catch (SQLException e) {
			return null;
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			rs.database.close();
		}
	}

	public int addRecord(byte data[], int offset, int numBytes)
	        throws RecordStoreException {

		// Null data is allowed only with numBytes 0, storing a row whose data column is NULL.
		if (((data == null) && (numBytes != 0)) || (offset < 0)
		        || (numBytes < 0))
			throw new RecordStoreException(
			        "Invalid parameter");
		if ((database == null) || (storeName == null)
		        || (storeName.length() <= 0))
			throw new RecordStoreNotOpenException("Database not open");
		try {
			int id;
			if (data != null) {
				// Stores just the slice: a 10-byte array, offset 2 and numBytes 5 stores bytes 2
				// to 6; a slice past the end throws IndexOutOfBoundsException, not a store
				// exception.
				byte cleanData[] = new byte[numBytes];
				System.arraycopy(data, offset, cleanData, 0, numBytes);
				ContentValues values = new ContentValues();
				values.put(RECORDS, cleanData);
				id = (int) database.insert(storeName, RECORDS, values);
			} else {
				// RECORDS is the null column hack, letting SQLite insert a row with no values.
				id = (int) database.insert(storeName, RECORDS, null);
			}
			if (id <= 0)
				throw new RecordStoreIOException("Insert failed");
			return id;
		} catch (SQLException e) {
			throw new RecordStoreException("Insert failed");
		}
	}

	public RecordEnumerator enumerateRecords(RecordFilter filter,
	        RecordComparator comparator, boolean keepUpdated)
	        throws RecordStoreNotOpenException {

		// Filtering, sorting and live updates are not supported.
		if ((filter != null) || (comparator != null) || keepUpdated)
			throw new RecordStoreNotOpenException("Invalid parameter");
		if ((database == null) || (storeName == null)
		        || (storeName.length() <= 0))
			throw new RecordStoreNotOpenException("Database not open");
		// The enumeration reads the ids now; later adds and deletes are not reflected.
		return new CursorRecordEnumeration(this);
	}

	/**
	 * Afterwards every instance call, a second closeStore included, throws
	 * RecordStoreNotOpenException.
	 */
	public void closeStore() throws RecordStoreNotOpenException {

		if ((database == null) || (storeName == null)
		        || (storeName.length() <= 0))
			throw new RecordStoreNotOpenException("Database not open");
		database.close();
		database = null;
	}

	public void deleteRecord(int recordId) throws RecordStoreException {
		if (recordId <= 0)
			throw new RecordStoreException("Invalid parameter");
		// The not-open exception raised inside this try is no SQLException, so it passes through
		// unchanged.
		try {
			if ((database == null) || (storeName == null)
			        || (storeName.length() <= 0))
				throw new RecordStoreNotOpenException(
				        "Database not open");
			int num = database.delete(storeName, RECORD_ID + "=" + recordId,
			        null);
			if (num <= 0)
				throw new RecordNotFoundException("Delete failed");
			if (num > 1)
				throw new RecordStoreException(
				        "Database error");
			return;
		} catch (SQLException e) {
			throw new RecordStoreException("Delete failed");
		}
	}

	/**
	 * Overwrites an existing row's data; unlike addRecord it needs non-null data and at least one
	 * byte, and never creates a row.
	 */
	public void setRecord(int recordId, byte newData[], int offset,
	        int numBytes) throws RecordStoreException {

		if ((recordId <= 0) || (newData == null) || (offset < 0)
		        || (numBytes <= 0))
			throw new RecordStoreException(
			        "Invalid parameter");
		if ((database == null) || (storeName == null)
		        || (storeName.length() <= 0))
			throw new RecordStoreNotOpenException("Database not open");
		try {
			byte cleanData[] = new byte[numBytes];
			System.arraycopy(newData, offset, cleanData, 0, numBytes);
			ContentValues values = new ContentValues();
			values.put(RECORDS, cleanData);
			int num = database.update(storeName, values, RECORD_ID + "="
			        + recordId, null);
			if (num <= 0)
				throw new RecordNotFoundException("Update failed");
			if (num > 1)
				throw new RecordStoreException(
				        "Database error");
			return;
		} catch (SQLException e) {
			throw new RecordStoreException("Update failed");
		}
	}

	/**
	 * Returns the data column of the single row with this id.
	 */
	public byte[] getRecord(int recordId) throws RecordStoreException {

		if (recordId <= 0)
			throw new RecordStoreException(
			        "Invalid parameter");
		if ((database == null) || (storeName == null)
		        || (storeName.length() <= 0))
			throw new RecordStoreNotOpenException("Database not open");
		Cursor c = null;
		try {
			c = database.query(storeName, new String[] {
			        RECORD_ID, RECORDS }, RECORD_ID + "=" + recordId, null, null,
			        null, null);
			int num = c.getCount();
			if (num <= 0)
				throw new RecordNotFoundException("Query failed");
			if (num > 1)
				throw new RecordStoreException(
				        "Database error");
			// A new cursor sits before its first row, so it must move before column 1 is read.
			c.moveToFirst();
			return c.getBlob(1);
		} catch (SQLException e) {
			throw new RecordStoreException("Query failed");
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
