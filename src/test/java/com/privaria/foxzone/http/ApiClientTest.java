/*
 * Checks that ApiClient maps HTTP statuses to exceptions and survives them. A local HttpServer
 * answers with whatever status the one-element array holds, and a single client instance is reused
 * across calls: 403 must raise ForbiddenException, 503 ServerException, and 204 an ApiException
 * whose message starts with "204:". Reusing the client shows that a failed call leaves it usable.
 */
package com.privaria.foxzone.http;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The app store's HTTP client: each answer's status becomes its exception, and the client stays usable. */
public class ApiClientTest {

	@Test
	public void refusedAndEmptyAnswersThrowTheirExceptionsAndLeaveTheClientUsable() throws Exception {
		// An array, so the handler lambda reads the code the test changes between calls.
		int[] status = { 403 };
		// Port 0 lets the system choose a free port, which is read back from
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "refused".getBytes("UTF-8");
			// For HttpServer, a length of -1 means no body, which a 204 answer must have; every
			// other status sends the seven bytes of "refused".
			exchange.sendResponseHeaders(status[0], status[0] == 204 ? -1 : body.length);
			if (status[0] != 204) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/item";
			ApiClient client = new ApiClient();
			for (int code : new int[] { 403, 503 }) {
				status[0] = code;
				try {
					client.execute(url, null, null, false, "GET");
					fail();
				} catch (ApiException e) {
					// Compares exact classes, so a subclass of the expected exception would not
					// pass.
					assertEquals(code == 403 ? ForbiddenException.class : ServerException.class, e.getClass());
				}
			}
			status[0] = 204;
			try {
				client.execute(url, null, null, false, "DELETE");
				fail();
			} catch (ApiException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("204:"));
			}
		} finally {
			// In finally, so the server's port and threads are released even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
