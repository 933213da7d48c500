package de.talnolor.j2me;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Static text helpers. Whether text and bytes use UTF-8 or Latin-1 depends on the useUTF8
 * configuration entry, which is read once on first use.
 */
final public class TextUtils
{
	public static int
	identity (
		int n
	)
	{
		return n;
	}
	
	//Holds the newline character for output purposes.
	private static String NEWLINE = "\n";
	
	//Specifies what is considered as line breaks when parsing text.
	private static String LINE_BREAKS = "\n\r";
	
	public static String 
	join (
		String [] texts
	)
	{
		return join (texts, NEWLINE);
	}
	
	//
	// Concatenates the given string using the passed separator
	//
	
	public static String 
	join (
		String [] texts, 	//Strings to concatenate.
		String separator	//Separator to use between the strings.
	)
	{
		// A null or empty array yields "". A null element or a null separator is appended as the
		// text "null". Example: {"a","b"} with "," gives "a,b".
		String result = "";
		
		if (texts != null && texts.length >= 1)
		{
			result = "" + texts [0];
			
			for (int i = 1; i < texts.length; i++)
			{
				result += (separator + texts [i]);
			}
		}
		
		return result;
	}
	
	//
	// Parses a properly encoded bytearray into a new hashtable
	//
	
	public static Hashtable 
	parseProperties (
		byte [] buffer 	//Bytes parsed to read the properties.
	)
	{
		return parseProperties (buffer, "=");
	}
	
	//
	// Parses properly encoded bytearray into a new hashtable
	//
	
	public static Hashtable 
	parseProperties (
		byte []	buffer,				//The bytes to parse.
		String 	propertySeparator  	//The text separating key and value.
	)
	{
		// Null input gives null, not an empty table.
		Hashtable result = null;
		
		if (buffer != null)
		{
			result = new Hashtable ();
			
			String txt = decodeText (buffer);
			// Lines split on \n and on \r, so CRLF text also yields empty lines. Those have no
			// separator and are skipped.
			String [] lines = split (txt);
			
			for (int i = 0; i < lines.length; i++)
			{	
				int idx = lines [i].indexOf (propertySeparator);
				
				// idx > 0 skips lines without the separator and lines that start with it, so a key
				// is never empty.
				if (idx > 0)
				{
					String key = lines [i].substring (0, idx).trim ();
					
					// The value starts one character past the separator's index. That consumes
					// exactly a one-character separator such as the default "=".
					String vl = lines [i].substring (idx + 1).trim ();
					
					StringBuffer sb = new StringBuffer (vl);
					
					//Replace escaped "\n" sequences with real line breaks
					while (true)
					{
						// Each backslash followed by n becomes one newline: "a\\nb" turns into
						// "a", newline, "b".
						idx = sb.toString ().indexOf ("\\n");
						
						if (idx == -1) 
							break;
						
						// Deleting the backslash moves the n to idx, so the overwrite has to come
						// second.
						sb.deleteCharAt (idx);
						sb.setCharAt (idx, '\n');
					}
					
					// A repeated key replaces the earlier value.
					result.put (key, sb.toString ());
				}
			}
		}
		return result;		
	}
	
	//
	// Reads the useUTF8 setting from the configuration once.
	//
	
	private static void
	initUtf8Flag ()
	{
		// If the configuration is not loaded yet, the flag stays unchecked and Latin-1 is used. A
		// later call reads it again.
		if (!utf8Checked)
		{
			if (Talnolor.config != null)
			{
				utf8Checked = true;
				
				String u = (String) Talnolor.config.get ("useUTF8");
				
				// Only the exact value "1" turns UTF-8 on.
				if (u != null && u.equals ("1"))
				{
					useUtf8 = true;
				}
			}
		}	
	}
	
	//
	// Copies a portion of the specified buffer.
	//
	
