package org.apache.commons.net.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Reads are served only from bytes that available() has already fetched and decoded into the local
 * buffer.
 */
final class TelnetInputStreamNonBlocking extends TelnetInputStream
{

    private byte[] buffer = new byte[1024];
    private int buffersize = 0;
    private int timeoutCount = 0;
    private int maxTimeoutCount = 0;
    private boolean EOFset = false;
    private static final int EOF = -1; // Value returned on end of input

    TelnetInputStreamNonBlocking(InputStream input, TelnetClient client, Socket _socket_)
    {
        super(input, client);
        try
        {
            // poll the socket in 10 ms steps, keeping the original overall timeout;
            // zero, the default, waits indefinitely
            int soTimeout = _socket_.getSoTimeout();
            maxTimeoutCount = (soTimeout == 0) ? Integer.MAX_VALUE : soTimeout / 10;
            _socket_.setSoTimeout(10);
        }
        catch (SocketException e)
        {
            // ignore
        }
    }


    // must override several methods from TelnetInputStream - please
    // search for "override" to find them
    @Override
    public synchronized int read() throws IOException
    {
        // If no data then problem
        if (this.buffersize == 0)
        {
            // read() never blocks or fetches data itself; callers must first see a positive
            // available().
            throw new IOException("Telnet read from empty buffer");
        }
        // get the first byte
        int result = buffer[0] & 0xff;
        buffersize--;
        // shuffle the buffer
        if (buffersize > 0)
        {
            System.arraycopy(buffer, 1, buffer, 0, buffersize);
        }
        return result; // Lower 8 bits are the data
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] destBuffer, int offset, int length) throws IOException
    {

        // get data
        int count = Math.min(length, buffersize);
        // Returns 0, not -1, when nothing is buffered, even after end of input.
        System.arraycopy(buffer, 0, destBuffer, offset, count);
        buffersize -= count;
        if (buffersize > 0)
        { // Left over data
            System.arraycopy(buffer, count, buffer, 0, buffersize);
        }
        return count;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public synchronized int available() throws IOException
    {
        if (buffersize > 0)
        {
            return buffersize;
        }
        if (EOFset)
        {
            //the EOF has been noticed last time
            return EOF; //end of input
        }
        int available = super.available();
        if (available > 0)
        {
            // go for it. Do not read ahead here
            for (int ii = 0; ii < available; ii++)
            {
                // read will decode the IAC sequences
                if (!doRead())
                {
                    // Bytes decoded before end of input are still returned; EOF is reported only
                    // once the buffer drains.
                    EOFset = true;
                    break;
                }
                if (this.buffersize == this.buffer.length)
                { // Buffer full
                    return this.buffersize;
                }
            }
        }
        else if (available == 0)
        {
            // should read 1 char at least
            // but there may be some buffer filling when it's iac
            if (!doRead())
            {
                EOFset = true;
            }
        }
        else
        // -> available < 0
        {
            // treat this as EOF
            EOFset = true;
        }
        if (this.EOFset && (buffersize == 0))
        {
            return EOF; //end of input
        }
        else
        {
            return this.buffersize;
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();
    }


    // This will read one char and process it.
    private boolean doRead() throws IOException
    {
        int result = 0;
        try
        {
            result = super.read();
        }
        catch (SocketTimeoutException ex)
        {
            // no data within the short poll timeout
            timeoutCount++;
            // Only consecutive timeouts count, because any received byte resets timeoutCount to
            // zero.
            if (timeoutCount > maxTimeoutCount)
            {
                throw ex;
            }
            // A timed-out poll still reports success, so available() keeps looping and may return
            // 0 rather than EOF.
            return true;
        }
        if (result < 0)
        { // Received EOF
            return false;
        }
        timeoutCount = 0;
        result &= 0xff;

        // Bytes consumed by Telnet command processing (IAC sequences) are not stored, so one raw
        // byte may add nothing to the buffer.
        if (processReadChar(result))
        {
            return true;
        }
        // The internal buffer holds at most 1024 decoded bytes; available() stops filling once
        // full, so this only trips if more arrive.
        if (this.buffersize == this.buffer.length)
        { // Too large
            throw new IOException("Buffer length exceeded");
        }
        buffer[buffersize] = (byte) result;
        buffersize++;
        return true;
    }


}
