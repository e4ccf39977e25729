package org.apache.commons.net.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads one multi-line response body (RFC 3977, 3.1.1) from the wrapped
 * reader, one character at a time, so that it never reads past the
 * terminating line. A line that is a single dot ends the message, and a
 * leading dot of a dot-stuffed line is removed.
 */
public final class DotTerminatedMessageReader extends Reader
{
    private final Reader reader;

    /** True when the next character starts a line */
    private boolean atLineStart = true;

    /** True once the terminating line or the end of input was read */
    private boolean eof = false;

    /** A character read after a leading dot and not yet returned */
    private int pending = -1;

    /**
     * Creates a reader for the message that the provided reader holds next.
     *
     * @param reader The reader to wrap
     */
    public DotTerminatedMessageReader(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException
    {
        // A character held after a leading dot is returned before anything new is read.
        if (pending != -1)
        {
            int character = pending;
            pending = -1;
            return character;
        }
        if (eof)
        {
            return -1;
        }
        int character = reader.read();
        if (character == -1)
        {
            eof = true;
            return -1;
        }
        // A dot is special only at the start of a line. The character after it does not start a
        // line.
        if (atLineStart && character == '.')
        {
            atLineStart = false;
            int next = reader.read();
            // A dot followed by CR, LF or the end of input is the terminating line.
            if (next == -1 || next == '\r' || next == '\n')
            {
                // The terminating line: drop its line end too.
                if (next == '\r')
                {
                    // Consumes the LF after the CR, so the wrapped reader stops just past the
                    // terminating line.
                    reader.read();
                }
                eof = true;
                return -1;
            }
            // ".." gives one dot because the second dot is dropped; ".x" gives ".x" because x is
            // held.
            if (next != '.')
            {
                pending = next;
            }
            return '.';
        }
        // Only an LF starts a new line; a lone CR does not.
        atLineStart = character == '\n';
        return character;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len)
    throws IOException
    {
        int count = 0;
        int character;
        while (count < len && (character = read()) != -1)
        {
            cbuf[off + count++] = (char) character;
        }
        // Returns -1 only when nothing was read and len > 0. A len of 0 gives 0.
        return count == 0 && len > 0 ? -1 : count;
    }

    /**
     * Reads and drops the rest of the message; the wrapped reader stays open.
     */
    @Override
    public void close() throws IOException
    {
        // Draining to the terminating line leaves the wrapped reader at the next reply.
        while (read() != -1)
        {
            // drop it
        }
    }
}