	public static byte[]
	copyRange (
		byte[] source, 	//Buffer from which to extract the bytes.
		int start,		//Offset of the first byte to grab.
		int end			//Offset just past the last byte to grab.
	)
	{
		// Returns null when start is after end. Example: start 2, end 5 copies source[2..4] into a
		// 3-byte array.
		byte[] result = null;
		
		if (start == end)
		{
			result = new byte [0];
		}
		else
		if (start < end)
		{
			result = new byte [end - start];
			System.arraycopy (source, start, result, 0, end - start);
		}
		return result;
	}
	
	//
	// Copies the contents of two buffers into a third one.
	//
	
	public static byte[] 
	concat (
		byte [] line1,	//First buffer to concatenate.
		byte [] line2 	//Second buffer to concatenate.
	)
	{
		// Both buffers must be non-null.
		byte [] result = new byte [line1.length + line2.length];
		
		System.arraycopy (line1, 0, result, 0, line1.length);
		System.arraycopy (line2, 0, result, line1.length, line2.length);
		
		return result;
	}
	
	//
	// Splits a strings into an array of strings at line breaks
	//
	
	public static String[]
	split (
		String string	//The strings to split.
	)
	{
		return split (string, LINE_BREAKS);
	}
	
	//
	// Splits a string into an aray of strings using the specified separator characters
	//
	
	public static String[]
	split (
		String string,		//The string to split.
		String separators 	//The separator to use.
	)
	{
		// Each character of separators counts as a separator on its own, not as part of a
		// multi-character delimiter.
		String[] results;
		int resultIndex = 0;
		int lastBreak = 0;
		
		if ((string != null) && (string.length () > 0))
		{
			// n separators give n + 1 pieces. "a\r\nb" gives {"a", "", "b"}, and a trailing
			// separator gives a trailing "".
			int breaks = 1;
			int i;
			
			for (i = 0; i < string.length (); i++)
			{
				if (separators.indexOf (string.charAt (i)) != -1)
				{
					breaks++;
				}
			}
			
			results = new String[breaks];
			
			for (i = 0; i < string.length (); i++)
			{
				if (separators.indexOf (string.charAt (i)) != -1)
				{
					results [resultIndex++] = string.substring (lastBreak, i);
					lastBreak = i + 1;
				}
			}
			
			results[resultIndex] = string.substring (lastBreak, string.length ());
		}
		else
		{
			// Never returns an empty array; null or "" gives one empty string.
			results = new String [] {""};
		}
		return results;
	}
	
	//
	//Returns a color code depending according to the specified value.
	//
	
	public static int
	colorFor (
		int status  //The status number to convert to color code.
	)
	{
		int color = 0x00aa00;
		
		// -2 is also the value parseIntOrCancel returns for "cancel".
		if (status == -2 || status >= 5)
		{
			color = 0xff0000;
		}
		
		return color;
	}
	
	//
	//Returns a latin encoded string frome the passed bytearray.
	//
	
	public static String 
	latin1String (
		byte [] raw
	)
	{
		return latin1Range (raw, 0, raw.length);
	}
	
	//
	//Converts the specified range of bytes to a latin encoded string.
	//
	
	public static String
	latin1Range (
		byte[] raw, 	//Buffer containing the bytes to convert.
		int from,		//Offset of the first byte to convert.
		int length		//The length of the range to convert.
	)
	{
		StringBuffer buf = new StringBuffer ();
		
		for (int i = 0; i < length; i++)
		{
			// Each byte maps to the char with the same unsigned value 0..255, so this never fails.
			// from + length must stay within raw.
			buf.append ((char) (raw [i + from] & 0xff));
		}
		return buf.toString ();
	}
	
	//
	// Converts the specified string to ans array of bytes.
	//
	
