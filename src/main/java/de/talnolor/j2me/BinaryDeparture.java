/*
 * Presents one block of a binary timetable, read through a BinaryDataReader, as a Departure. Most
 * getters build an absolute position and then read a short or resolve it to a string. The position
 * comes from fixed header ints (at 0x20, 0x36, 0x3a and 0x3e), a 12-byte block entry at 0x4a +
 * blockIndex * 12, and 20-byte stop records. The reader constructor also finds an optional
 * per-block data area, and isReadOnly reports whether one was found. Two SegmentParsers given to
 * setSection replace the stored segment data of the first and last stop. The coordinate, text,
 * time and length getters check these parsers before falling back to the binary records.
 */
package de.talnolor.j2me;

public class BinaryDeparture extends Departure {

	/**
	 * Shared with subclasses through getReader; the two constructors without a reader leave it
	 * null, so every reading method needs the reader constructor.
	 */
	protected BinaryDataReader reader;
	/**
	 * blockIndex selects this block's 12-byte entry; dataOffset is the absolute start of the
	 * block's per-block data area, or 0 when there is none.
	 */
	private int blockIndex, dataOffset;
	/**
	 * Slot 0 overrides the first stop's segment data and slot 1 the last stop's; the array stays
	 * null until setSection is first called.
	 */
	private SegmentParser[] sections;

	public BinaryDeparture() {
	}

	public BinaryDeparture(int blockIndex) {
		this.blockIndex = blockIndex;
	}

	/**
	 * Resolves dataOffset from the reader's base offset: a positive base indexes a table of shorts
	 * at base + subVersionA, one per block. Example: base 100, subVersionA 4 and blockIndex 3 read
	 * the short at 110; if it holds 40, dataOffset becomes 140, and if it holds 0, dataOffset
	 * becomes 0.
	 */
	public BinaryDeparture(BinaryDataReader reader, int blockIndex) {
		this(blockIndex);
		this.reader = reader;
		dataOffset = reader.getBaseOffset();
		if (dataOffset > 0) {
			int offset = reader.readShort(dataOffset + reader.getSubVersionA() + blockIndex * 2);
			if (offset != 0) {
				dataOffset += offset;
			} else {
				dataOffset = 0;
			}
		}
	}

	// Start of the segment records that belong to the given stop
	private int getStopOffset(int stopIndex) {
		// The stop's short at 0x0e is relative to the header int at 0x3e and starts with a 2-byte
		// point count and 8-byte coordinate pairs, which are skipped here. Example: 1000 + 50 + 2
		// + 3 * 8 = 1076, where the segment records begin with their own 2-byte count.
		return reader.readInt(0x3e) + readStopField(stopIndex, 0x0e) + 2 + getSectionLength(stopIndex) * 8;
	}

	// Reads a short field of the given stop record of this block
	private int readStopField(int stopIndex, int fieldOffset) {
		// The int at +2 of the block entry locates this block's stop records relative to 0x4a.
		// Example: blockIndex 1 reads the int at 0x58, and stop 2, field 0x04 is then read at 0x4a
		// + that value + 40 + 4.
		int blockOffset = reader.readInt(0x4a + blockIndex * 0x0c + 2);
		return reader.readShort(0x4a + blockOffset + stopIndex * 0x14 + fieldOffset);
	}

	private String readStopString(int stopIndex, int fieldOffset) {
		int blockOffset = reader.readInt(0x4a + blockIndex * 0x0c + 2);
		return reader.getStringAt(reader.readShort(0x4a + blockOffset + stopIndex * 0x14 + fieldOffset));
	}

	@Override
	public int getDepth(int stopIndex) {
		return readStopField(stopIndex, 0x04);
	}

	@Override
	public String getSubItem(int index, int subIndex) {
		// The stop's short at 0x12 is relative to the header int at 0x3a and points to a 2-byte
		// count (read by getSubItemCount) followed by 2-byte string references; subIndex selects
		// one of them.
		int stopOffset = readStopField(index, 0x12);
		int poolOffset = reader.readInt(0x3a);
		return reader.getStringAt(reader.readShort(poolOffset + 2 + stopOffset + subIndex * 2 + 0));
	}

