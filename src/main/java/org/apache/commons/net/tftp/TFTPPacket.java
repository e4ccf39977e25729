package org.apache.commons.net.tftp;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A TFTP packet with its address and port: written into a datagram to be
 * sent, or read back from a datagram received.
 */
public abstract class TFTPPacket
{
    /** The opcode of a data packet. */
    public static final int DATA = 3;

    /** The opcode of an acknowledgement packet. */
    public static final int ACK = 4;

    /** The opcode of an error packet. */
    public static final int ERROR = 5;

    private final int type;

    private final InetAddress address;

    private final int port;

    TFTPPacket(int type, InetAddress address, int port)
    {
        this.type = type;
        this.address = address;
        this.port = port;
    }

    public int getType()
    {
        return type;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    /** Writes this packet into a new datagram addressed to its host and port. */
    abstract DatagramPacket newDatagram();

    /**
     * Makes a datagram of the opcode, a 16-bit number and the given bytes.
     */
    DatagramPacket newDatagram(int number, byte[] data, int offset, int length)
    {
        // 4 header bytes plus the data: 512 data bytes give 516.
        byte[] buffer = new byte[length + 4];
        // buffer[0] stays 0 because every opcode here is below 256.
        buffer[1] = (byte) type;
        // Big-endian: 300 gives the bytes 1 and 44.
        buffer[2] = (byte) (number >> 8);
        buffer[3] = (byte) number;
        // A length of 0 lets data be null, as an ACK passes it.
        if (length > 0)
        {
            System.arraycopy(data, offset, buffer, 4, length);
        }
        return new DatagramPacket(buffer, buffer.length, address, port);
    }

    /** Reads the 16-bit number at the offset. */
    static int readShort(byte[] data, int offset)
    {
        // Masks each byte so values above 127 are not sign-extended: 0x01 0xFF gives 511, not -1.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Reads a data, acknowledgement or error packet from a datagram.
     *
     * @param datagram the datagram received
     * @return the packet
     * @throws TFTPPacketException if it is short or of another type
     */
    static TFTPPacket newTFTPPacket(DatagramPacket datagram) throws TFTPPacketException
    {
        // Every accepted type needs an opcode and a 16-bit number, so 4 bytes is the minimum.
        if (datagram.getLength() < 4)
        {
            throw new TFTPPacketException("Bad packet: too short.");
        }
        int opcode = readShort(datagram.getData(), 0);
        // Read and write requests are not parsed here; they fail like any other unknown opcode.
        switch (opcode)
        {
            case DATA:
                return new TFTPDataPacket(datagram);
            case ACK:
                return new TFTPAckPacket(datagram);
            case ERROR:
                return new TFTPErrorPacket(datagram);
            default:
                throw new TFTPPacketException("Bad packet: unknown opcode " + opcode + ".");
        }
    }
}