	public static byte []
	toBytes (
		String s
	)
	{
		byte [] result;
		
		// The flag has to be read before useUtf8 is tested.
		initUtf8Flag ();
		
		if (useUtf8)
		{
			try
			{
				result = s.getBytes ("UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				result = latin1Bytes (s);
			}
		}
		else
		{
			result = latin1Bytes (s);
		}
		return result;
	}
	
	//
	// Parses the specified string and returns a value accordingly.
	//
	
	public static int parseIntOrCancel (String txt)
	{
		// Returns -3 for null or unparsable text, since every exception is caught, and -2 for
		// exactly "cancel". The inputs "-2" and "-3" parse to the same values.
		int result = -3;
	
		try 
		{
			if (txt.equals ("cancel"))
			{
				result = -2;
			}
			else
			if (txt.startsWith ("+"))
			{	
				// The plus sign is removed before trimming, so "+ 7" also yields 7.
				result = Integer.parseInt (txt.substring (1).trim ());
			}
			else
			{
				result = Integer.parseInt (txt.trim ());
			}
		}
		catch (Exception e)
		{
			;
		}
		
		return result;
	}
	
	//
	// Converts the specified range of bytes to their suitable string representation
	//
	
	public static String
	decodeText (
		byte [] raw //Buffers whose contents to convert to string.
	) 
	{
		String result;
		
		initUtf8Flag ();
		
		if (useUtf8)
		{
			result = utf8ToString (raw);
		}
		else
		{
			result = latin1String (raw);
		}
		return result;
	}
	
	//
	// Converts the whole UTF-8 encoded buffer to a string.
	//
	
	public static String 
	utf8ToString (
		byte  [] raw
	)
	{
		return decodeUtf8Range (raw, 0, raw.length);
	}
	
	//
	// Converts a range of bytes to their string representation.
	//
	
	public static String 
	decodeUtf8Range (
		byte [] raw, 	//Buffer containing the UTF8 encoded data to convert.
		int from,       //Offset of the first byte.
		int length      //Number of bytes to convert.
	)
	{
		// Decodes one-, two- and three-byte sequences only. A lead byte from 0xF0 up, a stray
		// continuation byte, or a sequence cut off by the range end throws RuntimeException.
		// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9; E2 82 AC gives 0x2000 | 0x80 | 0x2C =
		// 0x20AC.
		StringBuffer buf = new StringBuffer ();
		
		for (int i = 0; i < length; ++i)
		{
			int c  = raw [from + i] & 0xff;
			int c2 = 0;
			int c3 = 0;
			
			if (c < 128)
			{
				//Fine, do nothing
			}
			else
			if ((c & 0xe0) == 0xc0)
			{
				//110. ....  10.. ....
				
				c = (c & 0x1f) << 6;
				
				// The pre-increment consumes the continuation byte, so the loop's own ++i moves on
				// to the next sequence.
				if (++i < length)
				{
					c2 = raw [from + i] & 0xff;
					
					if ((c2 & 0xc0) == 0x80)
					{
						//10.. ....
						
						c = c | (c2 & 0x3f);
					}
					else
					{
						//Make sure it is flagged as an error
						
						c = -1;
					}
				}
				else
				{
					//Make sure error is triggered
					
					c = -1; 
				}
			}
			else
			if ((c & 0xf0) == 0xe0)
			{
				//1110 ....  10.. ....  10.. ....
				
				c = (c & 0x0f) << 12;
				
				if (++i < length)
				{
					c2 = raw [from + i] & 0xff;
					
					if ((c2 & 0xc0) == 0x80)
					{
						c = c | ((c2 & 0x3f) << 6);
						
						if (++i < length)
						{
							c3 = raw[from + i] & 0xff;
							
							if ((c3 & 0xc0) == 0x80)
							{
								c = c | (c3 & 0x3f);
							}
							else
							{
								//Make sure error is triggered
								
								c = -1; 
							}
						}
						else
						{
							//Make sure error is triggered
							
							c = -1; 
						}
					}
					else
					{
						//Make sure error is triggered
						
						c = -1;
					}
				}
				else
				{
					//Make sure error is triggered
					
					c = -1; 
				}
			}
			else
			{	
				//Raise error
				
				c = -1;
			}
			
			// -1 can serve as the error marker because a decoded value is never negative.
			if (c == -1)
			{
				throw new RuntimeException ("Wrong UTF-8 encoding.");    
			}
			
			//Append to string
			
			buf.append ((char) (c));
		}
		return buf.toString ();
	}
	
	//
	// Represents UTF8 encoding state.
	//
	
	private static boolean useUtf8 = false;
	
	//
	// Whether the UTF8 setting has already been read.
	//
	
	private static boolean utf8Checked = false;
	
	//
	// Converts the specified string into its corresponding bytearray.
	//
	
	private static byte []
	latin1Bytes (
		String s
	)
	{
		byte [] result = null;
		
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream ();
			
			for (int i = 0; i < s.length (); i++)
			{
				char c = s.charAt (i);
				
				// Characters above 0xFF are dropped, not replaced: "a€b" gives two bytes.
				if (c <= 0xff)
				{
					buf.write ((byte) c);
				}
			}
			
			result = buf.toByteArray ();
			buf.close ();
		}
		catch (Exception ex)
		{
			;
		}
		return result;
	}
	
