/*
 * Delegates the personalization request to the LanguageAction singleton and returns whatever
 * forward it chooses.
 */
package com.adventnet.servicedesk.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /Personalize.do: hands the request to LanguageAction.
 */
public class PersonalizeAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The casts require the framework's mapping and form to be the other MVC layer's
		// ActionMapping and ActionForm subclasses; otherwise a ClassCastException is thrown.
		return LanguageAction.getInstance().execute((com.calvodex.servicedesk.mvc.ActionMapping) mapping, (com.calvodex.servicedesk.mvc.ActionForm) form, request, response);
	}
}
