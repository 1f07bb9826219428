// Stand-in for the identity framework's re-authentication filter: an operation sent through it goes on only in a session whose user has re-authenticated, by sending the password again as parameter ids_password (checked by the container's sign-in); otherwise it answers 401.
package com.calvodex.wsmfw.ids.core.client.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IDSFilter implements Filter {
	private static final String REAUTHENTICATED = "ids.reauthenticated";

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String user = request.getRemoteUser();
		HttpSession session = request.getSession(false);
		if (user == null || session == null || !user.equals(session.getAttribute(REAUTHENTICATED))) {
			if (!reauthenticate(request, user, request.getParameter("ids_password"))) {
				((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Re-authentication required");
				return;
			}
			request.getSession().setAttribute(REAUTHENTICATED, user);
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	private static boolean reauthenticate(HttpServletRequest request, String user, String password) {
		if (user == null || password == null) {
			return false;
		}
		try {
			request.logout();
			request.login(user, password);
			return true;
		} catch (ServletException e) {
			return false;
		}
	}
}
