/*
 * Tests the alert component against a freshly recreated database in each test. It checks that the
 * product name changes with the BUILD_TYPE setting, that contact details go to a local
 * RegistrationServer only when update_required asks for it, and that proxy settings come from the
 * PROXY rows of GlobalConfig. Rows added through addSettings are deleted in a finally block, so a
 * failed assertion does not leave them in place for later tests.
 */
package com.zoho.me.security.alert.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.TestServer;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AlertImplTest {

	@Test
	void namesProductByBuild() throws Exception {
		TestServer.recreateDatabase();
		String serviceDesk = new AlertImpl().getCommanData().getProductName();
		// The name for the default build must differ from the data manager's product name.
		assertNotEquals(SDDataManager.getInstance().getProductName(), serviceDesk);
		// A BUILD_TYPE of Asset must give a third name, different from both earlier ones.
		addSettings("Product", "BUILD_TYPE", "Asset");
		try {
			String asset = new AlertImpl().getCommanData().getProductName();
			assertNotEquals(serviceDesk, asset);
			assertNotEquals(SDDataManager.getInstance().getProductName(), asset);
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BUILD_TYPE", 0));
		}
	}

	@Test
	void uploadsContactDetailsOnlyWhenAskedAndClearsTheFlagOnSuccess() throws Exception {
		TestServer.recreateDatabase();
		RegistrationServer server = new RegistrationServer();
		AlertImpl alert = new AlertImpl();
		try {
			// With update_required false, the upload reports success but the server receives
			// nothing.
			configure("update_required", "false", "upload_url", server.getUploadURL());
			assertEquals("success", alert.uploadContactDetails(null));
			assertTrue(server.getReceived().isEmpty());

			// The first payload received holds the product name and the stored organisation and
			// contact fields; after this success update_required reads "false".
			assertEquals("success", alert.populateContactDetails());
			assertEquals(Map.of("productName", alert.getCommanData().getProductName(), "orgName", "Example Ltd", "primaryContact", "it@example.com",
					"telephone", "555-0400", "country", "United Kingdom", "state", "England"), server.getReceived().get(0).toMap());
			assertEquals("false", Config.getInstance().getConfig().getProperty("update_required"));
		} finally {
			server.stop();
		}
		// With the server stopped, the upload fails with "error" and update_required is set to
		// "true".
		assertEquals("error", alert.populateContactDetails());
		assertEquals("true", Config.getInstance().getConfig().getProperty("update_required"));
	}

	@Test
	void givesStoredProxySettings() throws Exception {
		TestServer.recreateDatabase();
		// With no PROXY rows, getProxy returns an empty map.
		assertTrue(new AlertImpl().getProxy().isEmpty());
		// Four triples give four GlobalConfig rows, which getProxy returns under the lower-case
		// keys host, port, username and password.
		addSettings("PROXY", "HOST", "proxy.example", "PROXY", "PORT", "3128", "PROXY", "USERNAME", "agent", "PROXY", "PASSWORD", "secret");
		try {
			assertEquals(Map.of("host", "proxy.example", "port", "3128", "username", "agent", "password", "secret"), new AlertImpl().getProxy());
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PROXY", 0));
		}
	}

	/** category, parameter, value, ... */
	private static void addSettings(String... settings) throws Exception {
		// All rows go into one DataObject and are stored by a single add call; a count of
		// arguments that is not a multiple of three fails with an index out of bounds at
		// settings[i + 1] or settings[i + 2].
		DataObject data = new DataObject();
		for (int i = 0; i < settings.length; i += 3) {
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", settings[i]);
			row.set("PARAMETER", settings[i + 1]);
			row.set("PARAMVALUE", settings[i + 2]);
			data.addRow(row);
		}
		ResourcesUtil.getInstance().add(data);
	}

	/**
	 * Takes keys and values in alternate arguments, for example four arguments set two properties;
	 * an odd count fails on pairs[i + 1]. The changed properties are then passed to
	 * storeProperties.
	 */
	private static void configure(String... pairs) throws Exception {
		Properties config = Config.getInstance().getConfig();
		for (int i = 0; i < pairs.length; i += 2) {
			config.setProperty(pairs[i], pairs[i + 1]);
		}
		Config.getInstance().storeProperties(config);
	}
}