	@Override
	public String getLabel(int index, boolean isArrivals) {
		// Reads records of getSubVersionC bytes each that start getSubVersionB bytes into the
		// per-block area; the arrival reference is at +4 and the other at +6.
		return reader.getStringAt(reader.readShort(dataOffset + reader.getSubVersionB() + reader.getSubVersionC() * index + (isArrivals ? 4 : 6)));
	}

	/**
	 * Any side other than 0 fills the last-stop slot; passing null clears that side again.
	 */
	public void setSection(SegmentParser s, int side) {
		if (sections == null) {
			sections = new SegmentParser[2];
		}
		if (side == 0) {
			sections[0] = s;
		} else {
			sections[1] = s;
		}
	}

	@Override
	public int getSpan(int index) {
		return readStopField(index, 0x00);
	}

	@Override
	public String getTitle() {
		// Unlike readStopField, this uses the entry's first short, which locates a record relative
		// to the header int at 0x20; isFlagged reads its bitmap from the same record.
		int blockOffset = reader.readShort(0x4a + blockIndex * 0x0c + 0);
		return reader.getStringAt(reader.readShort(reader.readInt(0x20) + blockOffset + 0x00));
	}

	public int[] getCoordinates(int stopIndex, int pointIndex) {
		int x, y;
		int[] coords;
		// For a point index, reads the x and y ints of the matching 8-byte pair after the 2-byte
		// count, unless the first or last stop has an override parser.
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			coords = sections[0].getCoordinate(pointIndex);
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			coords = sections[1].getCoordinate(pointIndex);
		} else {
			int offset = reader.readInt(0x3e) + readStopField(stopIndex, 0x0e) + 2 + pointIndex * 8;
			x = reader.readInt(offset + 0);
			y = reader.readInt(offset + 4);
			coords = new int[]{x, y};
		}
		return coords;
	}

	@Override
	public int getCount() {
		// Callers compare a stop index against getCount() - 1 to detect the last stop and pick the
		// second override slot.
		return reader.readShort(0x4a + blockIndex * 0x0c + 6);
	}

	@Override
	public int getKind(int stopIndex) {
		return readStopField(stopIndex, 0x08);
	}

	public String getStopText(int stopIndex, int pointIndex) {
		String s;
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			s = sections[0].getSegmentField(pointIndex, 0);
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			s = sections[1].getSegmentField(pointIndex, 0);
		} else {
			// The segment records are 12 bytes each after a 2-byte count: +0 stop text reference,
			// +2 time, +4 arrival, +6 text reference, +8 name reference. For example, pointIndex 2
			// starts at offset + 2 + 24.
			int offset = getStopOffset(stopIndex);

			s = reader.getStringAt(reader.readShort(offset + 2 + pointIndex * 12 + 0));
		}
		return s;
	}

	public int getTimeAt(int stopIndex, int pointIndex) {
		int offset;
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			// The override fields are text, so a non-numeric field 3 makes Integer.parseInt throw
			// out of this method.
			offset = Integer.parseInt(sections[0].getSegmentField(pointIndex, 3));
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			offset = Integer.parseInt(sections[1].getSegmentField(pointIndex, 3));
		} else {
			offset = getStopOffset(stopIndex);
			offset = reader.readShort(offset + 2 + pointIndex * 12 + 2);
		}
		return offset;
	}

	@Override
	public String getExtra(int index) {
		// Field 0x10 is read as text, and at most one leading prefix from the four listed is
		// removed.
		String s = readStopString(index, 0x10);

		if (s.startsWith("nach ")) s = s.substring(5);
		else if (s.startsWith("to ")) s = s.substring(3);
		else if (s.startsWith("Dir. ")) s = s.substring(5);
		else if (s.startsWith("Kier. ")) s = s.substring(6);

		return s;
	}

	@Override
	public boolean isReadOnly() {
		// True exactly when the constructor found a nonzero per-block area.
		return dataOffset > 0;
	}

	@Override
	public int getSubItemLimit() {
		// Bits 16 to 23 of the area's first int, with 255 mapped to -1. Example: 0x00050002 gives
		// 5.
		int n = (reader.readInt(dataOffset + 0) & 0xff0000) >> 16;
		if (n == 255) {
			n = -1;
		}
		return n;
	}

	@Override
	public int getSubItemCount(int index) {
		int offset = readStopField(index, 0x12);
		return reader.readShort(offset + reader.readInt(0x3a) + 0);
	}

	public int getArrivalAt(int stopIndex, int pointIndex) {
		int offset;
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			offset = Integer.parseInt(sections[0].getSegmentField(pointIndex, 4));
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			offset = Integer.parseInt(sections[1].getSegmentField(pointIndex, 4));
		} else {
			offset = getStopOffset(stopIndex);
			offset = reader.readShort(offset + 2 + pointIndex * 12 + 4);
		}
		return offset;
	}

	@Override
	public int getFlags() {
		// Reads the low byte of the same int: 2 and 4 map to -2, 1 maps to 5, and any other value
		// maps to 0. Example: 0x00050002 gives 2, so the result is -2.
		int flags = reader.readInt(dataOffset + 0) & 0xff;

		return flags == 2 ? -2
				: flags == 1 ? 5
				: flags == 4 ? -2
				: 0;
	}

	@Override
	public String getDescription(int index) {
		String s;
		// Only kind-2 stops read field 0x0e as text with one platform prefix removed; other stops
		// use the inherited description.
		if (getKind(index) == 2) {
			s = readStopString(index, 0x0e);

			if (s.startsWith("Gleis ")) s = s.substring(6);
			else if (s.startsWith("Voie ")) s = s.substring(5);
			else if (s.startsWith("Bin. ")) s = s.substring(5);
			else if (s.startsWith("Per. ")) s = s.substring(5);
			else if (s.startsWith("Pl. ")) s = s.substring(4);

		} else {
			s = super.getDescription(index);
		}
		return s;
	}

	public String getTextAt(int stopIndex, int pointIndex) {
		String s;
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			s = sections[0].getSegmentField(pointIndex, 1);
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			s = sections[1].getSegmentField(pointIndex, 1);
		} else {
			int offset = getStopOffset(stopIndex);

			s = reader.getStringAt(reader.readShort(offset + 2 + pointIndex * 12 + 6));
		}
		return s;
	}

	@Override
	public int getInitialIndex() {
		return reader.readShort(0x4a + blockIndex * 0x0c + 0x0a);
	}

	@Override
	public String getSubtitle(int index) {
		String s;
		if (getKind(index) == 2) {
			// Same prefix stripping on field 0x0c; stops of any other kind show "---".
			s = readStopString(index, 0x0c);

			if (s.startsWith("Gleis ")) s = s.substring(6);
			else if (s.startsWith("Voie ")) s = s.substring(5);
			else if (s.startsWith("Bin. ")) s = s.substring(5);
			else if (s.startsWith("Per. ")) s = s.substring(5);
			else if (s.startsWith("Pl. ")) s = s.substring(4);

		} else {
			s = "---";
		}
		return s;
	}

	public String getNameAt(int stopIndex, int pointIndex) {
		String s;
		if (stopIndex == 0 && sections != null && sections[0] != null) {
			s = sections[0].getSegmentField(pointIndex, 2);
		} else if (stopIndex == getCount() - 1 && sections != null && sections[1] != null) {
			s = sections[1].getSegmentField(pointIndex, 2);
		} else {
			int offset = getStopOffset(stopIndex);
			s = reader.getStringAt(reader.readShort(offset + 2 + pointIndex * 12 + 8));
		}
		return s;
	}

	@Override
	public int getOffset() {
		return reader.readShort(0x4a + blockIndex * 0x0c + 0x08);
	}

	@Override
	public String getCaption(int index) {
		// Field 0x02 indexes 14-byte records at the header int 0x36, whose first short is a string
		// reference; getCode uses field 0x06 instead. getRank and getPriority read the int at +2
		// of the same records.
		int stopIndex = readStopField(index, 0x02);
		int poolOffset = reader.readInt(0x36);
		return reader.getStringAt(reader.readShort(stopIndex * 14 + poolOffset + 0));
	}

	@Override
	public int hashCode() {
		// The hash depends only on the block index, so departures for the same block of different
		// readers hash alike.
		return blockIndex;
	}

	protected BinaryDataReader getReader() {
		return reader;
	}

	@Override
	public String getCode(int index) {
		int stopIndex = readStopField(index, 0x06);
		int poolOffset = reader.readInt(0x36);
		return reader.getStringAt(reader.readShort(stopIndex * 14 + poolOffset + 0));
	}

	// Builds a hash string over the stop records of this departure
	public String getChecksum() {
		long checksum = 0;
		for (int i = 0; i < getCount(); i++) {
			if (getKind(i) == 2) {
				int span = getSpan(i);
				checksum += span / 100 * 60 + span % 100 + revision * 24 * 60;
				// Swaps the two 16-bit halves and drops any bits above 31. Example: 0x00010002
				// becomes 0x00020001.
				checksum = ((checksum & 0x000000000000ffffL) << 16)
						+ ((checksum & 0x00000000ffff0000L) >> 16);
				int depth = getDepth(i);
				checksum += depth / 100 * 60 + depth % 100 + revision * 24 * 60;
				// Swaps the bytes within each 16-bit half and drops higher bits. Example:
				// 0x11223344 becomes 0x22114433.
				checksum = ((checksum & 0x00000000000000ffL) << 8)
						+ ((checksum & 0x00000000ff000000L) >> 8)
						+ ((checksum & 0x0000000000ff0000L) << 8)
						+ ((checksum & 0x000000000000ff00L) >> 8);
				checksum = checksum + getRank(i) + getPriority(i);
				int cnt = 1;
				String key = getCollapsedKey(i);
				// Spaces are skipped and do not advance the weight, so "A B" adds 'A' * 1 + 'B' *
				// 2.
				for (int k = 0; k < key.length(); k++) {
					if (key.charAt(k) != ' ') {
						checksum += (key.charAt(k) * cnt);
						cnt++;
					}
				}
			}
		}
		String s = Integer.toHexString((int) (checksum & 0xffffffffL));
		// Left-pads to eight hex digits, so "3fa" becomes "000003fa" before it is upper-cased and
		// given the "_3" suffix.
		s = "00000000".substring(0, 8 - s.length()) + s;
		s = s.toUpperCase() + "_3";
		return s;
	}

	@Override
	public String getShortName(int index) {
		String value = null;
		if (getKind(index) == 2) {
			// Stops of any kind other than 2 return null; getKey reads the same field 0x0a for
			// every kind.
			value = extractWord(readStopString(index, 0x0a));
		}
		return value;
	}

	@Override
	public String getKey(int index) {
		return padName(readStopString(index, 0x0a));
	}

	@Override
	public int getNextIndex(int blockIndex) {
		// The parameter shadows the field: 0 looks up this block's short in the index table, and
		// any other value is used as a position whose short at +16 is read. The result is 0 when
		// there is no table or the entry is 0.
		int indexOffset = reader.getIndexTableOffset();
		if (indexOffset == 0) {
			return 0;
		}
		int blockOffset = blockIndex == 0 ? reader.readShort(indexOffset + 2 + this.blockIndex * 2) : reader.readShort(blockIndex + 16);
		if (blockOffset == 0) {
			return 0;
		}
		return indexOffset + blockOffset;
	}

	@Override
	public String getPartTitle(int index) {
		return reader.getMessageTitle(index);
	}

	@Override
	public String getPartSubtitle(int index) {
		return reader.getMessageText(index);
	}

	@Override
	public String getPartNote(int index) {
		return reader.getStringRef(index);
	}

	@Override
	public int getWeight(int index) {
		// For stops of any kind other than 2, field 0x10 holds an hhmm number that is converted to
		// minutes, so "0130" gives 90. Kind-2 stops and text that fails to parse return -1.
		int n = -1;
		if (getKind(index) != 2) {
			try {
				String s = readStopString(index, 0x10);
				n = Integer.parseInt(s);
				n = (n / 100) * 60 + n % 100;
			} catch (Exception ex) {
			}
		}
		return n;
	}

	@Override
	public int getPriority(int index) {
		return reader.readInt(reader.readInt(0x36) + readStopField(index, 0x06) * 0x0e + 2);
	}

	@Override
	public int getRank(int index) {
		return reader.readInt(reader.readInt(0x36) + readStopField(index, 0x02) * 14 + 2);
	}

	// Tests the given bit in this block's bitmap
	@Override
	public boolean isFlagged(int offset) {
		// In the title record, the short at +2 is the first covered byte, the short at +4 the byte
		// count, and the bitmap starts at +6, with the most significant bit first. Example: start
		// 2, count 3 and bit 21 give local bit 5, which is tested in byte 0 with mask 0x04.
		int bit = offset + 0;
		int blockOffset = reader.readShort(0x4a + blockIndex * 0x0c + 0);
		int start = reader.readShort(reader.readInt(0x20) + blockOffset + 2);
		int count = reader.readShort(reader.readInt(0x20) + blockOffset + 4);
		boolean flagged = false;
		if (start * 8 <= bit && start * 8 + count * 8 > bit) {
			bit -= start * 8;
			if ((reader.readByte((blockOffset + reader.readInt(0x20)) + 6 + (bit >> 3)) & (1 << (7 - (bit & 7)))) != 0) {
				flagged = true;
			}
		}
		return flagged;
	}

	public int getSectionLength(int index) {
		if (sections != null) {
			if (index == 0 && sections[0] != null) {
				return sections[0].getCoordinateCount();
			}
			if (index == getCount() - 1 && sections[1] != null) {
				return sections[1].getCoordinateCount();
			}
		}
		// When the header int at 0x3e is 0 there is no coordinate table and the length is 0;
		// otherwise it is the count short at the start of the stop's block.
		return reader.readInt(0x3e) == 0 ? 0
				: reader.readShort(reader.readInt(0x3e) + readStopField(index, 0x0e) + 0);
	}

	@Override
	public String toString() {
		// The first stop's span formatted as a time, followed by its collapsed key.
		return LocaleTimeUtil.formatTime(getSpan(0)) + " " + getCollapsedKey(0);
	}

	public int getRouteLength(int index) {
		if (sections != null) {
			if (index == 0 && sections[0] != null) {
				return sections[0].getSegmentCount();
			}
			if (index == getCount() - 1 && sections[1] != null) {
				return sections[1].getSegmentCount();
			}
		}
		// Without reader.isFlagOne(), or when the stop has no coordinates, the result is 0;
		// otherwise it is the count short in front of the segment records.
		return !reader.isFlagOne() || getSectionLength(index) <= 0 ? 0 : reader.readShort(getStopOffset(index) + 0);
	}

	public int[] getCoordinateAt(int index) {
		int stopIndex = readStopField(index, 0x02);
		int poolOffset = reader.readInt(0x36);
		// Reads the ints at +6 and +10 of the 14-byte record that field 0x02 selects;
		// getEndPosition does the same through field 0x06.
		return new int[]{reader.readInt(poolOffset + 6 + stopIndex * 14 + 0), reader.readInt(poolOffset + 6 + stopIndex * 14 + 4)};
	}

	public int[] getEndPosition(int index) {
		int stopIndex = readStopField(index, 0x06);
		int poolOffset = reader.readInt(0x36);
		return new int[]{reader.readInt(poolOffset + 6 + stopIndex * 14 + 0), reader.readInt(poolOffset + 6 + stopIndex * 14 + 4)};
	}

}
