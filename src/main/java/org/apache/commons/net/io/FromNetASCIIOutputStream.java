package org.apache.commons.net.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes netascii as local text: each carriage return and line feed becomes
 * a line feed.
 */
public final class FromNetASCIIOutputStream extends FilterOutputStream
{
    /** True when a carriage return was held back to see what follows it */
    private boolean carriageReturnHeld = false;

    /**
     * Creates a netascii writer over the provided stream.
     *
     * @param output The stream to wrap
     */
    public FromNetASCIIOutputStream(OutputStream output)
    {
        super(output);
    }

    @Override
    public void write(int character) throws IOException
    {
        // Masks to 0-255 so a negative byte from the array write compares as its unsigned value.
        character &= 0xff;
        if (carriageReturnHeld)
        {
            carriageReturnHeld = false;
            // A CR not followed by LF is written before the current byte. For CR CR, the first is
            // written and the second is held.
            if (character != '\n')
            {
                out.write('\r');
            }
        }
        if (character == '\r')
        {
            // A held CR is written only when a following byte arrives that is not LF.
            carriageReturnHeld = true;
        }
        else
        {
            out.write(character);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        for (int i = offset; i < offset + length; i++)
        {
            write(buffer[i]);
        }
    }
}
