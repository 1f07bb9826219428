package com.calvodex.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sets up the context of each signed-in request: the helpdesk and the user in MDHThreadLocal and
 * the user's credential with the roles for that helpdesk; clears both when the request ends. A
 * login with no AaaLogin row is refused. A request without a session is a sign-in: it opens a
 * session, recorded in AaaAccSession/AaaAccHttpSession (SSO_ID = the HTTP session id at opening);
 * a session on MDHUsers' inactive list is ended and the request answered 401, so the user signs in
 * again. The container's sign-in tells of a refused sign-in only through the 401 error page
 * (web.xml): that dispatch records the failure of the login named in the request, as the sign-in
 * service would.
 */
public class RequestContextFilter implements Filter {

	/**
	 * The session's id when it was opened: the container may change the id later (Jetty renews it
	 * at the first BASIC sign-in into the session, against session fixation).
	 */
	private static final String SSO_ID = "SSO_ID";

	private Long helpdeskId;

	public void init(FilterConfig config) {
		helpdeskId = Long.valueOf(config.getInitParameter("helpdesk"));
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String loginName = request.getRemoteUser();
		try {
			if (req.getDispatcherType() == DispatcherType.ERROR) {
				String header = request.getHeader("Authorization");
				if (loginName == null && header != null && header.startsWith("Basic ") && Integer.valueOf(401).equals(req.getAttribute(RequestDispatcher.ERROR_STATUS_CODE))) {
					Row login = getLogin(new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":")[0]);
					if (login != null) {
						signInRefused((Long) login.get("USER_ID"), request.getRemoteAddr());
					}
				}
			} else if (loginName != null) {
				Row login = getLogin(loginName);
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
				AuthUtil.setUserCredential(new Credential(userId, accountId == null ? 0 : accountId, credential.getRoles()));
				HttpSession session = request.getSession(false);
				if (session != null && MDHUsers.getInstance().getAllInactiveSessionIDs().contains(session.getAttribute(SSO_ID))) {
					MDHUsers.getInstance().removeSession((String) session.getAttribute(SSO_ID));
					session.invalidate();
					((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"helpdesk\"");
					((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				if (session == null && accountId != null) {
					session = request.getSession(true);
					session.setAttribute(SSO_ID, session.getId());
					signIn(session.getId(), userId, accountId);
				}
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

	private static Row getLogin(String loginName) throws Exception {
		return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)).getFirstRow("AaaLogin");
	}

	/**
	 * Records the new session; the user's last successful sign-in is now the newest session before
	 * it (0 for none).
	 */
	private static void signIn(String ssoId, Long userId, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		query.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
		query.setRange(new Range(0, 1));
		Row last = DataAccessUtil.getInstance().get(query).getFirstRow("AaaAccSession");
		long now = System.currentTimeMillis();
		Row session = new Row("AaaAccSession");
		session.set("ACCOUNT_ID", accountId);
		session.set("STATUS", "ACTIVE");
		session.set("OPENTIME", now);
		DataObject data = new DataObject();
		data.addRow(session);
		ResourcesUtil.getInstance().add(data);
		Row httpSession = new Row("AaaAccHttpSession");
		httpSession.set("SESSION_ID", session.get("SESSION_ID"));
		httpSession.set("SSO_ID", ssoId);
		data = new DataObject();
		data.addRow(httpSession);
		ResourcesUtil.getInstance().add(data);
		MDHUsers.getInstance().addLastLoginDetailsIntoCache(userId, last == null ? 0L : last.getLong("OPENTIME"), true);
	}

	/**
	 * Records the refused sign-in as the user's last failed one: the time from this host in
	 * AaaAccBadLoginStatus (one row per account and host), read after a restart, and in the cache.
	 */
	private static void signInRefused(Long userId, String host) throws Exception {
		long now = System.currentTimeMillis();
		Long accountId = MDHUsers.getInstance().getAccountId(userId);
		if (accountId != null) {
			Criteria criteria = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId, 0);
			DataObject data = DataAccessUtil.getInstance().get("AaaAccBadLoginStatus", criteria.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), host, 0));
			Row status = data.getFirstRow("AaaAccBadLoginStatus");
			if (status == null) {
				status = new Row("AaaAccBadLoginStatus");
				status.set("ACCOUNT_ID", accountId);
				status.set("HOST", host);
				data.addRow(status);
			}
			status.set("UPDATEDTIME", now);
			ResourcesUtil.getInstance().update(data);
		}
		MDHUsers.getInstance().addLastLoginDetailsIntoCache(userId, now, false);
	}

	public void destroy() {
	}
}
