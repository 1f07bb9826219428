package com.zoho.me.security.alert.common;

import java.util.Properties;

/**
 * Does the security-alert framework's part: starts the registration server stand-in on a loopback
 * port, points the upload setting at it, names AlertImpl as the data handler, and asks AlertImpl
 * for the product name, the proxy settings and the upload of the organisation's contact details.
 */
public class SecurityAlertExample {

	public static void main(String[] args) throws Exception {
		RegistrationServer server = new RegistrationServer();
		try {
			Properties config = Config.getInstance().getConfig();
			config.setProperty("upload_url", server.getUploadURL());
			config.setProperty("data_handler", AlertImpl.class.getName());
			Config.getInstance().storeProperties(config);
			AlertImpl handler = new AlertImpl();
			System.out.println("Product name: " + handler.getCommanData().getProductName());
			System.out.println("Proxy settings: " + handler.getProxy());
			System.out.println("Upload: " + handler.populateContactDetails());
			System.out.println("Received: " + server.getReceived());
			System.out.println("update_required: " + Config.getInstance().getConfig().getProperty("update_required"));
		} finally {
			server.stop();
		}
	}
}
