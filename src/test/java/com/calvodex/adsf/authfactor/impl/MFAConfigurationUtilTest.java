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

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MFAConfigurationUtilTest {

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		AuthUtil.setUserCredential(null);
	}

	@Test
	void listsTheProtectedOperationsForAdminsWithAdminTfaOn() throws Exception {
		save(false, "Security_Settings");
		assertEquals("null", TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body());
		save(true, "Security_Settings");
		JSONObject resources = new JSONObject(TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body());
		assertEquals(Set.of("/SecuritySettings.do", "/api/v3/tfa_settings"), resources.keySet());
		JSONObject settingsChange = resources.getJSONArray("/api/v3/tfa_settings").getJSONObject(0);
		assertEquals("saveAdminConfigTFA|put,post|false", settingsChange.getString("resourceName") + "|" + settingsChange.getString("method") + "|" + settingsChange.getString("reauthn_bypass_notenrolled"));
		save(true, "Security_Settings", "Password_Policy");
		assertEquals(Set.of("/SecuritySettings.do", "/PasswordPolicy.do", "/api/v3/tfa_settings"), new JSONObject(TestServer.get("administrator", "/api/v3/tfa_enabled_resources").body()).keySet());

		AuthUtil.setUserCredential(new Credential(4, 2, List.of()));
		assertNull(MFAConfigurationUtil.getAllTFAEnabledResources());
	}

	@Test
	void adminTfaFlagFollowsTheSettings() throws Exception {
		save(false, "Password_Policy");
		assertFalse(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
		save(true, "Password_Policy");
		assertTrue(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
		assertEquals(1L, MFAConfigurationUtil.getAccessRuleID());
	}

	private static void save(boolean adminTfa, String... protectedActions) throws Exception {
		TestServer.recreateDatabase();
		ADSTwoFactorHandler.setTwoFactorConfigStatus(true);
		JSONObject attributes = new JSONObject().put("is_mfa_enabled", adminTfa).put("resources", new JSONArray(protectedActions));
		assertEquals("success", MFAConfigAuditImpl.getInstance().updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes", attributes))).getString("status"));
	}
}
