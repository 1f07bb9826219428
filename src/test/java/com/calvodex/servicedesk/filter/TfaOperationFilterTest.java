/*
 * Checks that a POST to the two-factor settings API asks for the password again: a GET passes, and
 * a POST gets 401 without ids_password or with a wrong one. Only the administrator's own password
 * gives 200 and a success body.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TfaOperationFilterTest {

	@Test
	void markedOperationsAskForReauthentication() throws Exception {
		assertEquals(200, TestServer.get("administrator", "/api/v3/tfa_settings").statusCode());
		// Empty attributes, so the accepted post changes no setting.
		String unchanged = "{\"data\":{\"attributes\":{}}}";
		assertEquals(401, TestServer.post("administrator", "/api/v3/tfa_settings", Map.of("input_data", unchanged)).statusCode());
		assertEquals(401, TestServer.post("administrator", "/api/v3/tfa_settings", Map.of("input_data", unchanged, "ids_password", "guest")).statusCode());
		HttpResponse<String> done = TestServer.post("administrator", "/api/v3/tfa_settings", Map.of("input_data", unchanged, "ids_password", "administrator"));
		assertEquals(200, done.statusCode());
		assertEquals("{\"status\":\"success\"}", done.body());
	}
}
