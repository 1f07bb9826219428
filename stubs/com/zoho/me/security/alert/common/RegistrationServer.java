// Stand-in for the security-alert registration server: an HTTP receiver on a loopback port that keeps each registration it gets
// and answers {"msg": "success"}, or {"msg": "<field> is required"} when the product name or primary contact is missing.
package com.zoho.me.security.alert.common;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class RegistrationServer {
	private final HttpServer server;
	private final List<JSONObject> received = new CopyOnWriteArrayList<>();

	public RegistrationServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			JSONObject registration = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String msg = "success";
			for (String field : new String[] {"primaryContact", "productName"}) {
				msg = registration.has(field) ? msg : field + " is required";
			}
			if ("success".equals(msg)) {
				received.add(registration);
			}
			byte[] body = new JSONObject().put("msg", msg).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address to set as upload_url. */
	public String getUploadURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/contact";
	}

	/** The registrations kept, oldest first. */
	public List<JSONObject> getReceived() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}
}
