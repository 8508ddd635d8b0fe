/*
 * A plain stand-in for the game's server, not the real one: started in-process on 127.0.0.1 by the tests and the
 * example. It decrypts each POST with its api key and the SDK's IV and answers /init, /save_score and /resume.
 */
package com.meltedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MeltedexServer {

	private final HttpServer server;
	private final String apiKey;
	private final String initVector;
	private final boolean tournament;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> bestScores = new ConcurrentHashMap<>();
	/** Every score this server took, in order. */
	public final List<Long> scores = new CopyOnWriteArrayList<>();

	public MeltedexServer(int port, String apiKey, String initVector, boolean tournament) throws IOException {
		this.apiKey = apiKey;
		this.initVector = initVector;
		this.tournament = tournament;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject request;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8)));
			byte[] body = cipher.doFinal(Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes()));
			request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			answer(exchange, 400, "{\"result\":false,\"error\":\"undecryptable body\"}");
			return;
		}
		try {
			route(exchange, request);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void route(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
		JSONObject data = request.getJSONObject("data");
		String userId = data.getString("user_id");
		switch (exchange.getRequestURI().getPath()) {
		case "/init":
			String sessionId = UUID.randomUUID().toString();
			sessions.add(sessionId);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + sessionId);
			answer(exchange, 200, new JSONObject().put("result", true).put("session_id", sessionId));
			break;
		case "/save_score":
			String basic = userId + ":" + data.getString("application_id");
			String expected = "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, new JSONObject().put("result", false).put("error", "unauthorized"));
			} else if (!sessions.contains(request.optString("session_id"))) {
				answer(exchange, 200, new JSONObject().put("result", false).put("code", 3000).put("msg", "unknown session"));
			} else {
				long score = data.getLong("score");
				scores.add(score);
				Long best = bestScores.get(userId);
				boolean isBest = best == null || score > best;
				if (isBest) {
					bestScores.put(userId, score);
				}
				answer(exchange, 200, new JSONObject().put("result", true).put("is_show_popup", isBest));
			}
			break;
		case "/resume":
			String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			if (cookie.startsWith("session=") && sessions.contains(cookie.substring(8))) {
				answer(exchange, 200, new JSONObject().put("result", true).put("is_tournament", tournament));
			} else {
				answer(exchange, 200, new JSONObject().put("result", false).put("error", "unknown session"));
			}
			break;
		default:
			answer(exchange, 404, new JSONObject().put("result", false).put("error", "not found"));
		}
	}

	private static void answer(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
