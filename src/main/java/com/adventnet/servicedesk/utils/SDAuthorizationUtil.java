package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permissions of the signed-in user: a permission is a role of the user's credential.
 */
public class SDAuthorizationUtil {

	private static SDAuthorizationUtil sdAuthorizationUtil = null;

	public static SDAuthorizationUtil getInstance() {
		if (sdAuthorizationUtil == null) {
			sdAuthorizationUtil = new SDAuthorizationUtil();
		}
		return sdAuthorizationUtil;
	}

	public Boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
	}
}
