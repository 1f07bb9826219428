/*
 * Saves admin two-factor settings through MFAConfigAuditImpl, then checks what
 * MFAConfigurationUtil derives from them: the map from protected URL paths to their operation
 * entries, the admin flag and the access rule id. Each test first calls save, which switches
 * two-factor configuration on and asserts that the save succeeded. The credential and per-thread
 * values set here are cleared after every test.
 */
package com.calvodex.adsf.authfactor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adsf.impl.MFAConfigAuditImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MFAConfigurationUtilTest {

	/**
	 * Without this, the thread-local user, helpdesk and credential would carry into the next test
	 * run on this thread.
	 */
	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		AuthUtil.setUserCredential(null);
	}

	@Test
	void listsTheProtectedOperationsForAdminsWithAdminTfaOn() throws Exception {
		save(false, "Security_Settings");
		// With admin two-factor off, the endpoint answers with the literal body "null". The
		// tfa_settings API stays listed in both protected sets below.
		assertEquals("null", TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body());
		save(true, "Security_Settings");
		JSONObject resources = new JSONObject(TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body());
		assertEquals(Set.of("/SecuritySettings.do", "/api/v3/tfa_settings"), resources.keySet());
		JSONObject settingsChange = resources.getJSONArray("/api/v3/tfa_settings").getJSONObject(0);
		assertEquals("saveAdminConfigTFA|put,post|false", settingsChange.getString("resourceName") + "|" + settingsChange.getString("method") + "|" + settingsChange.getString("reauthn_bypass_notenrolled"));
		save(true, "Security_Settings", "Password_Policy");
		assertEquals(Set.of("/SecuritySettings.do", "/PasswordPolicy.do", "/api/v3/tfa_settings"), new JSONObject(TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body()).keySet());

		// A credential with no roles, like the guest's (user 4, account 2), gets null even while
		// admin two-factor is on.
		AuthUtil.setUserCredential(new Credential(4, 2, List.of()));
		assertNull(MFAConfigurationUtil.getAllTFAEnabledResources());
	}

	@Test
	void urlsOfAGroupWithoutIdKeepTheirOwnIdsAfterAGroupWithOne() throws Exception {
		// TestServer keeps the server.dir it read when loaded, so the running web application
		// stays on the original files. Only the direct call below, made in this thread, runs while
		// the property names the copy.
		String serverDir = System.getProperty("server.dir");
		Path copy = Files.createTempDirectory("server");
		FileUtils.copyDirectory(new File(serverDir, "webapps/ROOT/WEB-INF"), copy.resolve("webapps/ROOT/WEB-INF").toFile());
		// The second urls group has no group id, while the first has one. Its url must keep its
		// own ids-url-id instead of taking Security_Settings.
		Files.writeString(copy.resolve("webapps/ROOT/WEB-INF/security/security-securitysettings.xml"), "<security><urls ids-urls-id=\"Security_Settings\">"
				+ "<url path=\"/SecuritySettings.do\"/></urls><urls><url path=\"/PasswordPolicy.do\" ids-url-id=\"Password_Policy\"/></urls></security>");
		System.setProperty("server.dir", copy.toString());
		try {
			save(true, "Security_Settings", "Password_Policy");
			AuthUtil.setUserCredential(new Credential(3, 1, List.of("SDAdmin")));
			assertEquals("Password_Policy", MFAConfigurationUtil.getAllTFAEnabledResources().getJSONArray("/PasswordPolicy.do").getJSONObject(0).getString("resourceName"));
		} finally {
			System.setProperty("server.dir", serverDir);
			save(false, "Security_Settings");
			FileUtils.deleteDirectory(copy.toFile());
		}
	}

	@Test
	void adminTfaFlagFollowsTheSettings() throws Exception {
		save(false, "Password_Policy");
		assertFalse(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
		save(true, "Password_Policy");
		assertTrue(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
		assertEquals(1L, MFAConfigurationUtil.getAccessRuleID());
	}

	/**
	 * protectedActions become the resources array. recreateDatabase does nothing after its first
	 * call in a run, so each save overwrites the previous test's settings rather than starting
	 * from an empty database.
	 */
	private static void save(boolean adminTfa, String... protectedActions) throws Exception {
		TestServer.recreateDatabase();
		ADSTwoFactorHandler.setTwoFactorConfigStatus(true);
		JSONObject attributes = new JSONObject().put("is_mfa_enabled", adminTfa).put("resources", new JSONArray(protectedActions));
		assertEquals("success", MFAConfigAuditImpl.getInstance().updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes", attributes))).getString("status"));
	}
}
