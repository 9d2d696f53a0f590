/*
 * Serves fixed replies from one JDK HttpServer on a loopback port the system picks. Each test runs
 * URLReader.main in one of its modes and compares what main printed to System.out with the
 * expected text. The server and its base URL are static and shared by all tests. Every context is
 * registered before start, and the server is stopped only after the last test.
 */
package com.melrotra.dmexpress.generic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Runs URLReader.main against an HTTP server on loopback with an ephemeral (non-default) port. */
class URLReaderTest {
	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port. Base is built from the address the server is
		// bound to, so every URL the tests pass carries that port rather than the default one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		reply("/page", 200, null, "hello\n<b>&amp;</b>\n");
		// /abs answers with a full URL on this server and /rel with a bare path, so one test can
		// check that both end up on base.
		reply("/abs", 302, base + "/job1/stderr?start=0", "");
		reply("/rel", 302, "/job2/stderr?start=0", "");
		reply("/job", 200, null, "ok\n");
		reply("/pre", 200, null, "<p>a &amp; b</p>\n<pre>x &lt; y &amp;&amp; &quot;z&quot;\ntail &amp;</pre>\n<p>c &lt; d</p>\n");
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * A null location sends no Location header. The handler closes the exchange after writing,
	 * which ends the response.
	 */
	private static void reply(String path, int code, String location, String body) {
		server.createContext(path, ex -> {
			byte[] bytes = body.getBytes(UTF_8);
			if (location != null) {
				ex.getResponseHeaders().set("Location", location);
			}
			// For this server a length of -1 means no body, while 0 would mean a chunked body of
			// unknown length. The empty redirect bodies therefore send -1.
			ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
	}

	/**
	 * Swaps System.out for an in-memory stream for one call to main. The finally block puts the
	 * real stream back even when main throws, so output from later tests is not swallowed.
	 */
	private static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			URLReader.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString(UTF_8);
	}

	@Test
	void getAllCopiesThePageAsIs() throws Exception {
		assertEquals("hello\n<b>&amp;</b>\n", run("-getAll", base + "/page"));
	}

	@Test
	void getRedirectedURLFollowsAbsoluteAndRelativeLocationKeepingThePort() throws Exception {
		// The expected URL keeps the redirect's path, puts a slash before the query and takes
		// start from the third argument, so start=0 becomes start=7.
		assertEquals(base + "/job1/stderr/?start=7", run("-getRedirectedURL", base + "/abs", "7").strip());
		assertEquals(base + "/job2/stderr/?start=7", run("-getRedirectedURL", base + "/rel", "7").strip());
	}

	@Test
	void unescapeHtmlDecodesFromPreUpToTheClosingLine() throws Exception {
		// Lines before the <pre> line keep their entities. The <pre> line is decoded (&lt; to <,
		// &amp; to &, &quot; to "), but the line holding </pre> and everything after it stay
		// escaped.
		assertEquals(List.of("<p>a &amp; b</p>", "<pre>x < y && \"z\"", "tail &amp;</pre>", "<p>c &lt; d</p>"),
				run("-unescapeHtml", base + "/pre").lines().toList());
	}

	@Test
	void closedPort() throws Exception {
		int port;
		// The socket is closed as soon as its port is read, which leaves a port with no listener,
		// so a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		String dead = "http://127.0.0.1:" + port + "/x";
		// -getRedirectedURL prints the error message, then builds on the URL it was given
		List<String> lines = run("-getRedirectedURL", dead, "5").lines().toList();
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("Connection refused"), lines.get(0));
		assertEquals(dead + "/stderr/?start=5", lines.get(1));
		// the page modes let the exception out of main
		assertThrows(ConnectException.class, () -> run("-getAll", dead));
	}
}
