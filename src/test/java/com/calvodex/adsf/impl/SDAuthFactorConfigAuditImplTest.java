/*
 * Feeds two-factor audit events straight into SDAuthFactorConfigAuditImpl. It then checks the rows
 * written to AdminAuditHistory and FileIOAuditLog, and the localised macro list for mail
 * templates. Each event is built by event from an audit name and key/value pairs, with a proxy
 * request whose parameter map holds the new mail settings. Thread-local helpdesk, user and
 * credential are cleared after every test.
 */
package com.calvodex.adsf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SDAuthFactorConfigAuditImplTest {

	private final SDAuthFactorConfigAuditImpl audit = new SDAuthFactorConfigAuditImpl();

	@AfterEach
	void clearThread() {
		MDHThreadLocal.clear();
		AuthUtil.setUserCredential(null);
	}

	@Test
	void auditsTwoFactorConfigurationChanges() throws Exception {
		MDHThreadLocal.setHelpdesk(1L);
		MDHThreadLocal.setUserId(3L);
		AuthUtil.setUserCredential(new Credential(3, 1, List.of()));
		String last = Fixtures.sql("SELECT COALESCE(MAX(ID), 0) FROM AdminAuditHistory").get(0);
		// The TFA_MODE_CONFIG parameter carries the new mail subject. The old subject comes from
		// PRE_UPDATE_TFA_AUTH_CONFIG in the save event, and the audit pairs the two.
		HttpServletRequest request = Fixtures.request(Map.of("getParameterMap", Map.of("TFA_MODE_CONFIG", new String[] {new JSONObject().put("PARAMS", mail("New subject")).toString()}),
				"getServletPath", "/ExportBackupCodes.do", "getRemoteAddr", "127.0.0.1"));
		String before = new JSONObject().put("TFA_CONFIG_LIST", new JSONArray().put(new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", false).put("PARAMS", mail("Old subject")))).toString();

		event(request, "EnableDisableTwoFactorConfig", "IS_ENABLE", true, "STATUS", "tfa.enable_success");
		event(request, "EnableDisableTwoFactorConfig", "IS_ENABLE", false, "STATUS", "tfa.disable_failed");
		event(request, "SaveTwoFactorConfig", "MODE_NAME", "TFA_MAIL_AUTHENTICATOR", "IS_ENABLED", true, "STATUS", "tfa.settings_saved_successfully", "PRE_UPDATE_TFA_AUTH_CONFIG", before);
		event(request, "DeleteEnrolledUsers", "DELETE_USER_IDS", new JSONArray().put(4), "STATUS", "tfa.user_details_deleted_successfully");
		event(request, "DeleteEnrolledUsers", "DELETE_USER_IDS", new JSONArray().put(4), "STATUS", "tfa.delete_failed");
		// Five events give four rows. The two failed statuses write nothing. The save writes one
		// row for the subject and one for the mode's enabled flag. The deletion row has an empty
		// previous value.
		assertEquals(List.of("edit|TWO_FACTOR_AUTHENTICATION|disabled|enabled|1", "edit|SUBJECT|Old subject|New subject|1", "edit|TFA_MAIL_AUTHENTICATOR|disabled|enabled|1",
				"delete|USER_ENROLLMENT_DELETION||DELETED_USER_IDS: [4]|1"),
				Fixtures.sql("SELECT OPERATION, FIELD_NAME, PREVIOUS_VALUE, CURRENT_VALUE, HELPDESKID FROM AdminAuditHistory WHERE ID > ? ORDER BY ID", Long.valueOf(last)));
		assertEquals("false", MDHThreadLocal.getAdditionalInfo("isCommonNotification"));

		event(request, "ExportBackupVerificationCode");
		// The description joins the third and second arguments of updateConfigAuditDetails with a
		// backslash. The URL and client IP come from the proxy request, and the user id comes from
		// the thread. The query reads the whole table, so this must be its only row.
		assertEquals(List.of("/ExportBackupCodes.do|BackupVerificationCode for -\\administrator|ADSTFABackupVerificationCode.VERIFICATION_CODE|3|tfa|127.0.0.1|false"),
				Fixtures.sql("SELECT URL, DESCRIPTION, COLUMN_REF, USER_ID, MODULE, CLIENT_IP, IS_IMPORT FROM FileIOAuditLog"));

		event(request, "EnableDisableTwoFactorConfig", "IS_ENABLE", true, "STATUS", "tfa.enable_failed");
		ADSTwoFactorHandler.setTwoFactorConfigStatus(true);
		// The status is switched on just before this event. The check below still expects the
		// event to leave two-factor mode off.
		event(request, "EnableDisableTwoFactorConfig", "IS_ENABLE", true, "STATUS", "tfa.enable_atleast_one_config");
		assertFalse(ADSTwoFactorHandler.isTwoFactorModeEnabled());
		// Still four rows: neither refused enable event was audited.
		assertEquals(4, Fixtures.sql("SELECT ID FROM AdminAuditHistory WHERE ID > ?", Long.valueOf(last)).size());
	}

	@Test
	void mailMacrosAreLabelledInTheUsersLanguage() throws Exception {
		TestServer.recreateDatabase();
		MDHThreadLocal.setUserId(4L);
		List<String> macros = new ArrayList<>();
		audit.getMacroAttributes().forEach(macro -> macros.add(((JSONObject) macro).getString("SERVER_VALUE") + "=" + ((JSONObject) macro).getString("CLIENT_VALUE")));
		// User 4 is expected to get the French labels, in this order.
		assertEquals(List.of("userName=Nom d'utilisateur", "secretCode=Code secret", "domainName=Nom de domaine"), macros);
	}

	/**
	 * details alternates String keys and values, so its length must be even. Every event is passed
	 * the user name and "-".
	 */
	private void event(HttpServletRequest request, String auditName, Object... details) {
		JSONObject auditDetails = new JSONObject().put("AUDIT_NAME", auditName);
		for (int i = 0; i < details.length; i += 2) {
			auditDetails.put((String) details[i], details[i + 1]);
		}
		audit.updateConfigAuditDetails(request, "administrator", "-", auditDetails);
	}

	private static JSONObject mail(String subject) {
		return new JSONObject().put("SUBJECT", subject).put("MESSAGE", "Code: $secretCode").put("SUBJECT_SENSITIVE_RESOURCES", "Code").put("MESSAGE_SENSITIVE_RESOURCES", "Code: $secretCode");
	}
}
