package com.adventnet.servicedesk.utils;

/**
 * The service-provider (MSP) edition's customer accounts as an edition without accounts has
 * them: no login or site belongs to an account, and every account is served at the server's URL.
 */
public class AccountUtilStub {

	public Long getAccountIdForLoginName(String loginName, String domain) {
		return null;
	}

	public Long getAccountForSite(Long siteId) {
		return null;
	}

	public String getAccountBasedUrlForAccountID(Long accountId) throws Exception {
		return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
	}
}
