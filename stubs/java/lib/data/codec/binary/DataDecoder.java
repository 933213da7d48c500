/*
 * Stand-in for the outside plan-data codec called by BinaryDataReader: it undoes a gzip or zlib
 * wrapping of plan data and passes plain data (which starts with the format version, 05 00)
 * through unchanged. The stand-in timetable server sends plain data.
 */
package lib.data.codec.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class DataDecoder {

	private DataDecoder() {
	}

	public static byte[] decode(byte[] raw) throws IOException {
		if (raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
			return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
		// zlib header: CM 8 and a check value that divides the first two bytes by 31
		if (raw.length >= 2 && (raw[0] & 0x0f) == 8 && (((raw[0] & 0xff) << 8) | (raw[1] & 0xff)) % 31 == 0)
			return readAll(new InflaterInputStream(new ByteArrayInputStream(raw)));
		return raw;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int r; (r = is.read(buf)) > 0;)
				out.write(buf, 0, r);
			return out.toByteArray();
		}
	}
}