	/***************Support for base64 encoding************************/
	
	private static byte [] BASE64_ALPHABET = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
		'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
		'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1',
		'2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
	};
	
	private static final byte [] decodeTable = new byte [128];
	
	private static char [] encodeTable = new char [64];
	
	/**
	 * Fills 26 + 26 + 10 = 62 letters and digits, so '+' lands at index 62 and '/' at 63.
	 */
	static
	{
		char index = 0;
		
		// A - Z
		
		for (char c = 'A'; c <= 'Z'; c++)
		{
			encodeTable [index++] = c;
		}
		
		// a - z
		
		for (char c = 'a'; c <= 'z'; c++)
		{
			encodeTable [index++] = c;
		}
		
		// 0 - 9
		
		for (char c = '0'; c <= '9'; c++)
		{
			encodeTable [index++] = c;
		}
		
		int i = index++;
		
		encodeTable [i++] = '+';
		encodeTable [i++] = '/';
	}
	
	public static String 
	base64Encode (
		byte [] bytes
	)
	{
		int srcLen = bytes.length;
		
		// outLen is the unpadded output length, and positions at or past it become '='. Example: 4
		// bytes give outLen 6 in an 8-char buffer, so "==". 5 bytes give 7, so one "=".
		int outLen = (srcLen * 4 + 2) / 3;
		// The output is rounded up to whole groups of four characters.
		char [] outBuf = new char [(srcLen + 2) / 3 * 4];
		
		int outPos = 0;
		int inPos = 0;
		
		while (inPos < srcLen)
		{
			// b0
			
			int b0 = bytes[inPos++] & 0xff;
			
			int b1;
			
			// b1
			
			if (inPos < srcLen)
			{
				b1 = bytes [inPos++] & 0xff;
			}
			else
			{
				// Missing bytes count as zero bits, so the partial indices stay defined.
				b1 = 0;
			}
			
			int b2;
			
			// b2
			
			if (inPos < srcLen)
			{
				b2 = bytes[inPos++] & 0xff;
			}
			else
			{
				b2 = 0;
			}
			
			// The 24 bits of b0 b1 b2 are split into four 6-bit alphabet indices.
			int o0 = b0 >>> 2;
			int o1 = ((b0 & 3) << 4) | (b1 >>> 4);
			int o2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
			int o3 = b2 & 0x3F;
			
			// o0
			
			outBuf [outPos++] = encodeTable [o0];
			
			// o1
			
			outBuf [outPos++] = encodeTable [o1];
			
			// o2
			
			outBuf [outPos] = outPos < outLen ? encodeTable [o2] : '=';
			outPos++;
			
			// o3
			
			outBuf [outPos] = outPos < outLen ? encodeTable [o3] : '=';
			outPos++;
		}
		return new String (outBuf);
	}
}
