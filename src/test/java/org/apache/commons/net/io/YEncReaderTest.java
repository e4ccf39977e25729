/*
 * Checks that a YEncReader over a DotTerminatedMessageReader decodes characters in
 * single-character read, while its array read returns the dot-unstuffed text unchanged up to the
 * terminating line.
 */
package org.apache.commons.net.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class YEncReaderTest
{
    /** A dot-stuffed line: ".", "=}" and "r" encode the bytes 4, 19 and 'H'. */
    private static final String MESSAGE = "..=}r\r\n.\r\n";

    @Test
    public void readDecodesAndReadArrayPassesThrough() throws IOException
    {
        YEncReader reader = new YEncReader(
            new DotTerminatedMessageReader(new StringReader(MESSAGE)));
        assertEquals(4, reader.read());
        assertEquals('=', reader.read());
        assertEquals(19, reader.read());
        assertEquals('H', reader.read());
        reader.close();

        char[] buffer = new char[16];
        reader = new YEncReader(new DotTerminatedMessageReader(new StringReader(MESSAGE)));
        int length = reader.read(buffer, 0, buffer.length);
        // The leading dot of ".." was removed by DotTerminatedMessageReader, and the ".\r\n" end
        // line is never returned.
        assertEquals(".=}r\r\n", new String(buffer, 0, length));
        // Once the end line is reached, a further array read reports -1.
        assertEquals(-1, reader.read(buffer, 0, buffer.length));
    }
}
