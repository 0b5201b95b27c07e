/*
 * Stand-in for the app's data server (stubs/server), which cannot be reached from here: the catalogue
 * and web-account API, the category icons and the item pictures, answered by path and query from the
 * files in its data folder. The app reaches it through the JVM's http proxy setting.
 * Alone: java stubs/server/dataserver/DataServer.java [port] [data folder]
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {
	/** The tables whose URL key differs from the key that their rows come under. */
	private static final Map<String, String> URL_KEYS = Map.of("vizitkyTypy", "vizitky");

	private final Path data;
	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Set<Long>> found = new HashMap<>();
	/** The query of each API request, in the order they came. */
	public final List<String> queries = new CopyOnWriteArrayList<>();

	public DataServer(int port, Path data) throws IOException {
		this.data = data;
		// users.txt: a line a user, "name password found-id,found-id,..."
		for (String line : Files.readAllLines(data.resolve("users.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 2) {
				passwords.put(f[0], f[1]);
				found.put(f[0], ids(f.length > 2 ? f[2] : ""));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Set<Long> ids(String list) {
		return new TreeSet<>(Pattern.compile("\\D+").splitAsStream(list).filter(s -> !s.isEmpty())
				.map(Long::valueOf).collect(Collectors.toSet()));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith("/css/images/")) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(data.resolve("icons").resolve(name(path))));
			} else if (path.startsWith("/images/vizitky/preview/")) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(data.resolve("pictures").resolve(name(path))));
			} else if (query != null) {
				queries.add(query);
				api(ex, query);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String name(String path) {
		String n = path.substring(path.lastIndexOf('/') + 1);
		if (n.isEmpty() || n.startsWith(".")) {
			throw new IllegalArgumentException("bad file name " + path);
		}
		return n;
	}

	private void api(HttpExchange ex, String query) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		String last = null;
		for (String t : query.split("&")) {
			int i = t.indexOf('=');
			last = i < 0 ? t : t.substring(0, i);
			q.put(last, i < 0 ? "" : java.net.URLDecoder.decode(t.substring(i + 1), StandardCharsets.UTF_8));
		}
		String json;
		if (q.containsKey("md5")) {
			StringBuilder sb = new StringBuilder("{");
			try (var files = Files.list(data)) {
				for (Path f : files.filter(f -> f.toString().endsWith(".json")).sorted()
						.collect(Collectors.toList())) {
					String key = f.getFileName().toString().replace(".json", "");
					sb.append(sb.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
							.append(md5(Files.readAllBytes(f))).append('"');
				}
			}
			json = sb.append("}").toString();
		} else if (q.containsKey("user")) {
			json = user(q);
		} else if (q.containsKey("data")) {
			String key = URL_KEYS.getOrDefault(last, last);
			json = "{\"" + key + "\":" + Files.readString(data.resolve(name("/" + key + ".json"))) + "}";
		} else {
			throw new IllegalArgumentException("unknown request " + query);
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		if (q.containsKey("zip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				zip.putNextEntry(new ZipEntry("data.json"));
				zip.write(body);
			}
			send(ex, 200, "application/zip", zipped.toByteArray());
		} else {
			send(ex, 200, "application/json", body);
		}
	}

	/** Logs in; with set, adds the navstiveno ids to the user's found set and removes the nenavstiveno ones. */
	private synchronized String user(Map<String, String> q) {
		String user = q.get("user");
		String password = passwords.get(user);
		if (password == null || !md5(password.getBytes(StandardCharsets.UTF_8)).equals(q.get("pass"))) {
			return "{\"user\":{\"login\":\"FAILED\"}}";
		}
		Set<Long> mine = found.get(user);
		if (q.containsKey("set")) {
			mine.addAll(ids(q.getOrDefault("navstiveno", "")));
			mine.removeAll(ids(q.getOrDefault("nenavstiveno", "")));
		}
		List<String> rows = mine.stream().map(id -> "{\"id_vizitka_unique\":" + id + "}").collect(Collectors.toList());
		return "{\"user\":{\"login\":\"OK\",\"data\":[" + String.join(",", rows) + "]}}";
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		DataServer s = new DataServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("data server stand-in on 127.0.0.1:" + s.port());
	}
}
