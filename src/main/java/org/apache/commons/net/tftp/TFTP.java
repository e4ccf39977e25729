package org.apache.commons.net.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The datagram side of TFTP (RFC 1350): sends and receives TFTP packets on
 * a DatagramSocket bound to an anonymous port.
 * <p>
 * TFTP has no authentication: anyone who can reach the port can read and
 * write the files that a server serves.
 * </p>
 */
public class TFTP
{
    /** The netascii transfer mode. */
    public static final int ASCII_MODE = 0;

    /** The octet transfer mode. */
    public static final int BINARY_MODE = 1;

    /** The default socket timeout in milliseconds. */
    private static final int DEFAULT_TIMEOUT = 5000;

    /** The largest packet: a 4-byte header and 512 bytes of data. */
    static final int PACKET_SIZE = 516;

    private DatagramSocket socket;

    private byte[] receiveBuffer;

    /** File data is read into it at offset 4, after the packet header. */
    byte[] _sendBuffer;

    /**
     * Opens the socket on an anonymous port.
     *
     * @throws SocketException if it cannot be opened
     */
    public void open() throws SocketException
    {
        socket = new DatagramSocket();
        // A receive waits at most 5 seconds, then throws SocketTimeoutException.
        socket.setSoTimeout(DEFAULT_TIMEOUT);
    }

    /** Gets the local port of the socket. */
    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Sets the time a receive waits.
     *
     * @param timeout the timeout in milliseconds
     * @throws SocketException on a socket error
     */
    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    /** Closes the socket. */
    public void close()
    {
        socket.close();
    }

    /** Allocates the buffers of bufferedSend and bufferedReceive. */
    public void beginBufferedOps()
    {
        // 516 bytes hold the largest packet. A longer datagram is cut to this size.
        receiveBuffer = new byte[PACKET_SIZE];
        _sendBuffer = new byte[PACKET_SIZE];
    }

    /** Releases the buffers. */
    public void endBufferedOps()
    {
        // bufferedReceive fails until beginBufferedOps is called again.
        receiveBuffer = null;
        _sendBuffer = null;
    }

    /**
     * Sends a packet to its address and port.
     *
     * @param packet the packet to send
     * @throws IOException on a socket error
     */
    public void bufferedSend(TFTPPacket packet) throws IOException
    {
        // newDatagram allocates its own array, so sending works without beginBufferedOps.
        socket.send(packet.newDatagram());
    }

    /**
     * Receives one packet. The data of a data packet stays in the receive
     * buffer until the next receive.
     *
     * @return the packet received
     * @throws IOException on a socket error or timeout
     * @throws TFTPPacketException if the datagram is no TFTP packet
     */
    public TFTPPacket bufferedReceive() throws IOException, TFTPPacketException
    {
        DatagramPacket datagram = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        socket.receive(datagram);
        return TFTPPacket.newTFTPPacket(datagram);
    }

    /**
     * Drops the datagrams already waiting on the socket.
     *
     * @throws IOException on a socket error
     */
    public void discardPackets() throws IOException
    {
        // A separate buffer keeps the data of the last received packet intact in receiveBuffer.
        DatagramPacket datagram = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
        int timeout = socket.getSoTimeout();
        // A 1 ms timeout turns each receive into a poll. The first timeout means nothing is
        // waiting and ends the loop.
        socket.setSoTimeout(1);
        try
        {
            while (true)
            {
                socket.receive(datagram);
            }
        }
        catch (SocketTimeoutException e)
        {
            // nothing more is waiting
        }
        finally
        {
            // The caller's timeout is restored even when receive throws another IOException.
            socket.setSoTimeout(timeout);
        }
    }
}
