package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the download statistics server (www.stats.example, port 80) that
 * com.privaria.foxzone.StatsReporter posts to. It keeps every form it receives.
 */
public class StatsServer {
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	public StatsServer(int port) throws IOException {
		server = Ports.on(port);
		server.createContext("/index.php", exchange -> {
			Map<String, String> form = parseForm(exchange.getRequestBody());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			synchronized (reports) {
				reports.add(form);
				reports.notifyAll();
			}
		});
	}

	static Map<String, String> parseForm(InputStream in) throws IOException {
		return parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A form body or a query string. */
	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Waits up to timeoutMs for the count-th report. */
	public Map<String, String> awaitReport(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (reports) {
			while (reports.size() < count && System.currentTimeMillis() < end) {
				reports.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return reports.size() >= count ? reports.get(count - 1) : null;
		}
	}

	public void stop() {
		server.removeContext("/index.php");
	}
}
