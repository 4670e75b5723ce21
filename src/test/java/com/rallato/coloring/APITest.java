/*
 * Checks that API calls fail with a ColoringException and reads its code. An unknown book and an
 * unknown key each give code 1. A login reply without a key gives code 0; that reply comes from a
 * plain HttpServer put on the content server's port.
 */
package com.rallato.coloring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.rallato.coloring.exception.ColoringException;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest {

	@Before
	public void setUp() throws Exception {
		// Reset first, so API.getInstance builds a fresh instance for this test rather than
		// reusing one from an earlier test.
		TestSupport.reset();
		ContentServer.start();
	}

	@Test
	public void failuresEndInColoringException() throws Exception {
		final API api = API.getInstance();
		// an unknown book: 404
		assertEquals(1, assertThrows(ColoringException.class, () -> api.getPages("99")).getCode());
		// an unknown key: 403
		api.key = "unknown";
		assertEquals(1, assertThrows(ColoringException.class, () -> api.getBooks("0")).getCode());

		// a login reply without a key, from another server in the content server's place
		ContentServer.stop();
		// Binding loopback port 80 only works because the content server was stopped just before.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		other.createContext("/", exchange -> {
			byte[] body = "{\"validity\":\"3600\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			api.key = "";
			assertEquals(0, assertThrows(ColoringException.class, () -> api.getBooks("0")).getCode());
		} finally {
			// Stop with no delay so the port is free before the content server binds it again; the
			// finally block runs even when the assertion fails.
			other.stop(0);
			ContentServer.start();
		}
	}
}
