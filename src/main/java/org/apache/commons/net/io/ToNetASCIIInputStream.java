package org.apache.commons.net.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads local text as netascii: each line feed becomes a carriage return
 * and a line feed.
 */
public final class ToNetASCIIInputStream extends FilterInputStream
{
    /** True when a carriage return was returned and its line feed is due */
    private boolean lineFeedDue = false;

    /**
     * Creates a netascii reader over the provided stream.
     *
     * @param input The stream to wrap
     */
    public ToNetASCIIInputStream(InputStream input)
    {
        super(input);
    }

    @Override
    public int read() throws IOException
    {
        // The LF owed after a returned CR comes before anything more is read.
        if (lineFeedDue)
        {
            lineFeedDue = false;
            return '\n';
        }
        int character = in.read();
        // Each LF expands to CR LF, so "a\nb\n" (4 bytes) reads as 6 bytes.
        if (character == '\n')
        {
            lineFeedDue = true;
            return '\r';
        }
        return character;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = 0;
        int character;
        while (count < length && (character = read()) != -1)
        {
            buffer[offset + count++] = (byte) character;
        }
        // Returns -1 only when nothing was read and length > 0. A length of 0 gives 0.
        return count == 0 && length > 0 ? -1 : count;
    }
}
