package org.apache.commons.net.io;

import java.io.IOException;
import java.io.Reader;

/**
 * An implementation of the YEnc Transfer Encoding specification as a
 * <code>Reader</code> wrapper.
 * Only the simple int read() method decodes its input; the
 * int read(char[] buffer, int offset, int length) method passes the
 * wrapped reader's data through unchanged.
 *
 */
public class YEncReader extends Reader
{
    /**
     * Escape marker. The character after it is decoded with an extra offset of 64.
     */
    private static final int SPECIAL_CHAR = '=';


    /** The reader to wrap */
    private final DotTerminatedMessageReader reader;


    /** True if the last character read in was a special character */
    private boolean special = false;

    /**
    * Creates a YEncReader reader for wrapping the provided reader
    * in an YEnc decoding scheme.
    *
    * @param reader The input stream to wrap
    */
    public YEncReader(DotTerminatedMessageReader reader)
    {
        this.reader = reader;
    }


    @Override
    public int read(final char[] cbuf, final int off, final int len)
    throws IOException
    {
        // Bypasses decoding and leaves the escape flag untouched, so an escape seen by read()
        // still applies to the next read() call.
        return reader.read(cbuf, off, len);
    }

    /**
     * Reads a single character from the wrapped reader and decodes it.
     * An escape character is returned as read and marks the next
     * character as escaped.
     */
    @Override
    public int read() throws IOException
    {
        int character = reader.read();

        // End of stream is passed on undecoded.
        if (character == -1) {
            return -1;
        }

        // An escape character comes back as the raw '=' (61) and only sets the flag. Every other
        // character clears the flag after it is decoded.
        if (character != SPECIAL_CHAR) {
            character = decodeChar(character, special);
            special = false;
        } else {
            special = true;
        }

        return character;
    }

    @Override
    public void close() throws IOException
  {
        reader.close();
    }


    /**
     * YEnc decodes the provided character (integer).
     *
     * @param character the character to decode
     * @param special True if this character is part of a special sequence
     * @return the decode character
     * @throws IOException
     */
    private static int decodeChar(int character, boolean special) throws IOException
  {
        // If we just got an escape character, this one is escaped.
        // So unescape it.
        if (special) {
            // For example, an escaped 125 becomes 61 here and 19 after the offset below.
            character = character - 64;
        }

        // Now that we have a normal character, remove the offset.
        int result = character - 42;

        // Keeps the result in 0..255. For example, 16 gives -26, which wraps to 230.
        if (result < 0) {
            result += 256;
        }

        return result;
    }
}
