package com.torbefen.fullalbum.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The test server at 127.0.0.1:8765 that the sample tracks name: serves what a test puts in. */
final class LocalServer {

	static final String BASE = "http://127.0.0.1:8765";
	private static final Map<String, String[]> pages = new ConcurrentHashMap<>();
	private static HttpServer server;

	/** Serves body (text) at path with the content type; a null body removes it (404). */
	static synchronized void serve(String path, String contentType, String body) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			// One context at "/" catches every path, and each request looks up its page when it
			// arrives, so later serve calls take effect without a restart.
			server.createContext("/", exchange -> {
				String[] page = pages.get(exchange.getRequestURI().getPath());
				// ISO-8859-1 turns each char of the body into one byte.
				byte[] bytes = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.ISO_8859_1);
				if (page != null) {
					exchange.getResponseHeaders().set("Content-Type", page[0]);
				}
				// A length of -1 tells HttpServer there is no body. This holds for a 404 and also
				// for a page served with an empty body.
				exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		if (body == null) {
			pages.remove(path);
		} else {
			pages.put(path, new String[] {contentType, body});
		}
	}

	static String feed(String... episodes) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
		for (String episode : episodes) {
			// For feed("First"), the item's enclosure url is BASE + "/First.wav".
			rss.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
					.append("</description><enclosure url=\"").append(BASE).append('/').append(episode)
					.append(".wav\" type=\"audio/wav\"/></item>");
		}
		return rss.append("</channel></rss>").toString();
	}
}
