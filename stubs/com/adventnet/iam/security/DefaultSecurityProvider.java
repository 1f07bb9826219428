// Stand-in for the security filter framework: the provider the filter asks to authorize and throttle a request, answering as the framework does by itself (the rule's roles, no throttles).
package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSecurityProvider {

	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
		if (rule.getRoles() != null && Arrays.stream(rule.getRoles()).noneMatch(request::isUserInRole)) {
			throw new IAMSecurityException("UNAUTHORISED");
		}
	}

	public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule) {
		return null;
	}

	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
		return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
	}

	public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule) {
		return false;
	}

	/** Only the server's own origin is trusted. */
	public boolean isTrusted(HttpServletRequest request, String origin, int type) {
		return origin != null && request.getRequestURL().toString().startsWith(origin + "/");
	}
}
