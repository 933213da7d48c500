/*
 * Keeps an in-memory copy of one named RecordStore in two tables, key to value bytes and key to
 * record id. open hands out one shared instance per store name and loads every record once, and
 * after that all reads come from memory. put and remove write through one record at a time,
 * opening and closing the store on each call, while clear and putAll rewrite the whole store from
 * the cache. Store failures other than a missing store surface as RuntimeException carrying only
 * the original message text.
 */
package de.talnolor.j2me;

import de.talnolor.android.recordstore.RecordEnumerator;
import de.talnolor.android.recordstore.RecordStore;
import de.talnolor.android.recordstore.RecordStoreException;
import de.talnolor.android.recordstore.RecordStoreOpenException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches key value pairs in the underlying RecordStore.
 *
 * Each record holds the key, a '0' byte as delimiter and the value, so a key must not contain
 * '0' bytes, otherwise splitting the data would go wrong.
 */
public final class RecordCache {
    /**
     * Null until the first open. deleteAll and deleteStore reset it to null, so every later open
     * builds and reloads a fresh instance.
     */
    private static Hashtable caches;

    private Hashtable values = new Hashtable(); // Map<String, byte[]>, Caches all key/value pairs.
    private Hashtable recordIds = new Hashtable(); // Map<String, Integer>,
    // Caches all the key/recordId pairs in order to directly update/delete without having to
    // enumerate through all records repeatedly.

    private String storeName;

    private RecordCache(String storeName) {
        this.storeName = storeName;
        loadAll();
    }

    /**
     * Repeated calls with one name, such as open("a") twice, return one object, and the store is
     * loaded only the first time. Class-level synchronization stops two threads from both creating
     * it.
     */
    public static synchronized RecordCache open(String storeName) {
        if (caches == null) {
            caches = new Hashtable();
        }

        RecordCache rs = (RecordCache) caches.get(storeName);

        if (rs == null) {
            rs = new RecordCache(storeName);
            caches.put(storeName, rs);
        }

        return rs;
    }

    /**
     * Only forgets the cached instance; the records stay in the store and are re-read by the next
     * open for this name.
     */
    public static synchronized void discard(String storeName) {
        if (caches != null) {
            caches.remove(storeName);
        }
    }

