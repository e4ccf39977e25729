package org.apache.commons.net.tftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Subclasses TFTP to implement the packet exchange of file transfers.
 * Methods in this subclass send data and acknowledgement packets,
 * receive responses, and retransmit packets when responses time out.
 */
public class TFTPTransfer extends TFTP
{
    /**
     * Specifies the default maximum number of timeouts before
     * a TFTP transfer is failed.
     */
    public static final int DEFAULT_MAX_TIMEOUTS = 5;

    /**
     * Number of attempts to send or receive a packet before
     * the transfer fails.
     */
    private int __maxPacketAttempts = DEFAULT_MAX_TIMEOUTS;

    /**
     * Default value of the close-stream property.
     */
    public static final boolean DEFAULT_CLOSE_STREAM = false;


    /**
     * If set to true, the given input or output stream
     * will be closed upon completion of the receive or send operation.
     * The default is false ({@link #DEFAULT_CLOSE_STREAM}).
     */
    private boolean __closeStream = DEFAULT_CLOSE_STREAM;

    /**
     * Running total across every transfer made with this object, sends and receives alike, until
     * resetBytesTransferred() is called.
     */
    private long bytesTransferred = 0L;

    /** Gets the number of bytes transferred.
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /** Resets number of bytes transferred.
     */
    public void resetBytesTransferred() {
        bytesTransferred = 0L;
    }

    protected TFTPTransfer()
    {
    }

    /**
     * Checked only between packet exchanges, so a cancel takes effect after the current send or
     * receive attempt ends.
     */
    protected volatile boolean  _cancelled = false;

    public void cancel()
    {
        _cancelled = true;
    }

    /**
     * Sets the close on exit property to true or false. If true,
     * the streams passed to send and receive operations will be
     * closed upon completion of the file transfer. By default it
     * is set to <tt>DEFAULT_CLOSE_STREAM</tt>. If your reason for
     * calling send/receive file multiple times is that multiple files
     * could not fit in RAM all at once, then you should set this to
     * false. Otherwise it should be set to true to reclaim resources.
     * @param closeStream Sets whether the streams should be closed upon
     *        completion of a file transfer.
     */
    public void setCloseStream(boolean closeStream)
    {
         __closeStream = closeStream;
    }

    /**
     * Set number of packets to attempt to send or receive if the response
     * not received.
     *
     * @param numTimeouts number to attempt.  Values below 2 are raised to 2.
     */
    public void setMaxTimeouts(int numTimeouts)
    {
        // Values below 2, including zero and negatives, are stored as 2.
        if (numTimeouts < 2)
        {
            // 2 is the minimum number of attempts accepted.
            __maxPacketAttempts = 2;
        }
        else
            __maxPacketAttempts = numTimeouts;
    }

    /**
     * Exposes the number of attempts in effect
     */
    public int getMaxTimeouts()
    {
        return __maxPacketAttempts;
    }


    /**
     * Writes the received data packets to the output stream, acknowledging
     * each one, until the last (short) packet has been received.
     *
     * @param data          The first data packet, already written to the output.
     * @param ack           The ack packet to use.  It is reused for each block.
     * @param output        The stream to write the file to.
     * @throws IOException if there is an error with either
     *                     the network or the output.
     * @return number of bytes received
     */
    protected int receiveFile(TFTPDataPacket data, TFTPAckPacket ack,
                           OutputStream output)
        throws IOException
    {
        // Per-call count returned to the caller. bytesTransferred is the long running total.
        int bytesRead = 0;
        int block = 1;
        int dataLength = 0;

        boolean lastPacket = false;
        do
        {
            dataLength = data.getDataLength();
            // The first packet was already written by processReceivedPacket, so it is counted here
            // at the top of the loop.
            bytesRead += dataLength;
            bytesTransferred += dataLength;

            ack.setBlockNumber(block);
            // A packet shorter than 512 bytes ends the transfer.
            lastPacket = dataLength != 512;

            // increment here so we aren't looking for wrap at end of loop
            block++; // (0 - 0xFFFF)
            // Block numbers are 16 bits and wrap to 0. For example, after block 65535 the next
            // expected block is 0, not 65536.
            if (block > 65535)
                block = 0;


            boolean tryagain = false, gotit = false;
            do
            {
                // After the final ack, only one wait is made. A timeout then means the client got
                // the ack, and the transfer ends without error.
                TFTPPacket received = resendUntilReceivedOrTimeout(ack,
                        tryagain, lastPacket ? 1 : __maxPacketAttempts);
                tryagain = false;

                // In the lastPacket case, if we timeout, received will be
                // returned as null and the transfer is complete.
                if ( lastPacket && null == received )
                {
                    // The count includes the final short packet, which may hold 0 bytes when the
                    // file size is a multiple of 512.
                    return bytesRead;
                }

                ReceiveAction action = processReceivedPacket(
                        ack.getAddress(), ack.getPort(), received, block, output);
                if (ReceiveAction.GOT_BLOCK == action) {
                    gotit = true;
                    data = (TFTPDataPacket) received;
                } else if (ReceiveAction.RECEIVE_AGAIN == action)
                    tryagain = true;
            }
            while (!gotit && !_cancelled);
            // Reaching this point means the client sent the expected next block after a short
            // block had already ended the file.
            if (lastPacket)
                throw new TFTPException("client sent more packets after final packet");

        } while (!_cancelled);

        // Reached only when cancelled. It reports that as an error rather than returning a partial
        // count.
        throw new TFTPException("execution should never reach here");
    }


