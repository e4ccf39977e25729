package org.apache.commons.net.tftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;

/**
 * API Intended for use by TFTP servers. This class includes methods for
 * transfering binary and text files over a DatagramSocket connected to an
 * anonymous port because a TFTP server uses a different port for each established connection.
 * <p>
 * For a discussion of TFTP security issues, see the note in {@link org.apache.commons.net.tftp.TFTP};
 * </p>
 */
public class TFTPServerTransfer extends TFTPTransfer
{

    /**
     * Reply to a request from a client to send a file
     *
     * @param mode mode to send in (ascii or binary.)
     * @param input stream with file source
     * @param host client to send file to.
     * @param port port on client to send to.
     * @throws IOException if an error occurs transmitting to the client.
     */
    public void sendFile(int mode, InputStream input, InetAddress host, int port)
        throws IOException
    {
        // Clearing the flag first keeps a cancel() left over from an earlier transfer from
        // stopping this one at once.
        try {
            _cancelled = false;
            beginBufferedOps();

            // ASCII mode converts local line endings to the network form as the file is read, so
            // the bytes sent can differ in count from the file.
            if (mode == ASCII_MODE)
                input = new ToNetASCIIInputStream(input);

            // We do not have to strip ACKs during file sends.
            // It is permitted but not required that an old ACK be treated as a valid ACK.

            TFTPDataPacket data = new TFTPDataPacket(host, port, 0, null, 0, 0);

            // The data packet is filled and reused for every block, starting at block 1.
            sendFile(data, input);
        } finally {
            // The flag is cleared on every exit, including exceptions, so the next transfer starts
            // uncancelled.
            endBufferedOps();
            _cancelled = false;
        }
    }

    /**
     * Reply to a request from a client to receive a file
     *
     * @param mode mode to receive in (ascii or binary.)
     * @param output stream to put file contents on.
     * @param host client to receive file from.
     * @param port port on client to receive from.
     * @return the number of bytes received, or 0 if the transfer was cancelled
     *         before the first data packet was handled.
     * @throws IOException if an error occurs transmitting to the client.
     */
    public int receiveFile(int mode, OutputStream output, InetAddress host, int port)
        throws IOException
    {
        // The flag is cleared here and again in finally, so a stale cancel cannot end this
        // transfer or the next one.
        try {
            _cancelled = false;
            beginBufferedOps();

            if (mode == ASCII_MODE)
                output = new FromNetASCIIOutputStream(output);

            // Block 0 is the reply to the client's write request. The client answers it with data
            // block 1, which is the block awaited below.
            TFTPAckPacket ack = new TFTPAckPacket(host, port, 0);
            // With false, the first pass sends ack 0 before waiting for anything.
            boolean tryagain = false;
            boolean got_first_packet = false;
            TFTPPacket lastReceivedPacket;
            do
            {
                // Each failed wait resends ack 0, up to the full attempt count. Running out throws
                // instead of returning null.
                lastReceivedPacket = resendUntilReceivedOrTimeout(ack, tryagain, getMaxTimeouts());
                tryagain = false;

                ReceiveAction action = processReceivedPacket(host, port,
                        lastReceivedPacket, 1, output);
                // Only data block 1 from the expected host and port counts. Foreign packets make
                // processReceivedPacket send an error back to the sender and then ack 0 is sent
                // again.
                if (ReceiveAction.GOT_BLOCK == action)
                {
                    got_first_packet = true;

                    // handle the first data packet
                    if (!_cancelled)
                        return receiveFile((TFTPDataPacket) lastReceivedPacket,
                                ack, output);
                    // Otherwise the transfer was cancelled.
                }
                else if (ReceiveAction.RECEIVE_AGAIN == action)
                    tryagain = true;  // do not resend the ack
            }
            while (!got_first_packet && !_cancelled);
        }
        finally
        {
            endBufferedOps();
            _cancelled = false;
        }
        // Reached only when cancelled. Bytes already written to the output are not counted in this
        // return value.
        return 0;
    }
}
