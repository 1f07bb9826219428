// Stand-in for the security filter framework: finds each request's URL rule and action rule (SecurityFilterProperties), wraps the request in SecurityRequestWrapper and has the provider named by the init parameter security-provider authorize it (403 when refused) and throttle it (429 over a limit). A request no rule names goes on unchecked.
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
	private DefaultSecurityProvider provider;

	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			provider = (DefaultSecurityProvider) Class.forName(config.getInitParameter("security-provider")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req);
		HttpServletResponse response = (HttpServletResponse) res;
		String path = SecurityUtil.getRequestPath(request);
		URLRule urlRule = SecurityFilterProperties.getInstance(request).getURLRule(path);
		ActionRule rule = urlRule == null ? null : urlRule.getActionRule(request.getMethod(), urlRule.getActionParamName() == null ? null : request.getParameter(urlRule.getActionParamName()));
		if (rule != null) {
			try {
				provider.authorize(request, response, rule);
			} catch (IAMSecurityException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			}
			List<ThrottlesRule> throttlesRules = provider.isDOSControlDisabled(request, rule) ? null : provider.getDynamicThrottlesRuleList(request, rule);
			for (ThrottlesRule throttles : throttlesRules == null ? List.<ThrottlesRule>of() : throttlesRules) {
				StringBuilder key = new StringBuilder(throttles.name);
				for (String part : throttles.keySpec.split("\\+")) {
					key.append('|').append("url.path".equals(part) ? path : "url.dynamic_key".equals(part) ? provider.getDynamicThrottlesKey(request, rule, throttles, throttles.name) : part);
				}
				long now = System.currentTimeMillis();
				for (ThrottleRule throttle : throttles.throttles) {
					if (!throttle.allow(key.toString(), now)) {
						LOGGER.warning("Over the " + throttles.name + " limit: " + key);
						if (!throttles.logOnly) {
							response.sendError(429);
							return;
						}
					}
				}
			}
		}
		chain.doFilter(request, response);
	}
}
