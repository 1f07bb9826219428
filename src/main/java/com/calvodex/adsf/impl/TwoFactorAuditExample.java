package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the two-factor framework's part: the administrator switched two-factor sign-in on and
 * changed the subject of the mail mode; the framework hands SDAuthFactorConfigAuditImpl the
 * audit details of both. Prints the two-factor entries of the admin audit history.
 */
public class TwoFactorAuditExample {

	public static void main(String[] args) throws Exception {
		MDHThreadLocal.setHelpdesk(1L);
		MDHThreadLocal.setUserId(3L);
		Map<String, String[]> form = Map.of("TFA_MODE_CONFIG", new String[] {new JSONObject().put("PARAMS", mailParams("Your sign-in code")).toString()});
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TwoFactorAuditExample.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, arguments) -> "getParameterMap".equals(method.getName()) ? form : null);
		JSONObject before = new JSONObject().put("TFA_CONFIG_LIST", new JSONArray().put(new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", true).put("PARAMS", mailParams("Your verification code"))));

		SDAuthFactorConfigAuditImpl audit = new SDAuthFactorConfigAuditImpl();
		audit.updateConfigAuditDetails(request, "administrator", "-", new JSONObject().put("AUDIT_NAME", "EnableDisableTwoFactorConfig").put("IS_ENABLE", true).put("STATUS", "tfa.enable_success"));
		audit.updateConfigAuditDetails(request, "administrator", "-", new JSONObject().put("AUDIT_NAME", "SaveTwoFactorConfig").put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", true)
				.put("STATUS", "tfa.settings_saved_successfully").put("PRE_UPDATE_TFA_AUTH_CONFIG", before.toString()));

		DataAccessUtil.getInstance().get("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), "tfa", 0)).getRows("AdminAuditHistory").forEachRemaining(System.out::println);
	}

	private static JSONObject mailParams(String subject) {
		return new JSONObject().put("SUBJECT", subject).put("MESSAGE", "Your code is $secretCode").put("SUBJECT_SENSITIVE_RESOURCES", subject).put("MESSAGE_SENSITIVE_RESOURCES", "Your code is $secretCode");
	}
}
