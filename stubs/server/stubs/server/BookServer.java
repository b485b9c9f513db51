package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.caucho.hessian.io.ContextSerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.privaria.platform.service.NovelService;
import com.privaria.platform.service.UserService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the book server that Book2 talks to. On port 6060 (books.example, search.example,
 * library.example): the Solr-style select of the cores recommend and xiaoshuo4, the book files and
 * covers under /xiaoshuo5/, the update check's version list and APK (paths from the app's
 * assets/bookbrowser_config.xml) and the app-centre page, whose app links redirect to an app file
 * on port 80 (books.example/apps/, catalogue/app.apk). On port 6635 (buylog.example): the
 * Hessian NovelService and UserService under /platform-guide/hessian/ (see PlatformServices).
 * It serves the small catalogue in stubs/server/catalogue/ (books.tsv, upload/*.txt|png).
 */
public class BookServer {
	static final String CATALOGUE = System.getProperty("bookserver.catalogue", "stubs/server/catalogue");
	static final String CONFIG = System.getProperty("bookserver.config", "src/main/assets/bookbrowser_config.xml");
	static final String APK = System.getProperty("bookserver.apk", "target/resources.ap_");

	/** Solr documents of the core xiaoshuo4 (all books), in catalogue order. */
	static final List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
	/** Solr documents of the core recommend. */
	static final List<Map<String, Object>> recommended = new ArrayList<Map<String, Object>>();
	/** Purchases as buyer + "\n" + book id (the book's relative imgUrl). */
	static final Set<String> purchases = Collections.synchronizedSet(new HashSet<String>());

	/** Kept here so that Hessian's soft references to it stay. */
	private static ContextSerializerFactory hessianFactory;
	private static final Map<String, HttpServer> contexts = new LinkedHashMap<String, HttpServer>();

	public static synchronized void start() throws IOException {
		if (!contexts.isEmpty()) {
			return;
		}
		try {
			loadCatalogue();
			Properties config = new Properties();
			try (InputStream in = new FileInputStream(CONFIG)) {
				config.loadFromXML(in);
			}
			HttpServer site = Ports.on(6060);
			mount(site, "/solr/", BookServer::select);
			mount(site, "/xiaoshuo5/", e -> {
				Path root = Paths.get(CATALOGUE).toAbsolutePath().normalize();
				Path file = root.resolve(e.getRequestURI().getPath().substring(11)).normalize();
				sendFile(e, file.startsWith(root) ? file : root);
			});
			mount(site, "/" + config.getProperty("bookbrowser_json"), e -> sendFile(e, Paths.get(CATALOGUE, "version.json")));
			mount(site, "/" + config.getProperty("bookbrowser_file"), e -> sendFile(e, Paths.get(APK)));
			mount(site, "/foxcenter/", e -> sendFile(e, Paths.get(CATALOGUE, "foxcenter.html")));
			// an app link of the page: a redirect to the app's file, on port 80 at a plain path
			mount(site, "/foxcenter/get", e -> {
				String app = StatsServer.parseForm(e.getRequestURI().getRawQuery()).get("app");
				e.getResponseHeaders().set("Location", "http://books.example/apps/" + app + ".apk");
				send(e, 302, "text/plain", new byte[0]);
			});
			mount(Ports.on(80), "/apps/", e -> sendFile(e, Paths.get(CATALOGUE, "app.apk")));
			shareHessianFactory();
			HttpServer platform = Ports.on(6635);
			mount(platform, "/platform-guide/hessian/novelService",
					hessian(new PlatformServices.Novels(), NovelService.class));
			mount(platform, "/platform-guide/hessian/userService",
					hessian(new PlatformServices.Users(), UserService.class));
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	/** Takes the paths down and forgets purchases and collections (accounts stay in Accounts). */
	public static synchronized void stop() {
		for (Map.Entry<String, HttpServer> context : contexts.entrySet()) {
			context.getValue().removeContext(context.getKey());
		}
		contexts.clear();
		purchases.clear();
		PlatformServices.collections.clear();
	}

	/**
	 * Records that a buyer (user name, or device uuid) bought a book; bookId is the book's imgUrl
	 * relative to /xiaoshuo5 (e.g. "/upload/b02.png"), as the app passes it to userIsBuy. The
	 * payment's server side (the yundou exchange) calls this once the buyer has paid.
	 */
	public static void purchase(String buyer, String bookId) {
		purchases.add(buyer + "\n" + bookId);
	}

	private static void mount(HttpServer server, String path, HttpHandler handler) {
		server.createContext(path, handler);
		contexts.put(path, server);
	}

	private static void loadCatalogue() throws IOException {
		books.clear();
		recommended.clear();
		for (String line : Files.readAllLines(Paths.get(CATALOGUE, "books.tsv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			Map<String, Object> doc = new LinkedHashMap<String, Object>();
			doc.put("name", f[9]);
			doc.put("author", f[10]);
			doc.put("description", f[11]);
			doc.put("imgUrl", "/upload/" + f[0] + ".png");
			doc.put("srcUrl", "/upload/" + f[0] + ".txt");
			doc.put("fileSize", String.format("%.1fk", Files.size(Paths.get(CATALOGUE, "upload", f[0] + ".txt")) / 1024.0));
			doc.put("mtype", f[1]);
			doc.put("types", f[2]);
			doc.put("cost", Double.valueOf(f[3]));
			doc.put("freePage", Double.valueOf(f[4]));
			doc.put("premiereDate", LocalDate.parse(f[5]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
			doc.put("scale_s", f[7]);
			doc.put("supplier_s", f[8]);
			books.add(doc);
			if ("y".equals(f[6])) {
				recommended.add(doc);
			}
		}
	}

	/** The Solr select: q (field:value [AND field:value]), sort, start, rows, facet.field. */
	private static void select(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		List<Map<String, Object>> core = path.equals("/solr/xiaoshuo4/select") ? books
				: path.equals("/solr/recommend/select") ? recommended : null;
		if (core == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = StatsServer.parseForm(query == null ? "" : query);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		String q = params.getOrDefault("q", "*:*");
		for (Map<String, Object> doc : core) {
			boolean match = true;
			for (String term : q.split(" AND ")) {
				String[] fv = term.trim().split(":", 2);
				if (fv.length < 2) {
					send(exchange, 400, "text/plain", ("bad query: " + q).getBytes(StandardCharsets.UTF_8));
					return;
				}
				match &= fv[0].equals("*") || fv[1].equals(String.valueOf(doc.get(fv[0])));
			}
			if (match) {
				found.add(doc);
			}
		}
		String[] sort = params.getOrDefault("sort", "").trim().split("\\s+");
		int start = Integer.parseInt(params.getOrDefault("start", "0"));
		int rows = Integer.parseInt(params.getOrDefault("rows", "10"));
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("numFound", found.size());
		response.put("start", start);
		response.put("docs", PlatformServices.page(found, sort[0], !(sort.length > 1 && sort[1].equals("desc")), start, rows));
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		header.put("status", 0);
		header.put("QTime", 0);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("responseHeader", header);
		reply.put("response", response);
		if ("true".equals(params.get("facet")) && params.containsKey("facet.field")) {
			String field = params.get("facet.field");
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Map<String, Object> doc : found) {
				counts.merge(String.valueOf(doc.get(field)), 1, Integer::sum);
			}
			List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
			entries.sort((a, b) -> b.getValue() - a.getValue());
			List<Object> pairs = new ArrayList<Object>();
			for (Map.Entry<String, Integer> entry : entries) {
				pairs.add(entry.getKey());
				pairs.add(entry.getValue());
			}
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			fields.put(field, pairs);
			Map<String, Object> facets = new LinkedHashMap<String, Object>();
			facets.put("facet_queries", new LinkedHashMap<String, Object>());
			facets.put("facet_fields", fields);
			reply.put("facet_counts", facets);
		}
		StringBuilder json = new StringBuilder();
		toJson(reply, json);
		send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void toJson(Object value, StringBuilder out) {
		if (value instanceof Map) {
			out.append('{');
			String sep = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(sep);
				toJson(entry.getKey(), out);
				out.append(':');
				toJson(entry.getValue(), out);
				sep = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String sep = "";
			for (Object item : (List<?>) value) {
				out.append(sep);
				toJson(item, out);
				sep = ",";
			}
			out.append(']');
		} else if (value instanceof Number) {
			out.append(value);
		} else {
			out.append('"');
			for (char c : String.valueOf(value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < ' ') {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
	}

	private static void sendFile(HttpExchange exchange, Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".txt") ? "text/plain; charset=UTF-8" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html; charset=UTF-8"
				: "application/vnd.android.package-archive";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Hessian reads its serializer lists through a class loader and each of its parents, the
	 * system loader standing for the root, and checks them against its own classes. In
	 * Robolectric's sandbox its classes come from the sandbox loader, whose parent is the system
	 * loader: every chain then fails. Hand it one factory read through this class's loader, for
	 * this loader and all its parents.
	 */
	@SuppressWarnings("unchecked")
	private static void shareHessianFactory() throws IOException {
		ClassLoader own = BookServer.class.getClassLoader();
		try {
			Field field = ContextSerializerFactory.class.getDeclaredField("_contextRefMap");
			field.setAccessible(true);
			Map<ClassLoader, SoftReference<ContextSerializerFactory>> factories = (Map<ClassLoader, SoftReference<ContextSerializerFactory>>) field.get(null);
			synchronized (factories) {
				if (hessianFactory == null) {
					hessianFactory = new ContextSerializerFactory(null, own);
				}
				for (ClassLoader loader = own;; loader = loader.getParent()) {
					factories.put(loader, new SoftReference<ContextSerializerFactory>(hessianFactory));
					if (loader == null) {
						break;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	private static HttpHandler hessian(Object service, Class<?> api) {
		HessianSkeleton skeleton = new HessianSkeleton(service, api);
		return exchange -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				skeleton.invoke(exchange.getRequestBody(), out);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "x-application/hessian", out.toByteArray());
		};
	}
}
