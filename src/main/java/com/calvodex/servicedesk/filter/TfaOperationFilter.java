/*
 * Sends each request either through the inherited IDS filtering or straight down the chain. It
 * finds the URL rule for the request path, picks the action rule from the HTTP method and an
 * optional action parameter, and hands off to the parent filter only when that action rule has an
 * "ids-url-id" custom attribute; all other requests, including paths with no URL rule, go directly
 * to the next filter.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.calvodex.wsmfw.ids.core.client.filters.IDSFilter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TfaOperationFilter extends IDSFilter{
    private static final Logger LOGGER = Logger.getLogger(TfaOperationFilter.class.getPackage().getName());
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        LOGGER.log(Level.INFO, "TfaOperationFilter called");
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        String uri = SecurityUtil.getRequestPath(request);
        // A trailing slash is trimmed so "/a/b/" finds the rule for "/a/b"; the root path "/" is
        // kept as is.
        uri = !"/".equals(uri) && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(request);
        URLRule urlRule = securityFilterConfig.getURLRule(uri);
        if (urlRule != null) {
            String actionParamValue = null;
            String actionParamName = urlRule.getActionParamName();
            if(actionParamName != null){
                actionParamValue = request.getParameter(actionParamName);
            }
            // actionParamValue stays null when the rule names no action parameter or the request
            // lacks it.
            ActionRule actionRule = urlRule.getActionRule(request.getMethod(),actionParamValue);
            if(actionRule != null && actionRule.getCustomAttribute("ids-url-id")!=null){
                LOGGER.log(Level.INFO, "TfaOperationFilter Parent called");
                super.doFilter(request, servletResponse, filterChain);
                // Returning here keeps this method from also calling filterChain.doFilter below.
                return;
            }
        }
        filterChain.doFilter(request, servletResponse);
    }
}
