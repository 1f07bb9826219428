<%-- The one view: the forward's name, who is signed in, and what the action put in the request. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.calvodex.mdh.MDHUsers, com.adventnet.authentication.util.AuthUtil, org.apache.commons.beanutils.PropertyUtils, org.jsoup.nodes.Entities" %>
<% MDHUsers users = MDHUsers.getInstance(); %>
<html>
<head><title><%= Entities.escape(request.getParameter("forward")) %></title></head>
<body>
<h1 id="forward"><%= Entities.escape(request.getParameter("forward")) %></h1>
<p id="user">user=<%= users.getUserId() %> account=<%= users.getAccountId() %> type=<%= users.getUserType() %>
roles=<%= Entities.escape(String.valueOf(AuthUtil.getUserCredential() == null ? null : AuthUtil.getUserCredential().getRoles())) %></p>
<dl>
<%
	for (String name : Collections.list(request.getAttributeNames())) {
		if (name.startsWith("javax.") || name.startsWith("org.")) {
			continue;
		}
		Object value = request.getAttribute(name);
		if (value instanceof Iterator) {
			List items = new ArrayList();
			((Iterator) value).forEachRemaining(items::add);
			value = items;
		} else if (value instanceof org.apache.struts.action.ActionForm) {
			Map properties = new TreeMap(PropertyUtils.describe(value));
			properties.replaceAll((k, v) -> v instanceof Object[] ? Arrays.asList((Object[]) v) : v);
			properties.remove("class");
			properties.remove("servletWrapper");
			properties.remove("multipartRequestHandler");
			value = properties;
		}
%>
<dt><%= Entities.escape(name) %></dt><dd id="<%= Entities.escape(name) %>"><%= Entities.escape(String.valueOf(value)) %></dd>
<%	} %>
</dl>
</body>
</html>
