// Stand-in for the security-alert framework's settings: the file conf/securityalert.properties of the server home (server.dir), with
// update_required, upload_url (the registration server) and data_handler (the product's SecurityAlertDataHandler class).
package com.zoho.me.security.alert.common;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Config {
	private static final Config INSTANCE = new Config();
	private final File file = new File(System.getProperty("server.dir", ".."), "conf/securityalert.properties");

	public static Config getInstance() {
		return INSTANCE;
	}

	/** The stored settings; none when the file is absent. */
	public Properties getConfig() {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return properties;
	}

	public void storeProperties(Properties properties) throws IOException {
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			properties.store(writer, "security alerts");
		}
	}
}
