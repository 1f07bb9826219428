package com.calvodex.adsf.impl;

import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The JSON the admin pages ask for: /api/v3/tfa_settings gives the admin two-factor settings
 * (GET) or changes them (PUT, POST) from parameter input_data; /api/v3/tfa_enabled_resources
 * gives the operations that ask for two-factor re-authentication.
 */
public class MFAConfigServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			JSONObject input = new JSONObject(Objects.requireNonNullElse(request.getParameter("input_data"), "{}"));
			Object result = request.getServletPath().endsWith("/tfa_enabled_resources") ? MFAConfigurationUtil.getAllTFAEnabledResources()
					: "GET".equals(request.getMethod()) ? MFAConfigAuditImpl.getInstance().getAccessRuleSettings(input)
					: MFAConfigAuditImpl.getInstance().updateAccessRuleSettings(input);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(result);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
