/*
 * Holds one TFTP DATA packet as a block number plus a window into a byte array (array, offset and
 * length), either built for sending or read from a received datagram.
 */
package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A DATA packet: a 16-bit block number and up to 512 bytes of the file.
 */
public final class TFTPDataPacket extends TFTPPacket
{
    private int blockNumber;

    private byte[] data;

    private int offset;

    private int length;

    public TFTPDataPacket(InetAddress destination, int port, int blockNumber,
                          byte[] data, int offset, int length)
    {
        super(DATA, destination, port);
        setBlockNumber(blockNumber);
        setData(data, offset, length);
    }

    TFTPDataPacket(DatagramPacket datagram)
    {
        // Reads the block number from bytes 2 and 3 and points the data at the datagram's own
        // buffer from offset 4, so a 516-byte datagram gives 512 data bytes.
        this(datagram.getAddress(), datagram.getPort(),
             readShort(datagram.getData(), 2), datagram.getData(), 4,
             datagram.getLength() - 4);
    }

    @Override
    DatagramPacket newDatagram()
    {
        return newDatagram(blockNumber, data, offset, length);
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber)
    {
        // Keeps the low 16 bits, so block 65536 becomes 0.
        this.blockNumber = blockNumber & 0xffff;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getDataOffset()
    {
        return offset;
    }

    public int getDataLength()
    {
        return length;
    }

    public void setData(byte[] data, int offset, int length)
    {
        // Only the reference is stored, so later changes to the array show in this packet until
        // newDatagram copies the bytes.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
