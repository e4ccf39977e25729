package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * An ERROR packet: an error code and a message. It ends a transfer.
 */
public final class TFTPErrorPacket extends TFTPPacket
{
    /** The requested file does not exist. */
    public static final int FILE_NOT_FOUND = 1;

    /** The file could not be written. */
    public static final int OUT_OF_SPACE = 3;

    /** The packet came from a host or port that is not in the transfer. */
    public static final int UNKNOWN_TID = 5;

    private final int error;

    private final String message;

    public TFTPErrorPacket(InetAddress destination, int port, int error, String message)
    {
        super(ERROR, destination, port);
        this.error = error;
        this.message = message;
    }

    TFTPErrorPacket(DatagramPacket datagram)
    {
        super(ERROR, datagram.getAddress(), datagram.getPort());
        byte[] data = datagram.getData();
        // newTFTPPacket has already checked for at least 4 bytes.
        error = readShort(data, 2);
        int end = 4;
        // The message ends at its zero byte or at the datagram's end, so a missing terminator is
        // tolerated.
        while (end < datagram.getLength() && data[end] != 0)
        {
            end++;
        }
        message = new String(data, 4, end - 4, StandardCharsets.US_ASCII);
    }

    @Override
    DatagramPacket newDatagram()
    {
        // Appends the zero byte that ends the message on the wire. Non-ASCII characters become
        // '?'.
        byte[] text = (message + "\0").getBytes(StandardCharsets.US_ASCII);
        // The error code takes the place of the block number in the header.
        return newDatagram(error, text, 0, text.length);
    }

    public int getError()
    {
        return error;
    }

    public String getMessage()
    {
        return message;
    }
}