    /**
     * Low-level helper function for exchanging packets.  Sends the packet
     * (unless skipped) and waits for a response, resending on failures
     * until the maximum number of attempts is reached.
     *
     * @param  packet The packet to send.
     * @param  skipSend If true, do not send the packet on the first attempt.
     *         Start with receive().
     * @param  numTimeouts The number of timeouts after which null is returned,
     *         if it differs from the maximum number of attempts.
     * @throws IOException on network communication errors, if a bad packet
     *         is received or if the connection timed out.
     * @return The received packet or null on timeout.
     */
    protected TFTPPacket resendUntilReceivedOrTimeout(TFTPPacket packet,
            boolean skipSend, int numTimeouts)
        throws IOException
    {
        // Only timeouts and socket errors count as attempts. Packets that arrive are returned at
        // once, whatever they are.
        int attempts = 0;
        do
        {
            if ( skipSend )
                skipSend  = false;
            else
                bufferedSend(packet);
            // The ++attempts inside the condition always runs, so every timeout counts as one
            // attempt. For example, with numTimeouts 1 and a maximum of 5, the first timeout
            // returns null. With numTimeouts equal to the maximum, timeouts never return null and
            // end in the IOException below.
            try
            {
                return bufferedReceive();
            }
            catch (SocketTimeoutException e)
            {
                // Only a reduced timeout count gives up with null.
                if ( ++attempts >= numTimeouts
                        && numTimeouts != __maxPacketAttempts )
                    return null;
            }
            catch (SocketException se)
            {
                attempts++;
            }
            catch (InterruptedIOException iioe)
            {
                attempts++;
            }
            catch (TFTPPacketException pe)
            {
                throw new TFTPException("Bad packet: " + pe.getMessage());
            }
        }
        while (attempts < __maxPacketAttempts && !_cancelled);
        // Thrown after the maximum number of attempts fails, and also when cancel() stops the
        // retries.
        throw new IOException("Connection timed out.");
    }


    /**
     * Sends the contents of the input stream as data packets, waiting
     * for the acknowledgement of each one.
     *
     * @param data   The data packet to use.  It is reused for each block.
     * @param input  The stream to read the file from.
     * @throws IOException if there is an error with either
     *                     the network or the input.
     */
    protected void sendFile(TFTPDataPacket data, InputStream input)
    throws IOException
    {
        // A file of exactly 1024 bytes goes out as blocks of 512, 512 and 0 bytes. The empty block
        // tells the receiver the file has ended.
        int block = 1;
        boolean lastPacket = false;
        //
        //  data packet is REUSED for performance benefits.
        //
        do
        {
            // fillDataPacket always reads 512 bytes unless at end of stream
            int bytesInPacket = fillDataPacket(input, block, data);
            lastPacket = 512 != bytesInPacket;
            boolean tryagain = false, gotit = false;
            do
            {
                TFTPPacket received = resendUntilReceivedOrTimeout(
                        data, tryagain, __maxPacketAttempts);
                // Only the first retry after a RECEIVE_AGAIN skips the resend. Later timeouts
                // resend the data again.
                tryagain = false ;
                ReceiveAction action = processReceivedPacket(
                        data.getAddress(), data.getPort(), received, block, null);
                if (ReceiveAction.GOT_BLOCK == action) {
                    gotit = true;
                    // Counted only once the block is acknowledged, so bytes that are sent but
                    // never acked are not included.
                    bytesTransferred += bytesInPacket;
                    block++; // (0 - 0xFFFF)
                    if (block > 65535)
                        block = 0;
                } else if (action == ReceiveAction.RECEIVE_AGAIN) {
                    tryagain = true;
                }
            }
            while (!gotit && !_cancelled);
        } while (!lastPacket && !_cancelled);
    }

    /**
     * Fills a data packet with file contents from an InputStream
     *
     * @param input           The stream to read the file from.  It is closed
     *                        at end of stream if the close-stream property is set.
     * @param block           The block number of this data packet.
     * @param dataPk          Packet object to fill.  Will have block number,
     *                        data length, and data data structure modified as
     *                        a side effect of this function.
     * @throws IOException    On an error reading the input stream.
     * @return The number of bytes (length) of the data in the packet.
     */
    
