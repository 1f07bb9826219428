// Stand-in for the two-factor authentication framework: the product's receiver of its audit events (sign-in attempts, configuration changes).
package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ADSTwoFactorAuditInterface {

	void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage);

	void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails);
}
