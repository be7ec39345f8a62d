package com.elredor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the store server, on 127.0.0.1 at an ephemeral port (url()). Each POST carries
 * a JSON body with api_key and bundleId, or gets status 1. generate-nonce answers a fresh random
 * nonce; get-products the products of its catalogue; verify-purchases checks the signature of
 * signedData with the billing's public key and answers its order, or status 2 when it fails.
 */
public class StoreServer {

	/** id, price, localized price, title, type */
	private static final String[][] CATALOGUE = {
			{ "coins_100", "0.99", "$0.99", "100 Coins", "CONSUMABLE" },
			{ "no_ads", "1.99", "$1.99", "No Ads", "NON_CONSUMABLE" },
			{ "vip_month", "4.99", "$4.99", "VIP", "AUTO_RENEWABLE_SUBSCRIPTION" } };

	private final HttpServer server;
	private final PublicKey billingKey;
	private final SecureRandom random = new SecureRandom();

	public StoreServer(PublicKey billingKey) throws IOException {
		this.billingKey = billingKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject answer = new JSONObject();
		String reply;
		try {
			JSONObject request = new JSONObject(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!request.has("api_key") || !request.has("bundleId")) {
				answer.put("status", 1);
			} else if (path.equals("/api/v1/generate-nonce/")) {
				answer.put("status", 0).put("nonce", random.nextLong() & Long.MAX_VALUE);
			} else if (path.equals("/api/v1/get-products/")) {
				JSONArray products = new JSONArray();
				for (String[] item : CATALOGUE) {
					products.put(new JSONObject().put("productId", item[0]).put("price", Double.parseDouble(item[1]))
							.put("localizedPrice", item[2]).put("title", item[3]).put("productType", item[4]));
				}
				answer.put("status", 0).put("products", products);
			} else if (path.equals("/api/v2/verify-purchases/")) {
				// signedData comes embedded as an object; org.json writes it back as it was signed
				JSONObject data = request.getJSONObject("signedData");
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(billingKey);
				verifier.update(data.toString().getBytes(StandardCharsets.UTF_8));
				if (verifier.verify(Base64.getDecoder().decode(request.getString("signature")))) {
					answer.put("status", 0).put("orders", new JSONArray().put(new JSONObject()
							.put("transactionId", data.getString("purchaseToken"))
							.put("productId", data.getString("productId"))
							.put("purchaseDate", data.getLong("purchaseTime"))));
				} else {
					answer.put("status", 2);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			reply = answer.toString();
		} catch (Exception e) {
			reply = "{\"status\":2}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