    /**
     * A store that fails to delete is reported, and the loop continues with the next name.
     */
    public static synchronized void deleteAll() {
        caches = null;
        String[] stores = RecordStore.listStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                try {
                    System.out.print("Delete RecordStore " + stores[i] + "...");
                    RecordStore.deleteStore(stores[i]);
                    System.out.println(" done");
                } catch (RecordStoreException e) {
                    System.out.println("Couldn't delete RecordStore " + stores[i]);
                }
            }
        }
    }

    /**
     * Loads all records from the recordstore into the values cache.
     */
    private void loadAll() {
        RecordEnumerator enumerate = null;
        RecordStore rs = null;
        try {
            // Clearing first keeps both tables empty when the store is missing and the open below
            // throws.
            values.clear();
            recordIds.clear();
            rs = RecordStore.openStore(storeName, false);
            enumerate = rs.enumerateRecords(null, null, false);
            while (enumerate.hasNextElement()) {
                int recordId = enumerate.nextRecordId();
                byte[] record = rs.getRecord(recordId);

                // Parse the record, it consists of two parts: The first part is the key (null terminated),
                // the second part is the value.
                for (int i = 0; i < record.length; i++) {
                    // A record is split at its first 0 byte. For the bytes 'a','b',0,'c',0 the key
                    // is "ab" and the value is 'c',0, so a value may hold 0 bytes. A record with
                    // no 0 byte is skipped.
                    if (record[i] != 0) {
                        continue;
                    }
                    byte[] key = TextUtils.copyRange(record, 0, i);
                    byte[] value = TextUtils.copyRange(record, i + 1, record.length);
                    String cacheKey = TextUtils.decodeText(key);
                    values.put(cacheKey, value);
                    recordIds.put(cacheKey, recordId);
                    break;
                }
            }
        } catch (RecordStoreOpenException rsoe) {
            // could not open record store, so there is nothing to load
        } catch (Throwable thr) {
            throw new RuntimeException(thr.toString());
        } finally {
            if (enumerate != null) {
                enumerate.destroy();
            }
            try {
                if (rs != null) {
                    rs.closeStore();
                }
            } catch (Exception ign) {
            }
        }
    }

    /**
     * Writes all key/value pairs in the cache into the underlying RecordStore.
     */
    private void writeAll() {
        RecordStore rs = null;
        try {
            try {
                // Deleting and re-creating the store makes it hold exactly the cached pairs. Old
                // record ids become invalid, so each new id replaces the old one in recordIds.
                RecordStore.deleteStore(storeName);
            } catch (RecordStoreOpenException e) {
                // Not a problem, RecordStore was not there before.
            }
            rs = RecordStore.openStore(storeName, true);

            for (Enumeration e = keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                byte[] value = getBytes(key);
                byte[] record = TextUtils.concat(
                        TextUtils.toBytes(key),
                        TextUtils.concat(new byte[]{0}, value)
                );
                int recordId = rs.addRecord(record, 0, record.length);
                recordIds.put(key, recordId);
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeStore();
                }
            } catch (Exception ign) {
            } // ignore
        }
    }

    /**
     * Resetting caches discards the cached instances of every store, not just storeName.
     */
    public static synchronized void deleteStore(String storeName) {
        caches = null;

        try {
            System.out.print("Delete RecordStore " + storeName + "...");
            RecordStore.deleteStore(storeName);
            System.out.println(" done");
        } catch (RecordStoreException e) {
            System.out.println("Couldn't delete RecordStore " + storeName);
        }
    }

    /**
     * Empties both tables, then rewrites the store, which leaves it existing with no records.
     */
    public synchronized void clear() {
        values.clear();
        recordIds.clear();
        writeAll();
    }

    public synchronized void putString(String key, String value) {
        put(key, TextUtils.toBytes(value));
    }

    /**
     * A known key overwrites its record in place under its cached id, and a new key gets a new
     * record whose id is remembered. The value is cached only after the store call succeeds, so a
     * failure keeps the old value in memory.
     */
    public synchronized void put(String key, byte[] value) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openStore(storeName, true);

            // Records are always in form "key\0value".
            byte[] record = TextUtils.concat(
                    TextUtils.toBytes(key),
                    TextUtils.concat(new byte[]{0}, value)
            );
            if (values.containsKey(key)) {
                rs.setRecord(((Integer) recordIds.get(key)).intValue(), record, 0, record.length);
            } else {
                int recordId = rs.addRecord(record, 0, record.length);
                recordIds.put(key, recordId);
            }
            values.put(key, value);
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeStore();
                }
            } catch (Exception ign) {
            } // ignore
        }

    }

    /**
     * Entries are first placed only in memory, then the store is rewritten once at the end. An
     * entry whose key is not a String is reported and skipped, and the rest still go in.
     */
    public synchronized void putAll(Hashtable map) {
        byte[] value;
        for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
            try {
                String key = (String) e.nextElement();
                final Object obj = map.get(key);
                try {
                    // Conversion tries a String first, then a byte array, and otherwise encodes
                    // toString(); for example, an Integer 5 becomes the bytes of "5".
                    value = TextUtils.toBytes((String) obj);
                } catch (ClassCastException e1) {
                    try {
                        value = (byte[]) obj;
                    } catch (ClassCastException e2) {
                        // fallback, encode the string form
                        value = TextUtils.toBytes(obj.toString());
                    }
                }
                values.put(key, value);
            } catch (Exception exception) {
                System.out.println("RMS-populate: Exception " + exception.toString() + " caught.");
            }
        }
        writeAll();
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized Enumeration keys() {
        return values.keys();
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized int size() {
        return values.size();
    }

    /**
     * Returns the cached array itself, or null for an absent key.
     */
    public synchronized byte[] getBytes(String key) {
        return (byte[]) values.get(key);
    }

    public synchronized String getString(String key) {
        byte[] value = getBytes(key);
        if (value == null) {
            return null;
        } else {
            return TextUtils.decodeText(value);
        }
    }

    /**
     * The key leaves both tables before the store is opened. If the store cannot be opened, the
     * key is gone from this cache but its record remains and comes back on the next load.
     */
    public synchronized void remove(String key) {
        if (values.containsKey(key)) {
            RecordStore rs = null;
            values.remove(key);
            int recordId = ((Integer) recordIds.remove(key)).intValue();
            try {
                rs = RecordStore.openStore(storeName, false);
                rs.deleteRecord(recordId);
            } catch (RecordStoreOpenException ign) {
            } catch (Throwable thr) {
                throw new RuntimeException(thr.toString());
            } finally {
                try {
                    if (rs != null) {
                        rs.closeStore();
                    }
                } catch (Exception ign) {
                }
            }
        }
    }
}
