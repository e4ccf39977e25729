package org.apache.commons.net.tftp;

import java.io.IOException;

/**
 * Thrown when a TFTP transfer fails: an error packet, a bad packet or a
 * protocol violation.
 */
public class TFTPException extends IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends IOException, so a failed transfer goes through the same throws IOException as a
     * socket error.
     */
    public TFTPException(String message)
    {
        super(message);
    }
}
