/*
 * Parses XML as a stream, one char per feedChar call, and reports elements to a RequestHandler;
 * feedByte decodes UTF-8 bytes into chars first, and parse decodes a whole byte array and feeds
 * it. Each char is appended to buffer and drives the state machine in state, while openTags checks
 * every end tag against the innermost open element. A self-closing element is reported once; a
 * text-only element is reported at its end tag with its text; an element with children is reported
 * when its first child starts and, by returning true, gets its raw inner markup on its closing
 * call. handler.reset runs whenever the outermost element ends.
 */
package de.talnolor.j2me;

import java.util.Hashtable;
import java.util.Stack;

public final class XmlStreamParser {

    // parser states
    private static final int XML_START_DOCUMENT      = 0;
    private static final int XML_TAG_BEGIN           = 1;
    private static final int XML_DTD_ATTL            = 2;
    private static final int XML_DTD_ATTL_PART       = 3;
    private static final int XML_COMMENT             = 4;
    private static final int XML_IGNORE_TAG          = 5;
    private static final int XML_BODY                = 6;
    private static final int XML_BODY_TAG_BEGIN      = 7;
    private static final int XML_BODY_COMMENT        = 8;
    private static final int XML_BODY_CDATA          = 9;
    private static final int XML_BODY_TAG_END        = 10;
    private static final int XML_AFTER_TAG           = 11;
    private static final int XML_AFTER_TAG_BEGIN     = 12;
    private static final int XML_AFTER_TAG_COMMENT   = 13;
    private static final int XML_TAG_END             = 14;
    private static final int XML_NAME                = 15;
    private static final int XML_ATTRIBUTES          = 16;
    private static final int XML_ATTR                = 17;
    private static final int XML_BEFORE_EQUALS       = 18;
    private static final int XML_BEFORE_QUOT         = 19;
    private static final int XML_AFTER_QUOT          = 20;
    private static final int XML_BEFORE_START        = 21;
    private static final int XML_END_DOCUMENT        = 22;

    private String xmlText;
    /**
     * Text of the token being read; most state changes clear it.
     */
    private StringBuffer buffer;
    RequestHandler handler;
    int state;
    /**
     * Number of bytes held in utf8Bytes for the char being decoded.
     */
    private int utf8Pending = 0;
    private byte[] utf8Bytes = new byte[3];

    /**
     * Decodes the five named entities, "&#8211;" as a plain '-', and decimal character references;
     * any other '&' is kept as is. Example: "a&lt;b&#65;" gives "a<bA". An empty string gives "".
     */
    public static String unescapeXml(String xmlString) {
        StringBuffer unescaped = new StringBuffer();
        int currentPos = 0;
        do {
            // Copies the plain text up to the next '&', or to the end, then decodes the reference
            // found there.
            int escapeStart = xmlString.indexOf('&', currentPos);
            if (escapeStart < 0) {
                escapeStart = xmlString.length();
            }
            unescaped.append(xmlString.substring(currentPos, escapeStart));
            currentPos = escapeStart;
            if (xmlString.startsWith("&amp;", currentPos)) {
                unescaped.append('&');
                currentPos += 5;
            } else if (xmlString.startsWith("&lt;", currentPos)) {
                unescaped.append('<');
                currentPos += 4;
            } else if (xmlString.startsWith("&gt;", currentPos)) {
                unescaped.append('>');
                currentPos += 4;
            } else if (xmlString.startsWith("&apos;", currentPos)) {
                unescaped.append("'");
                currentPos += 6;
            } else if (xmlString.startsWith("&quot;", currentPos)) {
                unescaped.append("\"");
                currentPos += 6;
            } else if (xmlString.startsWith("&#8211;", currentPos)) {
                unescaped.append("-");
                currentPos += 7;
            } else if (xmlString.startsWith("&#", currentPos) && xmlString.indexOf(';', currentPos) > currentPos) {
                int semicolon = xmlString.indexOf(';', currentPos);
                int charCode = -1;
                try {
                    charCode = Integer.parseInt(xmlString.substring(currentPos + 2, semicolon));
                } catch (Exception e) {
                }
                if (charCode != -1) {
                    unescaped.append((char) charCode);
                }
                currentPos = semicolon + 1;
            } else if (xmlString.startsWith("&", currentPos)) {
                unescaped.append("&");
                currentPos += 1;
            }
        } while (currentPos < xmlString.length());
        return unescaped.toString();
    }

