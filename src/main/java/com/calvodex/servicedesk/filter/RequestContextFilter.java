package com.calvodex.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets up the context of each signed-in request: the helpdesk and the user in MDHThreadLocal and
 * the user's credential with the roles for that helpdesk; clears both when the request ends. A
 * login with no AaaLogin row is refused.
 */
public class RequestContextFilter implements Filter {

	private Long helpdeskId;

	public void init(FilterConfig config) {
		helpdeskId = Long.valueOf(config.getInitParameter("helpdesk"));
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		String loginName = ((HttpServletRequest) req).getRemoteUser();
		try {
			if (loginName != null) {
				Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)).getFirstRow("AaaLogin");
				if (login == null) {
					((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				Long userId = (Long) login.get("USER_ID");
				MDHThreadLocal.setHelpdesk(helpdeskId);
				MDHThreadLocal.setUserId(userId);
				WritableCredential credential = new WritableCredential(userId);
				MDHUsers.getInstance().addRolesForUser(credential);
				Long accountId = MDHUsers.getInstance().getAccountId(userId);
				AuthUtil.setUserCredential(new Credential(userId, accountId == null ? 0 : accountId, loginName, credential.getRoles()));
			}
			chain.doFilter(req, resp);
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			AuthUtil.setUserCredential(null);
			MDHThreadLocal.clear();
		}
	}

	public void destroy() {
	}
}
