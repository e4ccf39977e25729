/*
 * Drives a TFTPServerTransfer against a client TFTP on the loopback address. Each test starts the
 * server side (sendFile or receiveFile) on its own thread through start, plays the client side by
 * hand with bufferedSend and bufferedReceive, and then calls get to check the task's result or
 * exception.
 */
package org.apache.commons.net.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TFTPServerTransferTest
{
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();

    private final TFTPServerTransfer transfer = new TFTPServerTransfer();

    private final TFTP client = new TFTP();

    @Before
    public void setUp() throws IOException
    {
        transfer.open();
        // The server side waits at most 300 ms per receive and the client 3000 ms.
        // beginBufferedOps below allocates the buffer that client.bufferedReceive reads into, so
        // it must come before any receive.
        transfer.setSoTimeout(300);
        client.open();
        client.setSoTimeout(3000);
        client.beginBufferedOps();
    }

    @After
    public void tearDown()
    {
        transfer.close();
        client.close();
    }

    private static <T> FutureTask<T> start(Callable<T> job)
    {
        // get on the returned task waits for the job and rethrows its exception wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task;
    }

    /** Receives the whole file as the client, acking each block. */
    private byte[] download() throws Exception
    {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int length;
        int block = 0;
        do
        {
            // Expects blocks 1, 2, 3 in order, and copies each block out before the next receive,
            // because the data lives in the client's receive buffer.
            TFTPDataPacket data = (TFTPDataPacket) client.bufferedReceive();
            assertEquals(++block, data.getBlockNumber());
            length = data.getDataLength();
            file.write(data.getData(), data.getDataOffset(), length);
            // The ack goes to the port the data came from. A block shorter than 512 bytes, even an
            // empty one, ends the loop.
            client.bufferedSend(new TFTPAckPacket(HOST, data.getPort(), block));
        }
        while (length == 512);
        return file.toByteArray();
    }

    /** Sends the file as the client, after the server's ack 0. */
    private void upload(byte[] file) throws Exception
    {
        // The server answers first with ack 0, and its port is where every data block is sent.
        TFTPAckPacket ack = (TFTPAckPacket) client.bufferedReceive();
        assertEquals(0, ack.getBlockNumber());
        int block = 0;
        // offset <= file.length sends one extra block when the length is a multiple of 512: 700
        // bytes go as 512 and 188, while 1024 go as 512, 512 and 0.
        for (int offset = 0; offset <= file.length; offset += 512)
        {
            int length = Math.min(512, file.length - offset);
            client.bufferedSend(new TFTPDataPacket(HOST, ack.getPort(), ++block, file, offset, length));
            ack = (TFTPAckPacket) client.bufferedReceive();
            assertEquals(block, ack.getBlockNumber());
        }
    }

    private FutureTask<Long> send(int mode, byte[] file)
    {
        return start(() -> {
            transfer.sendFile(mode, new ByteArrayInputStream(file), HOST, client.getLocalPort());
            return transfer.getBytesTransferred();
        });
    }

    private FutureTask<Integer> receive(int mode, ByteArrayOutputStream output)
    {
        return start(() -> transfer.receiveFile(mode, output, HOST, client.getLocalPort()));
    }

    @Test
    public void sendFileSendsBlocksUntilAShortOne() throws Exception
    {
        byte[] file = new byte[1024];
        // The second half differs from the first, so swapped or repeated blocks fail the array
        // compare.
        Arrays.fill(file, 512, 1024, (byte) 7);
        FutureTask<Long> sent = send(TFTP.BINARY_MODE, file);
        // blocks 1, 2, 3: 512, 512 and 0 bytes
        assertArrayEquals(file, download());
        assertEquals(1024L, (long) sent.get());
    }

    @Test
    public void receiveFileWritesTheUpload() throws Exception
    {
        byte[] file = new byte[700];
        // Bytes 500 to 699 span the 512-byte block boundary, and the upload goes as blocks of 512
        // and 188 bytes.
        Arrays.fill(file, 500, 700, (byte) 9);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FutureTask<Integer> received = receive(TFTP.BINARY_MODE, output);
        upload(file);
        assertEquals(700, (int) received.get());
        assertArrayEquals(file, output.toByteArray());
    }

    @Test
    public void asciiModeConvertsLineEnds() throws Exception
    {
        FutureTask<Long> sent = send(TFTP.ASCII_MODE, "a\nb\n".getBytes("US-ASCII"));
        assertEquals("a\r\nb\r\n", new String(download(), "US-ASCII"));
        // The send must finish before the same transfer is used to receive the upload.
        sent.get();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FutureTask<Integer> received = receive(TFTP.ASCII_MODE, output);
        upload("a\r\nb\r\n".getBytes("US-ASCII"));
        received.get();
        assertEquals("a\nb\n", output.toString("US-ASCII"));
    }

    @Test
    public void errorPacketEndsTheTransfer() throws Exception
    {
        FutureTask<Long> sent = send(TFTP.BINARY_MODE, new byte[10]);
        // Block 1 is received but not acked; the error packet answers it instead.
        TFTPPacket data = client.bufferedReceive();
        client.bufferedSend(new TFTPErrorPacket(HOST, data.getPort(), 2, "Access violation."));
        try
        {
            sent.get();
            fail("the transfer went on after an error packet");
        }
        catch (ExecutionException e)
        {
            assertTrue(e.getCause() instanceof TFTPException);
            assertTrue(e.getCause().getMessage().contains("Error code 2"));
        }
    }

    @Test
    public void packetFromAnotherPortIsAnsweredWithUnknownTid() throws Exception
    {
        FutureTask<Long> sent = send(TFTP.BINARY_MODE, new byte[10]);
        TFTPDataPacket data = (TFTPDataPacket) client.bufferedReceive();
        TFTP stranger = new TFTP();
        stranger.open();
        stranger.beginBufferedOps();
        // The stranger's socket has its own port, so this ack 1 does not come from the client in
        // the transfer.
        stranger.bufferedSend(new TFTPAckPacket(HOST, data.getPort(), 1));
        TFTPErrorPacket error = (TFTPErrorPacket) stranger.bufferedReceive();
        stranger.close();
        assertEquals(TFTPErrorPacket.UNKNOWN_TID, error.getError());
        // the server resent block 1; the client acks it and the transfer completes
        assertEquals(10, download().length);
        assertEquals(10L, (long) sent.get());
    }
}
