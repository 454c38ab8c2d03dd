/*
 * Stand-in for the model server that MiriVex_2 talks to, which can't be had here.
 * It keeps each user's models, with their text and their states, in memory only, and does
 * no inference or verification: run and verify answer with what they understood of the request.
 * Run alone as: java stubs/ModelServer.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelServer extends Thread {
	// Requests that name a stored model, each with its number of items
	private static final List<String> MODEL_REQUESTS = List.of("model,get/4", "model,remove/4",
		"state,add/6", "state,remove/5", "model,run/7", "model,verify/5");

	private final ServerSocket serverSocket;
	// Both keyed by [model, user]; the states map each variable to its definition
	private final Map<List<String>, String> texts = new LinkedHashMap<List<String>, String>();
	private final Map<List<String>, Map<String, String>> states = new LinkedHashMap<List<String>, Map<String, String>>();

	public ModelServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/*
	 * One request line a connection, answered with one line; ends when the server is closed.
	 */
	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket s = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				new PrintWriter(s.getOutputStream(), true).println(answer(parse(in.readLine())));
			} catch (IOException e) {
				// A broken connection is dropped; a closed server ends the loop
			}
		}
	}

	/**
	 * Splits a request such as "[model,get,'u','it\'s']." into its items, with the quotes
	 * and escapes of quoted texts taken off; null for a malformed line.
	 */
	private static List<String> parse(String line) {
		if (line == null || !line.startsWith("[") || !line.endsWith("].")) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		int end = line.length() - 2;
		for (int i = 1; i < end; i++) {
			char c = line.charAt(i);
			if (quoted && c == '\\' && i + 1 < end) {
				item.append(line.charAt(++i));
			} else if (c == '\'') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				items.add(item.toString());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		items.add(item.toString());
		return quoted ? null : items;
	}

	private String answer(List<String> r) {
		if (r == null || r.size() < 2) {
			return "[error,malformed]";
		}
		String request = r.get(0) + "," + r.get(1) + "/" + r.size();
		if (request.equals("model,getlist/2")) {
			List<String> pairs = new ArrayList<String>();
			for (List<String> key : texts.keySet()) {
				pairs.add("[" + key.get(0) + "," + key.get(1) + "]");
			}
			return "[" + String.join(",", pairs) + "]";
		}
		if (request.equals("model,add/5")) {
			texts.put(List.of(r.get(3), r.get(2)), r.get(4));
			states.put(List.of(r.get(3), r.get(2)), new LinkedHashMap<String, String>());
			return "[ok]";
		}
		if (!MODEL_REQUESTS.contains(request)) {
			return "[error,unknown_request]";
		}
		// verify has its kind before the user and model
		int userAt = request.startsWith("model,verify") ? 3 : 2;
		List<String> key = List.of(r.get(userAt + 1), r.get(userAt));
		if (!texts.containsKey(key)) {
			return "[error,unknown_model]";
		}
		Map<String, String> modelStates = states.get(key);
		switch (request) {
		case "model,get/4":
			return "[" + texts.get(key) + "]";
		case "model,remove/4":
			texts.remove(key);
			states.remove(key);
			return "[ok]";
		case "state,add/6":
			modelStates.put(r.get(4), r.get(5));
			return "[ok]";
		case "state,remove/5":
			return modelStates.remove(r.get(4)) == null ? "[error,unknown_state]" : "[ok]";
		case "model,run/7":
			String evidence = r.get(5);
			if (!List.of("dd", "gdi", "td").contains(r.get(4))) {
				return "[error,unknown_inference_type]";
			}
			if (!evidence.startsWith("[") || !evidence.endsWith("]")) {
				return "[error,evidence_not_a_list]";
			}
			return "[" + r.get(4) + "," + r.get(6) + "," + evidence + "]";
		default:
			if (!List.of("vcomplete", "vcontradict", "vsubsume", "vreduce").contains(r.get(2))) {
				return "[error,unknown_verify_kind]";
			}
			return "[" + r.get(2) + ",[" + String.join(",", modelStates.keySet()) + "]]";
		}
	}

	public static void main(String[] args) throws IOException {
		ModelServer server = new ModelServer(Integer.parseInt(args[0]));
		System.out.println("Model server stand-in listening on port " + server.getPort());
		server.run();
	}
}
