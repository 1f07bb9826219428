// Stand-in for the security-alert framework's uploader: posts the registration data as JSON to the registration server at the
// upload_url setting, through the proxy of the data_handler setting's SecurityAlertDataHandler when it names one, and returns the answer.
package com.zoho.me.security.alert.common;

import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;

public class SecurityAlertContact {

	public JSONObject uploadContactInfo(AlertCommonData data) throws Exception {
		Properties config = Config.getInstance().getConfig();
		String handler = config.getProperty("data_handler");
		Properties proxy = handler == null ? new Properties()
				: ((SecurityAlertDataHandler) Class.forName(handler).getDeclaredConstructor().newInstance()).getProxy();
		String host = proxy.getProperty("host");
		HttpURLConnection connection = (HttpURLConnection) new URL(config.getProperty("upload_url")).openConnection(host == null || host.isEmpty()
				? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(proxy.getProperty("port")))));
		if (proxy.getProperty("username") != null) {
			String credentials = proxy.getProperty("username") + ":" + proxy.getProperty("password", "");
			connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data.fields.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
