/*
 * Holds a TFTP ACK packet: a block number kept to 16 bits, either built to send or read from bytes
 * 2 and 3 of a received datagram.
 */
package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * An ACK packet: the 16-bit number of the block it acknowledges.
 */
public final class TFTPAckPacket extends TFTPPacket
{
    private int blockNumber;

    public TFTPAckPacket(InetAddress destination, int port, int blockNumber)
    {
        super(ACK, destination, port);
        setBlockNumber(blockNumber);
    }

    TFTPAckPacket(DatagramPacket datagram)
    {
        this(datagram.getAddress(), datagram.getPort(), readShort(datagram.getData(), 2));
    }

    @Override
    DatagramPacket newDatagram()
    {
        // An ACK carries no data, so its datagram is just the 4-byte header.
        return newDatagram(blockNumber, null, 0, 0);
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber)
    {
        // The mask wraps 65536 to 0 and 65537 to 1.
        this.blockNumber = blockNumber & 0xffff;
    }
}
