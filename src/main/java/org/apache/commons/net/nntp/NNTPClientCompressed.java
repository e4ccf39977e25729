package org.apache.commons.net.nntp;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.net.io.DotTerminatedMessageReader;

/**
 * Extend NNTPClient by integrating compressed header retrieval commands XZHDR
 * and XZVER.
 *
 *      Requires additional Apache-Commons IO functionality.
 *
 */
public class NNTPClientCompressed extends NNTPClient {

	/**
	 * Internal retrieval implementation. Fetch the specified 'header' for the
	 * range identified by the identifier.
	 *
	 * @param header The header to fetch.
	 * @param identifierString range identifier.
	 * @return A Reader instance from which the retrieved data may be read.
	 * @throws IOException on error
	 */
	@Override
	protected Reader __retrieveHeader(final String header,
			final String identifierString) throws IOException {
		// On a reply that is not 2xx, nothing is read from the connection and null is returned.
		if (!NNTPReply.isPositiveCompletion(xzhdr(header, identifierString))) {
			return null;
		}

		// Stops at the terminating dot line, so decoding never reads past this response on the
		// shared connection.
		final DotTerminatedMessageReader reader = new DotTerminatedMessageReader(
				_reader_);

		final LineIterator lineIterator = IOUtils.lineIterator(reader);

		// Decoding consumes the whole response before returning, so all of it is held in memory.
		// Wrapping the decompressed text again makes reading stop at a dot line inside it.
		return new DotTerminatedMessageReader(YDecoder.decode(lineIterator));
	}

	/**
	 * Internal retrieval implementation. Fetch the articleinfo for the
	 * identifier.
	 *
	 * @param identifierString range identifier.
	 * @return A Reader instance from which the retrieved data may be read.
	 * @throws IOException on error
	 */
	@Override
	protected Reader __retrieveArticleInfo(final String identifierString) throws IOException {
		if (!NNTPReply.isPositiveCompletion(xzver(identifierString))) {
			return null;
		}

		final DotTerminatedMessageReader reader = new DotTerminatedMessageReader(
				_reader_);

		final LineIterator lineIterator = IOUtils.lineIterator(reader);

		// Same decoding path as the XZHDR response above.
		return new DotTerminatedMessageReader(YDecoder.decode(lineIterator));

	}
}
