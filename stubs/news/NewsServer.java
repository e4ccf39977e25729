/*
 * Stand-in for a news server (NNTP, RFC 3977) that speaks the compressed
 * XZVER and XZHDR commands, which no server that can be had here does.
 * It serves the article files of one directory, named by their numbers,
 * to one client at a time: XOVER, XHDR, XZVER and XZHDR on a range low-high.
 * Start it with: java stubs/news/NewsServer.java PORT DIRECTORY
 */
package news;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

public class NewsServer implements Runnable
{
    private static final Charset ENCODING = StandardCharsets.ISO_8859_1;

    private static final int LINE_LENGTH = 128;

    private final ServerSocket serverSocket;

    private final File spool;

    /**
     * Opens the server socket; port 0 takes a free port.
     */
    public NewsServer(int port, File spool) throws IOException
    {
        this.serverSocket = new ServerSocket(port);
        this.spool = spool;
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException
    {
        NewsServer server = new NewsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("News server on port " + server.getPort());
        server.run();
    }

    /** Serves one client after the other. */
    @Override
    public void run()
    {
        while (true)
        {
            try (Socket socket = serverSocket.accept())
            {
                serve(socket);
            }
            catch (IOException | RuntimeException e)
            {
                System.out.println("session ended: " + e);
            }
        }
    }

    private void serve(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), ENCODING);
        out.write("200 News server ready, posting not allowed\r\n");
        out.flush();
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] words = line.trim().split(" +");
            String command = words[0].toUpperCase(Locale.ROOT);
            boolean overview = words.length == 2 && (command.equals("XOVER") || command.equals("XZVER"));
            boolean header = words.length == 3 && (command.equals("XHDR") || command.equals("XZHDR"));
            // Every other line gets 500, QUIT included, which an RFC 3977 server answers with 205
            // before closing the connection; no newsgroup has to be selected first, where a real
            // server answers 412, and these commands are refused without a range argument.
            if (!overview && !header)
            {
                out.write("500 Unknown command\r\n");
            }
            else
            {
                String text = lines(words[words.length - 1], header ? words[1] : null);
                if (text.isEmpty())
                {
                    out.write("423 No articles in that range\r\n");
                }
                else
                {
                    out.write(overview ? "224 Overview follows\r\n" : "221 Header follows\r\n");
                    if (command.startsWith("XZ"))
                    {
                        text = yEncode(deflate((text + ".\r\n").getBytes(ENCODING)), command);
                    }
                    out.write(text.replaceAll("(?md)^\\.", ".."));
                    out.write(".\r\n");
                }
            }
            out.flush();
        }
    }

    /**
     * The overview lines, or with a header name the "number value" lines,
     * of the articles in the range.
     */
    private String lines(String range, String header) throws IOException
    {
        String[] bounds = range.split("-");
        long low = Long.parseLong(bounds[0]);
        // An open range such as 5- yields only article 5 here, whereas in NNTP it reaches to the
        // last article of the group.
        long high = Long.parseLong(bounds[bounds.length - 1]);
        StringBuilder text = new StringBuilder();
        for (long number = low; number <= high; number++)
        {
            File file = new File(spool, Long.toString(number));
            if (!file.isFile())
            {
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            int bodyLines = 0;
            try (BufferedReader article = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING)))
            {
                String line;
                while ((line = article.readLine()) != null && !line.isEmpty())
                {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                    {
                        headers.put(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                while (article.readLine() != null)
                {
                    bodyLines++;
                }
            }
            text.append(number);
            if (header != null)
            {
                text.append(' ').append(headers.getOrDefault(header.toLowerCase(Locale.ROOT), ""));
            }
            else
            {
                for (String name : new String[] {"subject", "from", "date", "message-id", "references"})
                {
                    text.append('\t').append(headers.getOrDefault(name, ""));
                }
                text.append('\t').append(file.length()).append('\t').append(bodyLines);
            }
            text.append("\r\n");
        }
        return text.toString();
    }

    /** Compresses with raw deflate (no zlib header). */
    private static byte[] deflate(byte[] data)
    {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished())
        {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * yEnc-encodes the data between =ybegin and =yend lines: each byte
     * plus 42, and NUL, LF, CR and '=' escaped as '=' and the byte plus 64.
     */
    private static String yEncode(byte[] data, String name)
    {
        StringBuilder text = new StringBuilder("=ybegin line=" + LINE_LENGTH + " size=" + data.length + " name=" + name + "\r\n");
        int lineLength = 0;
        for (byte b : data)
        {
            int c = (b + 42) & 0xff;
            String encoded = c == 0 || c == '\n' || c == '\r' || c == '=' ? "=" + (char) (c + 64) : String.valueOf((char) c);
            if (lineLength + encoded.length() > LINE_LENGTH)
            {
                text.append("\r\n");
                lineLength = 0;
            }
            text.append(encoded);
            lineLength += encoded.length();
        }
        return text.append("\r\n=yend size=").append(data.length).append("\r\n").toString();
    }
}
