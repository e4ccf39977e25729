/*
 * Runs a TFTP server on the port in args[0] for the files of the directory in args[1], handling
 * one request at a time. Each request is split into opcode, file name and mode. A new
 * TFTPServerTransfer then sends an error packet, sends the file or receives it, and is closed in
 * the finally block before the next request is read. A failed transfer is logged and the loop goes
 * on, while an IOException from the listening socket ends main.
 */
package examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPServerTransfer;

/**
 * A TFTP server that serves the files of one directory, one request at a
 * time. Usage: TFTPServerExample port directory
 */
public final class TFTPServerExample
{
    private static final int READ_REQUEST = 1;

    private static final int WRITE_REQUEST = 2;

    public static void main(String[] args) throws IOException
    {
        File directory = new File(args[1]);
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
        // 516 bytes hold the largest TFTP packet, a 4-byte header plus 512 data bytes, the same
        // size as TFTP.PACKET_SIZE.
        byte[] buffer = new byte[516];
        while (true)
        {
            // A fresh packet each time gives back the full buffer length, since receive shrinks a
            // packet's length to the size of the datagram it got.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            // opcode, then file name and mode, each ended by a zero byte
            int opcode = buffer[1];
            // Example: the bytes after the opcode, "f.txt\0octet\0", split into {"f.txt",
            // "octet"}, because split drops the trailing empty string.
            String[] fields = new String(buffer, 2, request.getLength() - 2,
                                         StandardCharsets.US_ASCII).split("\0");
            if (fields.length < 2)
            {
                continue;
            }
            String name = fields[0];
            int mode = "netascii".equalsIgnoreCase(fields[1]) ? TFTP.ASCII_MODE : TFTP.BINARY_MODE;
            File file = new File(directory, name);
            TFTPServerTransfer transfer = new TFTPServerTransfer();
            transfer.open();
            transfer.setCloseStream(true);
            try
            {
                if (opcode == READ_REQUEST && !file.isFile())
                {
                    transfer.bufferedSend(new TFTPErrorPacket(request.getAddress(),
                        request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File not found."));
                    System.out.println(name + ": not found");
                    // continue still runs the finally block, so this transfer is closed too.
                    continue;
                }
                if (opcode == READ_REQUEST)
                {
                    transfer.sendFile(mode, new FileInputStream(file),
                                      request.getAddress(), request.getPort());
                }
                else if (opcode == WRITE_REQUEST)
                {
                    transfer.receiveFile(mode, new FileOutputStream(file),
                                         request.getAddress(), request.getPort());
                }
                System.out.println(name + ": " + transfer.getBytesTransferred() + " bytes");
            }
            catch (IOException e)
            {
                System.out.println(name + ": " + e.getMessage());
            }
            finally
            {
                transfer.close();
            }
        }
    }
}
