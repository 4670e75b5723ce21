/*
 * Runs one HttpServer with two contexts. /coloring.php parses the query and issues a fresh key for
 * any request that has a username and no method. Any other method call needs such a key, then
 * answers the book list, a book's items or a counter bump as JSON. /images/ streams a catalogue
 * file only if its canonical path lies inside the catalogue folder. start reads books.txt once per
 * run; stop drops the server, but keys and counts stay in static sets and are never cleared.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the colouring book's content server (the hosts coloring.example and
 * cdn.example, which stubs/hosts maps to this machine): logins, the book list in pages of 20,
 * the pages of a book, star and download counts per book, and the images of stubs/catalogue.
 * stubs/catalogue/books.txt holds one book a line: sid, name, description, icon path and the
 * page image paths (space-separated), tab-separated; each path names a file below
 * stubs/catalogue.
 */
public class ContentServer {

	public static final File CATALOGUE = new File("stubs/catalogue");

	private static final int PAGE_SIZE = 20;

	private static HttpServer sServer;

	private static final List<String[]> sBooks = new ArrayList<String[]>();

	private static final Set<String> sKeys = Collections.synchronizedSet(new HashSet<String>());

	private static final Map<String, Integer> sCounts = new ConcurrentHashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("content server on port 80, catalogue " + CATALOGUE.getAbsolutePath());
	}

	/** Starts the server on the loopback address, port 80, unless it runs already. */
	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		sBooks.clear();
		for (String line : Files.readAllLines(new File(CATALOGUE, "books.txt").toPath())) {
			if (!line.isEmpty()) {
				sBooks.add(line.split("\t"));
			}
		}
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		sServer.createContext("/coloring.php", ContentServer::api);
		sServer.createContext("/images/", ContentServer::image);
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** How often method ("star_item" or "download") was called for the book sid. */
	public static int count(String method, String sid) {
		return sCounts.getOrDefault(method + " " + sid, 0);
	}

	private static void api(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String method = q.get("method");
		if (method == null && q.containsKey("username")) {
			String key = UUID.randomUUID().toString();
			sKeys.add(key);
			reply(ex, 200, "{\"key\":\"" + key + "\",\"validity\":\"3600\"}");
		} else if (method == null || !sKeys.contains(q.get("key"))) {
			reply(ex, 403, "");
		} else if (method.equals("book_list")) {
			int page = Integer.parseInt(q.get("page"));
			StringBuilder books = new StringBuilder();
			for (int i = page * PAGE_SIZE; i < Math.min(sBooks.size(), (page + 1) * PAGE_SIZE); i++) {
				String[] b = sBooks.get(i);
				books.append(books.length() == 0 ? "" : ",").append("{\"book\":{\"id\":").append(json(b[0]))
						.append(",\"name\":").append(json(b[1])).append(",\"des\":").append(json(b[2]))
						.append(",\"icon\":").append(json(b[3])).append(",\"count\":")
						.append(b[4].split(" ").length).append("}}");
			}
			reply(ex, 200, "{\"books\":[" + books + "]}");
		} else {
			String[] book = null;
			for (String[] b : sBooks) {
				if (b[0].equals(q.get("id"))) {
					book = b;
				}
			}
			if (book == null) {
				reply(ex, 404, "");
			} else if (method.equals("book")) {
				StringBuilder items = new StringBuilder();
				String[] pages = book[4].split(" ");
				for (int i = 0; i < pages.length; i++) {
					items.append(i == 0 ? "" : ",").append("{\"item\":{\"item_id\":").append(json(book[0] + "-" + (i + 1)))
							.append(",\"image\":").append(json(pages[i])).append("}}");
				}
				reply(ex, 200, "{\"items\":[" + items + "]}");
			} else if (method.equals("star_item") || method.equals("download")) {
				sCounts.merge(method + " " + book[0], 1, Integer::sum);
				reply(ex, 200, "{}");
			} else {
				reply(ex, 404, "");
			}
		}
	}

	private static void image(HttpExchange ex) throws IOException {
		File file = new File(CATALOGUE, ex.getRequestURI().getPath().substring("/images/".length()));
		if (file.isFile() && file.getCanonicalPath().startsWith(CATALOGUE.getCanonicalPath() + File.separator)) {
			ex.sendResponseHeaders(200, file.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} else {
			reply(ex, 404, "");
		}
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
