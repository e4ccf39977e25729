package org.apache.commons.net.nntp;

/**
 * NNTP reply codes (RFC 3977, 3.2).
 */
public final class NNTPReply {

	private NNTPReply() {
	}

	/**
	 * Tells whether a reply code is a positive completion (2xx).
	 *
	 * @param reply The reply code.
	 * @return true for a 2xx code.
	 */
	public static boolean isPositiveCompletion(final int reply) {
		// 200 through 299 count: 224 gives true, 423 gives false.
		return reply >= 200 && reply < 300;
	}
}
