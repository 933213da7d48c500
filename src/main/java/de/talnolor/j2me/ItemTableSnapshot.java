/*
 * Freezes another Departure into plain per-row arrays so its values stay fixed, and converts that
 * copy to and from a byte array. The copying constructor reads every per-row getter once. toBytes
 * writes the same values with DataOutputStream, and the byte-array constructor reads them back
 * through readFields in exactly that order, so the two methods must change together. Of the base
 * class state only the revision is carried over, so isLoaded compares against the source's
 * revision while cached vectors and indices start empty.
 */
package de.talnolor.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemTableSnapshot extends Departure {
	private String title;
	private int count;
	private Vector parts;
	private int startIndex;
	private int offset;
	private String[] keys;
	private String[] shortNames;
	private String[] codes;
	private String[] captions;
	private String[] subtitles;
	private String[] descriptions;
	private String[][] subItems;
	private int[] subItemCounts;
	private String[] extras;
	private int[] kinds;
	private int[] spans;
	private int[] depths;
	private int[] weights;
	private int[] priorities;
	private int[] ranks;

	/**
	 * Copies eagerly: later changes in source are not seen, and each row's sub-items are fetched
	 * one by one up to getSubItemCount.
	 */
	public ItemTableSnapshot(Departure source) {
		count = source.getCount();
		title = source.getTitle();
		startIndex = source.getInitialIndex();
		offset = source.getOffset();
		setRevision(source.getRevision());
		keys = new String[count];
		shortNames = new String[count];
		codes = new String[count];
		captions = new String[count];
		subtitles = new String[count];
		descriptions = new String[count];
		subItemCounts = new int[count];
		subItems = new String[count][];
		extras = new String[count];
		kinds = new int[count];
		spans = new int[count];
		depths = new int[count];
		weights = new int[count];
		priorities = new int[count];
		ranks = new int[count];
		for (int i = 0; i < count; i++) {
			keys[i] = source.getKey(i);
			shortNames[i] = source.getShortName(i);
			codes[i] = source.getCode(i);
			captions[i] = source.getCaption(i);
			subtitles[i] = source.getSubtitle(i);
			descriptions[i] = source.getDescription(i);
			subItemCounts[i] = source.getSubItemCount(i);
			subItems[i] = new String[subItemCounts[i]];
			for (int j = 0; j < subItemCounts[i]; j++)
				subItems[i][j] = source.getSubItem(i, j);
			extras[i] = source.getExtra(i);
			kinds[i] = source.getKind(i);
			spans[i] = source.getSpan(i);
			depths[i] = source.getDepth(i);
			weights[i] = source.getWeight(i);
			priorities[i] = source.getPriority(i);
			ranks[i] = source.getRank(i);
		}
	}

	
	public ItemTableSnapshot(byte[] data) throws IOException {
		readFields(data);
	}

	/**
	 * Expects the layout of toBytes: a header of count, title, initial index, offset and revision.
	 * Each row then has six strings, a sub-item count with that many strings, the extra string,
	 * and six ints for kind, span, depth, weight, priority and rank.
	 */
	private void readFields(byte[] data) throws IOException {
		ByteArrayInputStream bytesIn = null;
		DataInputStream in = null;
		try {
			bytesIn = new ByteArrayInputStream(data);
			in = new DataInputStream(bytesIn);
			// count sizes every array below, so a negative value makes the allocations throw, and
			// truncated data makes a read throw EOFException.
			count = in.readInt();
			title = in.readUTF();
			startIndex = in.readInt();
			offset = in.readInt();
			setRevision(in.readInt());
			keys = new String[count];
			shortNames = new String[count];
			codes = new String[count];
			captions = new String[count];
			subtitles = new String[count];
			descriptions = new String[count];
			subItemCounts = new int[count];
			subItems = new String[count][];
			extras = new String[count];
			kinds = new int[count];
			spans = new int[count];
			depths = new int[count];
			weights = new int[count];
			priorities = new int[count];
			ranks = new int[count];
			for (int i = 0; i < count; i++) {
				keys[i] = in.readUTF();
				shortNames[i] = in.readUTF();
				codes[i] = in.readUTF();
				captions[i] = in.readUTF();
				subtitles[i] = in.readUTF();
				descriptions[i] = in.readUTF();
				subItemCounts[i] = in.readInt();
				subItems[i] = new String[subItemCounts[i]];
				for (int j = 0; j < subItemCounts[i]; j++)
					subItems[i][j] = in.readUTF();
				extras[i] = in.readUTF();
				kinds[i] = in.readInt();
				spans[i] = in.readInt();
				depths[i] = in.readInt();
				weights[i] = in.readInt();
				priorities[i] = in.readInt();
				ranks[i] = in.readInt();
			}
		} 
		catch (Exception e) 
		{
			// The exception reaches the caller, with the streams still closed by the finally
			// block.
			throw e;
		} 
		finally 
		{
			if (in != null) 
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
				}
			}
			if (bytesIn != null) 
			{
				try 
				{
					bytesIn.close();
				} 
				catch (Exception e) 
				{
				}
			}
		}
	}

	/**
	 * writeUTF rejects null, so null values are written as empty strings and read back as ""
	 * rather than null.
	 */
	private String orEmpty(String str) {
		return str != null ? str : "";
	}

	@Override
	public int getDepth(int i) {
		return depths[i];
	}

	@Override
	public String getSubItem(int i, int j) {
		return subItems[i][j];
	}

	@Override
	public String getLabel(int size, boolean cancelAllowed) {
		// Returns the same placeholder text as getPlaceholder, whatever size or cancelAllowed are.
		return "---";
	}

	/**
	 * Returns null when any write fails, for instance when a string encodes to more than 65535
	 * bytes, since the exception is caught and result stays unset.
	 */
	public byte[] toBytes() {
		DataOutputStream out = null;
		ByteArrayOutputStream bytesOut = null;
		byte[] result = null;
		try {
			bytesOut = new ByteArrayOutputStream();
			out = new DataOutputStream(bytesOut);
			// Header order must match the reads at the start of readFields.
			out.writeInt(getCount());
			out.writeUTF(orEmpty(getTitle()));
			out.writeInt(getInitialIndex());
			out.writeInt(getOffset());
			out.writeInt(getRevision());
			int count = getCount();
			for (int i = 0; i < count; i++) {
				out.writeUTF(orEmpty(getKey(i)));
				out.writeUTF(orEmpty(getShortName(i)));
				out.writeUTF(orEmpty(getCode(i)));
				out.writeUTF(orEmpty(getCaption(i)));
				out.writeUTF(orEmpty(getSubtitle(i)));
				out.writeUTF(orEmpty(getDescription(i)));
				int subItemCount = getSubItemCount(i);
				out.writeInt(subItemCount);
				for (int j = 0; j < subItemCount; j++)
					out.writeUTF(orEmpty(getSubItem(i, j)));
				out.writeUTF(orEmpty(getExtra(i)));
				out.writeInt(getKind(i));
				out.writeInt(getSpan(i));
				out.writeInt(getDepth(i));
				out.writeInt(getWeight(i));
				out.writeInt(getPriority(i));
				out.writeInt(getRank(i));
			}
			// Taken before the finally block closes the streams; DataOutputStream writes straight
			// through to bytesOut, so no flush is needed.
			result = bytesOut.toByteArray();
		} 
		catch (Exception e) 
		{
		}
		finally 
		{
			if (out != null) 
			{
				try 
				{
					out.close();
				} 
				catch (Exception e) 
				{
				}
			}
			if (bytesOut != null) 
			{
				try 
				{
					bytesOut.close();
				} 
				catch (Exception e) 
				{
				}
			}
		}

		return result;
	}

	@Override
	public int getSpan(int i) {
		return spans[i];
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int getKind(int i) {
		return kinds[i];
	}

	@Override
	public String getExtra(int i) {
		return extras[i];
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public int getSubItemLimit() {
		return -1;
	}

	@Override
	public int getSubItemCount(int i) {
		return subItemCounts[i];
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public String getDescription(int i) {
		return descriptions[i];
	}

	@Override
	public int getInitialIndex() {
		return startIndex;
	}

	@Override
	public String getSubtitle(int i) {
		return subtitles[i];
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public String getCaption(int i) {
		return captions[i];
	}

	@Override
	public String getCode(int i) {
		return codes[i];
	}

	@Override
	public String getShortName(int i) {
		return shortNames[i];
	}

	@Override
	public String getKey(int i) {
		return keys[i];
	}

	@Override
	public int getNextIndex(int part) {
		// Parts are numbered from 1: with three parts, 1 gives 2, 2 gives 3 and 3 wraps to 0; with
		// parts null or empty the result is 0.
		return (parts != null) && (parts.size() != 0) && (part != parts.size()) ? part + 1 : 0;
	}

	@Override
	public String getPartTitle(int part) {
		// Each element of parts is a String array holding title, subtitle and note at positions 0,
		// 1 and 2, indexed with part - 1.
		String[] fields = (String[]) parts.elementAt(part - 1);
		return fields[0];
	}

	@Override
	public String getPartSubtitle(int part) {
		String[] fields = (String[]) parts.elementAt(part - 1);
		return fields[1];
	}

	@Override
	public String getPartNote(int part) {
		String[] fields = (String[]) parts.elementAt(part - 1);
		return fields[2];
	}

	@Override
	public int getWeight(int i) {
		return weights[i];
	}

	@Override
	public int getPriority(int i) {
		return priorities[i];
	}

	@Override
	public int getRank(int i) {
		return ranks[i];
	}
}
