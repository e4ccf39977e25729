package org.apache.commons.net.nntp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.Socket;

import org.apache.commons.net.io.DotTerminatedMessageReader;

/**
 * A client for a news server (RFC 3977) that retrieves headers and
 * overviews of a range of articles.
 *
 */
public class NNTPClient {

	/** yEnc data uses all 256 byte values: one char per byte. */
	private static final String ENCODING = "ISO-8859-1";

	private Socket socket;

	/** The reader of the server's replies. */
	protected BufferedReader _reader_;

	/** The writer of the commands. */
	protected BufferedWriter _writer_;

	/**
	 * Connects to a news server and reads its greeting.
	 *
	 * @param hostname The server's host.
	 * @param port The server's port.
	 * @throws IOException on error
	 */
	public void connect(final String hostname, final int port) throws IOException {
		socket = new Socket(hostname, port);
		// The same charset both ways maps bytes 0-255 to chars 0-255 and back unchanged.
		_reader_ = new BufferedReader(new InputStreamReader(socket.getInputStream(), ENCODING));
		_writer_ = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), ENCODING));
		// Reads the greeting so that the first command's reply is the next line. The greeting's
		// code is not checked.
		_reader_.readLine();
	}

	/**
	 * Closes the connection.
	 *
	 * @throws IOException on error
	 */
	public void disconnect() throws IOException {
		// Closing the socket also closes its streams, so _reader_ and _writer_ are not closed
		// separately.
		socket.close();
	}

	/**
	 * Sends a command and reads the reply line.
	 *
	 * @param command The command.
	 * @param arguments Its arguments, separated by spaces.
	 * @return The reply code.
	 * @throws IOException on error
	 */
	protected int sendCommand(final String command, final String arguments) throws IOException {
		// RFC 3977 ends every command line with CRLF. The flush sends the command before the reply
		// is awaited.
		_writer_.write(command + " " + arguments + "\r\n");
		_writer_.flush();
		final String reply = _reader_.readLine();
		// readLine gives null at the end of the stream.
		if (reply == null) {
			throw new IOException("Connection closed without a reply.");
		}
		// The code is the first three characters: "224 Overview follows" gives 224. A shorter line
		// throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		return Integer.parseInt(reply.substring(0, 3));
	}

	/** Sends XHDR and returns the reply code. */
	public int xhdr(final String header, final String articleRange) throws IOException {
		return sendCommand("XHDR", header + " " + articleRange);
	}

	/** Sends XOVER and returns the reply code. */
	public int xover(final String articleRange) throws IOException {
		return sendCommand("XOVER", articleRange);
	}

	/** Sends XZHDR and returns the reply code. */
	public int xzhdr(final String header, final String articleRange) throws IOException {
		return sendCommand("XZHDR", header + " " + articleRange);
	}

	/** Sends XZVER and returns the reply code. */
	public int xzver(final String articleRange) throws IOException {
		return sendCommand("XZVER", articleRange);
	}

	/**
	 * Fetches the specified 'header' for the range with XHDR.
	 *
	 * @param header The header to fetch.
	 * @param articleRange range identifier.
	 * @return A Reader of the reply's lines, or null on a negative reply.
	 * @throws IOException on error
	 */
	protected Reader __retrieveHeader(final String header, final String articleRange) throws IOException {
		// A non-2xx reply has no body, so nothing more is read.
		if (!NNTPReply.isPositiveCompletion(xhdr(header, articleRange))) {
			return null;
		}
		// The reader shares _reader_. It must be read or closed to its terminating line before the
		// next command, or the rest of the body would be read as the next reply.
		return new DotTerminatedMessageReader(_reader_);
	}

	/**
	 * Fetches the overviews of the range with XOVER.
	 *
	 * @param articleRange range identifier.
	 * @return A Reader of the reply's lines, or null on a negative reply.
	 * @throws IOException on error
	 */
	protected Reader __retrieveArticleInfo(final String articleRange) throws IOException {
		if (!NNTPReply.isPositiveCompletion(xover(articleRange))) {
			return null;
		}
		// The same sharing rule as for XHDR applies.
		return new DotTerminatedMessageReader(_reader_);
	}

	/**
	 * Fetches the specified 'header' of the articles from low to high.
	 *
	 * @param header The header to fetch.
	 * @param lowArticleNumber The first article.
	 * @param highArticleNumber The last article.
	 * @return A Reader of the lines "number value", or null if none.
	 * @throws IOException on error
	 */
	public Reader retrieveHeader(final String header, final long lowArticleNumber,
			final long highArticleNumber) throws IOException {
		// The range is "low-high": 1 and 2 give "1-2".
		return __retrieveHeader(header, lowArticleNumber + "-" + highArticleNumber);
	}

	/**
	 * Fetches the overviews of the articles from low to high.
	 *
	 * @param lowArticleNumber The first article.
	 * @param highArticleNumber The last article.
	 * @return A Reader of the overview lines, or null if none.
	 * @throws IOException on error
	 */
	public Reader retrieveArticleInfo(final long lowArticleNumber,
			final long highArticleNumber) throws IOException {
		return __retrieveArticleInfo(lowArticleNumber + "-" + highArticleNumber);
	}
}
