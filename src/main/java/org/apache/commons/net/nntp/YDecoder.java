package org.apache.commons.net.nntp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * YDecoder provides a method to read in compressed nntp headers.
 *
 * YDecoder functions largely by first decoding the LineIterator into a
 * ByteArrayOutputStream, decompressing it, and then returning a line-oriented
 * BufferedReader over the decompressed data.
 *
 *
 */
final class YDecoder {
	/**
	 * Maps each byte 0..255 to the char of the same value, so decompressed bytes reach the reader
	 * unchanged.
	 */
	private static final String ENCODING = "ISO-8859-1";

	private static final int BUFF_SIZE = 1024;

	private static final int SPECIAL_CHAR = '=';

	private static final String YBEGIN = "=ybegin";

	private static final String YEND = "=yend";

	private YDecoder() {
	}

	/**
	 * Returns the version number of this decoder.
	 *
	 * @return the version number
	 */
	public static int getVersionNumber() {
		return 2;
	}

	/**
	 * Decompress the incoming stream and return the decompressed result as a
	 * newly created ByteArrayOutputStream
	 *
	 * @param compressedOutStream
	 *            - stream containing the compressed data
	 * @return ByteArrayOutputStream containing the decompressed input data
	 * @throws IOException
	 *             If the compressed data is malformed.
	 */
	private static ByteArrayOutputStream decompressStream(
			final ByteArrayOutputStream compressedOutStream) throws IOException {
		System.out.println("decompressStream");
		final byte[] buf = new byte[BUFF_SIZE];
		// The input is raw deflate data with no zlib header or checksum.
		final Inflater decompressor = new Inflater(true); // true = nowrap
		final byte[] compressedData = compressedOutStream.toByteArray();
		System.out.println("compressedData size = " + compressedData.length);
		decompressor.setInput(compressedData);

		final ByteArrayOutputStream bos = new ByteArrayOutputStream(
				compressedData.length);

		boolean dummyAdded = false;
		while (!decompressor.finished()) {
			try {
				final int count = decompressor.inflate(buf);
				// On zero output, one dummy byte is fed at most once. If the inflater still needs
				// input or a dictionary, the loop ends with what was inflated so far, so truncated
				// data gives partial output rather than an error.
				if (count == 0) {
					// nowrap mode may need an extra dummy byte to finish
					if (decompressor.needsInput() && !dummyAdded) {
						decompressor.setInput(new byte[] { 0 });
						dummyAdded = true;
					} else if (decompressor.needsInput()
							|| decompressor.needsDictionary()) {
						// input is exhausted or cannot be inflated further
						break;
					}
				}
				bos.write(buf, 0, count);
			} catch (final DataFormatException ex) {
				// Releases the inflater's native resources before rethrowing, as the normal path
				// does below.
				decompressor.end();
				throw new IOException(ex.getMessage(), ex);
			}
		}

		decompressor.end();
		IOUtils.closeQuietly(bos);

		return bos;
	}

	/**
	 * Decode the compressed headers.
	 *
	 * @param lineIterator
	 *            - lineIterator containing the headers to be decoded
	 * @return BufferedReader containing the decoded input data sans the yenc
	 *         header and footer.
	 * @throws IOException
	 *             On read error or improperly formatted input.
	 */
	public static BufferedReader decode(LineIterator lineIterator)
			throws IOException {
		boolean special = false;
		ByteArrayOutputStream outStream = null;

		/*
		 * Skip to the yenc header, then decode until the footer.
		 */
		try {
			// Empty input throws NoSuchElementException here, which is reported below as an
			// unexpected end of input.
			String line = lineIterator.nextLine();
			// Lines before the =ybegin header are discarded. If none matches, line ends on the
			// last line and the check below fails.
			while (lineIterator.hasNext() && !line.startsWith(YBEGIN)) {
				line = lineIterator.nextLine();
			}

			if (line == null || !line.startsWith(YBEGIN)) {
				throw new IOException("Didn't find " + YBEGIN);
			}

			outStream = new ByteArrayOutputStream(8096);
			line = lineIterator.nextLine();
			// Neither the header nor the =yend footer is decoded.
			while (line != null && !line.startsWith(YEND)) {
				for (int i = 0; i < line.length(); i++) {
					int character = line.charAt(i);
					// The escape flag is not reset per line, so an '=' at the end of a line
					// escapes the first character of the next line.
					if (character != SPECIAL_CHAR) {
						character = decodeChar(character, special);
						outStream.write(character);
						special = false;
					} else {
						special = true;
					}
				}
				// Input that ends without a footer stops decoding here instead of failing, and the
				// data read so far is still decompressed.
				try {
					line = lineIterator.nextLine();
				} catch (final NoSuchElementException ex) {
					break;
				}
			}
		} catch (final NoSuchElementException ex) {
			throw new IOException("Unexpected end of input", ex);
		} finally {
			if (outStream != null) {
				outStream.close();
			}
			LineIterator.closeQuietly(lineIterator);
			lineIterator = null;
		}

		// Runs after the iterator is closed, because all encoded data is already held in
		// outStream.
		final ByteArrayOutputStream bos = decompressStream(outStream); // decompressed
		IOUtils.closeQuietly(bos);
		final ByteArrayInputStream in = new ByteArrayInputStream(bos
				.toByteArray());

		return new BufferedReader(new InputStreamReader(in, ENCODING));
	}

	/**
	 * YDecode the provided character (integer).
	 *
	 * @param character
	 *            the character to decode
	 * @param special
	 *            True if this character is part of a special sequence
	 * @return the decode character
	 * @throws IOException
	 */
	private static int decodeChar(int character, final boolean special)
			throws IOException {
		// If we just got an escape character, this one is escaped.
		// So unescape it.
		if (special) {
			character = character - 64;
		}

		// Now that we have a normal character, remove the offset.
		int result = character - 42;

		if (result < 0) {
			result += 256;
		}

		return result;
	}
}
