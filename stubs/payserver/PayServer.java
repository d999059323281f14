/*
 * Stand-in for the vendor's pay server (its billing service), which no machine here reaches and
 * which is not rebuilt. It serves the library's three addresses on 127.0.0.1 only, with the JDK's
 * com.sun.net.httpserver, for the one app key it is started with. It does not check signatures:
 * it has no secret. Every order stays unpaid (status 0) until a test's own in-process call to
 * setStatus changes it; no HTTP route changes a status.
 *
 * Alone: java stubs/payserver/PayServer.java PORT KEY   (prints its address)
 */
package payserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PayServer {

	private final HttpServer server;
	private final String key;
	private final Map<String, Integer> orders = new ConcurrentHashMap<>();
	private final AtomicInteger lastId = new AtomicInteger(1000);

	public PayServer(int port, String key) throws IOException {
		this.key = key;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/request-pay", this::requestPay);
		server.createContext("/api/order-status", this::orderStatus);
		server.createContext("/pay", this::payPage);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Sets a known order's status: 0 open, 1 paid, 2 closed, 3 failed. */
	public void setStatus(String orderId, int status) {
		orders.replace(orderId, status);
	}

	public void stop() {
		server.stop(0);
	}

	private void requestPay(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		if (!key.equals(form.get("key")) || form.get("sign") == null) {
			reply(exchange, 200, "application/json", "{\"success\":false,\"msg\":\"unknown key or no sign\"}");
			return;
		}
		String id = String.valueOf(lastId.incrementAndGet());
		orders.put(id, 0);
		reply(exchange, 200, "application/json", "{\"success\":true,\"data\":{\"url\":\"" + address()
				+ "/pay?order_id=" + id + "\",\"order_id\":\"" + id + "\"}}");
	}

	private void orderStatus(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		Integer status = orders.get(String.valueOf(form.get("order_id")));
		if (!key.equals(form.get("key")) || form.get("sign") == null || status == null) {
			reply(exchange, 200, "application/json", "{\"success\":false,\"msg\":\"unknown key or order\"}");
			return;
		}
		reply(exchange, 200, "application/json", "{\"success\":true,\"data\":{\"status\":" + status + "}}");
	}

	private void payPage(HttpExchange exchange) throws IOException {
		String id = form(exchange.getRequestURI().getQuery()).get("order_id");
		if (!orders.containsKey(String.valueOf(id))) {
			reply(exchange, 404, "text/plain", "no such order");
			return;
		}
		reply(exchange, 200, "text/html", "<!DOCTYPE html><html><body><p>Order " + id
				+ "</p><button onclick=\"js2java.back()\">Back</button></body></html>");
	}

	private static Map<String, String> form(String query) {
		Map<String, String> form = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new PayServer(Integer.parseInt(args[0]), args[1]).address());
	}
}