    protected int fillDataPacket( InputStream input, int block,
        TFTPDataPacket dataPk
    ) throws IOException
    {
        // fill the buffer
        int totalRead = 0;
        // Reads repeat until 512 bytes are gathered or the stream ends. A short read() alone does
        // not make a short packet.
        int  dataLength = 512;
        int bytesRead;
        for ( ; dataLength > 0 ;
                totalRead += bytesRead, dataLength -= bytesRead)
        {
            // The 4 bytes before the data are left free for the packet header, which holds the
            // opcode and the block number.
            bytesRead = input.read(_sendBuffer,totalRead+4,dataLength);
            if (bytesRead <= 0)
            {
                break;
            } // EOF
        }
        // A remaining length above zero means end of stream, so the stream is closed only with the
        // last packet.
        if ( __closeStream && dataLength > 0)
            input.close();

        dataPk.setBlockNumber(block) ;
        dataPk.setData(_sendBuffer, 4, totalRead);
        return totalRead;
    }

    protected enum ReceiveAction {
        SEND_AGAIN,     // Retransmit the last sent packet.
        RECEIVE_AGAIN, // Get the next response packet without retransmission.
        GOT_BLOCK       // Received expected new packet
    };


    /**
     * Process the response supplied into  the packet returned given
     * policies regarding file transfer.
     * @param host the IP address of the host to receive from.
     * @param port the port to receive from.
     * @param received the received packet.
     * @param targetBlock the block number to receive.  Used to compare against
     * the packet received.
     * @param whereTo null means we're in send mode, not-null means a stream
     * to receive to.
     * @return the action to take next.
     * @throws IOException on an error packet, an unexpected packet type or
     * a failed write.
     */
    protected ReceiveAction processReceivedPacket(
        InetAddress host, int port, TFTPPacket received,
        int targetBlock, OutputStream whereTo
    ) throws IOException
    {
        // Packets from any other host or port are answered with an error
        // and otherwise ignored.
        boolean host_and_port_match = false;
        // A packet from another host or port gets an UNKNOWN_TID error and does not end the
        // transfer. SEND_AGAIN makes the caller resend its own packet.
        if (!host.equals(received.getAddress() ) ) {
            bufferedSend(new TFTPErrorPacket(received.getAddress(),
                received.getPort(),
                TFTPErrorPacket.UNKNOWN_TID, "Unexpected host or port."));
        } else if (received.getPort() != port) {
            bufferedSend(new TFTPErrorPacket(received.getAddress(),
                received.getPort(), TFTPErrorPacket.UNKNOWN_TID,
                "Unexpected host or port."));
        } else host_and_port_match = true;
        if (!host_and_port_match) return ReceiveAction.SEND_AGAIN;
        switch (received.getType())
        {
            case TFTPPacket.ERROR:
            {
                TFTPErrorPacket error = (TFTPErrorPacket) received;
                throw new TFTPException("Error code " + error.getError() +
                    " received: " + error.getMessage());
            }
            case TFTPPacket.DATA:
            {
                if (null == whereTo)
                    throw new IOException("Received unexpected packet type.");

                TFTPDataPacket data = (TFTPDataPacket) received;
                {
                    // Only the exact expected block is written, so duplicates are never written
                    // twice.
                    if (data.getBlockNumber() == targetBlock)
                    {
                        try
                        {
                            whereTo.write(data.getData(),
                                    data.getDataOffset(), data.getDataLength());
                            // A data length other than 512 marks the last block, so the output is
                            // closed only when the whole file has been received.
                            if (__closeStream &&
                                512 != data.getDataLength()
                            )
                                whereTo.close();
                            return ReceiveAction.GOT_BLOCK;

                        }
                        catch (IOException e)
                        {
                            // The client is told the write failed before the exception ends the
                            // transfer.
                            bufferedSend(new TFTPErrorPacket(
                                received.getAddress(),
                                received.getPort(),
                                TFTPErrorPacket.OUT_OF_SPACE,
                                "File write failed."));
                            // After a failed write, the transfer ends with this exception.
                            throw e;
                        }
                    }
                    else {
                        // not the expected block
                        discardPackets();
                        // A repeat of the previous block means our ack was
                        // lost, so it is sent again.
                        if (data.getBlockNumber() == ((targetBlock == 0) ? 65535
                                : (targetBlock - 1)))
                            return ReceiveAction.SEND_AGAIN;
                        // Any other block number is waited out without resending.
                        return ReceiveAction.RECEIVE_AGAIN;
                    }
                }
            }
            // An ACK arriving while a file is being received ends with an exception.
            case TFTPPacket.ACK:
            {
                if (null != whereTo)
                    throw new IOException("Received unexpected packet type.");
                TFTPAckPacket ack = (TFTPAckPacket) received;
                if (ack.getBlockNumber() == targetBlock)
                    return ReceiveAction.GOT_BLOCK;
                // A stale or duplicate ack is dropped without resending. The data is sent again
                // only if the wait times out.
                discardPackets();
                return ReceiveAction.RECEIVE_AGAIN;
            }
            default:
            {
                throw new IOException("Received unexpected packet type.");
            }
        }
    }
}
