/*
 * Stand-in for the real word server (http://words.example/), which can't be had here. It reads the
 * plain-text files (*.txt) in a folder, stubs/ by default, one source each, and answers the two
 * addresses the sketch asks for:
 *   GET /branchy/fromword/?word=W  the tree from W's first occurrence (any case), or "No."
 *   GET /branchy/idx/ID/           the tree from the word occurrence ID
 * A tree is one line of JSON, [id, text, source, type, children]. Child 0 is the next word in the
 * same text; children 1 and 2 are the words that follow the same word elsewhere. LEVELS levels are
 * sent at a time, and the deepest is typed "r" with no children, for the sketch to ask for later.
 * Start: WordServer PORT [FOLDER]
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WordServer {

	static final int LEVELS = 4;

	/* Every word occurrence of every text, in order: the index is the node id. */
	static List<String> words = new ArrayList<String>();
	static List<Integer> sources = new ArrayList<Integer>();

	public static void main(String[] args) throws IOException {
		File[] texts = new File(args.length > 1 ? args[1] : "stubs").listFiles((dir, name) -> name.endsWith(".txt"));
		Arrays.sort(texts);
		for (int source = 0; source < texts.length; source++) {
			String text = new String(Files.readAllBytes(texts[source].toPath()), StandardCharsets.UTF_8);
			for (String word : text.split("[^A-Za-z']+")) {
				if (!word.isEmpty()) {
					words.add(word);
					sources.add(source);
				}
			}
		}

		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/branchy/fromword/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			int id = find(query == null ? "" : query.replaceFirst("^word=", ""), 0);
			answer(exchange, 200, id == -1 ? "No." : JSONValue.toJSONString(tree(id, LEVELS)));
		});
		server.createContext("/branchy/idx/", exchange -> {
			String id = exchange.getRequestURI().getPath().split("/")[3];
			if (id.matches("\\d{1,9}") && Integer.parseInt(id) < words.size()) {
				answer(exchange, 200, JSONValue.toJSONString(tree(Integer.parseInt(id), LEVELS)));
			} else {
				answer(exchange, 404, "No such node.");
			}
		});
		server.start();
		System.out.println("Word server: " + words.size() + " words from " + texts.length + " texts on http://localhost:" + port + "/");
	}

	/* The first occurrence of word at or after index from, ignoring case; -1 if there is none. */
	static int find(String word, int from) {
		for (int i = from; i < words.size(); i++) {
			if (words.get(i).equalsIgnoreCase(word)) {
				return i;
			}
		}
		return -1;
	}

	/* Whether the occurrence id has a next word in its own text. */
	static boolean followed(int id) {
		return id + 1 < words.size() && sources.get(id + 1).equals(sources.get(id));
	}

	static List<Object> tree(int id, int levels) {
		List<Object> children = new ArrayList<Object>();
		if (levels > 0 && followed(id)) {
			children.add(tree(id + 1, levels - 1));
			for (int other = find(words.get(id), 0); other != -1 && children.size() < 3; other = find(words.get(id), other + 1)) {
				if (other != id && followed(other)) {
					children.add(tree(other + 1, levels - 1));
				}
			}
		}
		return Arrays.asList((long) id, words.get(id), (long) sources.get(id), levels > 0 ? "n" : "r", children);
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
