package stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared loopback listeners for the stand-in servers in stubs/: one HttpServer per port on
 * 127.0.0.1, so that several stand-ins can serve their paths on the same port.
 */
public class Ports {
	private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

	public static synchronized HttpServer on(int port) throws IOException {
		HttpServer server = servers.get(port);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
			servers.put(port, server);
		}
		return server;
	}
}
