/*
 * Checks NNTPClientCompressed against a NewsServer that runs on a daemon thread over a temporary
 * spool of two articles, and compares its overview lines with those of the plain NNTPClient. Each
 * test reads whole replies through lines, so the next command on the same connection gets its own
 * reply.
 */
package org.apache.commons.net.nntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import news.NewsServer;

public class NNTPClientCompressedTest {

	@Rule
	public TemporaryFolder spool = new TemporaryFolder();

	private NewsServer server;

	private NNTPClientCompressed client;

	@Before
	public void setUp() throws IOException {
		// Articles 1 and 2 are files named by their number, each with Subject, From and Message-ID
		// headers, a blank line and a body, so article n has the subject "subject n".
		for (int number = 1; number <= 2; number++) {
			Files.write(new File(spool.getRoot(), Integer.toString(number)).toPath(),
					("Subject: subject " + number + "\r\nFrom: a@example.org\r\n"
							+ "Message-ID: <" + number + "@example.org>\r\n\r\nbody\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
		}
		server = new NewsServer(0, spool.getRoot());
		final Thread thread = new Thread(server);
		// As a daemon thread, the server does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		client = new NNTPClientCompressed();
		client.connect("localhost", server.getPort());
	}

	@After
	public void tearDown() throws IOException {
		client.disconnect();
	}

	/**
	 * Reads the reader to its end; try-with-resources then closes the BufferedReader and, with it,
	 * the reader passed in.
	 */
	private static List<String> lines(final Reader reader) throws IOException {
		final List<String> lines = new ArrayList<>();
		try (BufferedReader buffered = new BufferedReader(reader)) {
			String line;
			while ((line = buffered.readLine()) != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void retrievesOverviewsCompressed() throws IOException {
		final List<String> lines = lines(client.retrieveArticleInfo(1, 2));
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			// Overview lines are tab-separated: field 0 is the article number and field 1 is the
			// subject.
			final String[] fields = lines.get(i).split("\t");
			assertEquals(Integer.toString(i + 1), fields[0]);
			assertEquals("subject " + (i + 1), fields[1]);
		}
	}

	@Test
	public void retrievesHeadersCompressedAndGoesOnAfterAnEmptyRange() throws IOException {
		// The spool holds no article from 5 to 9, and for that range the test expects null.
		assertNull(client.retrieveArticleInfo(5, 9));
		assertEquals(Arrays.asList("1 subject 1", "2 subject 2"),
				lines(client.retrieveHeader("Subject", 1, 2)));
		// the reader was drained to its end line: the connection goes on
		assertEquals(2, lines(client.retrieveHeader("Subject", 1, 2)).size());
	}

	@Test
	public void plainClientGivesTheSameOverviews() throws IOException {
		final List<String> compressed = lines(client.retrieveArticleInfo(1, 2));
		// The compressed client disconnects first, so the plain client opens a second connection
		// to the same server.
		client.disconnect();
		final NNTPClient plain = new NNTPClient();
		plain.connect("localhost", server.getPort());
		// closing an unread reply drops it: the next command gets its own reply
		plain.retrieveHeader("Subject", 1, 2).close();
		assertEquals(compressed, lines(plain.retrieveArticleInfo(1, 2)));
		plain.disconnect();
	}
}
