/*
 * Puts the current user's last sign-in times and the feature status into the request, then
 * forwards to the HomePage view.
 */
package com.adventnet.servicedesk.action;

import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /HomePage.do: the signed-in user's last successful and failed sign-in times, and the feature
 * flags the pages read.
 */
public class HomePageAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both values are fetched from the shared singletons on every request; this action keeps
		// nothing between requests.
		request.setAttribute("lastLogin", MDHUsers.getInstance().getLastLoggedTimeInForUser());
		request.setAttribute("featuresStatus", FeatureConfigurator.getInstance().getFeaturesStatus());
		return mapping.findForward("HomePage");
	}
}
