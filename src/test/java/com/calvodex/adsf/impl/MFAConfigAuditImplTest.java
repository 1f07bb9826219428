/*
 * Tests the admin two-factor settings endpoint in two ways. It reads the settings with their
 * display-name keys. It saves them through an authenticated form post, which is either refused
 * with a message or applied with one audit row per changed field. Preconditions such as the
 * two-factor switch and the demo flag are written straight into GlobalConfig through Fixtures.sql.
 */
package com.calvodex.adsf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MFAConfigAuditImplTest {

	@Test
	void readsTheAdminTfaSettingsWithDisplayNames() throws Exception {
		JSONObject settings = new JSONObject(TestServer.get("administrator", "/api/v3/tfa_settings").body());
		assertEquals("mfa.config.enable.admintfa", settings.getJSONObject("fieldDisplayNames").getString("is_mfa_enabled"));
		Map<String, Object> displayNames = new TreeMap<>();
		// The actions go into a TreeMap, so the expected string does not depend on their order in
		// the response.
		settings.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions")
				.forEach(action -> displayNames.put(((JSONObject) action).getString("action_name"), ((JSONObject) action).get("display_name")));
		assertEquals("{Password_Policy=mfa.config.operation.securitysettings.passworpolicy.name, Security_Settings=mfa.config.operation.securitysettings.general.name}", displayNames.toString());
	}

	@Test
	void changesTheAdminTfaSettingsWithAuditOrRefusesThem() throws Exception {
		ADSTwoFactorHandler.setTwoFactorConfigStatus(false);
		// Enabling is refused while the two-factor configuration status is off.
		assertEquals("Enable two-factor authentication with at least one mode first.", refusal(save("{\"is_mfa_enabled\":true}")));
		// the framework switches two-factor sign-in on from its own process, as the README's example does
		Fixtures.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'TwoFactor' AND PARAMETER = 'TWO_FACTOR_ENABLED'");
		assertEquals("Choose at least one operation to protect.", refusal(save("{\"resources\":[]}")));
		// 25 is outside the accepted 1 to 24. The later save with period 1 and unit 4 passes.
		assertEquals("The trust period must be from 1 to 24.", refusal(save("{\"mfa_trust_period\":25,\"mfa_trust_period_unit_type\":3}")));
		Fixtures.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Product', 'DEMO_BUILD', 'true')");
		// Even an empty change is refused while the DEMO_BUILD row exists, so the row is deleted
		// straight after.
		assertEquals("Settings cannot be changed in the demo.", refusal(save("{}")));
		Fixtures.sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DEMO_BUILD'");

		// This baseline gives every field a known value, so the audit rows of the next save have
		// fixed previous values.
		save("{\"is_mfa_enabled\":false,\"is_mfa_trust_allowed\":false,\"mfa_trust_period\":1,\"mfa_trust_period_unit_type\":4,\"resources\":[\"Password_Policy\"]}");
		// COALESCE gives 0 on an empty table, so the query below still has a lower bound.
		String last = Fixtures.sql("SELECT COALESCE(MAX(ID), 0) FROM AdminAuditHistory").get(0);
		assertEquals("{\"status\":\"success\"}", save("{\"is_mfa_enabled\":true,\"is_mfa_trust_allowed\":true,\"mfa_trust_period\":5,\"mfa_trust_period_unit_type\":2,\"resources\":[\"Security_Settings\"]}"));
		// The rows are compared as sets because their order is not asserted. Each toggled field
		// and each resource gets its own row, and the trust configuration row holds only nulls.
		assertEquals(new TreeSet<>(List.of("tfa|2|edit|is_mfa_enabled|disabled|enabled|null", "tfa|2|edit|is_mfa_trust_allowed|disabled|enabled|null", "tfa|2|edit|is_mfa_trust_configuration|null|null|null",
				"tfa|2|edit|Security_Settings|disabled|enabled|null", "tfa|2|edit|Password_Policy|enabled|disabled|null")),
				new TreeSet<>(Fixtures.sql("SELECT MODULE, ENTITY_ID, OPERATION, FIELD_NAME, PREVIOUS_VALUE, CURRENT_VALUE, HELPDESKID FROM AdminAuditHistory WHERE ID > ?", Long.valueOf(last))));
		assertEquals(List.of("3|true|5|2"), Fixtures.sql("SELECT ACCESS_TYPE_FLAG, IS_MFA_TRUST_ALLOWED, MFA_TRUST_PERIOD, MFA_TRUST_PERIOD_UNIT FROM IDSFwEndpointAccessRule"));
	}

	/**
	 * Wraps the attributes as data.attributes inside input_data. ids_password is the
	 * administrator's password, which TestServer takes to equal the login name.
	 */
	private static String save(String attributes) throws Exception {
		return TestServer.post("administrator", "/api/v3/tfa_settings", Map.of("input_data", "{\"data\":{\"attributes\":" + attributes + "}}", "ids_password", "administrator")).body();
	}

	private static String refusal(String response) {
		assertEquals("failure", new JSONObject(response).getString("status"));
		return new JSONObject(response).getString("status_msg");
	}
}
