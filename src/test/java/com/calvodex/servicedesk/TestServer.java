package com.calvodex.servicedesk;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.commons.io.FileUtils;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty, started once per test run on a database of its own
 * that is recreated first; requests are sent with BASIC sign-in.
 */
public final class TestServer {

	private static final String SERVER_DIR = System.getProperty("server.dir");
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	private static Server server;
	private static int port;
	private static GreenMail mail;

	private TestServer() {
	}

	/**
	 * Drops and creates the test database named by db.url, with the compiled reports kept for its
	 * report ids; the program fills it on first use.
	 */
	public static synchronized void recreateDatabase() throws Exception {
		if (Boolean.getBoolean("test.db.ready")) {
			return;
		}
		String url = System.getProperty("db.url");
		String name = url.substring(url.lastIndexOf('/') + 1);
		try (Connection connection = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres", "helpdesk", "helpdesk");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			statement.execute("CREATE DATABASE " + name);
		}
		FileUtils.deleteDirectory(new File(SERVER_DIR, "reports"));
		System.setProperty("test.db.ready", "true");
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		recreateDatabase();
		server = new Server(0);
		server.addBean(new HashLoginService("helpdesk", SERVER_DIR + "/conf/realm.properties"));
		WebAppContext webapp = new WebAppContext(SERVER_DIR + "/webapps/ROOT", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * GreenMail on a free loopback port, started once per run and emptied on each call; the
	 * program's SMTP setting (GlobalConfig category SMTP) points at it.
	 */
	public static synchronized GreenMail mail() throws Exception {
		if (mail == null) {
			start();
			mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			DataObject settings = new DataObject();
			for (String[] setting : new String[][] {{"SERVER", "127.0.0.1"}, {"PORT", String.valueOf(mail.getSmtp().getPort())}, {"FROM", "helpdesk@helpdesk.example"}}) {
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "SMTP");
				row.set("PARAMETER", setting[0]);
				row.set("PARAMVALUE", setting[1]);
				settings.addRow(row);
			}
			ResourcesUtil.getInstance().add(settings);
		}
		mail.purgeEmailFromAllMailboxes();
		return mail;
	}

	/**
	 * headers: name, value, ...
	 */
	public static HttpResponse<String> get(String user, String pathAndQuery, String... headers) throws Exception {
		HttpRequest.Builder builder = request(user, pathAndQuery);
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(builder.GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(String user, String path, Map<String, String> form) throws Exception {
		String body = form.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest.Builder builder = request(user, path).header("Content-Type", "application/x-www-form-urlencoded");
		return CLIENT.send(builder.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A multipart/form-data POST of the text fields and one file part.
	 */
	public static HttpResponse<String> postFile(String user, String path, Map<String, String> fields, String fileField, String fileName, String content) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.append("--boundary\r\nContent-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
		}
		body.append("--boundary\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(content).append("\r\n--boundary--\r\n");
		HttpRequest.Builder builder = request(user, path).header("Content-Type", "multipart/form-data; boundary=boundary");
		return CLIENT.send(builder.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * user: a login whose password is its name, or "login:password".
	 */
	private static HttpRequest.Builder request(String user, String pathAndQuery) throws Exception {
		start();
		String credentials = Base64.getEncoder().encodeToString((user.contains(":") ? user : user + ":" + user).getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).header("Authorization", "Basic " + credentials);
	}

	/**
	 * The text of the view's element with this id (a request attribute, or "forward" / "user").
	 */
	public static String field(HttpResponse<String> response, String id) {
		String body = response.body();
		int start = body.indexOf("id=\"" + id + "\">");
		if (start < 0) {
			return null;
		}
		start = body.indexOf('>', start) + 1;
		return org.jsoup.parser.Parser.unescapeEntities(body.substring(start, body.indexOf("</", start)), false);
	}
}
