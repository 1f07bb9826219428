package com.calvodex.servicedesk.mvc;

/**
 * Action mapping of the application's own actions (the className of their struts-config
 * mappings); its forwards are the application's ActionForward.
 */
public class ActionMapping extends org.apache.struts.action.ActionMapping {

	public ActionForward findForward(String name) {
		org.apache.struts.action.ActionForward forward = super.findForward(name);
		return forward == null ? null : new ActionForward(forward);
	}
}
