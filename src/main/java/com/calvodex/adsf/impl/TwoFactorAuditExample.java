/*
 * Runs the admin two-factor flow once from main and prints the audit rows that each step adds to
 * AdminAuditHistory and FileIOAuditLog. The request handed to the audit code is a dynamic proxy
 * that answers from a fixed map. main first calls printNewRows on both tables to record where they
 * stand. After that, each handOver call builds one audit event from key/value pairs, passes it to
 * SDAuthFactorConfigAuditImpl, and prints the rows that arrived since. The static seen map carries
 * the highest ID per table from one call to the next.
 */
package com.calvodex.adsf.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the two-factor framework's part for the administrator: reads the admin two-factor flag and
 * access rule, switches two-factor sign-in on, and hands SDAuthFactorConfigAuditImpl its audit
 * events (two-factor switched on, the mail mode's subject changed, enrolled users deleted, a
 * deletion that failed, backup codes exported) and asks for the macros of its mails. Prints what
 * each event added to the admin audit history and the file-IO log, and the macros.
 */
public class TwoFactorAuditExample {
	/**
	 * Highest ID already seen, per table name; a table with no entry has not been read yet.
	 */
	private static final Map<String, Long> seen = new HashMap<String, Long>();

	public static void main(String[] args) throws Exception {
		// Puts helpdesk 1 and user 3 on this thread, plus a credential built from the same ids,
		// before anything below runs.
		MDHThreadLocal.setHelpdesk(1L);
		MDHThreadLocal.setUserId(3L);
		AuthUtil.setUserCredential(new Credential(3L, 1L, new ArrayList()));
		// The parameter value is a String[] because that is the servlet parameter map's type; its
		// subject differs from the one in before, so the saved config shows a subject change.
		Map<String, Object> answers = Map.of("getParameterMap", Map.of("TFA_MODE_CONFIG", new String[] {new JSONObject().put("PARAMS", mailParams("Your sign-in code")).toString()}),
				"getServletPath", "/ExportBackupCodes.do", "getRemoteAddr", "127.0.0.1");
		// Methods not in answers get null from Map.get; a method with a primitive return type
		// would then throw when it is called on the proxy.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TwoFactorAuditExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, arguments) -> answers.get(method.getName()));
		JSONObject before = new JSONObject().put("TFA_CONFIG_LIST", new JSONArray().put(new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", true).put("PARAMS", mailParams("Your verification code"))));

		System.out.println("Admin two-factor on: " + MFAConfigurationUtil.isTFAForAdminConfigurationEnabled() + ", access rule id: " + MFAConfigurationUtil.getAccessRuleID());
		ADSTwoFactorHandler.setTwoFactorConfigStatus(true);
		System.out.println("Two-factor sign-in on: " + ADSTwoFactorHandler.isTwoFactorModeEnabled());
		// These first calls only store each table's highest ID, so rows written while two-factor
		// was switched on above are not printed. The first handOver then shows only its own rows.
		printNewRows("AdminAuditHistory");
		printNewRows("FileIOAuditLog");
		SDAuthFactorConfigAuditImpl audit = new SDAuthFactorConfigAuditImpl();
		handOver(audit, request, "EnableDisableTwoFactorConfig", "IS_ENABLE", true, "STATUS", "tfa.enable_success");
		handOver(audit, request, "SaveTwoFactorConfig", "MODE_NAME", "TFA_MAIL_AUTHENTICATOR", "IS_ENABLED", true, "STATUS", "tfa.settings_saved_successfully", "PRE_UPDATE_TFA_AUTH_CONFIG", before.toString());
		handOver(audit, request, "DeleteEnrolledUsers", "DELETE_USER_IDS", new JSONArray().put(4), "STATUS", "tfa.user_details_deleted_successfully");
		// Same event as the line above except STATUS, so the success and failure outcomes can be
		// compared.
		handOver(audit, request, "DeleteEnrolledUsers", "DELETE_USER_IDS", new JSONArray().put(4), "STATUS", "tfa.user_details_delete_failed");
		handOver(audit, request, "ExportBackupVerificationCode");
		System.out.println("Macros of the two-factor mails: " + audit.getMacroAttributes());
	}

	/**
	 * details alternates a String key and its value; an odd count runs past the array, and a
	 * non-String key throws ClassCastException.
	 */
	private static void handOver(SDAuthFactorConfigAuditImpl audit, HttpServletRequest request, String auditName, Object... details) throws Exception {
		JSONObject auditDetails = new JSONObject().put("AUDIT_NAME", auditName);
		for (int i = 0; i < details.length; i += 2) {
			auditDetails.put((String) details[i], details[i + 1]);
		}
		audit.updateConfigAuditDetails(request, "administrator", "-", auditDetails);
		// When STATUS is absent, as for ExportBackupVerificationCode, optString gives nothing to
		// print after the name.
		System.out.println(auditName + " " + auditDetails.optString("STATUS") + ":");
		printNewRows("AdminAuditHistory");
		printNewRows("FileIOAuditLog");
	}

	/** Prints the rows the table got since the last call; the first call only notes where it stands. */
	private static void printNewRows(String table) throws Exception {
		Long last = seen.get(table);
		// If the first call sees IDs up to 120, it stores 120 and prints nothing. A later call
		// prints the rows the criteria returns and stores the largest ID among them. When no rows
		// come back, highest stays at 120.
		long highest = last == null ? 0L : last;
		for (Iterator<?> rows = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "ID"), highest, 5)).getRows(table); rows.hasNext();) {
			Row row = (Row) rows.next();
			highest = Math.max(highest, row.getLong("ID"));
			if (last != null) {
				System.out.println("  " + row);
			}
		}
		seen.put(table, highest);
	}

	private static JSONObject mailParams(String subject) {
		// The normal and sensitive-resource variants get the same subject and the same message.
		return new JSONObject().put("SUBJECT", subject).put("MESSAGE", "Your code is $secretCode").put("SUBJECT_SENSITIVE_RESOURCES", subject).put("MESSAGE_SENSITIVE_RESOURCES", "Your code is $secretCode");
	}
}
