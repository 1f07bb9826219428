package com.calvodex.servicedesk.mvc;

/**
 * Forward returned by the application's own actions; Struts handles it like its own.
 */
public class ActionForward extends org.apache.struts.action.ActionForward {

	public ActionForward(org.apache.struts.action.ActionForward forward) {
		super(forward);
	}
}
