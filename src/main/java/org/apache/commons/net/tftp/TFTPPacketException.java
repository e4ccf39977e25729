package org.apache.commons.net.tftp;

/**
 * Thrown for a datagram that is no well-formed TFTP packet.
 */
public class TFTPPacketException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * A checked exception that is not an IOException, so callers of bufferedReceive handle it
     * apart from socket errors.
     */
    public TFTPPacketException(String message)
    {
        super(message);
    }
}
