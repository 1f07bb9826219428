/*
 * Loads the home page as a guest and parses its featuresStatus field as JSON, expecting exactly 24
 * flags, is_dc_enabled on, is_unapproved_requester_enabled off and no is_ad_group_enabled key.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.TestServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FeatureConfiguratorTest {

	@Test
	void homePageReportsTheServiceDeskEditionsFlags() throws Exception {
		JSONObject flags = new JSONObject(TestServer.field(TestServer.get("guest", "/HomePage.do"), "featuresStatus"));
		assertEquals(24, flags.length());
		assertTrue(flags.getBoolean("is_dc_enabled"));
		assertFalse(flags.getBoolean("is_unapproved_requester_enabled"));
		assertFalse(flags.has("is_ad_group_enabled"));
	}
}
