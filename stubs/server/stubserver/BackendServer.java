/*
 * Replacement for the magazine's backend at http://infolink.example/, which can't be had here.
 * JDK only, bound to the loopback address on port 80; runs and tests reach it by the host name
 * through -Djdk.net.hosts.file=stubs/hosts. It serves the sample folder stubs/www (the magazine
 * list, covers, volumes, the notice popup and its pages, site pages), zips a volume's folder on
 * request, and does the work of the dynamic endpoints: push registration, app version, logs and
 * article replies.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
	private static BackendServer running;

	private final File root;
	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Integer> tids = new HashMap<String, Integer>();
	private final Map<String, List<String[]>> replies = new HashMap<String, List<String[]>>();
	private int replyCount;
	private String appVersion;

	/**
	 * Starts the server on port 80 once per JVM, serving stubs/www.
	 */
	public static synchronized BackendServer start() throws IOException {
		if (running == null) {
			running = new BackendServer(new File("stubs/www"), 80);
		}
		return running;
	}

	public BackendServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "backend");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Every request so far, as "METHOD /path?query" followed by " body" when it had one.
	 */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * The version the server reports in place of the one in app/version.txt; null goes back to
	 * the file.
	 */
	public void setAppVersion(String version) {
		appVersion = version;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.length() == 0 ? "" : " " + body));
		Map<String, String> params = parseForm(query);
		params.putAll(parseForm(body));

		if (path.equals("/push/register.asp")) {
			register(exchange, params.get("tokenID"));
		} else if (path.equals("/app/version.asp")) {
			String version = appVersion != null ? appVersion : new String(readFile(new File(root, "app/version.txt")), "UTF-8").trim();
			send(exchange, 200, "application/json", ("{\"ver\": \"" + version + "\"}").getBytes("UTF-8"));
		} else if (path.equals("/log/install.asp")) {
			boolean complete = params.get("deviceID") != null && params.get("deviceType") != null && params.get("deviceModel") != null;
			send(exchange, complete ? 200 : 400, "text/plain", (complete ? "OK" : "missing field").getBytes("UTF-8"));
		} else if (path.startsWith("/log/") && path.endsWith(".asp")) {
			send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
		} else if (path.equals("/board/article_save.asp")) {
			saveReply(exchange, params.get("articleid"), params.get("contents"));
		} else if (path.equals("/board/article_list.asp")) {
			send(exchange, 200, "text/xml; charset=utf-8", listReplies(params.get("articleid")).getBytes("UTF-8"));
		} else {
			serveFile(exchange, path);
		}
	}

	private void register(HttpExchange exchange, String token) throws IOException {
		if (token == null || token.length() == 0) {
			send(exchange, 400, "application/json", "{\"tID\": 0}".getBytes("UTF-8"));
			return;
		}
		int tid;
		synchronized (tids) {
			Integer known = tids.get(token);
			tid = known != null ? known : tids.size() + 1;
			tids.put(token, tid);
		}
		send(exchange, 200, "application/json", ("{\"tID\": " + tid + "}").getBytes("UTF-8"));
	}

	private void saveReply(HttpExchange exchange, String articleId, String contents) throws IOException {
		if (articleId == null || contents == null || contents.length() == 0) {
			send(exchange, 400, "text/plain", "missing field".getBytes("UTF-8"));
			return;
		}
		Date now = new Date();
		synchronized (replies) {
			List<String[]> list = replies.get(articleId);
			if (list == null) {
				list = new ArrayList<String[]>();
				replies.put(articleId, list);
			}
			replyCount++;
			list.add(0, new String[] { String.valueOf(replyCount), contents,
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now), new SimpleDateFormat("MM-dd").format(now) });
		}
		send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
	}

	private String listReplies(String articleId) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<replies>\n");
		synchronized (replies) {
			List<String[]> list = replies.get(articleId);
			if (list != null) {
				for (String[] reply : list) {
					xml.append("<list><no>").append(reply[0]).append("</no><contents>").append(escape(reply[1]))
							.append("</contents><regdate_pad>").append(reply[2]).append("</regdate_pad><regdate_phone>")
							.append(reply[3]).append("</regdate_phone></list>\n");
				}
			}
		}
		return xml.append("</replies>\n").toString();
	}

	/**
	 * A file under the sample folder, or, for a missing .zip, its folder zipped under the folder's
	 * name.
	 */
	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(root, path);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		} else if (file.isFile()) {
			send(exchange, 200, contentType(path), readFile(file));
		} else if (path.endsWith(".zip") && file.getParentFile().isDirectory()) {
			send(exchange, 200, "application/zip", zip(file.getParentFile()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(zip, dir, dir.getName() + "/");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		zip.putNextEntry(new ZipEntry(prefix));
		zip.closeEntry();
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(readFile(file));
				zip.closeEntry();
			}
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".xml")) {
			return "text/xml; charset=utf-8";
		} else if (path.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (path.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readFile(File file) throws IOException {
		return readAll(new FileInputStream(file));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
