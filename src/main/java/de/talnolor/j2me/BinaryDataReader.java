/*
 * Decodes a byte array through DataDecoder, then reads little-endian 16- and 32-bit values and
 * zero-terminated strings at fixed offsets in the result. The constructor requires the version
 * short at offset 0 to be 5. It then follows the int at offset 70 to an optional extension header
 * whose first int is its size. Most getters check that size before reading a field inside the
 * header, and otherwise return "---", -1, 0 or null. String fields are shorts added to the
 * string-table base read from offset 36. The header's charset entry decides between UTF-8 and
 * Latin-1 decoding.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BinaryDataReader {
	private byte[] data;
	private boolean utf8 = false;
	private int dataOffset = 0;

	/**
	 * Every failure, including the checked exceptions created here, is rethrown unchanged through
	 * sneakyThrow, so the constructor needs no throws clause.
	 */
	public BinaryDataReader(byte[] data) {
		try {
			this.data = lib.data.codec.binary.DataDecoder.decode(data);
			// The charset is read first because readString and readCString decode according to the
			// utf8 flag it sets. The name is compared case-insensitively, and any name other than
			// UTF-8 keeps Latin-1.
			String charset = getCharsetName();
			if (charset.toUpperCase().equals("UTF-8"))
				this.utf8 = true;
			if (this.data.length < 2)
				throw new Exception("Empty Data");
			if (isValid()) {
				int offset = readInt(70);
				if (offset > 0) {
					// The base offset is the int at extension offset + 12. A header version above
					// 1 at that base resets it to 0, after which getHeaderVersion reports 1 and
					// the sub-versions report 0.
					this.dataOffset = readInt(12 + offset);
					if (getHeaderVersion() > 1)
						this.dataOffset = 0;
				}
			} else
				throw new Exception("Wrong Data Version");
		} catch (Throwable localThrowable) {
			throw sneakyThrow(localThrowable);
		}
	}

	// the int at offset 70 points to an optional extension header; its first int is the header size
	private String getCharsetName() {
		String charset = "iso-8859-1";
		int offset;
		// A header size of at least 34 is needed because the charset string reference occupies
		// bytes 32–33 of the extension header.
		if (((offset = readInt(70)) != 0) && (readInt(0 + offset) >= 34)) {

			charset = getStringAt(readShort(32 + offset));
		}
		return charset;
	}

	public int getSequence() {
		int result = -1;
		int offset;
		if ((offset = readInt(70)) != 0)
			result = readShort(8 + offset);
		return result;
	}

	public String getLabel() {
		String label = null;
		int offset;
		if ((offset = readInt(70)) != 0)
			label = getStringAt(readShort(10 + offset));
		return label;
	}

	public int getBaseOffset() {
		return this.dataOffset;
	}

	public int getHeaderVersion() {
		// With no base offset the version is reported as 1. Otherwise it is the short at the base.
		return this.dataOffset == 0 ? 1 : readShort(0 + this.dataOffset);
	}

	public int getSubVersionA() {
		// Returns 0 without a base, the fixed 4 when the header version is 0, and otherwise the
		// short at base + 4. getSubVersionB and getSubVersionC follow the same pattern with 8 and
		// base + 6 or base + 8.
		return this.dataOffset == 0 ? 0 : getHeaderVersion() == 0 ? 4 : readShort(4
				+ this.dataOffset);
	}

	public int getSubVersionB() {
		return this.dataOffset == 0 ? 0 : getHeaderVersion() == 0 ? 8 : readShort(6
				+ this.dataOffset);
	}

	public int getSubVersionC() {
		return this.dataOffset == 0 ? 0 : getHeaderVersion() == 0 ? 8 : readShort(8
				+ this.dataOffset);
	}

	public int getIndexTableOffset() {
		int offset = 0;
		int indexOffset = 0;
		// The size check of 24 covers the int at bytes 20–23. The table is used only if its first
		// short is zero; any other value yields 0, which getEntries and hasEntries treat as no
		// table.
		if (((offset = readInt(70)) != 0) && (readInt(0 + offset) >= 24)) {

			indexOffset = readInt(20 + offset);
			if (readShortAt(indexOffset) != 0)
				indexOffset = 0;
		}
		return indexOffset;
	}

	public Enumeration getEntries() {
		Hashtable list = new Hashtable();
		int offset;
		if ((offset = getIndexTableOffset()) == 0)
			return list.elements();
		Hashtable visited = new Hashtable();
		// Bucket heads are shorts at table + 2 + 2i for i from getRecordTotal() - 1 down to 0.
		// Inside a chain, each pointer and each next link at entry + 16 is relative to the table.
		for (int i = getRecordTotal(); i > 0;) {
			i--;
			// walk the linked chain of entries in this bucket
			for (int ptr = readShort(offset + 2 + (i * 2)); ptr != 0; ptr = readShort(offset
					+ ptr + 16)) {
				Integer key = new Integer(ptr);
				// A repeated pointer ends the chain, so a cyclic chain stops instead of looping
				// forever.
				if (visited.containsKey(key))
					break;
				visited.put(key, key);
				// Only entries with flag bit 0 or 1 set at entry + 4 are kept. They are keyed by
				// the name at entry + 10, so a later entry with the same name replaces an earlier
				// one. Values are absolute offsets.
				if ((readShort(offset + ptr + 4) & 3) > 0)
					list.put(getStringAt(readShort(offset + ptr + 10)),
							new Integer(offset + ptr));
			}
		}
		return list.elements();
	}

	public boolean hasEntries() {
		int offset;
		if ((offset = getIndexTableOffset()) != 0) {
			for (int i = getRecordTotal(); i > 0;) {
				i--;
				// Any non-zero bucket head counts, whatever the flags of its entries.
				if (readShort(offset + 2 + (i * 2)) != 0)
					return true;
			}
		}
		return false;
	}

	public String getName() {
		return getStringAt(readShort(46));
	}

	public String getStringAt(int offset) {
		return readCString(offset + readInt(36));
	}

	public String readString(int offset, int length) {
		int len = 0;
		// Stops at the length limit, at the end of the data, or at the first zero byte, whichever
		// comes first.
		while ((len < length) && (offset + len < this.data.length)
				&& (this.data[(offset + len)] != 0))
			len++;

		return this.utf8 ? TextUtils.decodeUtf8Range(this.data, offset, len)
				: TextUtils.latin1Range(this.data, offset, len);
	}

	public int readShort(int offset) {
		// Unsigned little-endian: bytes 0x34 and 0x12 give 0x1234 = 4660, and the range is
		// 0..65535.
		int result = this.data[(offset + 0)] & 0xFF;
		result += ((this.data[(offset + 1)] & 0xFF) << 8);
		return result;
	}

	public boolean isValid() {
		return readShort(0) == 5;
	}

	public String getCode() {
		return readString(48, 6);
	}

	public int readInt(int offset) {
		// The top byte shifted by 24 can set the sign bit: bytes FF FF FF FF give -1.
		int result = this.data[(offset + 0)] & 0xFF;
		result += ((this.data[(offset + 1)] & 0xFF) << 8);
		result += ((this.data[(offset + 2)] & 0xFF) << 16);
		result += ((this.data[(offset + 3)] & 0xFF) << 24);
		return result;
	}

	public byte readByte(int offset) {
		return this.data[offset];
	}

	public int getRecordCount() {
		return readShort(44);
	}

	public String getDestinationName() {
		return getStringAt(readShort(16));
	}

	public String readCString(int offset) {
		int len = 0;
		// Unlike readString there is no length limit; reading runs to a zero byte or the end of
		// the data.
		while ((offset + len < this.data.length)
				&& (this.data[(offset + len)] != 0))
			len++;

		return this.utf8 ? TextUtils.decodeUtf8Range(this.data, offset, len)
				: TextUtils.latin1Range(this.data, offset, len);
	}

	public String getDestinationExtra() {
		return getStringAt(readShort(18));
	}

	public int readShortAt(int offset) {
		return readShort(offset + 0);
	}

	public int getChunkCount() {
		return readShort(20);
	}

	public String getStringRef(int offset) {
		return getStringAt(readShort(offset + 0));
	}

	public int[] getDestinationPosition() {
		int[] results = new int[2];
		results[0] = readInt(22);
		results[1] = readInt(26);
		return results;
	}

	public int readOptionalIndex(int offset) {
		int value = readShort(offset + 2);
		// The stored value 65535 marks an absent index and is returned as -1.
		return value == 65535 ? -1 : value;
	}

	public int getRecordTotal() {
		return readShort(30);
	}

	public boolean hasFlag(int offset) {
		return (readShort(offset + 4) & 0x1) > 0;
	}

	public String getStartName() {
		return getStringAt(readShort(2));
	}

	public String getMessageTitle(int offset) {
		return getStringAt(readShort(offset + 12));
	}

	public String getStartExtra() {
		return getStringAt(readShort(4));
	}

	public String getMessageText(int offset) {
		return getStringAt(readShort(offset + 14));
	}

	public int getShortAt6() {
		return readShort(6);
	}

	public int[] getStartPosition() {
		int[] bounds = new int[2];
		bounds[0] = readInt(8);
		bounds[1] = readInt(12);
		return bounds;
	}

	public int getStartDate() {
		return readShort(40);
	}

	public int getEndDate() {
		return readShort(42);
	}

	public boolean isFlagOne() {
		// Bits 0 and 1 of the int at offset 66 are tested separately by isFlagOne and isFlagTwo.
		return (readInt(66) & 0x1) == 1;
	}

	public boolean isFlagTwo() {
		return (readInt(66) & 0x2) == 2;
	}

	public String getProductFilter() {
		String line = "---";
		int offset;
		if (((offset = readInt(70)) != 0) && (readInt(0 + offset) >= 20))

			line = getStringAt(readShort(18 + offset));
		return line;
	}

	public String getTextFilter() {
		String line = "---";
		int offset;
		// getTextFilter/getDestinationId and getViaName/getViaId read the same two header fields; isFlagTwo
		// decides which pair returns them, the other gets "---".
		if (((offset = readInt(70)) != 0) && (isFlagTwo())
				&& (readInt(0 + offset) >= 28))

			line = getStringAt(readShort(26 + offset));
		return line;
	}

	public String getDestinationId() {
		String line = "---";
		int offset;
		if (((offset = readInt(70)) != 0) && (isFlagTwo())
				&& (readInt(0 + offset) >= 30))

			line = getStringAt(readShort(28 + offset));
		return line;
	}

	public String getViaName() {
		String line = "---";
		int offset;
		if (((offset = readInt(70)) != 0) && (!isFlagTwo())
				&& (readInt(0 + offset) >= 28))

			line = getStringAt(readShort(26 + offset));
		return line;
	}

	public String getViaId() {
		String line = "---";
		int offset;
		if (((offset = readInt(70)) != 0) && (!isFlagTwo())
				&& (readInt(0 + offset) >= 30))

			line = getStringAt(readShort(28 + offset));
		return line;
	}

	public int getPrimaryIndex() {
		int id = -1;
		int offset;
		if (((offset = readInt(70)) != 0) && (readInt(0 + offset) >= 32)) {
			id = readShort(30 + offset);
			// As in readOptionalIndex, 65535 means no index and becomes -1.
			if (id == 65535)
				id = -1;
		}
		return id;
	}

	public String getScrollContext() {
		String line = "---";
		int offset;
		if (((offset = readInt(70)) != 0) && (readInt(0 + offset) >= 36))

			line = getStringAt(readShort(34 + offset));
		return line;
	}

	public int getResultCode() {
		int result = 0;
		int offset;
		if ((offset = readInt(70)) != 0)
			result = readInt(4 + offset);
		return result;
	}

	public int getErrorCode() {
		int result = 0;
		int offset;
		if ((offset = readInt(70)) != 0)
			result = readShort(16 + offset);
		return result;
	}

	/**
	 * The unchecked cast to T is erased at runtime, so a checked Throwable escapes as is. The
	 * RuntimeException return type lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
			throws T {
		throw ((T) t);
	}
}