    /**
     * Copies the chars from index from up to but not including until, e.g. ("<item>", 1, 5) gives
     * "item".
     */
    private static String sliceBuffer(StringBuffer src, int from, int until) {
        char[] segment = new char[until - from];
        src.getChars(from, until, segment, 0);
        return new String(segment);
    }

    /**
     * Removes every char up to and including space, control chars too, from both ends in place.
     */
    private static void trimBuffer(StringBuffer s) {
        while (s.length() != 0 && s.charAt(0) <= ' ') {
            s.deleteCharAt(0);
        }
        while (s.length() != 0 && s.charAt(s.length() - 1) <= ' ') {
            s.deleteCharAt(s.length() - 1);
        }
    }

    /**
     * Compares from the last char backwards; false when the suffix is longer than the buffer.
     */
    private static boolean endsWith(StringBuffer src, String suffix) {
        int suffixLen = suffix.length();
        int srcLen = src.length();
        if (suffixLen > srcLen) {
            return false;
        }
        for (int i = 0; i < suffixLen; i++) {
            char suffixChar = suffix.charAt(suffixLen - i - 1);
            char srcChar = src.charAt(srcLen - i - 1);
            if (suffixChar != srcChar) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the first double-quoted text after the word "encoding", e.g. "UTF-8" from
     * encoding="UTF-8"; null when the word or a closing quote is missing.
     */
    private String getEncoding(String header) {
        String result = null;
        int encodingPos = header.indexOf("encoding");
        if (encodingPos > 0) {
            int quoteStart = header.indexOf("\"", encodingPos);
            int quoteEnd = header.indexOf("\"", quoteStart + 1);
            if (quoteStart > -1 && quoteEnd > quoteStart) {
                result = header.substring(quoteStart + 1, quoteEnd);
            }
        }
        return result;
    }

    /**
     * The element whose start tag is read but not yet reported, with its attributes; both are
     * cleared once the handler has seen them.
     */
    String currentTag;
    Hashtable attributes;
    private String attrName;
    /**
     * Raw markup of an element's body, collected while the handler asked for it; null when no
     * capture runs.
     */
    private StringBuffer bodyCapture = null;
    /**
     * Body text of the current element, collected across plain text, CDATA and comments; set to
     * null once a child element starts.
     */
    private String bodyText = null;
    /**
     * Size of openTags when the capture began, so the capture ends at the end tag of the element
     * that asked for it.
     */
    private int openDepth;
    /**
     * Names of elements whose end tag has not been read, innermost on top; self-closing elements
     * are not pushed.
     */
    private Stack openTags;

    private static boolean bufferEquals(StringBuffer buf, String expected) {
        int expectedLen = expected.length();
        if (expectedLen == buf.length()) {
            for (int i = 0; i < expectedLen; i++) {
                if (expected.charAt(i) != buf.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // decodes UTF-8 one byte at a time (up to three bytes per char)
    public void feedByte(byte b) {
        // A lead byte below 0x80 gives a char at once; a two-byte sequence completes when the lead
        // matches 110xxxxx, a three-byte one when it matches 1110xxxx, and any other lead throws
        // once three bytes are held. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'. A
        // continuation byte not of the form 10xxxxxx throws.
        int b0;
        utf8Bytes[utf8Pending] = b;
        utf8Pending++;
        b0 = utf8Bytes[0] & 0xff;
        if (utf8Pending == 1) {
            if (b0 < 0x80) {
                feedChar((char) b0);
                utf8Pending = 0;
            }
        } else if (utf8Pending == 2) {
            if ((b0 & 0xE0) == 0xC0) {
                char c = (char) ((b0 & 0x1F) << 6);
                int b1 = utf8Bytes[1] & 0xFF;
                if ((b1 & 0xC0) != 0x80) {
                    throw new IllegalArgumentException("UTF-8 error 1");
                }
                c |= b1 & 0x3F;
                feedChar(c);
                utf8Pending = 0;
            }
        } else if (utf8Pending == 3) {
            if ((b0 & 0xf0) == 0xe0) {
                char c = (char) ((b0 & 0xf) << 12);
                int b1 = utf8Bytes[1] & 0xFF;
                if ((b1 & 0xC0) != 0x80) {
                    throw new IllegalArgumentException("UTF-8 error 3");
                }
                c |= (b1 & 0x3f) << 6;
                int b2 = utf8Bytes[2] & 0xff;
                if ((b2 & 0xC0) != 0x80) {
                    throw new IllegalArgumentException("UTF-8 error 2");
                }
                c |= b2 & 0x3f;
                feedChar(c);
                utf8Pending = 0;
            } else {
                throw new IllegalArgumentException("UTF-8 error 4");
            }
        }
    }

    /**
     * Each char goes into buffer, and into bodyCapture while a capture runs, before the current
     * state examines it, so ch is the last char of buffer in every branch.
     */
    public final void feedChar(char ch) {
        // XML_BEFORE_START is set only by the constructor, so this runs on the first char a parser
        // sees: the handler is closed and a new tag stack is made.
        if (state == XML_BEFORE_START) {
            state = XML_START_DOCUMENT;
            handler.close();
            openTags = new Stack();
        }
        buffer.append(ch);
        if (bodyCapture != null) {
            bodyCapture.append(ch);
        }
        // When fewer than 5 chars of room remain the buffer is copied into one with 2048 more;
        // e.g. a default 16-char buffer holding 12 chars moves to capacity 2060.
        if (buffer.capacity() - buffer.length() < 5) {
            StringBuffer tmp = new StringBuffer(buffer.length() + 2048);
            tmp.append(buffer.toString());
            buffer = tmp;
        }
        if (bodyCapture != null && bodyCapture.capacity() - bodyCapture.length() < 5) {
            StringBuffer tmp = new StringBuffer(bodyCapture.length() + 2048);
            tmp.append(bodyCapture.toString());
            bodyCapture = tmp;
        }
        // Leading whitespace is trimmed away, so only '<' may start the document or follow a
        // declaration, comment or doctype.
        if (state == XML_START_DOCUMENT) {
            trimBuffer(buffer);
            if (bufferEquals(buffer, "<")) {
                state = XML_TAG_BEGIN;
            } else if (buffer.length() != 0) {
                throw new IllegalArgumentException("Expected < at beginning of XML Stream found " + buffer);
            }
        } else if (state == XML_TAG_BEGIN) {
            trimBuffer(buffer);
            // In the prolog "<?" and "<!--" are skipped to their end, "<!DOCTYPE" is read to its
            // end, and a letter after "<" starts the root; a letter here is a char with distinct
            // lower and upper case. More than 10 chars with no match throws.
            if (bufferEquals(buffer, "<?")) {
                state = XML_IGNORE_TAG;
            } else if (bufferEquals(buffer, "<!--")) {
                state = XML_COMMENT;
            } else if (bufferEquals(buffer, "<!DOCTYPE")) {
                state = XML_DTD_ATTL;
            } else if (buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                state = XML_NAME;
            } else if (buffer.length() > 10) {
                throw new IllegalArgumentException("Found " + buffer + " instead of tag at beginning of XML Stream");
            }
        } else if (state == XML_IGNORE_TAG) {
            if (endsWith(buffer, "?>")) {
                state = XML_START_DOCUMENT;
                buffer.setLength(0);
            }
        } else if (state == XML_COMMENT) {
            if (endsWith(buffer, "-->")) {
                state = XML_START_DOCUMENT;
                buffer.setLength(0);
            }
        } else if (state == XML_DTD_ATTL) {
            if (endsWith(buffer, ">")) {
                state = XML_START_DOCUMENT;
                buffer.setLength(0);
            } else if (endsWith(buffer, "[")) {
                state = XML_DTD_ATTL_PART;
                buffer.setLength(0);
            }
        } else if (state == XML_DTD_ATTL_PART) {
            if (endsWith(buffer, "]")) {
                state = XML_DTD_ATTL;
                buffer.setLength(0);
            }
        } else if (state == XML_NAME) {
            // The name is the buffer without the leading "<" and the closing "/>" or ">", e.g.
            // "<br/>" gives "br"; a whitespace char instead ends the name and starts the attribute
            // list.
            if (endsWith(buffer, "/>")) {
                currentTag = sliceBuffer(buffer, 1, buffer.length() - 2);
                attributes = new Hashtable();
                handler.handleRequest(currentTag, attributes, true, null);
                currentTag = null;
                attributes = null;
                // reset runs only when no element is open, that is, when this self-closing element
                // was the outermost one.
                if (openTags.size() == 0) {
                    handler.reset();
                    state = XML_AFTER_TAG;
                } else {
                    state = XML_AFTER_TAG;
                }
                buffer.setLength(0);
            } else if (ch == '>') {
                currentTag = sliceBuffer(buffer, 1, buffer.length() - 1);
                attributes = new Hashtable();
                // An element opened with '>' gets an empty attribute table and is reported later,
                // with its body text or at its first child.
                openTags.push(currentTag);
                state = XML_BODY;
                buffer.setLength(0);
                bodyText = "";
            } else if (ch <= ' ') {
                currentTag = sliceBuffer(buffer, 1, buffer.length() - 1);
                attributes = new Hashtable();
                state = XML_ATTRIBUTES;
            }
        } else if (state == XML_ATTRIBUTES) {
            // Whitespace and other chars are skipped until "/>", ">" or a letter that starts an
            // attribute name.
            if (endsWith(buffer, "/>")) {
                handler.handleRequest(currentTag, attributes, true, null);
                currentTag = null;
                attributes = null;
                if (openTags.size() == 0) {
                    handler.reset();
                    state = XML_AFTER_TAG;
                } else {
                    state = XML_AFTER_TAG;
                }
                buffer.setLength(0);
            } else if (ch == '>') {
                openTags.push(currentTag);
                state = XML_BODY;
                buffer.setLength(0);
                bodyText = "";
            } else if (Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                buffer.setLength(0);
                buffer.append(ch);
                state = XML_ATTR;
            }
        } else if (state == XML_ATTR) {
            // The name ends at '=' or whitespace, which the slice drops: "id=" gives "id".
            if (ch == '=') {
                attrName = sliceBuffer(buffer, 0, buffer.length() - 1);
                state = XML_BEFORE_QUOT;
                buffer.setLength(0);
            } else if (ch <= ' ') {
                attrName = sliceBuffer(buffer, 0, buffer.length() - 1);
                state = XML_BEFORE_EQUALS;
            }
        } else if (state == XML_BEFORE_EQUALS) {
            if (ch == '=') {
                state = XML_BEFORE_QUOT;
                buffer.setLength(0);
            } else if (ch > ' ') {
                throw new IllegalArgumentException("Awaiting '=' in " + currentTag + " " + attrName);
            }
        } else if (state == XML_BEFORE_QUOT) {
            // Only double-quoted values are accepted; a single quote throws.
            if (ch == '"') {
                state = XML_AFTER_QUOT;
                buffer.setLength(0);
            } else if (ch > ' ') {
                throw new IllegalArgumentException("Awaiting '\"' in " + currentTag + " " + attrName);
            }
        } else if (state == XML_AFTER_QUOT) {
            if (ch == '"') {
                // The value is unescaped, e.g. a="x&amp;y" stores "x&y"; a repeated name
                // overwrites the earlier value.
                attributes.put(attrName, unescapeXml(sliceBuffer(buffer, 0, buffer.length() - 1)));
                attrName = null;
                buffer.setLength(0);
                state = XML_ATTRIBUTES;
            }
        } else if (state == XML_AFTER_TAG) {
            // Between elements only whitespace is allowed, so text after a child element of the
            // same parent throws.
            trimBuffer(buffer);
            if (bufferEquals(buffer, "<")) {
                state = XML_AFTER_TAG_BEGIN;
            } else if (buffer.length() != 0) {
                throw new IllegalArgumentException("Expected beginning of tag found " + buffer);
            }
        } else if (state == XML_AFTER_TAG_BEGIN) {
            trimBuffer(buffer);
            // Only comments, end tags and element starts are accepted here; "<![CD" reaches 5
            // chars and throws, so CDATA is read only before an element's first child.
            if (bufferEquals(buffer, "<!--")) {
                state = XML_AFTER_TAG_COMMENT;
            } else if (bufferEquals(buffer, "</")) {
                state = XML_TAG_END;
            } else if (buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                state = XML_NAME;
            } else if (buffer.length() > 4) {
                throw new IllegalArgumentException("Found " + buffer + " instead of tag");
            }
        } else if (state == XML_AFTER_TAG_COMMENT) {
            if (endsWith(buffer, "-->")) {
                state = XML_AFTER_TAG;
                buffer.setLength(0);
            }
        } else if (state == XML_TAG_END) {
            if (ch == '>') {
                // Closes an element that had children; the trimmed name must match the top of
                // openTags.
                String tagname = sliceBuffer(buffer, 2, buffer.length() - 1).trim();
                if (!tagname.equals(((String) openTags.peek()))) {
                    throw new IllegalArgumentException("End tag " + tagname + " != expected tag " + ((String) openTags.peek()));
                }
                String tag = null;
                // The capture ends only at the end tag of the element that started it; buffer then
                // holds just that end tag, e.g. "</list>", whose 7 chars are cut from the captured
                // text.
                if (bodyCapture != null && openDepth == openTags.size()) {
                    bodyCapture.setLength(bodyCapture.length() - buffer.length());
                    tag = bodyCapture.toString();
                    bodyCapture = null;
                }
                openTags.pop();
                handler.handleRequest("/" + tagname, null, false, tag);
                if (openTags.size() == 0) {
                    handler.reset();
                    state = XML_AFTER_TAG;
                } else {
                    state = XML_AFTER_TAG;
                }
                buffer.setLength(0);
            }
        } else if (state == XML_BODY) {
            if (ch == '<') {
                // Text before '<' is unescaped and added to bodyText, so text split by comments
                // joins up: "a<!--x-->b" gives "ab".
                bodyText += unescapeXml(sliceBuffer(buffer, 0, buffer.length() - 1));
                buffer.setLength(0);
                buffer.append(ch);
                state = XML_BODY_TAG_BEGIN;
            } else if (bodyCapture != null) {
                buffer.setLength(0);
            }
        } else if (state == XML_BODY_TAG_BEGIN) {
            if (bufferEquals(buffer, "<!--")) {
                state = XML_BODY_COMMENT;
            } else if (bufferEquals(buffer, "</")) {
                state = XML_BODY_TAG_END;
            } else if (bufferEquals(buffer, "<![CDATA[")) {
                buffer.setLength(0);
                state = XML_BODY_CDATA;
            } else if (buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                // nest into the tag to be handled
                bodyText = null;
                // The parent's start is reported with a null body when its first child begins; a
                // true result starts a capture with "<" and the child's first letter already in
                // buffer.
                if (handler.handleRequest(currentTag, attributes, false, null)) {
                    bodyCapture = new StringBuffer(sliceBuffer(buffer, 0, 2));
                    openDepth = openTags.size();
                }
                currentTag = null;
                attributes = null;
                state = XML_NAME;
            } else if (buffer.length() > 10) {
                throw new IllegalArgumentException("Found " + buffer + " instead of tag or entity in body of " + currentTag);
            }
        } else if (state == XML_BODY_COMMENT) {
            if (endsWith(buffer, "-->")) {
                state = XML_BODY;
                buffer.setLength(0);
            }
        } else if (state == XML_BODY_CDATA) {
            // CDATA content is added without unescaping and without the closing "]]>";
            // "<![CDATA[a<b]]>" adds "a<b".
            if (endsWith(buffer, "]]>")) {
                bodyText += sliceBuffer(buffer, 0, buffer.length() - 3);
                state = XML_BODY;
                buffer.setLength(0);
            }
        } else if (state == XML_BODY_TAG_END) {
            if (ch == '>') {
                String tagname = sliceBuffer(buffer, 2, buffer.length() - 1).trim();
                if (!tagname.equals(((String) openTags.peek()))) {
                    throw new IllegalArgumentException("End tag " + tagname + " != expected tag " + ((String) openTags.peek()));
                }
                openTags.pop();
                // Closes a text-only element: its start is reported with its attributes and body
                // text, then its end with a null body.
                handler.handleRequest(currentTag, attributes, false, bodyText);
                currentTag = null;
                attributes = null;
                bodyText = null;
                handler.handleRequest("/" + tagname, null, false, null);
                if (openTags.size() == 0) {
                    handler.reset();
                    state = XML_AFTER_TAG;
                } else {
                    state = XML_AFTER_TAG;
                }
                buffer.setLength(0);
            }
        } else if (state == XML_END_DOCUMENT) {
            trimBuffer(buffer);
            if (buffer.length() != 0) {
                throw new IllegalArgumentException("Found " + buffer + " after XML ends");
            }
        }
    }

    /**
     * Starting in XML_BEFORE_START makes the first fed character close the handler and reset the
     * tag stack.
     */
    public XmlStreamParser(RequestHandler handler) {
        this.handler = handler;
        this.state = XML_BEFORE_START;
        this.utf8Pending = 0;
        buffer = new StringBuffer();
    }

    /**
     * Decodes buf as UTF-8, or as Latin-1 if that throws, then decodes again with the charset
     * named in the encoding of the first "<?...?>", keeping the earlier text when that charset is
     * not supported. Every char is then fed in order.
     */
    public final void parse(byte[] buf) {
        String encoding;
        try {
            xmlText = TextUtils.utf8ToString(buf);
        } catch (Exception e) {
            xmlText = TextUtils.latin1String(buf);
        }
        int xmlStart = xmlText.indexOf("<?");
        int xmlEnd = xmlText.indexOf("?>") + 2;
        if (xmlStart > -1 && xmlEnd > xmlStart
                && (encoding = getEncoding(xmlText.substring(xmlStart, xmlEnd))) != null) {
            try {
                xmlText = new String(buf, encoding);
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < xmlText.length(); i++) {
            feedChar(xmlText.charAt(i));
        }
    }
}
